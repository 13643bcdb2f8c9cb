// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): a form's "behaviour" block of the species
// JSON, as far as the mod reads it (flying and swimming); an answer the JSON leaves out is null.
package com.cobblemon.mod.common.pokemon.ai;

public class PokemonBehaviour {
    private MoveBehaviour moving;

    public MoveBehaviour getMoving() {
        return moving;
    }

    public static class MoveBehaviour {
        private FlyBehaviour fly;
        private SwimBehaviour swim;

        public FlyBehaviour getFly() {
            return fly;
        }

        public SwimBehaviour getSwim() {
            return swim;
        }
    }

    public static class FlyBehaviour {
        private Boolean canFly;

        public Boolean getCanFly() {
            return canFly;
        }
    }

    public static class SwimBehaviour {
        private Boolean avoidsWater;
        private Boolean canSwimInWater;
        private Boolean canBreatheUnderwater;

        public Boolean getAvoidsWater() {
            return avoidsWater;
        }

        public Boolean getCanSwimInWater() {
            return canSwimInWater;
        }

        public Boolean getCanBreatheUnderwater() {
            return canBreatheUnderwater;
        }
    }
}
