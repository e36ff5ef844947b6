// Stand-in for Minecraft's Animal (not the real class): only the members the mod calls.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Breeding: fed adults fall in love for 600 ticks; two in love within 8 blocks make a baby and cool down 6000 ticks. */
public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 6.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public abstract boolean isFood(ItemStack stack);

    protected static boolean isItem(ItemStack stack, String... paths) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (String p : paths) if (p.equals(path)) return true;
        return false;
    }

    public boolean canFallInLove() { return inLove <= 0; }
    public void setInLove(Player player) {
        inLove = 600;
        if (player != null) loveCause = player.getUUID();
    }
    public boolean isInLove() { return inLove > 0; }
    public void resetLove() { inLove = 0; }
    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Feeding a baby does nothing here, while the game's animals grow up faster when fed.
        if (isFood(stack) && getAge() == 0 && canFallInLove()) {
            if (!player.getAbilities().instabuild) stack.shrink(1);
            setInLove(player);
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) inLove = 0;
        if (inLove > 0) inLove--;
        if (inLove > 0 && level() instanceof ServerLevel server && tickCount % 10 == 0) {
            // The stub pairs mates here directly, every 10 ticks and without walking; in the game
            // a breeding goal brings the two together first.
            for (Animal mate : server.getEntitiesOfClass(Animal.class, getBoundingBox().inflate(8.0), a -> canMate(a))) {
                spawnChildFromBreeding(server, mate);
                break;
            }
        }
    }

    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        // The child is a fresh entity of the parent's type; the game asks the parent for its
        // offspring and also drops experience.
        AgeableMob child = (AgeableMob) getType().create(level);
        if (child == null) return;
        child.setAge(-24000);
        child.moveTo(getX(), getY(), getZ(), 0f, 0f);
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        level.addFreshEntity(child);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
    }
}
