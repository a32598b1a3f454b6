/*
 * Holds one per-player permission entry: a player UUID plus the set of PregenAction values granted
 * to that player. The entry converts three ways. It goes to and from the config's parsed map under
 * the keys PlayerId and Permissions, and to and from a sync buffer. createPermissions wires those
 * four converters into a config serializer with player-name suggestions. read and write must stay
 * symmetric, because the buffer form carries no field names or counts.
 */
package velrifen.impl.config;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.api.ISuggestionProvider;
import carbonconfiglib.api.buffer.IReadBuffer;
import carbonconfiglib.api.buffer.IWriteBuffer;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections;
import carbonconfiglib.utils.structure.IStructuredData;
import carbonconfiglib.utils.structure.StructureCompound;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.util.UUIDTypeAdapter;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.impl.misc.PregenAction;

public class PermissionRule {

    UUID player;
    /**
     * getActions returns this same set, so a caller that changes the returned set changes this
     * rule.
     */
    EnumSet<PregenAction> actions;

    /**
     * No-arg rule passed by createPermissions as the serializer's template entry; it grants
     * ALL_DELETION, COMMANDS and ALL_SCANNING.
     */
    public PermissionRule() {
        this(UUID.fromString("123e4567-e89b-42d3-a456-426614174000"), EnumSet.of(PregenAction.ALL_DELETION, PregenAction.COMMANDS, PregenAction.ALL_SCANNING));

    }

    public PermissionRule(UUID player, EnumSet<PregenAction> actions) {
        this.player = player;
        this.actions = actions;
    }

    public UUID getPlayer() {
        return this.player;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PermissionRule) {
            PermissionRule rule = (PermissionRule) obj;
            // Two rules are equal only when the UUID and the exact action set both match.
            return Objects.equals(rule.player, this.player) && Objects.equals(rule.actions, this.actions);
        }
        return false;
    }

    public EnumSet<PregenAction> getActions() {
        return this.actions;
    }

    public boolean hasAction(PregenAction action) {
        return this.actions.contains(action);
    }

    /**
     * Stops at the first problem. A missing or non-string PlayerId, an id the UUID adapter
     * rejects, or a missing Permissions list each yields an error result instead of a rule.
     */
    public static ParseResult<PermissionRule> parse(ParsedCollections.ParsedMap map) {
        ParseResult<String> playerId = map.getOrError("PlayerId", String.class);
        if (playerId.hasError()) {
            return playerId.onlyError();
        }
        // parseUUID returns null instead of throwing, so a bad id is caught here and reported with
        // its raw text.
        UUID id = playerId.map(PermissionRule::parseUUID);
        if (id == null) {
            return ParseResult.error(playerId.getValue(), "Id [" + playerId.getValue() + "] isn't a valid UUID");
        }
        ParseResult<ParsedCollections.ParsedList> permissions = map.getOrError("Permissions", ParsedCollections.ParsedList.class);
        if (permissions.hasError()) {
            return permissions.onlyError();
        }
        // Permission names are collected into a fresh EnumSet, so a name listed twice ends up as
        // one entry.
        return ParseResult.success(new PermissionRule(id, permissions.map(list -> list.collect(PregenAction.class, EnumSet.noneOf(PregenAction.class)))));
    }

    /**
     * Inverse of parse: writes the UUID in its dashed text form and the actions as a list under
     * the same keys parse reads.
     */
    public ParsedCollections.ParsedMap serialize() {
        ParsedCollections.ParsedMap map = new ParsedCollections.ParsedMap();
        map.put("PlayerId", this.player.toString());
        map.put("Permissions", new ParsedCollections.ParsedList(this.actions));
        return map;
    }

    /**
     * Sync layout is the UUID, then one boolean per PregenAction in declaration order. Example: if
     * the enum had four constants and a rule held only the second, the flags would be false, true,
     * false, false.
     */
    public static PermissionRule read(IReadBuffer buffer) {
        UUID id = buffer.readUUID();
        EnumSet<PregenAction> set = EnumSet.noneOf(PregenAction.class);
        for (PregenAction action : PregenAction.values()) {
            if (buffer.readBoolean()) {
                set.add(action);
            }
        }
        return new PermissionRule(id, set);
    }

    /**
     * Must emit exactly what read consumes. Both sides rely on PregenAction having the same
     * constants in the same order.
     */
    public static void write(IWriteBuffer buffer, PermissionRule rules) {
        buffer.writeUUID(rules.player);
        for (PregenAction action : PregenAction.values()) {
            buffer.writeBoolean(rules.actions.contains(action));
        }
    }

    /**
     * Any exception from the adapter becomes null, so callers test for null instead of catching.
     */
    public static UUID parseUUID(String arg) {
        try {
            return UUIDTypeAdapter.fromString(arg);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Describes the entry as a compound: a string PlayerId with player suggestions and an enum
     * list of permissions. It binds parse and serialize for the config text and read and write for
     * syncing, with the no-arg rule as the template.
     */
    public static IConfigSerializer<PermissionRule> createPermissions() {
        StructureCompound.CompoundBuilder builder = new StructureCompound.CompoundBuilder();
        builder.simple("PlayerId", IStructuredData.EntryDataType.STRING).addSuggestions(new PlayerSuggestions());
        builder.listEnum("Permissions", PregenAction.class, true);
        return IConfigSerializer.withSync(builder.build(), new PermissionRule(), PermissionRule::parse, PermissionRule::serialize, PermissionRule::read, PermissionRule::write);
    }

    /**
     * Suggests player names, each mapped to its UUID string. It reads players on the running
     * server first, then the user cache file.
     */
    public static class PlayerSuggestions implements ISuggestionProvider {

        @Override
        public void provideSuggestions(Consumer<Suggestion> output, Predicate<Suggestion> filter) {
            this.collectProfiles(profile -> {
                Suggestion suggestion = Suggestion.namedValue(profile.getName(), profile.getId().toString());
                if (filter.test(suggestion)) {
                    output.accept(suggestion);
                }
            });
        }

        @SideOnly(Side.CLIENT)
        private void collectProfiles(Consumer<GameProfile> profile) {
            MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
            // When no server instance exists, this step is skipped and only the cache file is
            // read.
            if (server != null) {
                for (EntityPlayerMP player : server.func_184103_al().func_181057_v()) {
                    profile.accept(player.func_146103_bH());
                }
            }
            // usercache.json is looked up in the parent of the config directory. Any failure, such
            // as an entry without a name or uuid key, stops the remaining entries; profiles
            // already passed on stay suggested.
            try (BufferedReader reader = Files.newBufferedReader(Loader.instance().getConfigDir().toPath().getParent().resolve("usercache.json"))) {
                JsonArray array = new JsonParser().parse(reader).getAsJsonArray();
                for (int i = 0, l = array.size(); i < l; i++) {
                    JsonObject obj = array.get(i).getAsJsonObject();
                    String name = obj.get("name").getAsString();
                    UUID id = PermissionRule.parseUUID(obj.get("uuid").getAsString());
                    // An entry whose uuid does not parse is skipped by itself and does not end the
                    // loop.
                    if (id != null && name != null) {
                        profile.accept(new GameProfile(id, name));
                    }
                }
            } catch (Exception e) {
                // A missing or malformed user cache is ignored
            }
        }

    }
}
