// Stand-in (a small working replacement) for Google Play services' DataMap, written for this
// project: typed keys and values (int, long, float, boolean, String, Asset) in insertion order,
// with a real binary form (toByteArray / fromByteArray). A getter of a missing key, or of a key
// holding another type, gives the default (0, false, null).
package com.google.android.gms.wearable;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Only int, long, float, boolean, String and Asset values can be stored here, unlike the Play
 * services DataMap, which also holds doubles, bytes, arrays, lists and nested DataMaps.
 */
public class DataMap {

    private static final String TAG = "DataMap";

    // Binary form: MAGIC, entry count, then per entry: key, type tag, value.
    private static final int MAGIC = 0x444d4150; // "DMAP"
    private static final byte T_NULL = 0;
    private static final byte T_INT = 1;
    private static final byte T_LONG = 2;
    private static final byte T_FLOAT = 3;
    private static final byte T_BOOLEAN = 4;
    private static final byte T_STRING = 5;
    private static final byte T_ASSET = 6;

    private final Map<String, Object> mMap = new LinkedHashMap<>();

    public DataMap() {
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public void putFloat(String key, float value) {
        mMap.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        mMap.put(key, value);
    }

    public void putAll(DataMap other) {
        mMap.putAll(other.mMap);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Integer v = typed(key, Integer.class);
        return v != null ? v : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Long v = typed(key, Long.class);
        return v != null ? v : defaultValue;
    }

    public float getFloat(String key) {
        Float v = typed(key, Float.class);
        return v != null ? v : 0f;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean v = typed(key, Boolean.class);
        return v != null ? v : defaultValue;
    }

    public String getString(String key) {
        return typed(key, String.class);
    }

    public Asset getAsset(String key) {
        return typed(key, Asset.class);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Object remove(String key) {
        return mMap.remove(key);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    private <T> T typed(String key, Class<T> type) {
        Object v = mMap.get(key);
        if (v == null) {
            return null;
        }
        if (!type.isInstance(v)) {
            Log.w(TAG, "Key " + key + " expected " + type.getSimpleName() + " but value was a "
                    + v.getClass().getSimpleName() + ". The default value was returned.");
            return null;
        }
        return type.cast(v);
    }

    /**
     * The bytes use this stub's own layout, not the Play services encoding, so they can be read
     * back only by this class's fromByteArray and not by the real DataMap.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(mMap.size());
            for (Map.Entry<String, Object> e : mMap.entrySet()) {
                writeBytes(out, e.getKey().getBytes(StandardCharsets.UTF_8));
                Object v = e.getValue();
                if (v == null) {
                    out.writeByte(T_NULL);
                } else if (v instanceof Integer) {
                    out.writeByte(T_INT);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(T_LONG);
                    out.writeLong((Long) v);
                } else if (v instanceof Float) {
                    out.writeByte(T_FLOAT);
                    out.writeFloat((Float) v);
                } else if (v instanceof Boolean) {
                    out.writeByte(T_BOOLEAN);
                    out.writeBoolean((Boolean) v);
                } else if (v instanceof String) {
                    out.writeByte(T_STRING);
                    writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
                } else {
                    out.writeByte(T_ASSET);
                    // The asset's bytes are written inline with the entry, whereas the Play
                    // services DataMap keeps assets apart from the map's bytes.
                    writeBytes(out, ((Asset) v).bytes());
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e); // cannot happen on a byte array
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("null bytes are not a DataMap");
        }
        DataMap map = new DataMap();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("not a DataMap's bytes");
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = new String(readBytes(in), StandardCharsets.UTF_8);
                byte type = in.readByte();
                Object v;
                switch (type) {
                    case T_NULL: v = null; break;
                    case T_INT: v = in.readInt(); break;
                    case T_LONG: v = in.readLong(); break;
                    case T_FLOAT: v = in.readFloat(); break;
                    case T_BOOLEAN: v = in.readBoolean(); break;
                    case T_STRING: v = new String(readBytes(in), StandardCharsets.UTF_8); break;
                    case T_ASSET: v = Asset.createFromBytes(readBytes(in)); break;
                    default: throw new IllegalArgumentException("unknown type tag " + type);
                }
                map.mMap.put(key, v);
            }
            if (in.available() > 0) {
                throw new IllegalArgumentException("trailing bytes after a DataMap");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("truncated DataMap bytes", e);
        }
        return map;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bad length " + length);
        }
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    @Override
    public String toString() {
        return mMap.toString();
    }
}
