/*
 * Caches 24x24 player head textures built from skins, keyed by game profile, and persists them to
 * a folder holding a textures.json index plus one PNG per profile. The constructor loads the index
 * and images at once. getTexture serves cached entries, and on a miss it starts a background fetch
 * that resolves the profile, downloads the skin, crops the head, writes the PNG and stores the
 * texture. The two synchronized collections are shared between the calling thread and those
 * background tasks. The dirty flag tells the owner when save should rewrite the index.
 */
package velrifen.client.map.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

import velrifen.client.utils.NativeImageUtils;

public class PlayerSkinCache {
	/**
	 * A linked map, so save writes the index in insertion order.
	 */
	Map<GameProfile, DynamicTexture> knownTextures = Collections.synchronizedMap(new Object2ObjectLinkedOpenHashMap<>());
	/**
	 * Profiles with a fetch in flight; this keeps the same download from being queued twice.
	 */
	Set<GameProfile> loadingProfiles = Collections.synchronizedSet(new ObjectOpenHashSet<>());
	Path storageFolder;
	boolean dirty = false;
	
	public PlayerSkinCache(Path file) {
		super();
		this.storageFolder = file;
		this.load();
	}
	
	protected void load() {
		// A missing folder means nothing was saved yet, so the cache starts empty.
		if(Files.notExists(this.storageFolder))return;
		try(BufferedReader reader = Files.newBufferedReader(this.storageFolder.resolve("textures.json"));) {
			JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
			for(JsonElement element : obj.getAsJsonArray("profiles")) {
				JsonObject user = element.getAsJsonObject();
				NativeImage image= loadImage(user.get("id").getAsString().replace("-", "_") + ".png");
				// Index entries whose PNG is missing or unreadable are dropped here, so the next
				// save also leaves them out of the index.
				if(image == null)continue;
				GameProfile profile = new GameProfile(UUID.fromString(user.get("id").getAsString()), user.get("name").getAsString());
				this.knownTextures.put(profile, new DynamicTexture(image));
			}
		} catch(Exception exc) {
			exc.printStackTrace();
			try {
				Files.delete(this.storageFolder.resolve("textures.json"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isDirty() {
		return this.dirty;
	}
	
	public DynamicTexture getTexture(GameProfile profile) {
		// Null comes back both while a fetch is pending and on the first miss, so callers must
		// draw nothing until a later call finds the texture.
		if(this.loadingProfiles.contains(profile))return null;
		DynamicTexture texture = this.knownTextures.get(profile);
		if(texture == null) {
			this.loadingProfiles.add(profile);
			Util.backgroundExecutor().execute(() -> {
				this.getTextureForSkin(profile, (resultProfile, resultImage) -> {
					this.saveImage(resultProfile, resultImage);
					// Keyed by the requested profile rather than the resolved one, so the next
					// lookup with the same profile object hits the cache.
					this.knownTextures.put(profile, new DynamicTexture(resultImage));
					this.loadingProfiles.remove(profile);
					this.dirty = true;
				});
			});
		}
		return texture;
	}
	
	public void save() {
		JsonArray result = new JsonArray();
		// Iterating the key set of a synchronized map needs manual locking on the map itself, or a
		// background put could run during the loop.
		synchronized(this.knownTextures) {
		for(GameProfile profile : this.knownTextures.keySet()) {
			JsonObject obj = new JsonObject();
			obj.addProperty("name", profile.getName());
			obj.addProperty("id", profile.getId().toString());
			result.add(obj);
		}
		}
		JsonObject data = new JsonObject();
		data.add("profiles", result);
		if(Files.notExists(this.storageFolder)) {
			try {
				Files.createDirectories(this.storageFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try(JsonWriter writer = new JsonWriter(Files.newBufferedWriter(this.storageFolder.resolve("textures.json")))) {
			writer.setIndent("\t");
			Streams.write(data, writer);
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}
		// Cleared only after a successful write, so a failed write is retried on the next save.
		this.dirty = false;
	}
	
	private NativeImage loadImage(String name) {
		Path folder = this.storageFolder.resolve("images");
		if(Files.notExists(folder))return null;
		if(Files.notExists(folder.resolve(folder.resolve(name))))return null;
		try(InputStream stream =  Files.newInputStream(folder.resolve(name))) {
			return NativeImage.read(stream);
		} catch(Exception err) {
			err.printStackTrace();
			return null;
		}
	}
	
	private void saveImage(GameProfile profile, NativeImage image) {
		Path folder = this.storageFolder.resolve("images");
		if(Files.notExists(folder)) {
			try {
				Files.createDirectories(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// Dashes in the UUID become underscores, matching the file name that load looks for.
			image.writeToFile(folder.resolve(profile.getId().toString().replace("-", "_") + ".png"));
		} catch(Exception err) {
			err.printStackTrace();
		}
	}
	
	private void getTextureForSkin(GameProfile profile, BiConsumer<GameProfile, NativeImage> result) {
		new ResolvableProfile(profile).resolve().thenAccept((resolved) -> {
			this.getTexture(resolved.gameProfile(), (image) -> {
				result.accept(resolved.gameProfile(), image);
			});
		});
	}
	
	private void getTexture(GameProfile file, Consumer<NativeImage> output) {
		MinecraftProfileTexture texture = Minecraft.getInstance().getMinecraftSessionService().getTextures(file).skin();
		if(texture != null) {
			NativeImage image = NativeImageUtils.downloadTexture(texture.getUrl());
			if(image != null) {
				output.accept(copyHead(image));
				return;
			}
		} 
		
		// Falls back to the default skin when the profile has no skin or the download fails, and
		// after that to an empty 24x24 image.
		NativeImage image = NativeImageUtils.loadResource(Minecraft.getInstance().getResourceManager(), DefaultPlayerSkin.getDefaultTexture());
		if(image != null) {
			
			output.accept(copyHead(image));
			return;
		}

		output.accept(new NativeImage(24, 24, true));
	}
	
	private NativeImage copyHead(NativeImage source) {
		// Crops the 8x8 face at (8,8) of the skin layout and scales it three times to 24x24. Both
		// input images are closed here, so the caller owns only the returned one.
		NativeImage out = NativeImageUtils.copyArea(8, 8, 8, 8, source);
		NativeImage scaled = NativeImageUtils.rescaleImage(24, 24, out);
		out.close();
		source.close();
		return scaled;
	}
}
