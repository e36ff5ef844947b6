package dev.lorvilor.pouch;

import dev.lorvilor.factions.NaturalFactions;
import dev.lorvilor.factions.WarMember;
import dev.lorvilor.mercenary.MercData;
import dev.lorvilor.mercenary.MercRecipes;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Persistent attachment types. */
public final class ModAttachments {
    private ModAttachments() {}

    /**
     * Registers every attachment below under the "lorvilor" namespace, so the saved ids
     * are lorvilor:pouch, lorvilor:merc_pouch and so on. Renaming one leaves data
     * saved under the old id unread. The war member, faction and mercenary attachments default to
     * one shared NONE constant. The pouch and recipe attachments call their factory once for each
     * entity. POUCH and MERC_POUCH are separate attachments of the same type, so one entity can
     * hold both.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "lorvilor");

    /** The guard's pouch, created with its default size. */
    public static final Supplier<AttachmentType<GuardPouch>> POUCH =
            ATTACHMENT_TYPES.register("pouch", () -> AttachmentType.serializable(GuardPouch::createDefault).build());

    /** Which war party (if any) an entity belongs to. */
    public static final Supplier<AttachmentType<WarMember>> WAR_MEMBER =
            ATTACHMENT_TYPES.register("war_member", () -> AttachmentType
                    .builder(() -> WarMember.NONE).serialize(WarMember.CODEC).build());

    /** The {@link NaturalFactions} faction an entity has been assigned to. */
    public static final Supplier<AttachmentType<NaturalFactions.Assigned>> NATURAL_FACTION =
            ATTACHMENT_TYPES.register("natural_faction", () -> AttachmentType
                    .builder(() -> NaturalFactions.Assigned.NONE).serialize(NaturalFactions.Assigned.CODEC).build());

    /** A mercenary's {@link MercData}. */
    public static final Supplier<AttachmentType<MercData>> MERCENARY =
            ATTACHMENT_TYPES.register("mercenary", () -> AttachmentType
                    .builder(() -> MercData.NONE).serialize(MercData.CODEC).build());

    /** {@link MercRecipes}. */
    public static final Supplier<AttachmentType<MercRecipes>> MERC_RECIPES =
            ATTACHMENT_TYPES.register("merc_recipes", () -> AttachmentType.serializable(
                    MercRecipes::new).build());

    /** The mercenary's pouch — separate from the guard's, with 18 slots. */
    public static final Supplier<AttachmentType<GuardPouch>> MERC_POUCH =
            ATTACHMENT_TYPES.register("merc_pouch", () -> AttachmentType.serializable(
                    () -> new GuardPouch(18)).build());
}
