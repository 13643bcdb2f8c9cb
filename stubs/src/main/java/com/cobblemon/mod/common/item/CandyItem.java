// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the Rare Candy; used on a Pokémon it
// gives one level.
package com.cobblemon.mod.common.item;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

public class CandyItem extends class_1792 {
    public class_1269 method_7847(class_1799 stack, class_1657 player, class_1309 entity, class_1268 hand) {
        if (!(entity instanceof PokemonEntity pokemonEntity)) {
            return class_1269.field_5811;
        }
        Pokemon pokemon = pokemonEntity.getPokemon();
        pokemon.setLevel(pokemon.getLevel() + 1);
        if (!player.method_7337()) {
            stack.method_7934(1);
        }
        return class_1269.field_5812;
    }
}
