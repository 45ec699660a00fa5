// Stand-in for Brigadier's DoubleArgumentType: a decimal number within inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String word) throws CommandSyntaxException {
        double value;
        // The whole word is checked here, so "1e5" or "NaN" gives Invalid double; Brigadier
        // instead reads only the leading digits, dots and minus signs, and reports whatever
        // follows as a separate error.
        try {
            // Only plain decimal digits are taken, not hexadecimal, exponents or NaN.
            if (!word.matches("-?[0-9]*\\.?[0-9]+|-?[0-9]+\\.")) {
                throw new NumberFormatException(word);
            }
            value = Double.parseDouble(word);
        } catch (NumberFormatException exception) {
            throw new CommandSyntaxException("Invalid double '" + word + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Double must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Double must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
