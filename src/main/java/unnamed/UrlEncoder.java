/*
 * Encodes a string in the form-encoding style over its UTF-8 bytes: letters, digits and - _ . *
 * are kept, a space becomes +, and every other byte becomes % with two uppercase hex digits.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * application/x-www-form-urlencoded: UTF-8 bytes as %XX, space as "+".
 */
public class UrlEncoder {

    private static final String HEX = "0123456789ABCDEF";

    public static String encode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Masked to 0..255 because Java bytes are signed; without the mask a byte such as 0xC3
            // would give a negative hex index.
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                sb.append(HEX.charAt(b >> 4));
                sb.append(HEX.charAt(b & 0xF));
            }
        }
        return sb.toString();
    }
}
