// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    // eat: adds food (up to 20) and saturation (up to the food level).
    public void m_38707_(int food, float saturationModifier) {
        foodLevel = Math.min(20, foodLevel + food);
        saturationLevel = Math.min(foodLevel, saturationLevel + food * saturationModifier * 2.0F);
    }
}
