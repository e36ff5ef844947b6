// Stand-in for Minecraft's FoodProperties (not the real class): only the members the mod calls.
package net.minecraft.world.food;


public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
    public int eatDurationTicks() { return (int) (eatSeconds * 20f); }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6f;

        public Builder nutrition(int n) {
            nutrition = n;
            return this;
        }
        public Builder saturationModifier(float s) {
            saturationModifier = s;
            return this;
        }
        public Builder alwaysEdible() {
            canAlwaysEat = true;
            return this;
        }
        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2f, canAlwaysEat, eatSeconds); }
    }
}
