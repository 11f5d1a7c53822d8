/*
 * Persists one world's hub spawn, a circular arena's centre, radius and margin, and a two-corner
 * reset box as SavedData stored under DATA_NAME. get either loads an instance from the level's
 * storage through load or builds a fresh one with every field at its default. m_7176_ writes all
 * three sections into the tag on every call. load restores a section only when that section's x
 * key is present. Each setter records its values, sets the section's has flag and then calls
 * m_77762_.
 */
package com.mivedex.brcontrol.data;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class ArenaSavedData extends SavedData {
    /**
     * Name passed to the storage lookup in get, so a different value reads and writes a different
     * entry than the one already saved.
     */
    public static final String DATA_NAME = "brcontrol_arena";

    // Hub spawn
    private BlockPos hubPos = BlockPos.f_121853_;
    private String hubDimension = "minecraft:overworld";
    private float hubYaw = 0f;
    private float hubPitch = 0f;
    /**
     * False until setHub runs or a saved has_hub of true is loaded; until then the getters return
     * the origin, the overworld and zero angles.
     */
    private boolean hasHub = false;

    // Arena geometry
    private String arenaDimension = "minecraft:overworld";
    private double arenaCenterX = 0;
    private double arenaCenterZ = 0;
    /**
     * A radius of 350 and a margin of 16 stay in force until setArena runs or a saved arena
     * section is loaded.
     */
    private double arenaRadius = 350;
    private double zoneMargin = 16;
    private boolean hasArena = false;

    // Reset volume corner #1
    private BlockPos resetPos1 = BlockPos.f_121853_;
    // Reset volume corner #2
    private BlockPos resetPos2 = BlockPos.f_121853_;
    private String resetDimension = "minecraft:overworld";
    private boolean hasResetRegion = false;

    /**
     * Passes load as the reader for an existing entry and the no-argument constructor as the
     * factory when none exists.
     */
    public static ArenaSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                ArenaSavedData::load, ArenaSavedData::new, DATA_NAME);
    }

    public static ArenaSavedData load(CompoundTag tag) {
        ArenaSavedData data = new ArenaSavedData();

        // Every section is gated on its x key; the remaining keys in that section are read without
        // checks, so a missing one falls back to CompoundTag's empty value, such as 0 or "".
        if (tag.m_128441_("hub_x")) {
            data.hubPos = new BlockPos(tag.m_128451_("hub_x"), tag.m_128451_("hub_y"), tag.m_128451_("hub_z"));
            data.hubDimension = tag.m_128461_("hub_dimension");
            data.hubYaw = tag.m_128457_("hub_yaw");
            data.hubPitch = tag.m_128457_("hub_pitch");
            // The flag is read from the tag, not assumed: m_7176_ writes hub keys even when no hub
            // was set, so hub_x being present does not mean a hub was chosen.
            data.hasHub = tag.m_128471_("has_hub");
        }

        if (tag.m_128441_("arena_center_x")) {
            data.arenaDimension = tag.m_128461_("arena_dimension");
            data.arenaCenterX = tag.m_128459_("arena_center_x");
            data.arenaCenterZ = tag.m_128459_("arena_center_z");
            data.arenaRadius = tag.m_128459_("arena_radius");
            data.zoneMargin = tag.m_128459_("zone_margin");
            data.hasArena = tag.m_128471_("has_arena");
        }

        if (tag.m_128441_("reset_1_x")) {
            data.resetPos1 = new BlockPos(tag.m_128451_("reset_1_x"), tag.m_128451_("reset_1_y"), tag.m_128451_("reset_1_z"));
            data.resetPos2 = new BlockPos(tag.m_128451_("reset_2_x"), tag.m_128451_("reset_2_y"), tag.m_128451_("reset_2_z"));
            data.resetDimension = tag.m_128461_("reset_dimension");
            data.hasResetRegion = tag.m_128471_("has_reset_region");
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Hub
        tag.m_128405_("hub_x", hubPos.m_123341_());
        tag.m_128405_("hub_y", hubPos.m_123342_());
        tag.m_128405_("hub_z", hubPos.m_123343_());
        tag.m_128359_("hub_dimension", hubDimension);
        tag.m_128350_("hub_yaw", hubYaw);
        tag.m_128350_("hub_pitch", hubPitch);
        tag.m_128379_("has_hub", hasHub);

        // Arena
        tag.m_128359_("arena_dimension", arenaDimension);
        // The centre is stored as a double, so a fractional centre such as 10.5 survives a save
        // and load.
        tag.m_128347_("arena_center_x", arenaCenterX);
        tag.m_128347_("arena_center_z", arenaCenterZ);
        tag.m_128347_("arena_radius", arenaRadius);
        tag.m_128347_("zone_margin", zoneMargin);
        tag.m_128379_("has_arena", hasArena);

        // Reset region
        tag.m_128405_("reset_1_x", resetPos1.m_123341_());
        tag.m_128405_("reset_1_y", resetPos1.m_123342_());
        tag.m_128405_("reset_1_z", resetPos1.m_123343_());
        tag.m_128405_("reset_2_x", resetPos2.m_123341_());
        tag.m_128405_("reset_2_y", resetPos2.m_123342_());
        tag.m_128405_("reset_2_z", resetPos2.m_123343_());
        tag.m_128359_("reset_dimension", resetDimension);
        tag.m_128379_("has_reset_region", hasResetRegion);

        return tag;
    }

    // Setters, one per section; each marks its section as set.
    public void setHub(BlockPos pos, String dim, float yaw, float pitch) {
        this.hubPos = pos; this.hubDimension = dim; this.hubYaw = yaw; this.hubPitch = pitch;
        this.hasHub = true; m_77762_();
    }
    /**
     * The parameter order is centre, radius, margin, then dimension; no check is made on the
     * radius or margin values.
     */
    public void setArena(double cx, double cz, double radius, double margin, String dim) {
        this.arenaCenterX = cx; this.arenaCenterZ = cz; this.arenaRadius = radius;
        this.zoneMargin = margin; this.arenaDimension = dim;
        this.hasArena = true; m_77762_();
    }
    /**
     * Corners are kept in the order passed in, so any code that uses them must work out which
     * corner is smaller on each axis.
     */
    public void setResetRegion(BlockPos pos1, BlockPos pos2, String dim) {
        this.resetPos1 = pos1; this.resetPos2 = pos2; this.resetDimension = dim;
        this.hasResetRegion = true; m_77762_();
    }

    /**
     * These getters return the defaults when hasHub, hasArena or hasResetRegion is false, so
     * callers need to check those flags first.
     */
    public BlockPos hubPos() { return hubPos; }
    public String hubDimension() { return hubDimension; }
    public float hubYaw() { return hubYaw; }
    public float hubPitch() { return hubPitch; }
    public boolean hasHub() { return hasHub; }

    public String arenaDimension() { return arenaDimension; }
    public double arenaCenterX() { return arenaCenterX; }
    public double arenaCenterZ() { return arenaCenterZ; }
    public double arenaRadius() { return arenaRadius; }
    public double zoneMargin() { return zoneMargin; }
    public boolean hasArena() { return hasArena; }

    public BlockPos resetPos1() { return resetPos1; }
    public BlockPos resetPos2() { return resetPos2; }
    public String resetDimension() { return resetDimension; }
    public boolean hasResetRegion() { return hasResetRegion; }
}
