// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a Pokémon in the world, as big as its
// form's hitbox scaled by base scale and size.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1937;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

public class PokemonEntity extends class_1297 {
    private static final class_1299<PokemonEntity> TYPE = new class_1299<>("pokemon", class_4048.method_18385(1.0F, 1.0F));

    private final Pokemon pokemon;

    public PokemonEntity(class_1937 world, Pokemon pokemon) {
        super(TYPE, world);
        this.pokemon = pokemon;
        method_18382();
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        FormData form = pokemon.getForm();
        float scale = form.getBaseScale() * pokemon.getScaleModifier();
        return form.getHitbox().method_19539(scale, scale);
    }

    public CompletableFuture<Pokemon> recallWithAnimation() {
        method_31472();
        return CompletableFuture.completedFuture(pokemon);
    }
}
