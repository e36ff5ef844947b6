// Stand-in for NeoForge's AttachmentInternals (not the real class): saves/loads a holder's serializable attachments by registry id.
package net.neoforged.neoforge.attachment;

import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentInternals {
    /** The key under which holders keep their attachments in their saved tag. */
    public static final String TAG = "neoforge:attachments";

    private AttachmentInternals() {}

    /** The serializable attachments of the map as one compound (id -> tag), or null when there are none. */
    @SuppressWarnings("unchecked")
    public static CompoundTag save(Map<AttachmentType<?>, Object> attachments, HolderLookup.Provider provider) {
        CompoundTag out = new CompoundTag();
        attachments.forEach((type, value) -> {
            AttachmentType.Serializer<Object> serializer = (AttachmentType.Serializer<Object>) type.serializer();
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (serializer == null || id == null) return;
            Tag tag = serializer.write(value, provider);
            if (tag != null) out.put(id.toString(), tag);
        });
        return out.isEmpty() ? null : out;
    }

    /** Puts every attachment saved in the compound back on the holder (unknown ids are skipped). */
    @SuppressWarnings("unchecked")
    public static void load(IAttachmentHolder holder, CompoundTag tag, HolderLookup.Provider provider) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type == null || type.serializer() == null) continue;
            holder.setData(type, type.serializer().read(holder, tag.get(key), provider));
        }
    }
}
