// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/** A parsed player name, UUID or selector (@a, @p, @r, @s, @e with options), resolved against the server. */
public class EntitySelector {
    /** Options other mods add to selectors (e.g. Curios' "curios"): option name to a parser of the raw value. */
    private static final Map<String, Function<String, Predicate<Entity>>> CUSTOM_OPTIONS = new HashMap<>();
    private static final Random RANDOM = new Random(0L);

    private String playerName;
    private UUID uuid;
    private char kind;
    private boolean playersOnly;
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";
    private Double x;
    private Double y;
    private Double z;
    private double minDistance = -1;
    private double maxDistance = Double.MAX_VALUE;
    private final List<Predicate<Entity>> filters = new ArrayList<>();

    /** Plain helper: lets another mod's stand-in accept a selector option, such as {@code curios={...}}. */
    public static void registerOption(String name, Function<String, Predicate<Entity>> parser) {
        CUSTOM_OPTIONS.put(name, parser);
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = new EntitySelector();
        int start = reader.getCursor();
        if (!reader.canRead() || reader.peek() != '@') {
            String text = reader.readUnquotedString();
            if (text.isEmpty() || text.length() > 16 && !text.contains("-")) {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Invalid name or UUID");
            }
            try {
                selector.uuid = UUID.fromString(text);
            } catch (IllegalArgumentException e) {
                if (text.length() > 16) {
                    reader.setCursor(start);
                    throw CommandSyntaxException.at(reader, "Invalid name or UUID");
                }
                selector.playerName = text;
                selector.playersOnly = true;
            }
            selector.limit = 1;
            return selector;
        }
        reader.skip();
        if (!reader.canRead()) {
            throw CommandSyntaxException.at(reader, "Missing selector type");
        }
        selector.kind = reader.read();
        switch (selector.kind) {
            case 'a' -> selector.playersOnly = true;
            case 'p' -> { selector.playersOnly = true; selector.limit = 1; selector.sort = "nearest"; }
            case 'r' -> { selector.playersOnly = true; selector.limit = 1; selector.sort = "random"; }
            case 's' -> selector.limit = 1;
            case 'e' -> { }
            default -> {
                reader.setCursor(start);
                throw CommandSyntaxException.at(reader, "Unknown selector type '" + reader.getString().substring(start, start + 2) + "'");
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            selector.parseOptions(reader);
        }
        return selector;
    }

    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        while (true) {
            skipSpaces(reader);
            if (!reader.canRead()) {
                throw CommandSyntaxException.at(reader, "Expected end of options");
            }
            if (reader.peek() == ']') {
                reader.skip();
                return;
            }
            int keyStart = reader.getCursor();
            String key = reader.readUnquotedString();
            skipSpaces(reader);
            if (!reader.canRead() || reader.peek() != '=') {
                throw CommandSyntaxException.at(reader, "Expected value for option '" + key + "'");
            }
            reader.skip();
            skipSpaces(reader);
            int valueStart = reader.getCursor();
            String value = readValue(reader);
            try {
                applyOption(key, value);
            } catch (CommandSyntaxException e) {
                reader.setCursor(key.isEmpty() || !isKnown(key) ? keyStart : valueStart);
                throw CommandSyntaxException.at(reader, e.getRawMessage().getString());
            }
            skipSpaces(reader);
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw CommandSyntaxException.at(reader, "Expected end of options");
            }
        }
    }

    private static boolean isKnown(String key) {
        return List.of("type", "tag", "name", "limit", "sort", "distance", "x", "y", "z").contains(key) || CUSTOM_OPTIONS.containsKey(key);
    }

    private static void skipSpaces(StringReader reader) {
        while (reader.canRead() && reader.peek() == ' ') {
            reader.skip();
        }
    }

    /** Reads an option value up to ',' or ']' outside quotes and brackets. */
    private static String readValue(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.peek();
            if (quote != 0) {
                if (c == '\\') {
                    reader.skip();
                } else if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) {
                    break;
                }
                depth--;
            } else if (c == ',' && depth == 0) {
                break;
            }
            reader.skip();
        }
        if (quote != 0 || depth != 0) {
            throw CommandSyntaxException.at(reader, "Expected end of options");
        }
        return reader.getString().substring(start, reader.getCursor()).trim();
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
            return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\'", "'");
        }
        return value;
    }

    /**
     * Repeating limit, sort, distance or x/y/z in this stub just overwrites the earlier value, and
     * repeated filters pile up. The game rejects a repeated option as not applicable.
     */
    private void applyOption(String key, String raw) throws CommandSyntaxException {
        boolean negate = raw.startsWith("!");
        String value = unquote(negate ? raw.substring(1).trim() : raw);
        switch (key) {
            // Only a plain ID is accepted here, and any well-formed ID passes. The game also takes
            // #tags, rejects types missing from the registry, and refuses a type option on @a, @p
            // and @r.
            case "type" -> {
                ResourceLocation id = ResourceLocation.m_135820_(value.contains(":") ? value : "minecraft:" + value);
                if (id == null) {
                    throw CommandSyntaxException.of("Invalid or unknown entity type '" + value + "'");
                }
                if (!negate && id.toString().equals("minecraft:player")) {
                    playersOnly = true;
                }
                String wanted = id.toString();
                filters.add(e -> typeId(e).equals(wanted) != negate);
            }
            case "tag" -> filters.add(e -> (value.isEmpty() ? e.m_19880_().isEmpty() : e.m_19880_().contains(value)) != negate);
            case "name" -> filters.add(e -> e.m_7755_().getString().equals(value) != negate);
            case "limit" -> {
                if (kind == 's') {
                    throw CommandSyntaxException.of("Option 'limit' isn't applicable here");
                }
                try {
                    limit = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw CommandSyntaxException.of("Invalid integer '" + value + "'");
                }
                if (limit < 1) {
                    throw CommandSyntaxException.of("Limit must be at least 1");
                }
            }
            case "sort" -> {
                if (!List.of("nearest", "furthest", "random", "arbitrary").contains(value)) {
                    throw CommandSyntaxException.of("Invalid or unknown sort type '" + value + "'");
                }
                sort = value;
            }
            // Negative bounds are accepted in this stub; the game rejects a negative distance.
            case "distance" -> {
                int dots = value.indexOf("..");
                try {
                    if (dots < 0) {
                        minDistance = maxDistance = Double.parseDouble(value);
                    } else {
                        String low = value.substring(0, dots);
                        String high = value.substring(dots + 2);
                        if (!low.isEmpty()) {
                            minDistance = Double.parseDouble(low);
                        }
                        if (!high.isEmpty()) {
                            maxDistance = Double.parseDouble(high);
                        }
                    }
                } catch (NumberFormatException e) {
                    throw CommandSyntaxException.of("Invalid double '" + value + "'");
                }
            }
            case "x", "y", "z" -> {
                double d;
                try {
                    d = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw CommandSyntaxException.of("Invalid double '" + value + "'");
                }
                if (key.equals("x")) {
                    x = d;
                } else if (key.equals("y")) {
                    y = d;
                } else {
                    z = d;
                }
            }
            default -> {
                Function<String, Predicate<Entity>> custom = CUSTOM_OPTIONS.get(key);
                if (custom == null) {
                    // Options the game has beyond the ones above, such as level, gamemode, team,
                    // scores, nbt, dx/dy/dz or predicate, end in this unknown-option error here.
                    throw CommandSyntaxException.of("Unknown option '" + key + "'");
                }
                filters.add(custom.apply(raw));
            }
        }
    }

    private static String typeId(Entity entity) {
        ResourceLocation id = entity.m_6095_().getId();
        return id == null ? "" : id.toString();
    }

    /** How many entities this can name at most. */
    public int maxResults() {
        return limit;
    }

    /** True when this can name non-player entities (a UUID can; never @s, which is checked when resolved). */
    public boolean includesEntities() {
        return !playersOnly && kind != 's' && playerName == null;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        List<Entity> found = new ArrayList<>();
        if (playerName != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                if (player.m_36316_().getName().equalsIgnoreCase(playerName)) {
                    found.add(player);
                    break;
                }
            }
            return found;
        }
        if (uuid != null) {
            for (Entity entity : allEntities(server)) {
                if (uuid.equals(entity.m_20148_())) {
                    found.add(entity);
                    break;
                }
            }
            return found;
        }
        List<Entity> candidates = new ArrayList<>();
        if (kind == 's') {
            if (source.m_81373_() != null) {
                candidates.add(source.m_81373_());
            }
        } else if (playersOnly) {
            candidates.addAll(server.m_6846_().m_11314_());
        } else {
            candidates.addAll(allEntities(server));
        }
        Vec3 origin = source.getPosition();
        double ox = x != null ? x : origin.f_82479_;
        double oy = y != null ? y : origin.f_82480_;
        double oz = z != null ? z : origin.f_82481_;
        for (Entity entity : candidates) {
            // Dead entities are skipped for every selector kind in this stub. The game keeps them
            // for @a and @s and drops them only for @p, @r and @e.
            if (!entity.m_6084_() || playersOnly && !(entity instanceof ServerPlayer)) {
                continue;
            }
            // Distance is measured to entities in every level here. The game limits a selector
            // with a distance option to the source's own level.
            double distance = distance(entity, ox, oy, oz);
            if (distance < minDistance || distance > maxDistance) {
                continue;
            }
            if (filters.stream().allMatch(f -> f.test(entity))) {
                found.add(entity);
            }
        }
        switch (sort) {
            case "nearest" -> found.sort(Comparator.comparingDouble(e -> distance(e, ox, oy, oz)));
            case "furthest" -> found.sort(Comparator.comparingDouble(e -> -distance(e, ox, oy, oz)));
            // One Random seeded with 0 is shared by all selectors here, so a fresh process repeats
            // the same sequence of picks. The game's random order is not repeatable this way.
            case "random" -> java.util.Collections.shuffle(found, RANDOM);
            default -> { }
        }
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    private static double distance(Entity entity, double x, double y, double z) {
        double dx = entity.m_20185_() - x;
        double dy = entity.m_20186_() - y;
        double dz = entity.m_20189_() - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static List<Entity> allEntities(MinecraftServer server) {
        List<Entity> all = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            all.addAll(level.allEntities());
        }
        return all;
    }
}
