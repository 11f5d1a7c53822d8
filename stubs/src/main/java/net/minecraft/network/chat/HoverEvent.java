// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        /**
         * The game gives <action name>, not the bare name.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
