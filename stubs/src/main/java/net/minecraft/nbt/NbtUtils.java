// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.nbt;

import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A Name that is not a valid id gives air in this stub, whereas the game parses it with the
 * ResourceLocation constructor, which throws.
 */
public final class NbtUtils {
    private NbtUtils() {
    }

    // writeBlockState: {Name:"ns:path", Properties:{name:"value",...}}
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                Property p = e.getKey();
                props.m_128359_(p.getName(), p.valueName(e.getValue()));
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    // readBlockState: air for a missing or unknown name; unknown property values keep the default.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState m_247651_(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.m_128425_("Name", Tag.TAG_STRING)) {
            return Blocks.f_50016_.m_49966_();
        }
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Name"));
        Block block = id == null ? null : blocks.lookup(id).orElse(null);
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        CompoundTag props = tag.m_128469_("Properties");
        for (Property p : block.getProperties()) {
            if (props.m_128425_(p.getName(), Tag.TAG_STRING)) {
                Comparable value = (Comparable) p.parse(props.m_128461_(p.getName())).orElse(null);
                if (value != null) {
                    state = state.m_61124_(p, value);
                }
            }
        }
        return state;
    }
}
