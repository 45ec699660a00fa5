/*
 * Checks the MinecraftCompat helpers: writing a tag tree to a compressed file and reading it back,
 * typed getters that fall back to defaults, and turning dimension keys into text and back. Each
 * test gets a fresh temporary directory from JUnit.
 */
package art.arcane.pepsied.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftCompatTest {
    @TempDir
    Path dir;

    @Test
    void tagsSurviveACompressedFileAndGettersFallBackToDefaults() throws IOException {
        CompoundTag child = new CompoundTag();
        child.putBoolean("flag", true);
        ListTag list = new ListTag();
        list.add(child);
        CompoundTag root = new CompoundTag();
        root.putInt("int", -7);
        // 2^40 is beyond the int range, so a read that cut the value to an int would fail this
        // test.
        root.putLong("long", 1L << 40);
        root.putDouble("double", 2.5D);
        root.putString("text", "sp_alpha");
        root.putBoolean("off", false);
        root.put("child", child);
        root.put("list", list);
        root.put("empty", new ListTag());

        Path file = dir.resolve("save.nbt");
        MinecraftCompat.writeCompressed(root, file);
        // The tree is read back from disk rather than from the object written, so every value
        // below has passed through the file.
        CompoundTag read = MinecraftCompat.readCompressed(file);
        assertEquals(-7, MinecraftCompat.getInt(read, "int", 0));
        assertEquals(1L << 40, MinecraftCompat.getLong(read, "long", 0L));
        assertEquals(2.5D, MinecraftCompat.getDouble(read, "double", 0.0D));
        assertEquals("sp_alpha", MinecraftCompat.getString(read, "text"));
        assertEquals(false, MinecraftCompat.getBoolean(read, "off", true));
        assertEquals(true, MinecraftCompat.getBoolean(MinecraftCompat.getCompoundOrEmpty(read, "child"), "flag", false));
        assertEquals(1, MinecraftCompat.getListOrEmpty(read, "list").size());

        // Missing keys, keys of another type and null tags give the defaults.
        assertEquals(5, MinecraftCompat.getInt(read, "text", 5));
        assertEquals(3L, MinecraftCompat.getLong(read, "int", 3L));
        // A missing string gives the empty string, not null.
        assertEquals("", MinecraftCompat.getString(read, "missing"));
        assertEquals(4, MinecraftCompat.getInt(null, "int", 4));
        // Asking for the wrong container type gives an empty list or compound, not an error.
        assertTrue(MinecraftCompat.getListOrEmpty(read, "child").isEmpty());
        assertFalse(MinecraftCompat.getCompoundOrEmpty(read, "list").contains("flag"));
    }

    @Test
    void unreadableFiles() throws IOException {
        assertThrows(IOException.class, () -> MinecraftCompat.readCompressed(dir.resolve("missing.nbt")));
        // The file exists but holds plain text, not gzip data.
        Path garbage = Files.writeString(dir.resolve("garbage.nbt"), "not gzip");
        // Errors inside the read throw too, so a corrupt save is not taken for an empty one.
        assertThrows(IOException.class, () -> MinecraftCompat.readCompressed(garbage));
    }

    @Test
    void dimensionKeysRoundTripThroughTheirText() {
        assertEquals("minecraft:the_nether", MinecraftCompat.keyLocationString(Level.NETHER));
        // The full text maps back to the same registered key object.
        assertSame(Level.NETHER, MinecraftCompat.createResourceKey(Registries.DIMENSION, "minecraft:the_nether"));
        // Text with no namespace resolves in the minecraft namespace.
        assertSame(Level.END, MinecraftCompat.createResourceKey(Registries.DIMENSION, "the_end"));
        // Text with a space and capitals is not a valid key, so it gives null, and so does empty
        // text.
        assertNull(MinecraftCompat.createResourceKey(Registries.DIMENSION, "Bad Key"));
        assertNull(MinecraftCompat.createResourceKey(Registries.DIMENSION, ""));
        // A null key turns into the empty string.
        assertEquals("", MinecraftCompat.keyLocationString(null));
    }
}
