// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): one Pokémon, a plain class holding what
// the mod reads of it.
package com.cobblemon.mod.common.pokemon;

import java.util.LinkedHashSet;
import java.util.Set;

public class Pokemon {
    private final Species species;
    private FormData form;
    private boolean shiny;
    private Gender gender;
    private int level = 1;
    private float scaleModifier = 1.0F;

    public Pokemon(Species species) {
        this.species = species;
        this.form = species.getStandardForm();
        this.gender = species.getPossibleGenders().iterator().next();
    }

    public Species getSpecies() {
        return species;
    }

    public FormData getForm() {
        return form;
    }

    public void setForm(FormData form) {
        this.form = form;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getScaleModifier() {
        return scaleModifier;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    public Set<String> getAspects() {
        Set<String> aspects = new LinkedHashSet<>(form.getAspects());
        if (shiny) {
            aspects.add("shiny");
        }
        return aspects;
    }
}
