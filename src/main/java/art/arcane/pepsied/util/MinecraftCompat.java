/*
 * Gives callers one fixed API over Minecraft NBT and resource-key calls whose names and signatures
 * differ between game versions. Each field resolves a public method once, during class
 * initialization, by preferred name or else by exact signature. The public helpers call whichever
 * method was found and fall back to an older variant or a default when a newer one is absent.
 * Static fields initialize in source order, and the resource-key fields depend on it: the
 * identifier class is read off the resolved create method, and the parse and accessor lookups need
 * that class. Tag getters turn reflective failures into defaults, while file reads and writes turn
 * them into IOException.
 */
package art.arcane.pepsied.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only static state. A required lookup that fails throws IllegalStateException during static
 * initialization, which surfaces as ExceptionInInitializerError and leaves the class unusable for
 * the rest of the run.
 */
public final class MinecraftCompat {
    /**
     * Found by scanning ResourceKey for its static two-argument factory whose first parameter is a
     * ResourceKey, so the second parameter type need not be known at compile time.
     */
    private static final Method RESOURCE_KEY_CREATE = resolveResourceKeyCreateMethod();
    /**
     * Must stay after RESOURCE_KEY_CREATE, because it is that method's second parameter type;
     * declared earlier, it would read null and throw.
     */
    private static final Class<?> RESOURCE_IDENTIFIER_CLASS = resolveResourceIdentifierClass();
    private static final Method RESOURCE_IDENTIFIER_TRY_PARSE = resolveResourceIdentifierParseMethod();
    /**
     * Instance accessor returning the identifier class, tried as location and then identifier; it
     * is required, so lacking both stops class initialization.
     */
    private static final Method RESOURCE_KEY_IDENTIFIER_ACCESSOR = resolveResourceKeyIdentifierAccessor();
    /**
     * Each Or variant takes an explicit default and is null when this game version lacks it, which
     * routes the matching getter to its legacy field further down.
     */
    private static final Method TAG_GET_STRING_OR = resolveBestMethod(
            CompoundTag.class,
            false,
            String.class,
            new String[]{"getStringOr"},
            String.class,
            String.class
    );
    private static final Method TAG_GET_INT_OR = resolveBestMethod(
            CompoundTag.class,
            false,
            int.class,
            new String[]{"getIntOr"},
            String.class,
            int.class
    );
    private static final Method TAG_GET_LONG_OR = resolveBestMethod(
            CompoundTag.class,
            false,
            long.class,
            new String[]{"getLongOr"},
            String.class,
            long.class
    );
    private static final Method TAG_GET_DOUBLE_OR = resolveBestMethod(
            CompoundTag.class,
            false,
            double.class,
            new String[]{"getDoubleOr"},
            String.class,
            double.class
    );
    private static final Method TAG_GET_BOOLEAN_OR = resolveBestMethod(
            CompoundTag.class,
            false,
            boolean.class,
            new String[]{"getBooleanOr"},
            String.class,
            boolean.class
    );
    /**
     * Lists getCompound as a second name, so on versions without getCompoundOrEmpty this field
     * resolves to the same method as TAG_GET_COMPOUND_LEGACY.
     */
    private static final Method TAG_GET_COMPOUND_OR_EMPTY = resolveBestMethod(
            CompoundTag.class,
            false,
            CompoundTag.class,
            new String[]{"getCompoundOrEmpty", "getCompound"},
            String.class
    );
    private static final Method TAG_GET_LIST_OR_EMPTY = resolveBestMethod(
            CompoundTag.class,
            false,
            ListTag.class,
            new String[]{"getListOrEmpty"},
            String.class
    );
    /**
     * Used only when getListOrEmpty is absent; its int argument is the type id that getListOrEmpty
     * passes in.
     */
    private static final Method TAG_GET_LIST_WITH_TYPE = resolveBestMethod(
            CompoundTag.class,
            false,
            ListTag.class,
            new String[]{"getList"},
            String.class,
            int.class
    );
    private static final Method TAG_GET_STRING_LEGACY = resolveBestMethod(
            CompoundTag.class,
            false,
            String.class,
            new String[]{"getString"},
            String.class
    );
    private static final Method TAG_GET_INT_LEGACY = resolveBestMethod(
            CompoundTag.class,
            false,
            int.class,
            new String[]{"getInt"},
            String.class
    );
    private static final Method TAG_GET_LONG_LEGACY = resolveBestMethod(
            CompoundTag.class,
            false,
            long.class,
            new String[]{"getLong"},
            String.class
    );
    private static final Method TAG_GET_DOUBLE_LEGACY = resolveBestMethod(
            CompoundTag.class,
            false,
            double.class,
            new String[]{"getDouble"},
            String.class
    );
    private static final Method TAG_GET_BOOLEAN_LEGACY = resolveBestMethod(
            CompoundTag.class,
            false,
            boolean.class,
            new String[]{"getBoolean"},
            String.class
    );
    private static final Method TAG_GET_COMPOUND_LEGACY = resolveBestMethod(
            CompoundTag.class,
            false,
            CompoundTag.class,
            new String[]{"getCompound"},
            String.class
    );
    /**
     * Null when no static NbtIo method takes an InputStream plus one more argument and returns
     * CompoundTag; resolveBestMethod returns null for a null owner or parameter type, so the two
     * accounter fields below then stay null too.
     */
    private static final Class<?> NBT_ACCOUNTER_CLASS = resolveNbtAccounterClass();
    private static final Method NBT_ACCOUNTER_UNLIMITED_HEAP = resolveBestMethod(
            NBT_ACCOUNTER_CLASS,
            true,
            NBT_ACCOUNTER_CLASS,
            new String[]{"unlimitedHeap"}
    );
    /**
     * Preferred over the single-argument read whenever both exist; see readCompressed.
     */
    private static final Method NBT_IO_READ_COMPRESSED_STREAM_WITH_ACCOUNTER = resolveBestMethod(
            NbtIo.class,
            true,
            CompoundTag.class,
            new String[]{"readCompressed"},
            InputStream.class,
            NBT_ACCOUNTER_CLASS
    );
    private static final Method NBT_IO_READ_COMPRESSED_STREAM = resolveBestMethod(
            NbtIo.class,
            true,
            CompoundTag.class,
            new String[]{"readCompressed"},
            InputStream.class
    );
    /**
     * Static void writeCompressed taking the tag and an OutputStream; when absent, writeCompressed
     * throws IOException.
     */
    private static final Method NBT_IO_WRITE_COMPRESSED_STREAM = resolveBestMethod(
            NbtIo.class,
            true,
            void.class,
            new String[]{"writeCompressed"},
            CompoundTag.class,
            OutputStream.class
    );

    private MinecraftCompat() {
    }

    /**
     * A null key gives an empty string, and if the accessor call fails the key's own toString is
     * used instead, so this falls back rather than failing.
     */
    public static String keyLocationString(ResourceKey<?> resourceKey) {
        if (resourceKey == null) {
            return "";
        }
        Object location = invokeBestEffort(resourceKey, RESOURCE_KEY_IDENTIFIER_ACCESSOR);
        if (location == null) {
            return resourceKey.toString();
        }
        return location.toString();
    }

    /**
     * Returns null, never throws, for a null registry key, a null or blank string such as "  ",
     * text the parse method rejects or throws on, or a failed create call. The unchecked cast
     * relies on the caller's T, since nothing checks the key's value type.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> createResourceKey(ResourceKey<?> registryKey, String encoded) {
        if (registryKey == null || encoded == null || encoded.isBlank()) {
            return null;
        }
        Object identifier = invokeStaticBestEffort(RESOURCE_IDENTIFIER_TRY_PARSE, encoded);
        if (identifier == null) {
            return null;
        }
        Object created = invokeStaticBestEffort(RESOURCE_KEY_CREATE, registryKey, identifier);
        return created instanceof ResourceKey<?> resourceKey ? (ResourceKey<T>) resourceKey : null;
    }

    /**
     * Unlike the numeric getters there is no caller default: a null tag or key, a failed call or a
     * non-String result all give an empty string. The legacy path is called without a contains
     * check.
     */
    public static String getString(CompoundTag tag, String key) {
        if (tag == null || key == null) {
            return "";
        }
        if (TAG_GET_STRING_OR != null) {
            Object value = invokeBestEffort(tag, TAG_GET_STRING_OR, key, "");
            return value instanceof String s ? s : "";
        }
        Object value = invokeBestEffort(tag, TAG_GET_STRING_LEGACY, key);
        return value instanceof String s ? s : "";
    }

    /**
     * defaultValue is boxed into the reflective call and handed to getIntOr. On the legacy path,
     * getInt(tag, "x", 5) with no "x" key skips the call and returns 5.
     */
    public static int getInt(CompoundTag tag, String key, int defaultValue) {
        if (tag == null || key == null) {
            return defaultValue;
        }
        if (TAG_GET_INT_OR != null) {
            Object value = invokeBestEffort(tag, TAG_GET_INT_OR, key, defaultValue);
            return value instanceof Integer i ? i : defaultValue;
        }
        // The legacy getters give 0 or false for a missing key, so a missing key keeps the caller's
        // default here and in the getters below.
        Object value = tag.contains(key) ? invokeBestEffort(tag, TAG_GET_INT_LEGACY, key) : null;
        return value instanceof Integer i ? i : defaultValue;
    }

    /**
     * Same pattern as getInt; the match checks for Long because Method.invoke boxes a long return
     * into one.
     */
    public static long getLong(CompoundTag tag, String key, long defaultValue) {
        if (tag == null || key == null) {
            return defaultValue;
        }
        if (TAG_GET_LONG_OR != null) {
            Object value = invokeBestEffort(tag, TAG_GET_LONG_OR, key, defaultValue);
            return value instanceof Long l ? l : defaultValue;
        }
        Object value = tag.contains(key) ? invokeBestEffort(tag, TAG_GET_LONG_LEGACY, key) : null;
        return value instanceof Long l ? l : defaultValue;
    }

    /**
     * Same pattern as getInt, with Method.invoke boxing the double return into Double.
     */
    public static double getDouble(CompoundTag tag, String key, double defaultValue) {
        if (tag == null || key == null) {
            return defaultValue;
        }
        if (TAG_GET_DOUBLE_OR != null) {
            Object value = invokeBestEffort(tag, TAG_GET_DOUBLE_OR, key, defaultValue);
            return value instanceof Double d ? d : defaultValue;
        }
        Object value = tag.contains(key) ? invokeBestEffort(tag, TAG_GET_DOUBLE_LEGACY, key) : null;
        return value instanceof Double d ? d : defaultValue;
    }

    /**
     * Same pattern as getInt, with Method.invoke boxing the boolean return into Boolean.
     */
    public static boolean getBoolean(CompoundTag tag, String key, boolean defaultValue) {
        if (tag == null || key == null) {
            return defaultValue;
        }
        if (TAG_GET_BOOLEAN_OR != null) {
            Object value = invokeBestEffort(tag, TAG_GET_BOOLEAN_OR, key, defaultValue);
            return value instanceof Boolean b ? b : defaultValue;
        }
        Object value = tag.contains(key) ? invokeBestEffort(tag, TAG_GET_BOOLEAN_LEGACY, key) : null;
        return value instanceof Boolean b ? b : defaultValue;
    }

    /**
     * Never returns null: null inputs, failed calls and non-compound results all yield a fresh
     * CompoundTag. That fallback is not put into tag, so writing into it does not add anything
     * under key.
     */
    public static CompoundTag getCompoundOrEmpty(CompoundTag tag, String key) {
        if (tag == null || key == null) {
            return new CompoundTag();
        }
        if (TAG_GET_COMPOUND_OR_EMPTY != null) {
            Object value = invokeBestEffort(tag, TAG_GET_COMPOUND_OR_EMPTY, key);
            return value instanceof CompoundTag compound ? compound : new CompoundTag();
        }
        Object value = invokeBestEffort(tag, TAG_GET_COMPOUND_LEGACY, key);
        return value instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /**
     * Tries getListOrEmpty, then getList with the compound type id. Returns a new ListTag, not
     * attached to tag, when neither exists or the call fails.
     */
    public static ListTag getListOrEmpty(CompoundTag tag, String key) {
        if (tag == null || key == null) {
            return new ListTag();
        }
        if (TAG_GET_LIST_OR_EMPTY != null) {
            Object value = invokeBestEffort(tag, TAG_GET_LIST_OR_EMPTY, key);
            return value instanceof ListTag list ? list : new ListTag();
        }
        if (TAG_GET_LIST_WITH_TYPE != null) {
            // 10 is the NBT type id of compound tags
            Object value = invokeBestEffort(tag, TAG_GET_LIST_WITH_TYPE, key, 10);
            return value instanceof ListTag list ? list : new ListTag();
        }
        return new ListTag();
    }

    /**
     * A missing or unreadable file throws from Files.newInputStream, and a truncated or corrupt
     * file throws from the reflected read, so a failed read is never taken for an empty tag.
     */
    public static CompoundTag readCompressed(Path path) throws IOException {
        try (InputStream inputStream = Files.newInputStream(path)) {
            // The accounter overload wins when present; its second argument is whatever
            // unlimitedHeap returns, or null if that call fails or was not resolved.
            if (NBT_IO_READ_COMPRESSED_STREAM_WITH_ACCOUNTER != null) {
                Object accounter = invokeStaticBestEffort(NBT_ACCOUNTER_UNLIMITED_HEAP);
                Object value = invokeStaticChecked(NBT_IO_READ_COMPRESSED_STREAM_WITH_ACCOUNTER, inputStream, accounter);
                // A result that is not a CompoundTag, such as a null return, becomes an empty tag,
                // while exceptions still propagate through invokeStaticChecked.
                return value instanceof CompoundTag compound ? compound : new CompoundTag();
            }
            if (NBT_IO_READ_COMPRESSED_STREAM != null) {
                Object value = invokeStaticChecked(NBT_IO_READ_COMPRESSED_STREAM, inputStream);
                return value instanceof CompoundTag compound ? compound : new CompoundTag();
            }
        }
        // Reached only when neither read overload resolved. The file has already been opened and
        // closed by then, so a missing file reports its own IOException first.
        throw new IOException("Unable to resolve compatible NbtIo#readCompressed overload");
    }

    /**
     * A null tag is written as an empty compound. The stream is opened before the overload check,
     * and Files.newOutputStream by default creates or truncates the file, so the target is emptied
     * even when no write method was resolved.
     */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        if (tag == null) {
            tag = new CompoundTag();
        }
        try (OutputStream outputStream = Files.newOutputStream(path)) {
            if (NBT_IO_WRITE_COMPRESSED_STREAM != null) {
                // Like the reads, this propagates failures so a failed write is not silently lost.
                invokeStaticChecked(NBT_IO_WRITE_COMPRESSED_STREAM, tag, outputStream);
                return;
            }
        }
        throw new IOException("Unable to resolve compatible NbtIo#writeCompressed overload");
    }

    /**
     * Throws when create is missing or does not take two parameters, which stops class
     * initialization.
     */
    private static Class<?> resolveResourceIdentifierClass() {
        if (RESOURCE_KEY_CREATE == null || RESOURCE_KEY_CREATE.getParameterCount() != 2) {
            throw new IllegalStateException("Unable to resolve Minecraft resource identifier class");
        }
        return RESOURCE_KEY_CREATE.getParameterTypes()[1];
    }

    private static Method resolveResourceKeyCreateMethod() {
        return requireMethod(
                ResourceKey.class,
                true,
                ResourceKey.class,
                new String[]{"create"},
                ResourceKey.class,
                resolveResourceIdentifierParameterType()
        );
    }

    /**
     * Returns the second parameter type of the first static ResourceKey(ResourceKey, X) method
     * that getMethods reports. The JDK leaves that order unspecified, so if several such methods
     * existed, the choice could vary between runs.
     */
    private static Class<?> resolveResourceIdentifierParameterType() {
        for (Method method : ResourceKey.class.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getReturnType() != ResourceKey.class) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 2) {
                continue;
            }
            if (parameterTypes[0] != ResourceKey.class) {
                continue;
            }
            return parameterTypes[1];
        }
        throw new IllegalStateException("Unable to resolve ResourceKey#create signature");
    }

    /**
     * Tries tryParse before parse; both must be static, take a String and return the identifier
     * class.
     */
    private static Method resolveResourceIdentifierParseMethod() {
        return requireMethod(
                RESOURCE_IDENTIFIER_CLASS,
                true,
                RESOURCE_IDENTIFIER_CLASS,
                new String[]{"tryParse", "parse"},
                String.class
        );
    }

    /**
     * Must be an instance method with no parameters returning the identifier class, so it is
     * called on each key in keyLocationString.
     */
    private static Method resolveResourceKeyIdentifierAccessor() {
        return requireMethod(
                ResourceKey.class,
                false,
                RESOURCE_IDENTIFIER_CLASS,
                new String[]{"location", "identifier"}
        );
    }

    /**
     * Same scan as resolveResourceIdentifierParameterType, but returns null instead of throwing,
     * because the accounter overload is optional.
     */
    private static Class<?> resolveNbtAccounterClass() {
        for (Method method : NbtIo.class.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getReturnType() != CompoundTag.class) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 2) {
                continue;
            }
            if (parameterTypes[0] != InputStream.class) {
                continue;
            }
            return parameterTypes[1];
        }
        return null;
    }

    /**
     * Wraps resolveBestMethod for lookups the class cannot work without, turning a null result
     * into IllegalStateException.
     */
    private static Method requireMethod(
            Class<?> owner,
            boolean requireStatic,
            Class<?> returnType,
            String[] preferredNames,
            Class<?>... parameterTypes
    ) {
        Method method = resolveBestMethod(owner, requireStatic, returnType, preferredNames, parameterTypes);
        if (method == null) {
            String ownerName = owner == null ? "<null>" : owner.getName();
            throw new IllegalStateException("Unable to resolve compatible reflected method on " + ownerName);
        }
        return method;
    }

    /**
     * Only public methods, inherited ones included, are considered, because getMethods returns
     * just those. Names are tried in array order, each against every method, and the method is
     * made accessible before it is returned. Returns null instead of throwing.
     */
    private static Method resolveBestMethod(
            Class<?> owner,
            boolean requireStatic,
            Class<?> returnType,
            String[] preferredNames,
            Class<?>... parameterTypes
    ) {
        if (owner == null) {
            return null;
        }
        // A null parameter type, such as an unresolved accounter class, cannot match anything, so
        // the lookup ends at once.
        if (hasNullParameterType(parameterTypes)) {
            return null;
        }
        for (String preferredName : preferredNames) {
            for (Method method : owner.getMethods()) {
                if (methodMatches(method, requireStatic, returnType, preferredName, parameterTypes)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        // When no preferred name matches, the first method with the exact static flag, return type
        // and parameter types wins, whatever its name.
        for (Method method : owner.getMethods()) {
            if (methodMatches(method, requireStatic, returnType, null, parameterTypes)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static boolean hasNullParameterType(Class<?>... parameterTypes) {
        if (parameterTypes == null) {
            return false;
        }
        for (Class<?> parameterType : parameterTypes) {
            if (parameterType == null) {
                return true;
            }
        }
        return false;
    }

    private static boolean methodMatches(
            Method method,
            boolean requireStatic,
            Class<?> returnType,
            String preferredName,
            Class<?>... parameterTypes
    ) {
        if (method == null) {
            return false;
        }
        // The static flag must match exactly: a static method is rejected for an instance lookup
        // and vice versa.
        if (Modifier.isStatic(method.getModifiers()) != requireStatic) {
            return false;
        }
        // A null returnType accepts any return type, though no caller here passes one.
        if (returnType != null && method.getReturnType() != returnType) {
            return false;
        }
        if (preferredName != null && !preferredName.equals(method.getName())) {
            return false;
        }
        return parameterTypesMatch(method.getParameterTypes(), parameterTypes);
    }

    /**
     * Compares classes by identity with no widening or subtyping, so int does not match Integer
     * and a subtype parameter does not match its supertype.
     */
    private static boolean parameterTypesMatch(Class<?>[] actualParameterTypes, Class<?>[] expectedParameterTypes) {
        if (actualParameterTypes.length != expectedParameterTypes.length) {
            return false;
        }
        for (int index = 0; index < actualParameterTypes.length; index++) {
            if (actualParameterTypes[index] != expectedParameterTypes[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes a null target, which Method.invoke ignores for static methods.
     */
    private static Object invokeStaticBestEffort(Method method, Object... args) {
        return invokeBestEffort(null, method, args);
    }

    /**
     * A null method gives null, which is how each unresolved optional method falls through to the
     * caller's default. Only access and invocation failures are caught and turned into null.
     */
    private static Object invokeBestEffort(Object target, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            return null;
        }
    }

    /**
     * A missing method and access problems become IOException.
     */
    private static Object invokeStaticChecked(Method method, Object... args) throws IOException {
        if (method == null) {
            throw new IOException("Missing reflected method");
        }
        try {
            return method.invoke(null, args);
        } catch (IllegalAccessException exception) {
            throw new IOException("Unable to access reflected method", exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // An IOException thrown inside the reflected method is rethrown unwrapped, and any
            // other cause is wrapped, so callers see one checked exception type.
            if (cause instanceof IOException ioException) {
                throw ioException;
            }
            throw new IOException("Reflected method invocation failed", cause);
        }
    }
}
