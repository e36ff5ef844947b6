/*
 * Gives typed access to the NeoForge data attachments the mod keeps on entities. Each Key pairs a
 * value type with the supplier of its attachment type, and the four static methods hand that
 * supplier straight to the entity's own attachment calls, so callers name a key constant instead
 * of handling attachment types.
 */
package dev.lorvilor.platform;

import dev.lorvilor.factions.NaturalFactions;
import dev.lorvilor.factions.WarMember;
import dev.lorvilor.mercenary.MercData;
import dev.lorvilor.mercenary.MercRecipes;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.pouch.ModAttachments;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;

/**
 * Typed access to the mod data attached to mob entities, with a key per
 * attachment.
 */
public final class MobData {
    private MobData() {
    }

    /** A mob data slot; the generic parameter is the carried value type. */
    public static final class Key<T> {
        /**
         * Kept as the supplier itself and passed unresolved to the entity calls below.
         */
        private final Supplier<AttachmentType<T>> type;

        /**
         * Private, so the constants declared in this class are the only keys.
         */
        private Key(Supplier<AttachmentType<T>> type) {
            this.type = type;
        }
    }

    public static final Key<GuardPouch> POUCH = new Key<>(ModAttachments.POUCH);
    public static final Key<WarMember> WAR_MEMBER = new Key<>(ModAttachments.WAR_MEMBER);
    public static final Key<NaturalFactions.Assigned> NATURAL_FACTION =
            new Key<>(ModAttachments.NATURAL_FACTION);
    public static final Key<MercData> MERCENARY = new Key<>(ModAttachments.MERCENARY);
    public static final Key<MercRecipes> MERC_RECIPES = new Key<>(ModAttachments.MERC_RECIPES);
    /**
     * Same value type as POUCH but a separate attachment, so the two slots never share data.
     */
    public static final Key<GuardPouch> MERC_POUCH = new Key<>(ModAttachments.MERC_POUCH);

    public static <T> T get(Entity entity, Key<T> key) {
        return entity.getData(key.type);
    }

    public static boolean has(Entity entity, Key<?> key) {
        return entity.hasData(key.type);
    }

    public static <T> void set(Entity entity, Key<T> key, T value) {
        entity.setData(key.type, value);
    }

    public static <T> void remove(Entity entity, Key<T> key) {
        entity.removeData(key.type);
    }
}
