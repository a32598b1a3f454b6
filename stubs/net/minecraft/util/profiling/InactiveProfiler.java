// Stand-in for Minecraft's InactiveProfiler: the profiler when profiling is off; it records nothing.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
	public static final InactiveProfiler INSTANCE = new InactiveProfiler();

	@Override
	public void push(String name) {
	}

	@Override
	public void pop() {
	}
}
