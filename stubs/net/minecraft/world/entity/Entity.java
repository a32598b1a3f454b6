// Stand-in for Minecraft's Entity: a thing in a level with id, position, rotation and saved data; it does not move on its own.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private final EntityType<?> type;
	private int id = ENTITY_COUNTER.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	private Level level;
	private Vec3 position = Vec3.ZERO;
	private BlockPos blockPosition = BlockPos.ZERO;
	private float yRot;
	private float xRot;
	public double xo;
	public double yo;
	public double zo;
	public int tickCount;
	private RemovalReason removalReason;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();
	private CompoundTag persistentData = new CompoundTag();
	private boolean shiftKeyDown;
	private boolean invisible;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType<?> getType() {
		return this.type;
	}

	public int getId() {
		return this.id;
	}

	public UUID getUUID() {
		return this.uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public Level level() {
		return this.level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public Vec3 position() {
		return this.position;
	}

	public BlockPos blockPosition() {
		return this.blockPosition;
	}

	public ChunkPos chunkPosition() {
		return new ChunkPos(this.blockPosition);
	}

	public double getX() {
		return this.position.x;
	}

	public double getY() {
		return this.position.y;
	}

	public double getZ() {
		return this.position.z;
	}

	public int getBlockX() {
		return this.blockPosition.getX();
	}

	public int getBlockZ() {
		return this.blockPosition.getZ();
	}

	/** The position between the last tick's and this tick's by the partial tick. */
	public Vec3 getPosition(float partialTick) {
		return new Vec3(Mth.lerp(partialTick, this.xo, this.getX()), Mth.lerp(partialTick, this.yo, this.getY()), Mth.lerp(partialTick, this.zo, this.getZ()));
	}

	/**
	 * Returns the body rotation here, while Minecraft's base Entity returns 0 and only living
	 * entities track a separate head rotation.
	 */
	public float getYHeadRot() {
		return this.yRot;
	}

	public float getBbWidth() {
		return this.type.getWidth();
	}

	public float getBbHeight() {
		return this.type.getHeight();
	}

	public float getYRot() {
		return this.yRot;
	}

	public float getXRot() {
		return this.xRot;
	}

	public Vec2 getRotationVector() {
		return new Vec2(this.xRot, this.yRot);
	}

	public AABB getBoundingBox() {
		double half = this.getBbWidth() / 2D;
		return new AABB(this.getX() - half, this.getY(), this.getZ() - half, this.getX() + half, this.getY() + this.getBbHeight(), this.getZ() + half);
	}

	public void setPos(double x, double y, double z) {
		this.position = new Vec3(x, y, z);
		this.blockPosition = BlockPos.containing(x, y, z);
	}

	public void setPos(Vec3 pos) {
		this.setPos(pos.x, pos.y, pos.z);
	}

	public void moveTo(double x, double y, double z, float yRot, float xRot) {
		this.xo = x;
		this.yo = y;
		this.zo = z;
		this.setPos(x, y, z);
		this.yRot = yRot;
		this.xRot = xRot;
	}

	public void teleportTo(double x, double y, double z) {
		this.moveTo(x, y, z, this.yRot, this.xRot);
	}

	public boolean teleportTo(ServerLevel level, double x, double y, double z, java.util.Set<?> relative, float yRot, float xRot) {
		if (level != this.level) return this.changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING)) != null;
		this.moveTo(x, y, z, yRot, xRot);
		return true;
	}

	/** Moves this entity into the target level of the transition and returns it (the stand-in keeps the same object). */
	public Entity changeDimension(DimensionTransition transition) {
		if (this.level instanceof ServerLevel from) from.removeEntity(this);
		this.level = transition.newLevel();
		this.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
		transition.newLevel().addFreshEntity(this);
		transition.postDimensionTransition().onTransition(this);
		return this;
	}

	public void unRide() {
		this.ejectPassengers();
		this.stopRiding();
	}

	public void stopRiding() {
		if (this.vehicle != null) {
			this.vehicle.passengers.remove(this);
			this.vehicle = null;
		}
	}

	public void ejectPassengers() {
		for (Entity passenger : new ArrayList<>(this.passengers)) passenger.stopRiding();
	}

	/**
	 * Always succeeds here with no checks. In Minecraft it returns false when the entity cannot
	 * ride that vehicle, for example itself or the vehicle it already rides.
	 */
	public boolean startRiding(Entity vehicle) {
		this.stopRiding();
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}

	public boolean isPassenger() {
		return this.vehicle != null;
	}

	public boolean isAlive() {
		return this.removalReason == null;
	}

	public boolean isRemoved() {
		return this.removalReason != null;
	}

	public RemovalReason getRemovalReason() {
		return this.removalReason;
	}

	public void remove(RemovalReason reason) {
		this.removalReason = reason;
		if (this.level instanceof ServerLevel level) level.removeEntity(this);
	}

	public void discard() {
		this.remove(RemovalReason.DISCARDED);
	}

	public void kill() {
		this.remove(RemovalReason.KILLED);
	}

	/**
	 * In Minecraft the tick also runs the base tick with its fire, water and portal checks. Here
	 * it only counts ticks and records the old position.
	 */
	public void tick() {
		this.tickCount++;
		this.xo = this.getX();
		this.yo = this.getY();
		this.zo = this.getZ();
	}

	/** A shift-holding entity crouches (the stand-in has no other poses). */
	public boolean isCrouching() {
		return this.shiftKeyDown;
	}

	public boolean isInvisible() {
		return this.invisible;
	}

	/** Spectators see invisible entities; the stand-in has no teams. */
	public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
		return !player.isSpectator() && this.isInvisible();
	}

	public SoundSource getSoundSource() {
		return SoundSource.NEUTRAL;
	}

	public Component getName() {
		return this.type.getDescription();
	}

	public Component getDisplayName() {
		return this.getName();
	}

	public String getEncodeId() {
		ResourceLocation key = EntityType.getKey(this.type);
		return this.type.canSerialize() && key != null ? key.toString() : null;
	}

	/** Writes id and data; false for entities that are not saved (players, removed ones). */
	public boolean save(CompoundTag tag) {
		String id = this.getEncodeId();
		// Here any removal reason blocks the save. Minecraft still saves an entity whose reason's
		// shouldSave is true, such as UNLOADED_TO_CHUNK.
		if (id == null || this.isRemoved() || this.isPassenger()) return false;
		tag.putString("id", id);
		this.saveWithoutId(tag);
		return true;
	}

	/**
	 * Writes only position, rotation, UUID, NeoForge data and passengers. Minecraft also writes
	 * motion, fall distance, fire, air, on-ground and other flags.
	 */
	public CompoundTag saveWithoutId(CompoundTag tag) {
		ListTag pos = new ListTag();
		pos.add(DoubleTag.valueOf(this.getX()));
		pos.add(DoubleTag.valueOf(this.getY()));
		pos.add(DoubleTag.valueOf(this.getZ()));
		tag.put("Pos", pos);
		ListTag rotation = new ListTag();
		rotation.add(FloatTag.valueOf(this.yRot));
		rotation.add(FloatTag.valueOf(this.xRot));
		tag.put("Rotation", rotation);
		tag.putUUID("UUID", this.uuid);
		if (!this.persistentData.isEmpty()) tag.put("NeoForgeData", this.persistentData.copy());
		if (!this.passengers.isEmpty()) {
			ListTag list = new ListTag();
			for (Entity passenger : this.passengers) {
				CompoundTag passengerTag = new CompoundTag();
				String id = passenger.getEncodeId();
				if (id == null) continue;
				passengerTag.putString("id", id);
				passenger.saveWithoutId(passengerTag);
				list.add(passengerTag);
			}
			if (!list.isEmpty()) tag.put("Passengers", list);
		}
		this.addAdditionalSaveData(tag);
		return tag;
	}

	public void load(CompoundTag tag) {
		ListTag pos = tag.getList("Pos", 6);
		ListTag rotation = tag.getList("Rotation", 5);
		this.moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rotation.getFloat(0), rotation.getFloat(1));
		if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
		this.persistentData = tag.getCompound("NeoForgeData").copy();
		this.readAdditionalSaveData(tag);
	}

	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	public double distanceToSqr(Entity other) {
		return this.position.distanceToSqr(other.position);
	}

	public float distanceTo(Entity other) {
		return Mth.sqrt((float) this.distanceToSqr(other));
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "['" + this.getName().getString() + "'/" + this.id + ", x=" + this.getX() + ", y=" + this.getY() + ", z=" + this.getZ() + "]";
	}

	public enum RemovalReason {
		KILLED(false), DISCARDED(false), UNLOADED_TO_CHUNK(true), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

		private final boolean save;

		RemovalReason(boolean save) {
			this.save = save;
		}

		public boolean shouldSave() {
			return this.save;
		}
	}
}
