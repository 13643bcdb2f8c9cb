// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): "<species> <properties>" parsed into
// what it asks for, refusing an unknown species; creates the Pokémon and its entity.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.class_1937;

public class PokemonProperties {
    public static final Companion Companion = new Companion();

    private String species;
    private String form;
    private boolean shiny;
    private Gender gender;
    private Integer level;
    private Float scaleModifier;

    private PokemonProperties() {
    }

    public static PokemonProperties parse(String text) {
        PokemonProperties properties = new PokemonProperties();
        for (String token : text.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            String key = (eq < 0 ? token : token.substring(0, eq)).toLowerCase(Locale.ROOT);
            String value = token.substring(eq + 1);
            switch (key) {
                case "shiny" -> properties.shiny = eq < 0 || Boolean.parseBoolean(value);
                case "male", "female", "genderless" -> properties.gender = Gender.valueOf(key.toUpperCase(Locale.ROOT));
                case "gender" -> properties.gender = Gender.valueOf(value.toUpperCase(Locale.ROOT));
                case "level" -> properties.level = Integer.parseInt(value);
                case "scale" -> properties.scaleModifier = Float.parseFloat(value);
                case "form" -> properties.form = value;
                case "species" -> properties.species = known(value);
                default -> {
                    if (eq < 0) {
                        properties.species = known(token);
                    }
                }
            }
        }
        return properties;
    }

    private static String known(String species) {
        if (PokemonSpecies.getByName(species) == null) {
            throw new IllegalArgumentException("Unknown species: " + species);
        }
        return species.toLowerCase(Locale.ROOT);
    }

    public String getSpecies() {
        return species;
    }

    public Pokemon create() {
        Pokemon pokemon = new Pokemon(PokemonSpecies.getByName(Objects.requireNonNull(species, "No species given")));
        for (FormData data : pokemon.getSpecies().getForms()) {
            if (data.getName().equalsIgnoreCase(form)) {
                pokemon.setForm(data);
            }
        }
        pokemon.setShiny(shiny);
        if (gender != null) {
            pokemon.setGender(gender);
        }
        if (level != null) {
            pokemon.setLevel(level);
        }
        if (scaleModifier != null) {
            pokemon.setScaleModifier(scaleModifier);
        }
        return pokemon;
    }

    public PokemonEntity createEntity(class_1937 world) {
        return new PokemonEntity(world, create(), CobblemonEntities.POKEMON);
    }

    public static final class Companion {
        public PokemonProperties parse(String text) {
            return PokemonProperties.parse(text);
        }
    }
}
