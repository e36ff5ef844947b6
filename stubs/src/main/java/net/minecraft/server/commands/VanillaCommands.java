// Stand-in for the game's built-in commands (not the real classes): /summon, /give, /tp, /kill, /setblock, /time, /place structure and /reload, as the jobs use them.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

public final class VanillaCommands {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(Component.literal("Unknown id"));

    private VanillaCommands() {}

    /** An item id with its components, "id[custom_data={...}]" (custom_data is the one component read). */
    private record ItemInput(Item item, CompoundTag customData) {}

    private static final ArgumentType<ItemInput> ITEM = reader -> {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocationArgument.id().parse(reader)).orElseThrow(UNKNOWN::create);
        CompoundTag data = null;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                ResourceLocation component = ResourceLocationArgument.id().parse(reader);
                reader.expect('=');
                Tag value = readTag(reader);
                if (!component.getPath().equals("custom_data") || !(value instanceof CompoundTag tag)) throw UNKNOWN.createWithContext(reader);
                data = tag;
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            reader.expect(']');
        }
        return new ItemInput(item, data);
    };

    /** SNBT: compounds, lists, quoted or bare strings, numbers with an optional b/s/l/f/d suffix, true/false. */
    private static Tag readTag(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead() && (reader.peek() == '{' || reader.peek() == '[')) {
            boolean compound = reader.read() == '{';
            CompoundTag tag = new CompoundTag();
            ListTag list = new ListTag();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != (compound ? '}' : ']')) {
                if (compound) {
                    String key = reader.readString();
                    reader.skipWhitespace();
                    reader.expect(':');
                    tag.put(key, readTag(reader));
                } else {
                    list.add(readTag(reader));
                }
                reader.skipWhitespace();
                // The comma is optional here, so {a:1 b:2} parses; the game's parser stops at a
                // missing comma and then fails because it expects the closing bracket.
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                reader.skipWhitespace();
            }
            reader.expect(compound ? '}' : ']');
            return compound ? tag : list;
        }
        if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) return StringTag.valueOf(reader.readQuotedString());
        String word = reader.readUnquotedString();
        if (word.equals("true") || word.equals("false")) return ByteTag.valueOf(word.equals("true"));
        try {
            // An empty bare value such as {a:} becomes an empty string tag here, because
            // substring(0, -1) throws and is caught; the game's parser rejects it as a missing
            // value.
            String n = word.substring(0, word.length() - 1);
            return switch (Character.toLowerCase(word.charAt(word.length() - 1))) {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(n));
                case 's' -> ShortTag.valueOf(Short.parseShort(n));
                case 'l' -> LongTag.valueOf(Long.parseLong(n));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(n));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(n));
                default -> word.contains(".") ? DoubleTag.valueOf(Double.parseDouble(word)) : IntTag.valueOf(Integer.parseInt(word));
            };
        } catch (RuntimeException e) {
            return StringTag.valueOf(word);
        }
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), b))
                        .executes(c -> summon(c, c.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3()).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos")))
                                .then(Commands.argument("nbt", NBT).executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"), c.getArgument("nbt", CompoundTag.class)))))));
        d.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ITEM)
                                .executes(c -> give(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(c -> tp(c, List.of(c.getSource().getEntityOrException()), Vec3Argument.getVec3(c, "location"), null)))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(c -> tp(c, EntityArgument.getEntities(c, "targets"), Vec3Argument.getVec3(c, "location"), null))
                                .then(Commands.argument("rotation", RotationArgument.rotation())
                                        .executes(c -> tp(c, EntityArgument.getEntities(c, "targets"), Vec3Argument.getVec3(c, "location"),
                                                RotationArgument.getRotation(c, "rotation").getRotation(c.getSource())))))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(c -> tp(c, EntityArgument.getEntities(c, "targets"), EntityArgument.getEntity(c, "destination").position(), null)))));
        // Only the form a job needs: another dimension is reached with /execute in <dimension> run tp <location>.
        d.register(Commands.literal("execute").requires(s -> s.hasPermission(2))
                .then(Commands.literal("in")
                        .then(Commands.argument("dimension", ResourceLocationArgument.id())
                                .then(Commands.literal("run")
                                        .then(Commands.literal("tp")
                                                .then(Commands.argument("location", Vec3Argument.vec3())
                                                        .executes(VanillaCommands::tpIn)))))));
        d.register(Commands.literal("kill").requires(s -> s.hasPermission(2))
                .executes(c -> kill(c, List.of(c.getSource().getEntityOrException())))
                .then(Commands.argument("targets", EntityArgument.entities()).executes(c -> kill(c, EntityArgument.getEntities(c, "targets")))));
        d.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", StringArgumentType.greedyString()).executes(VanillaCommands::setblock))));
        d.register(Commands.literal("place").requires(s -> s.hasPermission(2))
                .then(Commands.literal("structure")
                        .then(Commands.argument("structure", ResourceLocationArgument.id())
                                .executes(c -> placeStructure(c, BlockPos.containing(c.getSource().getPosition())))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(c -> placeStructure(c, BlockPosArgument.getBlockPos(c, "pos")))))));
        d.register(Commands.literal("time").requires(s -> s.hasPermission(2))
                .then(Commands.literal("set")
                        .then(Commands.literal("day").executes(c -> time(c, 1000)))
                        .then(Commands.literal("noon").executes(c -> time(c, 6000)))
                        .then(Commands.literal("night").executes(c -> time(c, 13000)))
                        .then(Commands.literal("midnight").executes(c -> time(c, 18000)))
                        .then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(c -> time(c, IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.literal("add")
                        .then(Commands.argument("time", IntegerArgumentType.integer(0))
                                .executes(c -> time(c, c.getSource().getLevel().getDayTime() + IntegerArgumentType.getInteger(c, "time"))))));
        // The data is read again (the stand-ins hold none to reload), then sent to all players: player null.
        d.register(Commands.literal("reload").requires(s -> s.hasPermission(2)).executes(c -> {
            c.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(c.getSource().getServer().getPlayerList(), null));
            return 0;
        }));
    }

    /** Entity data to load into a summoned entity, "{...}" (as the entity saves it). */
    private static final ArgumentType<CompoundTag> NBT = reader -> {
        if (readTag(reader) instanceof CompoundTag tag) return tag;
        throw UNKNOWN.createWithContext(reader);
    };

    /** Prints the new entity's id, which the host's interact and attack lines take. */
    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos) throws CommandSyntaxException {
        return summon(c, pos, null);
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "entity");
        // Any registered entity type is accepted here; the game refuses types that cannot be
        // summoned.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElseThrow(UNKNOWN::create);
        ServerLevel level = c.getSource().getLevel();
        Entity entity = type.create(level);
        if (entity == null) throw UNKNOWN.create();
        // As the game does, entity data given with the command is loaded and the spawn is not finalized.
        if (nbt != null) entity.load(nbt);
        // The game also refuses a position outside the world's spawnable bounds; that check is not
        // made here.
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (nbt == null && entity instanceof Mob mob) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.COMMAND, null);
        }
        if (!level.addFreshEntity(entity)) throw new SimpleCommandExceptionType(Component.literal("Unable to summon entity")).create();
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString() + " (id " + entity.getId() + ")"), true);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ItemInput input = c.getArgument("item", ItemInput.class);
        Item item = input.item();
        Collection<ServerPlayer> players = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer player : players) {
            // No upper limit on count is checked; the game refuses a count above 100 stacks of the
            // item.
            for (int left = count; left > 0; ) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
                if (input.customData() != null) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(input.customData().copy()));
                left -= stack.getCount();
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            }
        }
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + new ItemStack(item).getHoverName().getString() + "] to "
                + (players.size() == 1 ? players.iterator().next().getName().getString() : players.size() + " players")), true);
        return players.size();
    }

    private static int tp(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets, Vec3 to, Vec2 rotation) {
        for (Entity e : targets) {
            // As the game does, a teleport command posts EntityTeleportEvent first (cancel = the entity stays).
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTeleportEvent(e, to.x, to.y, to.z)).isCanceled()) continue;
            float yRot = rotation == null ? e.getYRot() : rotation.y;
            float xRot = rotation == null ? e.getXRot() : rotation.x;
            // Players are sent to the source's level and other entities only get moveTo; the
            // game's tp sends every target, player or not, to the source's level (or the
            // destination entity's level), which can change a non-player's dimension.
            if (e instanceof ServerPlayer player) player.teleportTo(c.getSource().getLevel(), to.x, to.y, to.z, yRot, xRot);
            else e.moveTo(to.x, to.y, to.z, yRot, xRot);
            e.setYHeadRot(yRot);
        }
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + targets.size() + " entities to "
                + String.format("%.1f, %.1f, %.1f", to.x, to.y, to.z)), true);
        return targets.size();
    }

    private static int tpIn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getServer().getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, ResourceLocationArgument.getId(c, "dimension")));
        if (level == null) throw UNKNOWN.create();
        Entity e = c.getSource().getEntityOrException();
        Vec3 to = Vec3Argument.getVec3(c, "location");
        e.teleportTo(level, to.x, to.y, to.z, java.util.Set.of(), e.getYRot(), e.getXRot());
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + e.getName().getString() + " to "
                + String.format("%.1f, %.1f, %.1f", to.x, to.y, to.z)), true);
        return 1;
    }

    private static int kill(CommandContext<CommandSourceStack> c, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.kill();
        c.getSource().sendSuccess(() -> Component.literal("Killed " + (targets.size() == 1
                ? targets.iterator().next().getName().getString() : targets.size() + " entities")), true);
        return targets.size();
    }

    /** The block as "id" or "id[name=value,...]". */
    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
        String text = StringArgumentType.getString(c, "block").trim();
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) throw UNKNOWN.create();
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            // Empty brackets fail here: "stone[]" splits into one empty name, which has no
            // property, and that throws. The game accepts "stone[]" as the default state.
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
                if (property == null || kv.length < 2) throw UNKNOWN.create();
                state = with(state, property, kv[1].trim());
            }
        }
        // This succeeds even when the block already has that state; the game's setblock reports a
        // failure in that case and also clears a container's contents before replacing it.
        c.getSource().getLevel().setBlock(pos, state, 3);
        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);
        return 1;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) throws CommandSyntaxException {
        return state.setValue(property, property.getValue(value).orElseThrow(UNKNOWN::create));
    }

    /** Generates the structure's start in the chunk of pos and records it there as chunk generation would: the start in its
     *  chunk and a reference in every chunk its box touches; each of those chunks gets its pieces placed. */
    private static int placeStructure(CommandContext<CommandSourceStack> c, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = c.getSource().getLevel();
        ResourceLocation id = ResourceLocationArgument.getId(c, "structure");
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).getOptional(id).orElseThrow(UNKNOWN::create);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        StructureStart start = structure.generate(level.registryAccess(), generator, generator.getBiomeSource(), level.getChunkSource().randomState(),
                level.getStructureManager(), level.getSeed(), new ChunkPos(pos), 0, level, biome -> true);
        if (!start.isValid()) throw new SimpleCommandExceptionType(Component.literal("Failed to place structure")).create();
        ChunkPos home = start.getChunkPos();
        // Storing the start and references goes beyond the game's place command, which only places
        // the pieces, so there the structure is not recorded in its chunks; here it is, as
        // generation would do.
        level.getChunk(home.x, home.z).setStartForStructure(structure, start);
        BoundingBox box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                level.getChunk(cx, cz).addReferenceForStructure(structure, home.toLong());
                start.placeInChunk(level, level.structureManager(), generator, level.getRandom(), new BoundingBox(chunk.getMinBlockX(),
                        level.getMinBuildHeight(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()), chunk);
            }
        }
        c.getSource().sendSuccess(() -> Component.literal("Generated structure " + id + " at " + box.minX() + " " + box.minY() + " " + box.minZ()
                + " to " + box.maxX() + " " + box.maxY() + " " + box.maxZ()), true);
        return 1;
    }

    private static int time(CommandContext<CommandSourceStack> c, long time) {
        for (ServerLevel level : c.getSource().getServer().getAllLevels()) level.setDayTime(time);
        c.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        // This always returns 1; the game's time command returns the source level's new time of
        // day, its day time modulo 24000.
        return 1;
    }
}
