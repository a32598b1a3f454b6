// Stand-in for Minecraft's NbtAccounter: limits how many bytes and how deep an NBT read may go.
package net.minecraft.nbt;

public class NbtAccounter {
	private final long quota;
	private final int maxDepth;
	private long usage;
	private int depth;

	public NbtAccounter(long quota, int maxDepth) {
		this.quota = quota;
		this.maxDepth = maxDepth;
	}

	public static NbtAccounter unlimitedHeap() {
		return new NbtAccounter(Long.MAX_VALUE, 512);
	}

	public static NbtAccounter create(long quota) {
		return new NbtAccounter(quota, 512);
	}

	public void accountBytes(long bytes) {
		this.usage += bytes;
		// Throws a plain RuntimeException where the game throws NbtAccounterException. The
		// rejected bytes are still added to usage.
		if (this.usage > this.quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + this.usage + " bytes where max allowed: " + this.quota);
	}

	public void pushDepth() {
		if (++this.depth > this.maxDepth) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + this.maxDepth);
	}

	public void popDepth() {
		this.depth--;
	}

	public long getUsage() {
		return this.usage;
	}
}
