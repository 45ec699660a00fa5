// Stand-in for the game's CompoundTag: named ints, longs, doubles, booleans, strings, compounds
// and lists. Each getter exists once, in the form that takes a default.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return 10;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public String getStringOr(String key, String defaultValue) {
        return values.get(key) instanceof String value ? value : defaultValue;
    }

    /**
     * Only an exact type match is returned, so a key holding a Long gives the default here,
     * whereas the game's CompoundTag converts any numeric tag.
     */
    public int getIntOr(String key, int defaultValue) {
        return values.get(key) instanceof Integer value ? value : defaultValue;
    }

    public long getLongOr(String key, long defaultValue) {
        return values.get(key) instanceof Long value ? value : defaultValue;
    }

    public double getDoubleOr(String key, double defaultValue) {
        return values.get(key) instanceof Double value ? value : defaultValue;
    }

    /**
     * Only a stored Boolean is read, so a value put with putInt as 1 gives the default. The game
     * stores booleans as byte tags and reads any numeric tag as true when it is not zero.
     */
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return values.get(key) instanceof Boolean value ? value : defaultValue;
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public ListTag getListOrEmpty(String key) {
        return values.get(key) instanceof ListTag value ? value : new ListTag();
    }
}
