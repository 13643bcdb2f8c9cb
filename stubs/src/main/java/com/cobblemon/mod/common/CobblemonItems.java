// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the Cobblemon items the stand-in has.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.item.CandyItem;
import com.cobblemon.mod.common.item.PokeBallItem;
import com.cobblemon.mod.common.pokeball.PokeBall;
import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class CobblemonItems {
    public static final class_1792 RARE_CANDY = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("cobblemon", "rare_candy"), new CandyItem());
    public static final PokeBallItem POKE_BALL = class_2378.method_10230(class_7923.field_41178,
            class_2960.method_60655("cobblemon", "poke_ball"), new PokeBallItem(new PokeBall()));
}
