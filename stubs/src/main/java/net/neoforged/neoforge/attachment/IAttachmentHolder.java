// Stand-in for NeoForge's IAttachmentHolder (not the real interface): per-holder attachment storage; default created on first get.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public interface IAttachmentHolder {
    boolean hasData(AttachmentType<?> type);

    /** The value, created from the type's default (and kept) when absent. */
    <T> T getData(AttachmentType<T> type);

    /** Returns the previous value or null. */
    <T> T setData(AttachmentType<T> type, T data);

    <T> T removeData(AttachmentType<T> type);

    default boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }

    default <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    default <T> T setData(Supplier<AttachmentType<T>> type, T data) { return setData(type.get(), data); }

    default <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
}
