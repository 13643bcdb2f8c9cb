// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a thrown Poké Ball that holds no
// Pokémon yet; it starts at its thrower's eyes, as thrown items do.
package com.cobblemon.mod.common.entity.pokeball;

import com.cobblemon.mod.common.pokeball.PokeBall;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1937;

public class EmptyPokeBallEntity extends class_1676 {
    public EmptyPokeBallEntity(PokeBall pokeBall, class_1937 world, class_1309 owner, class_1299<? extends EmptyPokeBallEntity> entityType) {
        super(entityType, world);
        method_5814(owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321());
    }
}
