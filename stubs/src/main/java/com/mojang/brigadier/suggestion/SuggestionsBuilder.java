// Stand-in for the host (Brigadier): not the real library.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder suggest(String text) {
        result.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        // Order and duplicates are kept, unlike Brigadier's build, which sorts and dedups.
        return CompletableFuture.completedFuture(new Suggestions(result));
    }
}
