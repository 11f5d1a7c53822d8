// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    // DUMMY: scores change only when set.
    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria("dummy");

    private final String name;

    public ObjectiveCriteria(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public enum RenderType {
        INTEGER,
        HEARTS
    }
}
