// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

// Only boolean rules: the ones the mod reads and writes.
public class GameRules {
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> f_46150_ = new Key<>("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46156_ = new Key<>("doImmediateRespawn", false);

    private final Map<Key<BooleanValue>, BooleanValue> rules = new LinkedHashMap<>();

    public GameRules() {
        for (Key<BooleanValue> key : List.of(f_46133_, f_46140_, f_46150_, f_46156_)) {
            rules.put(key, new BooleanValue(key.defaultValue));
        }
    }

    // getRule
    public BooleanValue m_46170_(Key<BooleanValue> key) {
        return rules.get(key);
    }

    // getBoolean
    public boolean m_46207_(Key<BooleanValue> key) {
        return rules.get(key).m_46223_();
    }

    // Plain: the rules by name, for printing and commands.
    public Map<Key<BooleanValue>, BooleanValue> all() {
        return rules;
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        private Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        // get
        public boolean m_46223_() {
            return value;
        }

        // set
        public void m_46246_(boolean value, MinecraftServer server) {
            // The server argument is ignored. The game also runs the rule's change callback.
            this.value = value;
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }
}
