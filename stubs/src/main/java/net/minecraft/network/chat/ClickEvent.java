// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.chat;

public class ClickEvent {
    private final String value;

    public ClickEvent(Action action, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        RUN_COMMAND
    }
}
