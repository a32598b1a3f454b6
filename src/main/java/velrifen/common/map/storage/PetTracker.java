/*
 * Remembers, per owner UUID, pets that were unloaded, with their last packed block position, and
 * persists them as JSON. onEntityUnloaded adds entries and onEntityLoaded removes them again,
 * dropping owners with no pets left. The file has the shape
 * {"pets":[{"id":owner,"positions":[{"id":pet,"pos":long}]}]}.
 */
package velrifen.common.map.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class PetTracker {

	Path path;
	/**
	 * A linked map keeps owners in insertion order, so save writes them in the order they were
	 * first added.
	 */
	Map<UUID, List<PetEntry>> knownPets = new Object2ObjectLinkedOpenHashMap<>();

	public PetTracker(Path path) {
		this.path = path;
		load();
	}

	public void onEntityUnloaded(UUID id, PetEntry entry) {
		// Duplicates are not checked, so unloading the same entry twice stores it twice.
		this.knownPets.computeIfAbsent(id, t -> new ObjectArrayList<>()).add(entry);
	}

	public void onEntityLoaded(UUID id, PetEntry entry) {
		List<PetEntry> pets = this.knownPets.get(id);
		if (pets == null)
			return;
		// Record equality applies, so only the first entry with both the same pet UUID and the
		// same position is removed.
		pets.remove(entry);
		if (pets.isEmpty()) {
			this.knownPets.remove(id);
		}
	}

	public void save() {
		JsonArray main = new JsonArray();

		this.knownPets.forEach((id, list) -> {
			JsonArray array = new JsonArray();

			for (PetEntry e : list) {
				JsonObject obj = new JsonObject();
				obj.addProperty("id", e.entityId().toString());
				obj.addProperty("pos", e.position());
				array.add(obj);
			}

			JsonObject obj = new JsonObject();
			obj.addProperty("id", id.toString());
			obj.add("positions", array);
			main.add(obj);
		});

		JsonObject root = new JsonObject();
		root.add("pets", main);
		
		// The file is overwritten directly, and write errors are only printed.
		try(JsonWriter out = new JsonWriter(Files.newBufferedWriter(this.path))){
			Streams.write(root, out);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * A malformed file is only printed; owners fully read before the error stay loaded.
	 */
	private void load() {
		if(Files.notExists(this.path))
			return;
		
		try(BufferedReader reader = Files.newBufferedReader(this.path)){
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			
			JsonArray main = root.getAsJsonArray("pets");
			
			for(int i = 0,m=main.size();i<m;i++) {
				JsonObject obj = main.get(i).getAsJsonObject();
				
				List<PetEntry> petEntries = new ObjectArrayList<>();
				
				JsonArray entries = obj.getAsJsonArray("positions");
				for(int e = 0,n=entries.size();e<n;e++) {
					JsonObject petEntry = entries.get(e).getAsJsonObject();
					petEntries.add(new PetEntry(UUID.fromString(petEntry.get("id").getAsString()), petEntry.get("pos").getAsLong()));
				}
				
				this.knownPets.put(UUID.fromString(obj.get("id").getAsString()), petEntries);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<PetEntry> getEntitiesForOwner(UUID player) {
		// Returns a read-only view backed by the stored list, or an empty list for unknown owners.
		return Collections.unmodifiableList(this.knownPets.getOrDefault(player, ObjectLists.emptyList()));
	}

	public static record PetEntry(UUID entityId, long position) {

		public PetEntry(Entity entity) {
			// The position is the entity's block position packed with BlockPos.asLong.
			this(entity.getUUID(), entity.blockPosition().asLong());
		}

	}

}
