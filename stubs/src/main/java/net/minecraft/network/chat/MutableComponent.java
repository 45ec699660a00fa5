// Stand-in for the game's MutableComponent: a component that more components can be appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args.clone();
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    /**
     * Fills %s, %d and %1$s from the arguments, components by their text. A key with no text
     * shows the key itself.
     */
    private String translate() {
        String format = Language.getInstance().getOrDefault(key);
        Matcher matcher = ARGUMENT.matcher(format);
        StringBuilder builder = new StringBuilder();
        int nextIndex = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                // Unlike the game, this stub fills %d like %s and leaves a placeholder whose index
                // is out of range as typed. The game's translatable text accepts only %s and %%,
                // and on a bad placeholder it shows the raw translated text.
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : nextIndex++;
                replacement = index >= 0 && index < args.length ? argumentText(args[index]) : matcher.group();
            }
            matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    private static String argumentText(Object argument) {
        return argument instanceof Component component ? component.getString() : String.valueOf(argument);
    }

    @Override
    public String toString() {
        return getString();
    }
}
