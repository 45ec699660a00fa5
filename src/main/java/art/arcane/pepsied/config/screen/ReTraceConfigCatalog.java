/*
 * Builds, by reflection over a class of public static getter and setter pairs, a catalog of typed
 * options arranged in named groups, and caches one catalog per class. build pairs each no-argument
 * getter with a same-named "set" method that returns boolean, picks a group from the getter's name
 * prefix, and derives a snake_case key and a display name; pairs with no group or an unsupported
 * type are left out. Each Option reads through its getter and writes through its setter, parsing
 * text and coercing numbers to the setter's parameter type. A write counts as successful only when
 * the setter itself returns true.
 */
package art.arcane.pepsied.config.screen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class ReTraceConfigCatalog {
    /**
     * An option's group's position in this list sets its sort position, so it also sets the order
     * of groups(). Every key resolveGroupKey can return is listed, so indexOf never yields -1 for
     * a built option.
     */
    private static final List<String> GROUP_ORDER = List.of(
        "input",
        "recording",
        "routing",
        "rendering",
        "fancy_orbs",
        "hud",
        "solver",
        "debug",
        "misc"
    );
    /**
     * Concurrent map so forClass may be called from several threads; computeIfAbsent builds at
     * most one catalog per class key.
     */
    private static final Map<Class<?>, ReTraceConfigCatalog> CACHE = new ConcurrentHashMap<>();

    /**
     * Chosen from the setter's parameter type; ENUM replaces TEXT when matching string constants
     * are found.
     */
    public enum ValueKind {
        BOOLEAN,
        INTEGER,
        DECIMAL,
        TEXT,
        ENUM
    }

    public record Group(String key, String displayName, List<Option> options) {
        /**
         * Copies the list so a Group cannot change after construction.
         */
        public Group {
            options = List.copyOf(options);
        }
    }

    /**
     * Getter and setter are invoked with a null receiver, which works because build only accepts
     * static methods.
     */
    public static final class Option {
        private final String groupKey;
        private final String optionKey;
        private final String displayName;
        private final ValueKind valueKind;
        private final List<String> allowedValues;
        private final Method getter;
        private final Method setter;

        private Option(
            String groupKey,
            String optionKey,
            String displayName,
            ValueKind valueKind,
            List<String> allowedValues,
            Method getter,
            Method setter
        ) {
            this.groupKey = groupKey;
            this.optionKey = optionKey;
            this.displayName = displayName;
            this.valueKind = valueKind;
            this.allowedValues = List.copyOf(allowedValues);
            this.getter = getter;
            this.setter = setter;
        }

        public String groupKey() {
            return groupKey;
        }

        public String optionKey() {
            return optionKey;
        }

        /**
         * For example group "hud" and key "scale" give "hud.scale".
         */
        public String fullKey() {
            return groupKey + "." + optionKey;
        }

        public String displayName() {
            return displayName;
        }

        public ValueKind valueKind() {
            return valueKind;
        }

        public List<String> allowedValues() {
            return allowedValues;
        }

        /**
         * Reflection failures on read are wrapped in IllegalStateException, whereas failed writes
         * just return false.
         */
        public Object currentValue() {
            try {
                return getter.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                throw new IllegalStateException("Unable to read config option " + fullKey(), exception);
            }
        }

        public String currentValueText() {
            return formatValue(currentValue());
        }

        /**
         * NumberFormatException is an IllegalArgumentException, so text such as "abc" for an int
         * option returns false instead of throwing.
         */
        public boolean applyText(String text) {
            try {
                return applyParsedValue(parseText(text));
            } catch (IllegalArgumentException exception) {
                return false;
            }
        }

        /**
         * Type mismatches make Method.invoke throw IllegalArgumentException, and an exception
         * thrown by the setter arrives as InvocationTargetException; both return false.
         */
        public boolean applyParsedValue(Object value) {
            try {
                Object result = setter.invoke(null, coerceValue(value, setter.getParameterTypes()[0]));
                // The setter's boolean result is boxed by invoke; only a true result reports
                // success.
                return result instanceof Boolean persisted && persisted;
            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException exception) {
                return false;
            }
        }

        private Object parseText(String text) {
            // Null is treated as empty text, which fails every numeric parse and the boolean
            // check.
            String normalized = text == null ? "" : text.trim();
            Class<?> parameterType = setter.getParameterTypes()[0];
            if (parameterType == boolean.class || parameterType == Boolean.class) {
                // Only "true" or "false", in any case, are accepted; "yes" is rejected rather than
                // read as false.
                if ("true".equalsIgnoreCase(normalized) || "false".equalsIgnoreCase(normalized)) {
                    return Boolean.parseBoolean(normalized);
                }
                throw new IllegalArgumentException("Invalid boolean");
            }
            if (parameterType == int.class || parameterType == Integer.class) {
                return Integer.parseInt(normalized);
            }
            if (parameterType == long.class || parameterType == Long.class) {
                return Long.parseLong(normalized);
            }
            if (parameterType == float.class || parameterType == Float.class
                || parameterType == double.class || parameterType == Double.class) {
                // Float and double setters both parse as double here; coerceValue later narrows to
                // float, so "0.1" becomes 0.1d and then 0.1f.
                return Double.parseDouble(normalized);
            }
            if (parameterType == String.class) {
                return text == null ? "" : text.trim();
            }
            // Reached only for types resolveValueKind rejects, and build skips those, so catalog
            // options never get here.
            throw new IllegalArgumentException("Unsupported type");
        }

        /**
         * Converts any Number to the setter's numeric type: Integer 5 for a long setter becomes
         * 5L, and Double 2.7 for an int setter becomes 2 through intValue truncation. Values that
         * match no rule are passed on unchanged, so invoke rejects them and applyParsedValue
         * returns false.
         */
        private Object coerceValue(Object value, Class<?> parameterType) {
            if ((parameterType == float.class || parameterType == Float.class) && value instanceof Number floatNumber) {
                return floatNumber.floatValue();
            }
            if ((parameterType == double.class || parameterType == Double.class) && value instanceof Number doubleNumber) {
                return doubleNumber.doubleValue();
            }
            if ((parameterType == int.class || parameterType == Integer.class) && value instanceof Number intNumber) {
                return intNumber.intValue();
            }
            if ((parameterType == long.class || parameterType == Long.class) && value instanceof Number longNumber) {
                return longNumber.longValue();
            }
            if ((parameterType == boolean.class || parameterType == Boolean.class) && value instanceof Boolean) {
                return value;
            }
            if (parameterType == String.class && value instanceof String) {
                return value;
            }
            return value;
        }

        /**
         * Null becomes empty text. Float and Double are normalised so that whole numbers show
         * without a fraction.
         */
        public String formatValue(Object value) {
            if (value == null) {
                return "";
            }
            if (value instanceof Boolean boolValue) {
                return Boolean.toString(boolValue);
            }
            if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
                return String.valueOf(value);
            }
            if (value instanceof Float floatValue) {
                return normalizeDecimalText(Float.toString(floatValue));
            }
            if (value instanceof Double doubleValue) {
                return normalizeDecimalText(Double.toString(doubleValue));
            }
            return String.valueOf(value);
        }

        /**
         * Double 100.0 gives "100.0", stripTrailingZeros gives 1E+2 with scale -2, and setScale(0)
         * then prints "100". 1.0E10 prints "10000000000". NaN and Infinity make BigDecimal throw,
         * so their text is returned as is.
         */
        private String normalizeDecimalText(String text) {
            try {
                BigDecimal decimal = new BigDecimal(text).stripTrailingZeros();
                if (decimal.scale() < 0) {
                    decimal = decimal.setScale(0);
                }
                return decimal.toPlainString();
            } catch (NumberFormatException exception) {
                return text;
            }
        }
    }

    private final List<Group> groups;
    private final List<Option> options;

    private ReTraceConfigCatalog(List<Group> groups, List<Option> options) {
        this.groups = List.copyOf(groups);
        this.options = List.copyOf(options);
    }

    /**
     * Null is rejected. Later calls return the same instance, so the catalog reflects the class as
     * it was on the first call.
     */
    public static ReTraceConfigCatalog forClass(Class<?> configClass) {
        Objects.requireNonNull(configClass, "configClass");
        return CACHE.computeIfAbsent(configClass, ReTraceConfigCatalog::build);
    }

    public List<Group> groups() {
        return groups;
    }

    public List<Option> options() {
        return options;
    }

    private static ReTraceConfigCatalog build(Class<?> configClass) {
        // Setters are public static, take one argument and report success as a boolean.
        Map<String, Method> settersByName = new LinkedHashMap<>();
        // Only one setter is kept per name; if overloads share a name, the later one in
        // getDeclaredMethods order replaces the earlier.
        for (Method method : configClass.getDeclaredMethods()) {
            if (!Modifier.isPublic(method.getModifiers())
                || !Modifier.isStatic(method.getModifiers())
                || method.getParameterCount() != 1
                || method.getReturnType() != boolean.class
                || !method.getName().startsWith("set")) {
                continue;
            }
            settersByName.put(method.getName(), method);
        }

        List<Option> discoveredOptions = new ArrayList<>();
        // Any public static no-argument non-void method counts as a getter if a matching setter
        // exists.
        for (Method getter : configClass.getDeclaredMethods()) {
            if (!Modifier.isPublic(getter.getModifiers())
                || !Modifier.isStatic(getter.getModifiers())
                || getter.getParameterCount() != 0
                || getter.getReturnType() == void.class) {
                continue;
            }

            String getterName = getter.getName();
            // For example getter hudScale looks up setHudScale; method names are never empty, so
            // charAt(0) is in range.
            String setterName = "set" + Character.toUpperCase(getterName.charAt(0)) + getterName.substring(1);
            Method setter = settersByName.get(setterName);
            if (setter == null) {
                continue;
            }

            // Getters whose name matches no group prefix are left out of the catalog.
            String groupKey = resolveGroupKey(getterName);
            if (groupKey == null) {
                continue;
            }

            // The kind comes from the setter's parameter type, not from the getter's return type.
            ValueKind valueKind = resolveValueKind(setter.getParameterTypes()[0]);
            if (valueKind == null) {
                continue;
            }

            String optionKey = resolveOptionKey(groupKey, getterName);
            // Only TEXT options look for choice constants; finding any turns the option into ENUM.
            List<String> allowedValues = valueKind == ValueKind.TEXT ? discoverStringChoices(configClass, getterName) : List.of();
            if (!allowedValues.isEmpty()) {
                valueKind = ValueKind.ENUM;
            }
            // The display name derives from the key, for example "line_width" gives "Line Width".
            discoveredOptions.add(new Option(groupKey, optionKey, humanize(optionKey), valueKind, allowedValues, getter, setter));
        }

        // Sorts by group position, then alphabetically by option key. The LinkedHashMap below
        // keeps this order, so groups come out in GROUP_ORDER order, and groups with no options do
        // not appear.
        discoveredOptions.sort(Comparator
            .comparingInt((Option option) -> GROUP_ORDER.indexOf(option.groupKey()))
            .thenComparing(Option::optionKey));

        Map<String, List<Option>> groupedOptions = new LinkedHashMap<>();
        for (Option option : discoveredOptions) {
            groupedOptions.computeIfAbsent(option.groupKey(), ignored -> new ArrayList<>()).add(option);
        }

        List<Group> groups = new ArrayList<>();
        for (Map.Entry<String, List<Option>> entry : groupedOptions.entrySet()) {
            // For example "fancy_orbs" is displayed as "Fancy Orbs".
            groups.add(new Group(entry.getKey(), humanize(entry.getKey()), entry.getValue()));
        }

        return new ReTraceConfigCatalog(groups, discoveredOptions);
    }

    /**
     * Returns null for every other type, including byte, short and char, which makes build skip
     * the pair.
     */
    private static ValueKind resolveValueKind(Class<?> valueType) {
        if (valueType == boolean.class || valueType == Boolean.class) {
            return ValueKind.BOOLEAN;
        }
        if (valueType == int.class || valueType == Integer.class
            || valueType == long.class || valueType == Long.class) {
            return ValueKind.INTEGER;
        }
        if (valueType == float.class || valueType == Float.class
            || valueType == double.class || valueType == Double.class) {
            return ValueKind.DECIMAL;
        }
        if (valueType == String.class) {
            return ValueKind.TEXT;
        }
        return null;
    }

    // Allowed values come from public static final String constants named GETTER_NAME_*.
    private static List<String> discoverStringChoices(Class<?> configClass, String getterName) {
        // For example getter hudAnchor gives prefix "HUD_ANCHOR_", which matches a field such as
        // HUD_ANCHOR_LEFT.
        String prefix = toUpperSnake(getterName) + "_";
        List<String> values = new ArrayList<>();
        for (Field field : configClass.getDeclaredFields()) {
            if (!Modifier.isPublic(field.getModifiers())
                || !Modifier.isStatic(field.getModifiers())
                || !Modifier.isFinal(field.getModifiers())
                || field.getType() != String.class
                || !field.getName().startsWith(prefix)) {
                continue;
            }
            try {
                // Static field, so no instance is needed.
                Object rawValue = field.get(null);
                // Null and blank constants are ignored.
                if (rawValue instanceof String text && !text.isBlank()) {
                    values.add(text);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        // With no choices the option stays TEXT.
        if (values.isEmpty()) {
            return List.of();
        }
        // distinct removes only exact duplicates, so "Left" and "left" are both kept; the sort
        // ignores case.
        values = values.stream()
            .distinct()
            .sorted(String::compareToIgnoreCase)
            .toList();
        return Collections.unmodifiableList(values);
    }

    /**
     * Prefixes are tested in this order and the first match wins. For example maxStraight goes to
     * recording and maxMarker goes to rendering, while a plain "max…" name matches nothing and
     * returns null.
     */
    private static String resolveGroupKey(String getterName) {
        if (getterName.startsWith("hold") || getterName.startsWith("key") || getterName.startsWith("ignore")) {
            return "input";
        }
        if (getterName.startsWith("sample")
            || getterName.startsWith("minimum")
            || getterName.startsWith("turn")
            || getterName.startsWith("vertical")
            || getterName.startsWith("maxStraight")
            || getterName.startsWith("merge")
            || getterName.startsWith("pause")) {
            return "recording";
        }
        if (getterName.startsWith("routing")) {
            return "routing";
        }
        if (getterName.startsWith("marker")
            || getterName.startsWith("routeLine")
            || getterName.startsWith("occluded")
            || getterName.startsWith("nodes")
            || getterName.startsWith("maxMarker")) {
            return "rendering";
        }
        if (getterName.startsWith("fancyOrbs") || getterName.startsWith("fancyOrb")) {
            return "fancy_orbs";
        }
        if (getterName.startsWith("hud")) {
            return "hud";
        }
        if (getterName.startsWith("simplify") || getterName.startsWith("solver")) {
            return "solver";
        }
        if (getterName.startsWith("debug")) {
            return "debug";
        }
        return null;
    }

    /**
     * Strips the group prefix for some groups and then converts to snake_case: routingMaxDistance
     * becomes maxDistance and then "max_distance". Recording, rendering and input names keep their
     * full getter name.
     */
    private static String resolveOptionKey(String groupKey, String getterName) {
        String baseName = switch (groupKey) {
            case "routing" -> trimLeadingPrefix(getterName, "routing");
            case "fancy_orbs" -> getterName.startsWith("fancyOrbs")
                ? trimLeadingPrefix(getterName, "fancyOrbs")
                : trimLeadingPrefix(getterName, "fancyOrb");
            case "hud" -> trimLeadingPrefix(getterName, "hud");
            // Getters starting with "simplify" are in the solver group but keep their whole name
            // as the key.
            case "solver" -> getterName.startsWith("solver") ? trimLeadingPrefix(getterName, "solver") : getterName;
            case "debug" -> trimLeadingPrefix(getterName, "debug");
            default -> getterName;
        };
        if (baseName.isBlank()) {
            baseName = "enabled";
        }
        return toSnakeCase(baseName);
    }

    /**
     * Returns the text unchanged when it lacks the prefix or equals it exactly. Otherwise the
     * first remaining letter is lower-cased, so ("hudScale", "hud") gives "scale".
     */
    private static String trimLeadingPrefix(String text, String prefix) {
        if (!text.startsWith(prefix) || text.length() == prefix.length()) {
            return text;
        }
        String trimmed = text.substring(prefix.length());
        return Character.toLowerCase(trimmed.charAt(0)) + trimmed.substring(1);
    }

    /**
     * Turns underscores into spaces and upper-cases the first letter of each word, leaving the
     * rest unchanged, so "max_distance" gives "Max Distance".
     */
    private static String humanize(String key) {
        String normalized = key.replace('_', ' ').trim();
        if (normalized.isEmpty()) {
            return "";
        }
        String[] words = normalized.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                builder.append(word.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Puts an underscore before each uppercase letter except at the start and lower-cases it.
     * Consecutive capitals split one by one, so "maxHUD" gives "max_h_u_d", and digits pass
     * through, so "line2Width" gives "line2_width".
     */
    private static String toSnakeCase(String text) {
        StringBuilder builder = new StringBuilder(text.length() + 8);
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (Character.isUpperCase(character)) {
                if (builder.length() > 0) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(character));
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    private static String toUpperSnake(String text) {
        // Locale.ROOT keeps upper-casing independent of the default locale, such as Turkish dotted
        // and dotless i.
        return toSnakeCase(text).toUpperCase(Locale.ROOT);
    }
}
