package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Converts 8-bit encoded bytes into strings.
 */
public final class Utf8Decoder {
    /**
     * Converts a range of 8-bit encoded bytes into a <code>String</code>
     * by re-encoding them as "UTF-8".
     */
    public static String decodeToString(final byte[] utf8Array, final int offset, final int length) throws IOException {
        // Capacity is only a hint. The output grows to as much as three bytes per input byte.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(length);
        for (int i = offset; i < offset + length; ++i) {
            final int c = utf8Array[i] & 0xff;
            if (c >= 1 && c <= 0x7f) {
                // U+0001..007F -> 0xxxxxxx
                buffer.write(c);
            } else if (c == 0x80) {
                // 0x80 is mapped to the Euro sign U+20AC.
                buffer.write(0xe2);
                buffer.write(0x82);
                buffer.write(0xac);
            } else if (c == 0xb3) {
                // 0xb3 is mapped to U+0142.
                buffer.write(0xc5);
                buffer.write(0x82);
            } else {
                // Other bytes (including 0x00) -> 110xxxxx 10xxxxxx
                buffer.write(0xc0 | 0x1f & (c >> 6));
                buffer.write(0x80 | 0x3f & c);                
            }
        }
        final String str = new String(buffer.toByteArray(), "UTF-8");
        buffer.close();
        return str;
    }

    public static String decodeToString(final byte[] utf8Array) throws IOException {
        return Utf8Decoder.decodeToString(utf8Array, 0, utf8Array.length);
    }
}
