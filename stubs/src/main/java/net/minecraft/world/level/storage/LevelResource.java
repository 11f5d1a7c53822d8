// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.storage;

public class LevelResource {
    // ROOT: the world folder itself.
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
