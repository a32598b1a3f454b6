/*
 * Callback that receives an entity type together with its decoded position, rotation and flags.
 */
package velrifen.common.map.base;

import net.minecraft.world.entity.EntityType;

public interface EntityConsumer {

    void accept(EntityType<?> type, EntityData data);
}
