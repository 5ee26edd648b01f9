// Stand-in for the host class net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Named values: numbers, strings, byte/int arrays and nested tags. A getter of a missing key, or of a
 * key holding another kind of value, gives that kind's empty value.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    public boolean isEmpty() { return values.isEmpty(); }

    /**
     * Returns the tag just stored; Minecraft's put returns the value the key held before, or null.
     */
    public Tag put(String key, Tag t) { values.put(key, t); return t; }
    public void putByte(String key, byte v) { values.put(key, v); }
    public void putInt(String key, int v) { values.put(key, v); }
    public void putLong(String key, long v) { values.put(key, v); }
    public void putFloat(String key, float v) { values.put(key, v); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { values.put(key, v); }
    public void putByteArray(String key, byte[] v) { values.put(key, v); }
    public void putIntArray(String key, int[] v) { values.put(key, v); }

    public void putUUID(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }

    public byte getByte(String key) { return number(key).byteValue(); }
    /**
     * A float read as an int truncates toward zero here (-1.5 gives -1); Minecraft floors it (-2).
     */
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return values.get(key) instanceof String s ? s : ""; }
    public byte[] getByteArray(String key) { return values.get(key) instanceof byte[] b ? b : new byte[0]; }
    public int[] getIntArray(String key) { return values.get(key) instanceof int[] a ? a : new int[0]; }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Not a UUID: " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) { return values.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under key if its elements are of the given type (or it is empty), else an empty list. */
    public ListTag getList(String key, int type) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag out = new CompoundTag();
        values.forEach((k, v) -> out.values.put(k, v instanceof Tag t ? t.copy()
                : v instanceof byte[] b ? b.clone() : v instanceof int[] a ? a.clone() : v));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompoundTag c) || !values.keySet().equals(c.values.keySet())) return false;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[] {e.getValue()}, new Object[] {c.values.get(e.getKey())})) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[] {e.getValue()});
        }
        return h;
    }

    /**
     * Prints the Java map form, with arrays as object references; Minecraft prints SNBT text.
     */
    @Override
    public String toString() { return values.toString(); }
}
