/*
 * Reads jar resources into byte arrays, and reads and writes big-endian integers in byte arrays,
 * with readInt joining two readShort calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class IOUtil {
    /**
     * Reads a whole resource of the application's jar; a missing or unreadable one throws a
     * RuntimeException with its name.
     */
    public static byte[] readResource(String name) {
        InputStream in = IOUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop ends when read returns 0 or -1, copying each chunk of up to 1024 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    public static int readShort(byte[] data, int offset, boolean littleEndian) {
        if (littleEndian) {
            // Low byte first: bytes 0x34, 0x12 give 0x1234; masking keeps results within 0 to
            // 65535.
            return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
        }
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Reads a big-endian 32-bit value, the order writeInt writes.
     */
    public static int readInt(byte[] data, int offset) {
        // The high half shifts into the sign bit, so bytes FF FF FF FF give -1.
        return (readShort(data, offset, false) << 16) | readShort(data, offset + 2, false);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Highest byte first, the cast keeping eight bits: 0x01020304 writes 01 02 03 04.
            data[offset + i] = (byte) (value >> (24 - 8 * i));
        }
    }
}
