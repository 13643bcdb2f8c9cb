// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): Cobblemon's entity types.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.class_1299;
import net.minecraft.class_4048;

public final class CobblemonEntities {
    public static final class_1299<PokemonEntity> POKEMON = new class_1299<>("pokemon", class_4048.method_18385(1.0F, 1.0F));
    public static final class_1299<EmptyPokeBallEntity> EMPTY_POKEBALL =
            new class_1299<>("empty_pokeball", class_4048.method_18385(0.25F, 0.25F));
}
