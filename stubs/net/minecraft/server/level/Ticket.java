// Stand-in for Minecraft's Ticket: a reason to keep a chunk at a level (type, level and key).
package net.minecraft.server.level;

import java.util.Objects;

public final class Ticket<T> implements Comparable<Ticket<?>> {
	private final TicketType<T> type;
	private final int ticketLevel;
	private final T key;
	private long createdTick;

	public Ticket(TicketType<T> type, int ticketLevel, T key) {
		this.type = type;
		this.ticketLevel = ticketLevel;
		this.key = key;
	}

	public TicketType<T> getType() {
		return this.type;
	}

	public int getTicketLevel() {
		return this.ticketLevel;
	}

	public T getKey() {
		return this.key;
	}

	void setCreatedTick(long tick) {
		this.createdTick = tick;
	}

	boolean timedOut(long currentTick) {
		long timeout = this.type.timeout();
		return timeout != 0L && currentTick - this.createdTick > timeout;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(Ticket<?> other) {
		int level = Integer.compare(this.ticketLevel, other.ticketLevel);
		if (level != 0) return level;
		int type = Integer.compare(System.identityHashCode(this.type), System.identityHashCode(other.type));
		return type != 0 ? type : this.type.getComparator().compare(this.key, (T) other.key);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof Ticket<?> ticket && ticket.type == this.type && ticket.ticketLevel == this.ticketLevel && Objects.equals(ticket.key, this.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.type, this.ticketLevel, this.key);
	}

	@Override
	public String toString() {
		// Minecraft's Ticket adds the tick it was created at to this text; this stub leaves the
		// created tick out.
		return "Ticket[" + this.type + " " + this.ticketLevel + " (" + this.key + ")]";
	}
}
