// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a Pokémon in the world, as big as its
// form's hitbox scaled by base scale and size.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

public class PokemonEntity extends class_1309 {
    private final Pokemon pokemon;

    public PokemonEntity(class_1937 world, Pokemon pokemon, class_1299<? extends PokemonEntity> type) {
        super(type, world);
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

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(pokemon.getSpecies().getName());
    }

    // The send-out and recall beam and phasing only change how Cobblemon draws the entity; nothing draws them here.
    public void setBeamMode(int beamMode) {
    }

    public void setPhasingTargetId(int phasingTargetId) {
    }

    // No animation here: the Pokémon is recalled at once.
    public CompletableFuture<Pokemon> recallWithAnimation() {
        pokemon.recall();
        return CompletableFuture.completedFuture(pokemon);
    }
}
