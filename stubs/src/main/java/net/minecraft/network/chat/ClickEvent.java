// Stand-in for Minecraft's ClickEvent (not the real class): what clicking a piece of chat text does.
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getValue() { return value; }

    @Override public boolean equals(Object o) { return o instanceof ClickEvent e && e.action == action && e.value.equals(value); }
    @Override public int hashCode() { return 31 * action.hashCode() + value.hashCode(); }
    @Override public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }

    public enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }
}
