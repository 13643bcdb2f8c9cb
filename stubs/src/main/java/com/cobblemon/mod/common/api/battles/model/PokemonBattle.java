// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a battle as far as the mod looks at it,
// who takes part, who is out and whether it ended. No battle engine: no opponent, moves, turns or damage.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.pokemon.activestate.SentOutState;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_3222;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleActor actor;
    private final List<ActiveBattlePokemon> activePokemon;
    private boolean ended;

    // The actor's first Pokémon is sent out.
    public PokemonBattle(BattleActor actor) {
        this.actor = actor;
        this.activePokemon = List.of(new ActiveBattlePokemon(actor.getPokemonList().get(0)));
    }

    public UUID getBattleId() {
        return battleId;
    }

    public Iterable<ActiveBattlePokemon> getActivePokemon() {
        return activePokemon;
    }

    public BattleActor getActor(class_3222 player) {
        return actor.getUuid().equals(player.method_5667()) ? actor : null;
    }

    public boolean getEnded() {
        return ended;
    }

    // The Pokémon still out are recalled, as at the end of a battle.
    public void end() {
        ended = true;
        for (ActiveBattlePokemon active : activePokemon) {
            if (active.getBattlePokemon().getOriginalPokemon().getState() instanceof SentOutState sentOut) {
                sentOut.getEntity().recallWithAnimation();
            }
        }
    }

    @Override
    public String toString() {
        return "battle of " + actor.getPokemonList().size() + " party Pokémon, "
                + activePokemon.get(0).getBattlePokemon().getOriginalPokemon().getSpecies().getName()
                + " sent out (stand-in: no battle engine, so no opponent, moves, turns or damage)";
    }
}
