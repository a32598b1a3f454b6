// Stand-in for brigadier's SuggestionsBuilder: collects completions for the text from a start position on.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
	private final String input;
	private final int start;
	private final String remaining;
	private final List<Suggestion> result = new ArrayList<>();

	public SuggestionsBuilder(String input, int start) {
		this.input = input;
		this.start = start;
		this.remaining = input.substring(start);
	}

	public int getStart() {
		return this.start;
	}

	public String getRemaining() {
		return this.remaining;
	}

	public String getRemainingLowerCase() {
		return this.remaining.toLowerCase(Locale.ROOT);
	}

	public SuggestionsBuilder suggest(String text) {
		return this.suggest(text, null);
	}

	/**
	 * Text equal to what is already typed is not offered.
	 */
	public SuggestionsBuilder suggest(String text, Message tooltip) {
		if (!text.equals(this.remaining)) {
			this.result.add(new Suggestion(StringRange.between(this.start, this.input.length()), text, tooltip));
		}
		return this;
	}

	public Suggestions build() {
		// Keeps suggestion order and duplicates; brigadier's build sorts them, drops duplicates
		// and returns its empty result when none were added.
		return new Suggestions(StringRange.between(this.start, this.input.length()), new ArrayList<>(this.result));
	}

	public CompletableFuture<Suggestions> buildFuture() {
		return CompletableFuture.completedFuture(this.build());
	}
}
