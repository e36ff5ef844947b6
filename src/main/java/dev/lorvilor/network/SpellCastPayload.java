/*
 * Tells the client that an entity is casting a spell, with the cast length in ticks.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Каст заклинания сущностью; ticks при чтении ограничен 1200. */
public record SpellCastPayload(int entityId, int ticks) implements Net.Message {
    public static final String ID = "spell_cast";

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeVarInt(ticks);
    }

    public static SpellCastPayload read(FriendlyByteBuf buf) {
        // Only read clamps the tick count: 5000 arrives as 1200, while smaller values pass through
        // unchanged.
        return new SpellCastPayload(buf.readVarInt(), Math.min(buf.readVarInt(), 1200));
    }
}
