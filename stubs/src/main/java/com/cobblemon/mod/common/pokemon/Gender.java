// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a Pokémon's gender.
package com.cobblemon.mod.common.pokemon;

public enum Gender {
    MALE,
    FEMALE,
    GENDERLESS
}
