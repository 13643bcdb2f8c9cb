// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a Poké Ball item; thrown, its ball
// flies off one block ahead of where it was made.
package com.cobblemon.mod.common.item;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;
import com.cobblemon.mod.common.pokeball.PokeBall;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

public class PokeBallItem extends class_1792 {
    private final PokeBall pokeBall;

    public PokeBallItem(PokeBall pokeBall) {
        this.pokeBall = pokeBall;
    }

    public void throwPokeBall(class_1937 world, class_3222 player) {
        EmptyPokeBallEntity ball = new EmptyPokeBallEntity(pokeBall, world, player, CobblemonEntities.EMPTY_POKEBALL);
        ball.method_18799(player.method_5828(1.0F).method_1021(1.25));
        ball.method_33574(ball.method_19538().method_1019(ball.method_18798().method_1029()));
        world.method_8649(ball);
    }
}
