package velrifen.common.utils.misc;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;

import java.lang.invoke.MethodType;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * What a command action gets: its arguments by name, and the sender to answer. As a listener it
 * passes messages on as feedback.
 */
public class CommandWrapper implements Consumer<Component> {
	CommandContext<CommandSourceStack> context;

	public CommandWrapper(CommandContext<CommandSourceStack> context) {
		this.context = context;
	}

	public <T> T get(String name, Class<T> type) {
		return this.context.getArgument(name, type);
	}

	public <T> T getOrDefault(String name, Class<T> type, T defaultValue) {
		return this.hasValue(name, type) ? this.get(name, type) : defaultValue;
	}

	/**
	 * True when the argument was given and holds a value of that type.
	 */
	public boolean hasValue(String name, Class<?> type) {
		ParsedArgument<CommandSourceStack, ?> argument = this.context.getArguments().get(name);
		return argument != null && MethodType.methodType(type).wrap().returnType().isInstance(argument.getResult());
	}

	/**
	 * The typed dimension, or the sender's own level when the argument was left off.
	 */
	public ResourceKey<Level> getDimension(String name) {
		if (this.hasValue(name, ResourceLocation.class)) {
			return ResourceKey.create(Registries.DIMENSION, this.get(name, ResourceLocation.class));
		}
		return this.getSource().getLevel().dimension();
	}

	/**
	 * The sending player's id, null for the console.
	 */
	public UUID getSenderId() {
		return this.getSource().getEntity() == null ? null : this.getSource().getEntity().getUUID();
	}

	public CommandSourceStack getSource() {
		return this.context.getSource();
	}

	public Component getName() {
		return this.getSource().getDisplayName();
	}

	public void sendFeedBackMessage(Component text) {
		this.getSource().sendSuccess(() -> text, false);
	}

	public void sendErrorMessage(Component text) {
		this.getSource().sendFailure(text);
	}

	@Override
	public void accept(Component text) {
		this.sendFeedBackMessage(text);
	}
}
