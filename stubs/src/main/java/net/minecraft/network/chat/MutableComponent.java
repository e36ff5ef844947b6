// Stand-in for Minecraft's MutableComponent (not the real class): a component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }
    /**
     * This stub rebuilds the sequence on every call and does no bidirectional reordering, whereas
     * Minecraft takes it from the current language and caches it until the language changes.
     */
    @Override public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    /** Each piece of text with its effective (inherited) style, in order. */
    private static void collect(Component component, Style parent, List<FormattedCharSequence> out) {
        Style style = component.getStyle().applyTo(parent);
        out.add(FormattedCharSequence.forward(component.getContents().resolve(), style));
        for (Component sibling : component.getSiblings()) collect(sibling, style, out);
    }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.contents.equals(contents) && c.style.equals(style) && c.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    /**
     * This stub returns only the plain text, whereas Minecraft's toString shows the contents plus
     * any style and siblings.
     */
    @Override public String toString() { return getString(); }
}
