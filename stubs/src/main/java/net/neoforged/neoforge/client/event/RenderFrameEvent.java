// Stand-in for NeoForge's RenderFrameEvent (not the real class): posted by the client once per frame it draws.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Post extends RenderFrameEvent {}
}
