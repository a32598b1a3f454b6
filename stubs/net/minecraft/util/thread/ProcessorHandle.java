// Stand-in for Minecraft's ProcessorHandle: something messages can be sent to.
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public interface ProcessorHandle<Msg> extends AutoCloseable {
	String name();

	void tell(Msg message);

	@Override
	default void close() {
	}

	/** Sends the message the factory builds around a reply handle; the future completes with the reply. */
	default <Source> CompletableFuture<Source> ask(Function<? super ProcessorHandle<Source>, ? extends Msg> factory) {
		CompletableFuture<Source> future = new CompletableFuture<>();
		this.tell(factory.apply(of("ask future procesor handle", future::complete)));
		return future;
	}

	static <Msg> ProcessorHandle<Msg> of(String name, Consumer<Msg> consumer) {
		return new ProcessorHandle<>() {
			@Override
			public String name() {
				return name;
			}

			@Override
			public void tell(Msg message) {
				consumer.accept(message);
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}
}
