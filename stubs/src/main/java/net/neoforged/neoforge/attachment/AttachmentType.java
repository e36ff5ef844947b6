// Stand-in for NeoForge's AttachmentType (not the real class): a kind of data attached to a holder, with default and optional serializer.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    /** Writes a value to NBT (null = nothing to save) and reads it back for a holder. */
    public interface Serializer<T> {
        Tag write(T value, HolderLookup.Provider provider);

        T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider);
    }

    private final Function<IAttachmentHolder, T> defaultValue;
    private final Serializer<T> serializer;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializer = builder.serializer;
    }

    public T createDefault(IAttachmentHolder holder) { return defaultValue.apply(holder); }

    public Serializer<T> serializer() { return serializer; }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) { return new Builder<>(holder -> defaultValue.get()); }

    /** A type whose values save themselves: read = a fresh default that loads the tag. */
    @SuppressWarnings("unchecked")
    public static <S extends Tag, T extends INBTSerializable<S>> Builder<T> serializable(Supplier<T> defaultValue) {
        return new Builder<T>(holder -> defaultValue.get()).serialize(new Serializer<>() {
            @Override
            public Tag write(T value, HolderLookup.Provider provider) { return value.serializeNBT(provider); }

            @Override
            public T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
                T value = defaultValue.get();
                value.deserializeNBT(provider, (S) tag);
                return value;
            }
        });
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValue;
        private Serializer<T> serializer;

        private Builder(Function<IAttachmentHolder, T> defaultValue) { this.defaultValue = defaultValue; }

        public Builder<T> serialize(Serializer<T> serializer) {
            this.serializer = serializer;
            return this;
        }

        /** Saved through the codec as NBT; a value the codec cannot read falls back to the default. */
        public Builder<T> serialize(Codec<T> codec) {
            return serialize(new Serializer<>() {
                @Override
                public Tag write(T value, HolderLookup.Provider provider) {
                    return codec.encodeStart(NbtOps.INSTANCE, value).result().orElse(null);
                }

                @Override
                public T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
                    return codec.parse(NbtOps.INSTANCE, tag).result().orElseGet(() -> defaultValue.apply(holder));
                }
            });
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
