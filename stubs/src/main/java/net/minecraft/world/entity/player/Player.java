// Stand-in for Minecraft's Player (not the real class): only the members the mod calls.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0f);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean isHurt() { return getHealth() > 0 && getHealth() < getMaxHealth(); }
    public boolean canEat(boolean ignoreHunger) { return ignoreHunger || foodData.needsFood() || abilities.invulnerable; }
    public void causeFoodExhaustion(float amount) { if (!abilities.invulnerable && !level().isClientSide()) foodData.addExhaustion(amount); }
    @Override public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    @Override
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        // Minecraft's player also awards the item-used stat and plays a burp sound here; this stub
        // only feeds the hunger data.
        foodData.eat(food);
        return super.eat(level, stack, food);
    }

    /** The client's merchant screen gets its offers through the menu; nothing to send here. */
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int level, int xp,
                                   boolean showProgress, boolean canRestock) { }

    // ---- equipment through the inventory
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItemBySlot(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItemBySlot(slot, stack); }

    // ---- messages, sounds and stats (the server player prints what it is shown)
    public void displayClientMessage(Component message, boolean actionBar) { }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }
    public void awardStat(net.minecraft.resources.ResourceLocation stat) { }

    // ---- menus
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    // ---- drops
    public ItemEntity drop(ItemStack stack, boolean includeThrower) { return drop(stack, false, includeThrower); }

    /** Throws the stack out in front of the player (or in a random direction); the entity is added to the level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) item.setThrower(this);
        double speed = 0.3;
        if (throwRandomly) {
            double angle = getRandom().nextDouble() * Math.PI * 2;
            // Minecraft draws one speed for both horizontal parts here and adds a small random
            // spread to a forward throw; this stub does neither.
            item.setDeltaMovement(-Math.sin(angle) * 0.5 * getRandom().nextFloat(), 0.2, Math.cos(angle) * 0.5 * getRandom().nextFloat());
        } else {
            var look = getLookAngle();
            item.setDeltaMovement(look.x * speed, look.y * speed + 0.1, look.z * speed);
        }
        if (!level().isClientSide()) level().addFreshEntity(item);
        return item;
    }

    @Override
    protected void dropEquipment() {
        // Minecraft first destroys Curse of Vanishing items before dropping the rest; this stub
        // drops everything.
        if (!level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }

    // ---- combat and interaction
    /** A melee hit with the ATTACK_DAMAGE attribute (weapon modifiers included). */
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Unlike Minecraft, damage ignores the attack cooldown, critical hits, sweeps and
        // enchantments.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage)) {
            double kb = getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (target instanceof LivingEntity living) {
                double yaw = Math.toRadians(getYRot());
                living.knockback(0.5 + kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            setLastHurtMob(target);
        }
        causeFoodExhaustion(0.1f);
    }

    /** NeoForge's EntityInteract comes first; cancelling it ends the interaction with its result. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) return event.getCancellationResult();
        // Minecraft handles spectators before this and, in creative mode, restores a held stack
        // the interaction used up; this stub does neither.
        InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            return stack.interactLivingEntity(this, living, hand);
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Minecraft's player also scales some damage by difficulty; this stub only checks
        // invulnerability.
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean canBeSeenAsEnemy() { return !isCreative() && !isSpectator() && super.canBeSeenAsEnemy(); }

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide()) foodData.tick(this);
        if (!level().isClientSide() && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        if (isAlive()) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) item.playerTouch(this);
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override protected void tickDeath() { deathTime++; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Minecraft also saves inventory, experience progress and total, score, hunger and
        // abilities; this stub keeps only the selected slot and level.
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
    }

}
