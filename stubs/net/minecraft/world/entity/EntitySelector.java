// Stand-in for Minecraft's EntitySelector: the common entity predicates.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
	public static final Predicate<Entity> ENTITY_STILL_ALIVE = Entity::isAlive;
	public static final Predicate<Entity> NO_SPECTATORS = entity -> true;

	private EntitySelector() {
	}
}
