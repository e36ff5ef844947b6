// Stand-in for Brigadier's SuggestionContext (not the real class): the node whose children complete the word at the cursor.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record SuggestionContext<S>(CommandNode<S> parent, int startPos) {
}
