// Stand-in for the game's NbtIo: reads and writes a compound tag as gzip-compressed binary NBT
// (big-endian: type id, name, payload; booleans as bytes 0 and 1).
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final byte END = 0;
    private static final byte BYTE = 1;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 8;
    private static final byte LIST = 9;
    private static final byte COMPOUND = 10;

    private NbtIo() {
    }

    /**
     * The accounter is ignored, so no size or nesting-depth limit is enforced, unlike the game,
     * whose accounter caps both.
     */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        DataInputStream input = new DataInputStream(new GZIPInputStream(stream));
        if (input.readByte() != COMPOUND) {
            throw new IOException("Root tag must be a compound");
        }
        input.readUTF();
        return (CompoundTag) readPayload(input, COMPOUND);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(stream);
        DataOutputStream output = new DataOutputStream(gzip);
        output.writeByte(COMPOUND);
        output.writeUTF("");
        writePayload(output, tag);
        output.flush();
        // finish completes the gzip trailer but leaves the caller's stream open, whereas the
        // game's writeCompressed closes it.
        gzip.finish();
    }

    private static byte typeOf(Object value) throws IOException {
        if (value instanceof Boolean) {
            return BYTE;
        } else if (value instanceof Integer) {
            return INT;
        } else if (value instanceof Long) {
            return LONG;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof Tag tag) {
            return tag.getId();
        }
        throw new IOException("Unsupported NBT value " + value);
    }

    private static void writePayload(DataOutputStream output, Object value) throws IOException {
        if (value instanceof Boolean bool) {
            output.writeByte(bool ? 1 : 0);
        } else if (value instanceof Integer number) {
            output.writeInt(number);
        } else if (value instanceof Long number) {
            output.writeLong(number);
        } else if (value instanceof Double number) {
            output.writeDouble(number);
        } else if (value instanceof String text) {
            output.writeUTF(text);
        } else if (value instanceof ListTag list) {
            output.writeByte(list.isEmpty() ? END : typeOf(list.get(0)));
            output.writeInt(list.size());
            for (Tag element : list) {
                writePayload(output, element);
            }
        } else if (value instanceof CompoundTag compound) {
            for (Map.Entry<String, Object> entry : compound.values.entrySet()) {
                output.writeByte(typeOf(entry.getValue()));
                output.writeUTF(entry.getKey());
                writePayload(output, entry.getValue());
            }
            output.writeByte(END);
        } else {
            throw new IOException("Unsupported NBT value " + value);
        }
    }

    private static Object readPayload(DataInputStream input, byte type) throws IOException {
        switch (type) {
            case BYTE:
                // Every byte comes back as a Boolean, with any nonzero value reading as true, so a
                // byte tag round-trips as a boolean.
                return input.readByte() != 0;
            case INT:
                return input.readInt();
            case LONG:
                return input.readLong();
            case DOUBLE:
                return input.readDouble();
            case STRING:
                return input.readUTF();
            case LIST: {
                byte elementType = input.readByte();
                int size = input.readInt();
                ListTag list = new ListTag();
                for (int index = 0; index < size; index++) {
                    list.add((Tag) readPayload(input, elementType));
                }
                return list;
            }
            case COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = input.readByte(); entryType != END; entryType = input.readByte()) {
                    String key = input.readUTF();
                    compound.values.put(key, readPayload(input, entryType));
                }
                return compound;
            }
            default:
                // Only byte, int, long, double, string, list and compound are read. Short, float,
                // array and other NBT types, which the game reads, throw here.
                throw new IOException("Unsupported NBT type " + type);
        }
    }
}
