/*
 * Routes pregen events into the per-dimension WorldData held in the shared map. Generated chunks
 * are added, and check events receive a predicate from that world's data. Dimensions with no entry
 * are ignored. The map is held by reference, so later additions by its owner are seen.
 */
package velrifen.client.preview.data;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;

import velrifen.client.preview.world.WorldData;
import velrifen.common.base.PregenEvent;

/**
 * This class is responsible for handling the events to allow updating the world data live
 */
public class EventManager
{

	Map<ResourceKey<Level>, WorldData> genData;
	
	public EventManager(Map<ResourceKey<Level>, WorldData> genData)
	{
		this.genData = genData;
	}
	
	@SubscribeEvent
	public void onPregenEvent(PregenEvent.Generated event)
	{
		WorldData data = genData.get(event.getWorld().dimension());
		if(data != null)
			data.addChunk(event.getChunk());
	}
	
	@SubscribeEvent
	public void onPregenCheckEvent(PregenEvent.Check event)
	{
		WorldData data = genData.get(event.getWorld().dimension());
		if(data != null)
			event.setPredicate(data.createPredicate());
	}		
}
