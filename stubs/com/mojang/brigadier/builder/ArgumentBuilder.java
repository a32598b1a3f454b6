// Stand-in for brigadier's ArgumentBuilder: collects a node's command and requirement before it is built.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.function.Predicate;

/**
 * Unlike brigadier's, this base has no then(), redirect() or fork().
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
	private Command<S> command;
	private Predicate<S> requirement = source -> true;

	protected abstract T getThis();

	public T executes(Command<S> command) {
		this.command = command;
		return this.getThis();
	}

	public Command<S> getCommand() {
		return this.command;
	}

	public T requires(Predicate<S> requirement) {
		this.requirement = requirement;
		return this.getThis();
	}

	public Predicate<S> getRequirement() {
		return this.requirement;
	}

	public abstract CommandNode<S> build();
}
