/*
 * Client request naming a lord entity, an action code and a quest key, which are passed to
 * LordWindow.questAction.
 */
package dev.lorvilor.network;

import dev.lorvilor.platform.Net;

import net.minecraft.network.FriendlyByteBuf;

/** Действие игрока в окне лорда по одному из квестов; key — ключ квеста. */
public record QuestActionPayload(int entityId, int action, String key) implements Net.Message {
    public static final String ID = "quest_action";

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId); buf.writeVarInt(action);
        // The key goes through LordPayload.cut with the same 64 limit that read applies.
        buf.writeUtf(LordPayload.cut(key, 64), 64);
    }

    public static QuestActionPayload read(FriendlyByteBuf buf) {
        return new QuestActionPayload(buf.readVarInt(), buf.readVarInt(), buf.readUtf(64));
    }
}
