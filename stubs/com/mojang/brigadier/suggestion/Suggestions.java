// Stand-in for brigadier's Suggestions: the completions offered for one position of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Unlike brigadier's, has no isEmpty(), merge() or create().
 */
public class Suggestions {
	private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), Collections.emptyList());

	private final StringRange range;
	private final List<Suggestion> suggestions;

	public Suggestions(StringRange range, List<Suggestion> suggestions) {
		this.range = range;
		this.suggestions = suggestions;
	}

	public StringRange getRange() {
		return this.range;
	}

	public List<Suggestion> getList() {
		return this.suggestions;
	}

	public static CompletableFuture<Suggestions> empty() {
		return CompletableFuture.completedFuture(EMPTY);
	}
}
