// Stand-in for TACZ's gun item (not the real class): one item for every gun, the gun id and its state in the stack data.
package com.tacz.guns.item;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AmmoInventory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public ModernKineticGunItem() {
        super(new Item.Properties().stacksTo(1));
    }

    private static GunData data(ItemStack gun, ResourceLocation id) {
        return id == null ? null : TimelessAPI.getCommonGunIndex(id).map(CommonGunIndex::getGunData).orElse(null);
    }

    @Override
    public Component getName(ItemStack stack) {
        ResourceLocation id = getGunId(stack);
        return id == null ? super.getName(stack) : Component.translatableWithFallback(id.toLanguageKey("gun"), StackData.displayName(id));
    }

    @Override public ResourceLocation getGunId(ItemStack gun) { return StackData.id(gun, "GunId"); }
    @Override public void setGunId(ItemStack gun, ResourceLocation gunId) { StackData.edit(gun, t -> t.putString("GunId", gunId.toString())); }
    @Override public int getCurrentAmmoCount(ItemStack gun) { return StackData.read(gun).getInt("GunCurrentAmmoCount"); }
    @Override public void setCurrentAmmoCount(ItemStack gun, int count) { StackData.edit(gun, t -> t.putInt("GunCurrentAmmoCount", Math.max(0, count))); }
    @Override public boolean hasBulletInBarrel(ItemStack gun) { return StackData.read(gun).getBoolean("HasBulletInBarrel"); }
    @Override public void setBulletInBarrel(ItemStack gun, boolean bullet) { StackData.edit(gun, t -> t.putBoolean("HasBulletInBarrel", bullet)); }
    @Override public boolean useDummyAmmo(ItemStack gun) { return StackData.read(gun).contains("DummyAmmo"); }
    @Override public int getDummyAmmoAmount(ItemStack gun) { return StackData.read(gun).getInt("DummyAmmo"); }

    @Override
    public FireMode getFireMode(ItemStack gun) {
        String mode = StackData.read(gun).getString("GunFireMode");
        return mode.isEmpty() ? FireMode.UNKNOWN : FireMode.valueOf(mode);
    }

    @Override
    public void setFireMode(ItemStack gun, FireMode mode) {
        StackData.edit(gun, t -> t.putString("GunFireMode", mode.name()));
    }

    @Override
    public boolean useInventoryAmmo(ItemStack gun) {
        GunData data = data(gun, getGunId(gun));
        return data != null && data.getReloadData().getType() == FeedType.INVENTORY && !useDummyAmmo(gun);
    }

    @Override
    public boolean hasInventoryAmmo(LivingEntity shooter, ItemStack gun, boolean needCheckAmmo) {
        return !needCheckAmmo || AmmoInventory.count(shooter, gun) > 0;
    }

    @Override
    public ResourceLocation getAttachmentId(ItemStack gun, AttachmentType type) {
        return StackData.id(gun, "Attachment" + type.name());
    }

    @Override
    public ResourceLocation getBuiltInAttachmentId(ItemStack gun, AttachmentType type) {
        GunData data = data(gun, getGunId(gun));
        return data == null ? null : data.getBuiltInAttachments().get(type);
    }

    @Override
    public boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        IAttachment iAttachment = IAttachment.getIAttachmentOrNull(attachment);
        GunData data = data(gun, getGunId(gun));
        return iAttachment != null && data != null
                && data.getAllowAttachments().contains(iAttachment.getAttachmentId(attachment));
    }
}
