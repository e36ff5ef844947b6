// Stand-in for Minecraft's DataComponentType (not the real class): only the members the mod calls.
package net.minecraft.core.component;

import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    Codec<T> codec();

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        // Vanilla treats a type as transient exactly when it has no codec. This stub also treats a
        // type that was given an nbt() write function as persistent.
        return codec() == null && !(this instanceof Simple<T> s && s.toNbt != null);
    }

    default Codec<T> codecOrThrow() {
        if (codec() == null) {
            throw new IllegalStateException(this + " is not a persistent component");
        }
        return codec();
    }

    /** Stand-in helper: the value as NBT (through the vanilla NBT form or the codec), or null if transient. */
    default Tag toNbt(T value, HolderLookup.Provider registries) {
        if (this instanceof Simple<T> s && s.toNbt != null) {
            return s.toNbt.apply(value);
        }
        return codec() == null ? null : codec().encodeStart(NbtOps.INSTANCE, value).getOrThrow();
    }

    /** Stand-in helper: reads a value written by toNbt. */
    default T fromNbt(Tag tag, HolderLookup.Provider registries) {
        if (this instanceof Simple<T> s && s.fromNbt != null) {
            return s.fromNbt.apply(tag, registries);
        }
        return codecOrThrow().parse(NbtOps.INSTANCE, tag).getOrThrow();
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private Function<T, Tag> toNbt;
        private BiFunction<Tag, HolderLookup.Provider, T> fromNbt;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /** Stand-in only: vanilla components are saved through plain NBT functions instead of codecs. */
        public Builder<T> nbt(Function<T, Tag> toNbt, BiFunction<Tag, HolderLookup.Provider, T> fromNbt) {
            this.toNbt = toNbt;
            this.fromNbt = fromNbt;
            return this;
        }

        public DataComponentType<T> build() {
            // Vanilla build() derives a stream codec from the codec when none is set, and throws
            // if both are missing. This stub stores whatever it was given, so streamCodec() can
            // return null.
            return new Simple<>(codec, streamCodec, toNbt, fromNbt);
        }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private final Function<T, Tag> toNbt;
        private final BiFunction<Tag, HolderLookup.Provider, T> fromNbt;

        Simple(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec, Function<T, Tag> toNbt,
                BiFunction<Tag, HolderLookup.Provider, T> fromNbt) {
            this.codec = codec;
            this.streamCodec = streamCodec;
            this.toNbt = toNbt;
            this.fromNbt = fromNbt;
        }

        @Override
        public Codec<T> codec() {
            return codec;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            return streamCodec;
        }

        @Override
        public String toString() {
            return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
        }
    }
}
