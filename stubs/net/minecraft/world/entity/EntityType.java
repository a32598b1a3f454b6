// Stand-in for Minecraft's EntityType: an entity kind with its factory and category; loads entities from saved tags.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
	/**
	 * Only these four types are registered in this stub, whereas Minecraft registers every vanilla
	 * entity type, so saved entities of other kinds cannot be built here.
	 */
	public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, false, 0.6F, 1.8F);
	public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MobCategory.MISC, true, 0.25F, 0.25F);
	public static final EntityType<Mob> PIG = register("pig", Mob::new, MobCategory.CREATURE, true, 0.9F, 0.9F);
	public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, MobCategory.MONSTER, true, 0.6F, 1.95F);
	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final boolean serialize;
	private final float width;
	private final float height;

	public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, float width, float height) {
		this.factory = factory;
		this.category = category;
		this.serialize = serialize;
		this.width = width;
		this.height = height;
	}

	private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, MobCategory category, boolean serialize, float width, float height) {
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, new EntityType<>(factory, category, serialize, width, height));
	}

	public float getWidth() {
		return this.width;
	}

	public float getHeight() {
		return this.height;
	}

	public static ResourceLocation getKey(EntityType<?> type) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(type);
	}

	public static Optional<EntityType<?>> byString(String id) {
		ResourceLocation location = ResourceLocation.tryParse(id);
		return location == null ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(location));
	}

	public static Optional<EntityType<?>> by(CompoundTag tag) {
		return byString(tag.getString("id"));
	}

	/**
	 * Minecraft logs a warning when no entity can be built from the tag; this stub returns empty
	 * without logging.
	 */
	public static Optional<Entity> create(CompoundTag tag, Level level) {
		return by(tag).map(type -> type.create(level)).map(entity -> {
			entity.load(tag);
			return entity;
		});
	}

	/** Builds the saved entities with their passengers; unknown ids are left out. */
	public static Stream<Entity> loadEntitiesRecursive(List<? extends Tag> tags, Level level) {
		// Tags that are not compounds are skipped here, while Minecraft casts each tag to a
		// compound and fails on any other.
		return tags.stream().filter(tag -> tag instanceof CompoundTag).flatMap(tag -> {
			CompoundTag compound = (CompoundTag) tag;
			Optional<Entity> created = create(compound, level);
			if (created.isEmpty()) return Stream.empty();
			Entity entity = created.get();
			ListTag passengers = compound.getList("Passengers", Tag.TAG_COMPOUND);
			List<Entity> riders = loadEntitiesRecursive(passengers, level).toList();
			for (Entity rider : riders) rider.startRiding(entity);
			return Stream.concat(Stream.of(entity), riders.stream());
		});
	}

	public T create(Level level) {
		return this.factory == null ? null : this.factory.create(this, level);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T tryCast(Entity entity) {
		return entity.getType() == this ? (T) entity : null;
	}

	@Override
	public Class<? extends Entity> getBaseClass() {
		return Entity.class;
	}

	public MobCategory getCategory() {
		return this.category;
	}

	public boolean canSerialize() {
		return this.serialize;
	}

	public String getDescriptionId() {
		return Util.makeDescriptionId("entity", getKey(this));
	}

	public Component getDescription() {
		return Component.translatable(this.getDescriptionId());
	}

	/** Loads the class, which registers the types. */
	public static void bootstrap() {
	}

	@Override
	public String toString() {
		return this.getDescriptionId();
	}

	@FunctionalInterface
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}
}
