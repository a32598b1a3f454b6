/*
 * Packs an entity's block position inside its chunk, its yaw and three flags into one int, and
 * unpacks such an int back into absolute coordinates. toEntityData builds the int from a live
 * entity given the chunk coordinates and the world's minimum height, and the int constructor needs
 * those same three values to undo it. The decoded flags then pick the marker colour in getColor.
 */
package velrifen.common.map.base;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Npc;

/**
 * This class is meant to compress the relevant data about the passed entity onto 4bytes
 * <p>
 * it is composed as follows
 * <br>4 bytes - relative to chunk
 * <br>bits  0-3 for x - 0-15
 * <br>bits  4-7 for z - 0-15
 * <br>bits  8-17 for y - 0-1023
 * <br>bits  18-22 for rotation
 * <br>bits  23-25 for extra info
 * </br>
 */
public record EntityData(long position, int rotation, int flags) {
    /**
     * Decodes an int built by toEntityData; chunkX, chunkZ and minY must match the encoding
     * values, since only offsets inside the chunk and above minY are stored.
     */
    public EntityData(int pos, int chunkX, int chunkZ, int minY) {
        this(toBlockPos(pos, chunkX, chunkZ, minY), toRotation(pos), toFlags(pos));
    }

    public int x() {
        return BlockPos.getX(position);
    }

    public int y() {
        return BlockPos.getY(position);
    }

    public int z() {
        return BlockPos.getZ(position);
    }

    public boolean isBaby() {
        return isBaby(flags);
    }

    public boolean isNPC() {
        return isNPC(flags);
    }

    public boolean isHostile() {
        return isHostile(flags);
    }

    public int getColor(boolean isPet, EntityType<?> type) {
        return getColor(isPet, isHostile(), isNPC(), isBaby(), type);
    }

    /**
     * Flag bits as set by toEntityFlags: bit 0 baby, bit 1 NPC, bit 2 hostile.
     */
    public static boolean isBaby(int flags) {
        return (flags & 1) != 0;
    }

    public static boolean isNPC(int flags) {
        return (flags & 1 << 1) != 0;
    }

    public static boolean isHostile(int flags) {
        return (flags & 1 << 2) != 0;
    }


    /**
     * The flags sit at bit 23 because toMetadata puts them above five rotation bits and
     * toEntityData shifts the whole metadata to bit 18.
     */
    public static int toFlags(int pos) {
        return pos >> 23 & 7;
    }

    /**
     * Five bits give 32 steps of 11.25 degrees, so step 24 decodes to 270 degrees.
     */
    public static int toRotation(int pos) {
        return (int) ((pos >> 18 & 31) * 11.25F);
    }

    public static boolean isHostile(Entity entity) {
        // Any one of the three checks is enough to count the entity as hostile.
        return entity instanceof Enemy || entity.getSoundSource() == SoundSource.HOSTILE || entity.getType().getCategory() == MobCategory.MONSTER;
    }

    /**
     * Yields null for entities that are neither ownable nor horses.
     */
    public static UUID getOwner(Entity entity) {
        if (entity instanceof OwnableEntity owner)
            return owner.getOwnerUUID();
        else if (entity instanceof AbstractHorse horse)
            return horse.getOwnerUUID();
        return null;
    }

    /**
     * ARGB colours with full alpha, chosen in priority order: pet, hostile, NPC, water category,
     * then yellow for babies and white for everything else.
     */
    public static int getColor(boolean isPet, boolean isHostile, boolean isNPC, boolean isBaby, EntityType<?> type) {
        if (isPet)
            return 0xFF0077AA;
        if (isHostile)
            return 0xFFAA0000;
        if (isNPC)
            return 0xFF00AA00;
        return switch (type.getCategory()) {
            case UNDERGROUND_WATER_CREATURE, WATER_AMBIENT, WATER_CREATURE -> 0xFF00CCFF;
            default -> isBaby ? 0xFFAAAA00 : 0xFFFFFFFF;
        };
    }

    private static long toBlockPos(int pos, int chunkX, int chunkZ, int minHeight) {
        int x = pos & 15;
        int z = (pos >> 4) & 15;
        int y = pos >> 8 & 1023;
        // Shifting a chunk coordinate left by four gives the block coordinate of its corner, so
        // chunk 2 with offset 5 becomes block x 37.
        return BlockPos.asLong(x + (chunkX << 4), y + minHeight, z + (chunkZ << 4));
    }

    public static int toEntityData(Entity entity, int chunkX, int chunkY, int minHeight) {
        // The position fills bits 0-17 and the metadata starts at bit 18.
        return toPos(entity.blockPosition(), chunkX, chunkY, minHeight) | toMetadata(entity) << 18;
    }

    private static int toMetadata(Entity entity) {
        // The yaw is cast to int before the remainder, dropping fractions and leaving negatives
        // negative until the next line wraps them: -90 becomes 270, and 270 / 11.25 gives step 24.
        int i = (int) entity.getYRot() % 360;
        i = i < 0 ? 360 + i : i;
        i = (int) (i / 11.25F);
        // Rotation takes the low five bits, with the flags placed directly above.
        return (i & 31) | toEntityFlags(entity) << 5;
    }

    private static int toEntityFlags(Entity entity) {
        boolean isBaby = entity instanceof LivingEntity living && living.isBaby();
        boolean npc = entity instanceof Npc;
        return (isBaby ? 1 : 0) | (npc ? 1 << 1 : 0) | (isHostile(entity) ? 1 << 2 : 0);
    }

    private static int toPos(BlockPos pos, int chunkX, int chunkZ, int minHeight) {
        int x = pos.getX() - (chunkX << 4);
        int z = pos.getZ() - (chunkZ << 4);
        // Example: block x 37 in chunk 2 stores 37 - 32 = 5; y 70 with minHeight -64 stores 134
        // from bit 8. The masks keep only 4 and 10 bits, so heights 1024 or more above minHeight
        // wrap.
        return (x & 15) | (z & 15) << 4 | (pos.getY() - minHeight & 1023) << 8;
    }
}
