// Stand-in for Minecraft's Villager (not the real class): only the members the mod calls.
package net.minecraft.world.entity.npc;

import java.util.List;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/** Trades by profession and level (xp from trades raises the level and adds that level's offers). */
public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** Lightning turns a villager into a witch, unless a LivingConversionEvent.Pre handler forbids it. */
    @Override
    public void thunderHit(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LightningBolt bolt) {
        if (level.getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingConversionEvent.Pre(this, EntityType.WITCH, timer -> { })).isCanceled()) {
            super.thunderHit(level, bolt);
            return;
        }
        // Minecraft's villager also finalizes the witch's spawn, copies no-AI, fires the
        // post-conversion event and releases its job sites; none of that happens here.
        net.minecraft.world.entity.monster.Witch witch = EntityType.WITCH.create(level);
        witch.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        if (hasCustomName()) witch.setCustomName(getCustomName());
        witch.setPersistenceRequired();
        level.addFreshEntity(witch);
        discard();
    }

    @Override
    protected Brain<?> makeBrain() {
        return new Brain<Villager>(List.of(MemoryModuleType.WALK_TARGET, MemoryModuleType.HEARD_BELL_TIME,
                MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE));
    }

    /** An unemployed adult next to a free job site (within 2 blocks) claims it and takes its profession (checked once a second). */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (tickCount % 20 != 0 || isBaby() || villagerData.getProfession() != VillagerProfession.NONE
                || !(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        level.getPoiManager().take(poi -> jobAt(poi) != null, (poi, pos) -> true, blockPosition(), 2)
                .flatMap(pos -> level.getPoiManager().getType(pos))
                .ifPresent(poi -> setVillagerData(villagerData.setProfession(jobAt(poi))));
    }

    private static VillagerProfession jobAt(net.minecraft.core.Holder<net.minecraft.world.entity.ai.village.poi.PoiType> poi) {
        for (VillagerProfession p : net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION) {
            if (p.jobSite() != null && poi.is(p.jobSite())) return p;
        }
        return null;
    }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) {
        if (data.getProfession() != villagerData.getProfession()) offers = null;
        villagerData = data;
    }

    @Override public int getVillagerXp() { return villagerXp; }
    public void setVillagerXp(int xp) { villagerXp = xp; }
    @Override public void overrideXp(int xp) { villagerXp = xp; }
    @Override public boolean showProgressBar() { return true; }
    /**
     * Always 0; Minecraft's villager works it out from gossip about the player.
     */
    public int getPlayerReputation(Player player) { return 0; }

    @Override
    protected void updateTrades() {
        Int2ObjectMap<VillagerTrades.ItemListing[]> byLevel = VillagerTrades.TRADES.get(villagerData.getProfession());
        if (byLevel == null) return;
        VillagerTrades.ItemListing[] listings = byLevel.get(villagerData.getLevel());
        if (listings != null) addOffersFromItemListings(getOffers(), listings, 2);
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        villagerXp += offer.getXp();
        int level = villagerData.getLevel();
        // Levels up at once with no xp orbs; Minecraft's villager waits a short timer, then levels
        // with a regeneration effect and drops xp orbs.
        if (VillagerData.canLevelUp(level) && villagerXp >= VillagerData.getMaxXpPerLevel(level)) {
            setVillagerData(villagerData.setLevel(level + 1));
            updateTrades();
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Minecraft's villager shakes its head here and gives other prices by reputation; neither
        // happens here.
        if (villagerData.getProfession() == VillagerProfession.NONE || villagerData.getProfession() == VillagerProfession.NITWIT) {
            return InteractionResult.PASS;
        }
        if (!isAlive() || isTrading() || isBaby() || getOffers().isEmpty()) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), villagerData.getLevel());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Profession", villagerData.getProfession().name());
        tag.putString("Type", villagerData.getType().toString());
        tag.putInt("Level", villagerData.getLevel());
        tag.putInt("Xp", villagerXp);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        VillagerProfession profession = net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION
                .get(net.minecraft.resources.ResourceLocation.withDefaultNamespace(tag.getString("Profession")));
        // The saved Type is not read, so each loaded villager is plains, and offers are not saved;
        // Minecraft saves VillagerData and Offers.
        villagerData = new VillagerData(VillagerType.PLAINS, profession, tag.getInt("Level"));
        villagerXp = tag.getInt("Xp");
    }
}
