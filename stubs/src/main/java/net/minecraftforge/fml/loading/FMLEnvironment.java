// Stand-in for the host (Forge 47 for Minecraft 1.20.1): not the loader's code.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the start: CLIENT in a run with a local client, else DEDICATED_SERVER. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
