// Stand-in for Minecraft's EntitySelector (not the real class): a parsed @-selector, name or UUID, resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(t -> Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type '%s'", t));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(o -> Component.translatableWithFallback("argument.entity.options.unknown", "Unknown option '%s'", o));
    private static final Random RANDOM = new Random();

    private enum Order { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private final char kind;            // 's', 'p', 'a', 'r', 'e', or 0 for a plain name / UUID
    private final String playerName;
    private final UUID uuid;
    private int limit;
    private Order order = Order.ARBITRARY;
    private boolean playersOnly;
    private final List<Predicate<Entity>> filters = new ArrayList<>();
    private double minDistance = 0, maxDistance = Double.MAX_VALUE;

    private EntitySelector(char kind, String playerName, UUID uuid) {
        this.kind = kind;
        this.playerName = playerName;
        this.uuid = uuid;
        switch (kind) {
            case 's', 'p' -> { limit = 1; order = Order.NEAREST; playersOnly = kind == 'p'; }
            case 'r' -> { limit = 1; order = Order.RANDOM; playersOnly = true; }
            case 'a' -> { limit = Integer.MAX_VALUE; playersOnly = true; }
            case 'e' -> limit = Integer.MAX_VALUE;
            default -> { limit = 1; playersOnly = uuid == null; }
        }
    }

    public int getMaxResults() { return limit; }
    /**
     * A UUID selector counts as not including entities here, while the game's parser marks a UUID
     * as including entities.
     */
    public boolean includesEntities() { return !playersOnly && uuid == null; }
    public boolean isSelfSelector() { return kind == 's'; }

    /** Options in brackets: limit, sort, type (with !), name, tag, distance (n, ..n, n.., a..b). */
    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("spare".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + kind);
            }
            EntitySelector selector = new EntitySelector(kind, null, null);
            if (reader.canRead() && reader.peek() == '[') selector.parseOptions(reader);
            return selector;
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new EntitySelector((char) 0, null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector((char) 0, text, null);
        }
    }

    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.expect('[');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int optionStart = reader.getCursor();
            String option = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            boolean negated = reader.canRead() && reader.peek() == '!';
            if (negated) reader.skip();
            switch (option) {
                // Any int is taken here, even zero or a negative one, whereas the game rejects a
                // limit below 1 with a command error.
                case "limit" -> limit = reader.readInt();
                // An unknown sort name throws IllegalArgumentException from valueOf, not a command
                // syntax error as in the game.
                case "sort" -> order = Order.valueOf(reader.readUnquotedString().toUpperCase(java.util.Locale.ROOT));
                case "name" -> { String name = reader.readString(); addFilter(negated, e -> e.getName().getString().equals(name)); }
                case "tag" -> { String tag = reader.readUnquotedString(); addFilter(negated, e -> tag.isEmpty() ? e.getTags().isEmpty() : e.getTags().contains(tag)); }
                case "type" -> {
                    int at = reader.getCursor();
                    while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
                    ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(at, reader.getCursor()));
                    // An unknown type id is not rejected as it is in the game; its filter then
                    // matches no entity.
                    addFilter(negated, e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(id));
                    if (!negated && "minecraft:player".equals(String.valueOf(id))) playersOnly = true;
                }
                case "distance" -> {
                    String range = reader.getString().substring(reader.getCursor()).split("[,\\] ]", 2)[0];
                    reader.setCursor(reader.getCursor() + range.length());
                    int dots = range.indexOf("..");
                    // Bad numbers throw NumberFormatException and negative ranges pass, where the
                    // game throws command syntax errors for both.
                    if (dots < 0) minDistance = maxDistance = Double.parseDouble(range);
                    else {
                        if (dots > 0) minDistance = Double.parseDouble(range.substring(0, dots));
                        if (dots + 2 < range.length()) maxDistance = Double.parseDouble(range.substring(dots + 2));
                    }
                }
                // Other options that the game accepts, such as x, team or gamemode, fail here as
                // unknown.
                default -> {
                    reader.setCursor(optionStart);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
        }
        reader.expect(']');
    }

    private void addFilter(boolean negated, Predicate<Entity> filter) { filters.add(negated ? filter.negate() : filter); }

    /**
     * No permission check is made here; the game refuses @ selectors to a source without
     * permission level 2.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> candidates = new ArrayList<>();
        if (kind == 's') {
            if (source.getEntity() != null) candidates.add(source.getEntity());
        } else if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            if (player != null) candidates.add(player);
        } else if (uuid != null) {
            for (ServerLevel level : source.getServer().getAllLevels()) {
                Entity e = level.getEntity(uuid);
                if (e != null) { candidates.add(e); break; }
            }
        } else if (playersOnly) {
            candidates.addAll(source.getServer().getPlayerList().getPlayers());
        } else {
            for (ServerLevel level : source.getServer().getAllLevels()) level.getAllEntities().forEach(candidates::add);
        }
        Vec3 origin = source.getPosition();
        candidates.removeIf(e -> !e.isAlive() && !(e instanceof ServerPlayer));
        candidates.removeIf(e -> {
            double d = Math.sqrt(e.distanceToSqr(origin));
            return d < minDistance || d > maxDistance;
        });
        for (Predicate<Entity> f : filters) candidates.removeIf(f.negate());
        switch (order) {
            case NEAREST -> candidates.sort(Comparator.comparingDouble(e -> e.distanceToSqr(origin)));
            case FURTHEST -> candidates.sort(Comparator.comparingDouble((Entity e) -> e.distanceToSqr(origin)).reversed());
            case RANDOM -> Collections.shuffle(candidates, RANDOM);
            default -> {}
        }
        return candidates.size() > limit ? candidates.subList(0, limit) : candidates;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (found.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
