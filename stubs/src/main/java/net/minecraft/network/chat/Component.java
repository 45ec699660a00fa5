// Stand-in for the game's chat Component: literal or translated text with appended siblings.
package net.minecraft.network.chat;

public interface Component {
    /**
     * The plain text: translation keys resolved from the language files, arguments filled in,
     * siblings appended.
     */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
