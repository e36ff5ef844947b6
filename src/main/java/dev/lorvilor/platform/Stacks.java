package dev.lorvilor.platform;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

/** ItemStack persistence and wire encoding. */
public final class Stacks {
    private Stacks() {
    }

    /** Serializes a stack to an NBT compound; an empty stack yields an empty tag. */
    public static CompoundTag save(ItemStack stack, HolderLookup.Provider lookup) {
        // Vanilla save throws on an empty stack, so the empty case is handled first.
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        Tag tag = stack.save(lookup);
        // A non-compound result becomes an empty tag, which load reads back as the empty stack.
        return tag instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** Deserializes a stack; null or empty tag yields the empty stack. */
    public static ItemStack load(CompoundTag tag, HolderLookup.Provider lookup) {
        // parseOptional yields the empty stack for data it can't parse.
        return tag == null || tag.isEmpty() ? ItemStack.EMPTY : ItemStack.parseOptional(lookup, tag);
    }

    /**
     * Writes a stack to the buffer. Carries full item components when the
     * buffer has a registry and the lighter item-plus-count form otherwise;
     * read() accepts either.
     */
    public static void write(FriendlyByteBuf buf, ItemStack stack) {
        if (buf instanceof RegistryFriendlyByteBuf registryBuf) {
            // The leading flag tells read which of the two forms follows.
            buf.writeBoolean(true);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(registryBuf, stack);
        } else {
            // This form drops every component; only item id and count survive the trip.
            buf.writeBoolean(false);
            buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            buf.writeVarInt(stack.getCount());
        }
    }

    /** Reads a stack written by write(); AIR decodes back to the empty stack. */
    public static ItemStack read(FriendlyByteBuf buf) {
        if (buf.readBoolean()) {
            // The cast fails unless the reading buffer also has registry access; writer and reader
            // must use the same buffer kind.
            return ItemStack.OPTIONAL_STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf);
        }
        ResourceLocation itemId = buf.readResourceLocation();
        int count = buf.readVarInt();
        // An unknown id resolves to air in the defaulted item registry, so it also reads back as
        // empty.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(itemId));
        if (stack.is(Items.AIR)) {
            return ItemStack.EMPTY;
        }
        // The count is applied as received, without clamping to the stack limit.
        stack.setCount(count);
        return stack;
    }

    /** True when the stack fills the merchant offer's first or (if {@code second}) second cost slot. */
    public static boolean matchesCost(MerchantOffer offer, boolean second, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // An offer without a second cost never matches the second slot.
        return second
                ? offer.getItemCostB().map(cost -> cost.test(stack)).orElse(false)
                : offer.getItemCostA().test(stack);
    }
}
