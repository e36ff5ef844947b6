// Stand-in for Minecraft's Entity (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentInternals;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity implements IAttachmentHolder, CommandSource, net.minecraft.world.Nameable {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    protected Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo;
    public int tickCount;
    public int invulnerableTime;
    public boolean hurtMarked, hasImpulse;
    public float fallDistance;
    private boolean onGround = true;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, noGravity, invulnerable, silent, glowingTag, invisible, shiftKeyDown;
    private int remainingFireTicks;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    /** While set, spawnAtLocation collects drops here instead of adding them to the level. */
    private Collection<ItemEntity> captureDrops;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level.getServer(); }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }

    // ---- position, rotation, motion
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public int getBlockX() { return blockPosition().getX(); }
    public int getBlockY() { return blockPosition().getY(); }
    public int getBlockZ() { return blockPosition().getZ(); }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public float getEyeHeight() { return getDimensions(getPose()).eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    /**
     * The partial-tick argument is ignored, so the result is never interpolated between the old
     * and current position as in Minecraft.
     */
    public Vec3 getEyePosition(float partial) { return getEyePosition(); }
    /**
     * The pose comes from the sneak flag alone. Minecraft reads a synced pose value that also
     * covers swimming, sleeping, dying and others.
     */
    public Pose getPose() { return isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING; }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public float getBbWidth() { return getDimensions(getPose()).width(); }
    public float getBbHeight() { return getDimensions(getPose()).height(); }
    public AABB getBoundingBox() { return getDimensions(getPose()).makeBoundingBox(position); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setOldPosAndRot() { xo = getX(); yo = getY(); zo = getZ(); yRotO = yRot; xRotO = xRot; }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** Moves this entity; into another level a copy is made there (players are moved over). */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (target == level) {
            moveTo(x, y, z, yRot, xRot);
            return true;
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) return false;
        Entity copy = type.create(target);
        if (copy == null) return false;
        copy.restoreFrom(this);
        copy.moveTo(x, y, z, yRot, xRot);
        remove(RemovalReason.CHANGED_DIMENSION);
        target.addDuringTeleport(copy);
        return true;
    }

    public void restoreFrom(Entity other) {
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        tag.remove(AttachmentInternals.TAG);
        load(tag);
        attachments.putAll(other.attachments);
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }
    /**
     * Head yaw is simply the body yaw here, and both setters below ignore their argument.
     * Minecraft's living entities keep separate head and body rotations, so view vectors that
     * depend on head turning differ.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float rot) { }
    public void setYBodyRot(float rot) { }
    public Vec2 getRotationVector() { return new Vec2(xRot, yRot); }

    public Vec3 getLookAngle() { return getViewVector(1.0f); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(xRot, getYHeadRot()); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    /** Moves by the motion vector with a plain gravity and ground check (no side collisions). */
    protected void applyMotion() {
        Vec3 v = deltaMovement;
        if (!noGravity && !onGround) v = v.add(0, -0.08, 0);
        double nx = getX() + v.x, ny = getY() + v.y, nz = getZ() + v.z;
        if (!noGravity && v.y <= 0 && isSolid(BlockPos.containing(nx, ny - 1.0E-4, nz))) {
            double floor = Math.floor(ny - 1.0E-4) + 1.0;
            if (floor > ny || ny - floor < 1.0E-3 || isSolid(BlockPos.containing(nx, ny, nz))) ny = Math.max(floor, Math.floor(ny));
            // Landing: the block below gets the fall (farmland is trampled), then the fall ends.
            if (!onGround && fallDistance - v.y > 0) {
                BlockPos below = BlockPos.containing(nx, ny - 0.2, nz);
                BlockState landed = level.getBlockState(below);
                landed.getBlock().fallOn(level, landed, below, this, (float) (fallDistance - v.y));
            }
            fallDistance = 0;
            onGround = true;
            v = new Vec3(v.x * 0.6, 0, v.z * 0.6);
        } else {
            onGround = noGravity || isSolid(BlockPos.containing(nx, ny - 1.0E-4, nz));
            if (v.y < 0) fallDistance -= (float) v.y;
            v = new Vec3(v.x * 0.91, v.y * 0.98, v.z * 0.91);
        }
        if (Math.abs(v.x) < 0.003) v = new Vec3(0, v.y, v.z);
        if (Math.abs(v.z) < 0.003) v = new Vec3(v.x, v.y, 0);
        if (nx != getX() || ny != getY() || nz != getZ()) setPos(nx, ny, nz);
        deltaMovement = v;
    }

    protected boolean isSolid(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.getFluidState().isEmpty();
    }

    /** The first block (and optionally fluid) along the view within the distance. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 eye = getEyePosition(partial), end = eye.add(getViewVector(partial).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /**
     * Any non-empty fluid at the block position counts, lava included, whereas Minecraft's check
     * is for water only.
     */
    public boolean isInWater() { return !level.getFluidState(blockPosition()).isEmpty(); }

    // ---- ticking and removal
    public void tick() { baseTick(); }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        if (remainingFireTicks > 0) {
            // Unlike Minecraft, this still calls hurt for a fire-immune entity every 20 ticks and
            // lowers its fire ticks by one. Minecraft skips the damage for such an entity and cuts
            // its fire ticks by four per tick.
            if (remainingFireTicks % 20 == 0 && !level.isClientSide()) hurt(damageSources().onFire(), 1.0f);
            remainingFireTicks--;
            if (isInWater()) remainingFireTicks = 0;
        }
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (reason.shouldDestroy()) ejectPassengers();
        stopRiding();
    }
    public void unsetRemoved() { removalReason = null; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onAddedToLevel() { }
    public void checkDespawn() { }

    // ---- damage and fire
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        hurtMarked = true;
        return false;
    }
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !source.isCreativePlayer();
    }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public void igniteForSeconds(float seconds) { igniteForTicks((int) (seconds * 20)); }
    /**
     * The fire-immunity check is an addition of this stub. Minecraft's version sets the ticks
     * whenever they are lower and also clears freezing.
     */
    public void igniteForTicks(int ticks) { if (!fireImmune() && remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8);
        hurt(damageSources().lightningBolt(), 5.0f);
    }
    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public float getPickRadius() { return 0f; }
    public boolean isAttackable() { return true; }
    public boolean isSpectator() { return false; }
    public boolean isAlliedTo(Entity other) { return false; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }

    // ---- flags
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public void setGlowingTag(boolean b) { glowingTag = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }

    // ---- names
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public String getEncodeId() {
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return key == null ? null : key.toString();
    }

    // ---- tags, persistent data, attachments
    public Set<String> getTags() { return tags; }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @Override public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    @SuppressWarnings("unchecked")
    @Override public <T> T getData(AttachmentType<T> type) {
        Object value = attachments.get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments.put(type, value);
        }
        return (T) value;
    }
    @SuppressWarnings("unchecked")
    @Override public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }
    @SuppressWarnings("unchecked")
    @Override public <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }

    // ---- riding
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isPassengerOf(Entity e) { return vehicle == e; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }

    // ---- interaction and drops
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0f); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }

    /**
     * Plays nothing, whereas Minecraft plays the sound at this entity unless it is silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { }

    // ---- commands and messages
    @Override public void sendSystemMessage(Component message) { }
    @Override public boolean acceptsSuccess() { return false; }
    @Override public boolean acceptsFailure() { return false; }
    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(),
                level instanceof ServerLevel s ? s : null, getPermissionLevel(), getName().getString(),
                getDisplayName(), getServer(), this);
    }

    public <T> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, Void> cap) { return cap.getCapability(this, null); }

    // ---- saving
    public boolean save(CompoundTag tag) {
        // Unlike Minecraft, this does not look at the removal reason, so an entity removed with a
        // reason that should not be saved is still written.
        String id = getEncodeId();
        if (id == null || isPassenger()) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is stored as plain text and read back with Component.literal, so styling is
        // lost. Minecraft stores the serialized component instead.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowingTag) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag saved = AttachmentInternals.save(attachments, level.registryAccess());
        if (saved != null) tag.put(AttachmentInternals.TAG, saved);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6), motion = tag.getList("Motion", 6), rot = tag.getList("Rotation", 5);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains(AttachmentInternals.TAG)) AttachmentInternals.load(this, tag.getCompound(AttachmentInternals.TAG), level.registryAccess());
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) { }
    protected void readAdditionalSaveData(CompoundTag tag) { }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id, getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        /**
         * The save flag is kept but has no accessor here, unlike Minecraft's shouldSave, so
         * nothing reads it.
         */
        public boolean shouldDestroy() { return destroy; }
    }
}
