// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a kind of Poké Ball, what a Poké Ball item
// throws; the stand-in has only the plain Poké Ball.
package com.cobblemon.mod.common.pokeball;

public class PokeBall {
}
