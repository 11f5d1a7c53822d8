// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.server.bossevents;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CustomBossEvents {
    private final Map<ResourceLocation, CustomBossEvent> events = new LinkedHashMap<>();

    // get
    public CustomBossEvent m_136297_(ResourceLocation id) {
        return events.get(id);
    }

    // create
    public CustomBossEvent m_136299_(ResourceLocation id, Component name) {
        CustomBossEvent event = new CustomBossEvent(id, name);
        events.put(id, event);
        return event;
    }

    // Plain: all custom bars.
    public Collection<CustomBossEvent> getEvents() {
        return events.values();
    }
}
