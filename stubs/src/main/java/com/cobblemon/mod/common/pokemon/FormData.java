// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): one form of a species, read from the
// species JSON; what a form leaves out comes from the standard form.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.riding.RidingProperties;
import com.cobblemon.mod.common.pokemon.ai.PokemonBehaviour;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.class_4048;

public class FormData {
    private String name;
    private List<String> aspects = List.of();
    private String primaryType;
    private String secondaryType;
    private Map<String, Integer> baseStats;
    private Float baseScale;
    private Hitbox hitbox;
    private PokemonBehaviour behaviour;
    private RidingProperties riding;
    transient FormData parent;

    public String getName() {
        return name;
    }

    public List<String> getAspects() {
        return aspects;
    }

    public String getPrimaryType() {
        return inherit(primaryType, FormData::getPrimaryType);
    }

    public String getSecondaryType() {
        return primaryType != null ? secondaryType : inherit(secondaryType, FormData::getSecondaryType);
    }

    public Map<String, Integer> getBaseStats() {
        return inherit(baseStats, FormData::getBaseStats);
    }

    public PokemonBehaviour getBehaviour() {
        return inherit(behaviour, FormData::getBehaviour);
    }

    public RidingProperties getRiding() {
        return inherit(riding, FormData::getRiding);
    }

    public float getBaseScale() {
        return inherit(baseScale, FormData::getBaseScale);
    }

    public class_4048 getHitbox() {
        Hitbox box = inherit(hitbox, form -> form.hitbox);
        return class_4048.method_18385(box.width(), box.height());
    }

    private <T> T inherit(T own, Function<FormData, T> fromParent) {
        return own != null || parent == null ? own : fromParent.apply(parent);
    }

    private record Hitbox(float width, float height) {
    }
}
