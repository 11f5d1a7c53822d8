// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

// Saved data of one level: cached by name, read from <dir>/<name>.dat ("data" key) on first use, written by save().
public class DimensionDataStorage {
    private final Path dataDir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataDir) {
        this.dataDir = dataDir;
    }

    // computeIfAbsent
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = file(name);
            if (file.isFile()) {
                try {
                    data = loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (IOException e) {
                    // Fails on a read error, where the game logs the error and builds fresh data
                    // with the factory.
                    throw new UncheckedIOException("Could not read saved data " + file, e);
                }
            } else {
                data = factory.get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    // Plain: writes the data changed since the last save.
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(dataDir);
                NbtIo.m_128944_(root, file(entry.getKey()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write saved data " + entry.getKey(), e);
            }
            data.setClean();
        }
    }

    private File file(String name) {
        return dataDir.resolve(name + ".dat").toFile();
    }
}
