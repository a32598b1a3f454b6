// Stand-in for Minecraft's ArgumentTypeInfos: which info describes each argument type class.
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArgumentTypeInfos {
	private static final Map<Class<?>, ArgumentTypeInfo<?, ?>> BY_CLASS = new ConcurrentHashMap<>();

	/**
	 * Records the info for the class and hands it back, so it can be registered under an id too.
	 */
	public static <A extends ArgumentType<?>, T extends ArgumentTypeInfo.Template<A>, I extends ArgumentTypeInfo<A, T>> I registerByClass(Class<A> clazz, I info) {
		BY_CLASS.put(clazz, info);
		return info;
	}
}
