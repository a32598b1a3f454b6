// Stand-in for Minecraft's SingletonArgumentInfo: the info of an argument type that has no settings of its own.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;

public class SingletonArgumentInfo<A extends ArgumentType<?>> implements ArgumentTypeInfo<A, SingletonArgumentInfo<A>.Template> {
	private final Template template;

	private SingletonArgumentInfo(Function<CommandBuildContext, A> constructor) {
		this.template = new Template(constructor);
	}

	public static <T extends ArgumentType<?>> SingletonArgumentInfo<T> contextFree(Supplier<T> constructor) {
		return new SingletonArgumentInfo<>(context -> constructor.get());
	}

	@Override
	public Template unpack(A argument) {
		return this.template;
	}

	public final class Template implements ArgumentTypeInfo.Template<A> {
		private final Function<CommandBuildContext, A> constructor;

		public Template(Function<CommandBuildContext, A> constructor) {
			this.constructor = constructor;
		}

		@Override
		public A instantiate(CommandBuildContext context) {
			return this.constructor.apply(context);
		}

		@Override
		public ArgumentTypeInfo<A, ?> type() {
			return SingletonArgumentInfo.this;
		}
	}
}
