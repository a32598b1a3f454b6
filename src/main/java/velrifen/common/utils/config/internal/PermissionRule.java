/*
 * Holds one player's UUID and the set of PregenAction values that player may perform. It converts
 * that rule into three forms for the config library: a parsed map with PlayerId and Permissions
 * keys through parse and serialize, and a binary sync buffer through read and write.
 * createPermissions builds the structure that ties these together, and it offers known players as
 * PlayerId suggestions. The no-argument rule is the default entry handed to that serializer.
 */
package velrifen.common.utils.config.internal;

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
import com.mojang.util.UndashedUuid;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.common.utils.misc.PregenAction;

public class PermissionRule {

    UUID player;
    EnumSet<PregenAction> actions;
    
    public PermissionRule() {
        // Default template entry: a fixed UUID literal with ALL_DELETION, COMMANDS and
        // ALL_SCANNING.
        this(UUID.fromString("123e4567-e89b-42d3-a456-426614174000"), EnumSet.of(PregenAction.ALL_DELETION, PregenAction.COMMANDS, PregenAction.ALL_SCANNING));
    }
    
    public PermissionRule(UUID player, EnumSet<PregenAction> actions) {
        this.player = player;
        this.actions = actions;
    }
    
    public UUID getPlayer() {
        return this.player;
    }

    public EnumSet<PregenAction> getActions() {
        // Returns the rule's own set object, so changes made by the caller change this rule.
        return this.actions;
    }
    
    public boolean hasAction(PregenAction action) {
        return this.actions.contains(action);
    }
    
    /**
     * Reads PlayerId first and then Permissions, returning at the first key that is missing or of
     * the wrong type. Id text that parseUUID rejects becomes an error quoting that text. The
     * permission entries are collected into a fresh, initially empty EnumSet of PregenAction.
     */
    public static ParseResult<PermissionRule> parse(ParsedCollections.ParsedMap map) {
        var playerId = map.<String>getOrError("PlayerId", String.class);
        if(playerId.hasError())
            return playerId.onlyError();
        UUID id = playerId.map(PermissionRule::parseUUID);
        if(id == null)
            return ParseResult.error(playerId.getValue(), "Id [" + playerId.getValue() + "] isn't a valid UUID");
        var permissions = map.<ParsedCollections.ParsedList>getOrError("Permissions", ParsedCollections.ParsedList.class);
        if(permissions.hasError())
            return permissions.onlyError();
        return ParseResult.success(new PermissionRule(id, permissions.map(l -> l.collect(PregenAction.class, EnumSet.noneOf(PregenAction.class)))));
    }
    
    public ParsedCollections.ParsedMap serialize() {
        ParsedCollections.ParsedMap map = new ParsedCollections.ParsedMap();
        // The UUID is stored as its toString text, which parse later feeds back through parseUUID.
        map.put("PlayerId", this.player.toString());
        map.put("Permissions", new ParsedCollections.ParsedList(this.actions));
        return map;
    }

    /**
     * Must mirror write: a UUID, then one boolean per PregenAction constant in declaration order.
     * Both sides therefore need the same enum constants. With three constants, the flags true,
     * false, true give a set holding the first and third.
     */
    public static PermissionRule read(IReadBuffer buffer) {
        UUID id = buffer.readUUID();
        EnumSet<PregenAction> set = EnumSet.noneOf(PregenAction.class);
        for(PregenAction action : PregenAction.values())
            if(buffer.readBoolean())
                set.add(action);
        return new PermissionRule(id, set);
    }

    public static void write(IWriteBuffer buffer, PermissionRule rules) {
        buffer.writeUUID(rules.player);
        // A flag is written for every constant, including absent ones, so a record is always a
        // UUID plus values().length booleans.
        for(PregenAction action : PregenAction.values())
            buffer.writeBoolean(rules.actions.contains(action));
    }

    /**
     * Returns null instead of throwing for any text it cannot parse; parse turns that null into an
     * error, and the user cache loop skips the entry.
     */
    public static UUID parseUUID(String arg) {
        try {
            return UndashedUuid.fromStringLenient(arg);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the structure the config editor uses: a string PlayerId with player suggestions and a
     * Permissions enum list. It then wraps that structure with the default rule and the four
     * conversion methods so entries can also be synced.
     */
    public static IConfigSerializer<PermissionRule> createPermissions(){
        StructureCompound.CompoundBuilder builder = new StructureCompound.CompoundBuilder();
        builder.simple("PlayerId", IStructuredData.EntryDataType.STRING).addSuggestions(new PlayerSuggestions());
        builder.listEnum("Permissions", PregenAction.class, true);
        return IConfigSerializer.withSync(builder.build(), new PermissionRule(), PermissionRule::parse, PermissionRule::serialize, PermissionRule::read, PermissionRule::write);
    }
    
    public static class PlayerSuggestions implements ISuggestionProvider{

        @Override
        public void provideSuggestions(Consumer<Suggestion> output, Predicate<Suggestion> filter) {
            // Each profile becomes a suggestion named by player name with the UUID string as its
            // value. Nothing is de-duplicated, so a player who is online and also in the cache can
            // be offered twice.
            this.collectProfiles(entry -> {
                Suggestion s = Suggestion.namedValue(entry.getName(), entry.getId().toString());
                if(filter.test(s))
                    output.accept(s);
            });
        }

        @OnlyIn(Dist.CLIENT)
        private void collectProfiles(Consumer<GameProfile> profile) {
           // Players of the current server are listed first; this step is skipped when no server
           // is returned.
           MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
           if(server != null)
               for(ServerPlayer player : server.getPlayerList().getPlayers())
                   profile.accept(player.getGameProfile());
           // Next, usercache.json in the game directory is read as an array of objects with name
           // and uuid, and entries whose uuid fails parseUUID are skipped. Any exception, such as
           // a missing file, bad JSON or an absent key, ends the scan silently and keeps the
           // profiles already emitted.
           try(var reader = Files.newBufferedReader(FMLPaths.GAMEDIR.get().resolve("usercache.json"))) {
               JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
               int size = array.size();
               for(int i = 0; i < size; i++) {
                   JsonObject obj = array.get(i).getAsJsonObject();
                   String name = obj.get("name").getAsString();
                   UUID id = parseUUID(obj.get("uuid").getAsString());
                   if(id != null && name != null)
                       profile.accept(new GameProfile(id, name));
               }
           } catch (Exception e) {
           }
        }
    }
}
