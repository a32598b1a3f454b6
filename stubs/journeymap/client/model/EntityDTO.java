// Stand-in for JourneyMap's EntityDTO: an entity JourneyMap tracks, held weakly.
package journeymap.client.model;

import java.lang.ref.WeakReference;

import net.minecraft.world.entity.Entity;

public class EntityDTO {
	public final WeakReference<Entity> entityRef;

	public EntityDTO(Entity entity) {
		this.entityRef = new WeakReference<>(entity);
	}
}
