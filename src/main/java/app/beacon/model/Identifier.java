/*
 * Wraps a copy of an identifier's bytes and converts between strings and fixed-width fields.
 * Equality and hashing compare byte contents, so identifiers parsed from different strings but
 * holding the same bytes are equal. Parsing tries decimal first and falls back to hex, and
 * toString chooses decimal or hex by byte count alone.
 */
package app.beacon.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One beacon identifier, held as big-endian bytes. A decimal number up to 65535 is two bytes and
 * prints as decimal; a hex string, with or without "0x", prints as "0x" and lower-case hex.
 */
public class Identifier implements Serializable {
    public static final Pattern DECIMAL = Pattern.compile("^[0-9]{1,5}$");
    public static final Pattern HEX = Pattern.compile("^(0x)?([0-9A-Fa-f]+)$");

    public final byte[] value;

    public Identifier(byte[] value) {
        this.value = value.clone();
    }

    /**
     * Throws IllegalArgumentException for null or a string that is neither form.
     */
    public static Identifier parse(String stringValue) {
        if (stringValue == null) {
            throw new IllegalArgumentException("Identifier string must not be null");
        }
        // A five-digit number above 65535, such as 70000, falls through to the hex branch and
        // becomes the three bytes 07 00 00.
        if (DECIMAL.matcher(stringValue).matches()) {
            int number = Integer.parseInt(stringValue);
            if (number <= 0xFFFF) {
                return new Identifier(new byte[]{(byte) (number >> 8), (byte) number});
            }
        }
        Matcher hex = HEX.matcher(stringValue);
        if (!hex.matches()) {
            throw new IllegalArgumentException("Unable to parse identifier: " + stringValue);
        }
        // An odd digit count gets a leading zero so the digits pair into bytes: "abc" becomes 0a
        // bc.
        String digits = hex.group(2).length() % 2 == 0 ? hex.group(2) : "0" + hex.group(2);
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return new Identifier(bytes);
    }

    /**
     * The identifier laid into a field of the given length: longer keeps its leading bytes, shorter
     * gets leading zeros.
     */
    public byte[] toByteArray(int length) {
        byte[] out = new byte[length];
        // For example, a 16-byte identifier in a 13-byte field keeps bytes 0 to 12, while 00 64 in
        // a 4-byte field becomes 00 00 00 64.
        if (value.length >= length) {
            System.arraycopy(value, 0, out, 0, length);
        } else {
            System.arraycopy(value, 0, out, length - value.length, value.length);
        }
        return out;
    }

    @Override
    public String toString() {
        // Any two-byte value prints as decimal, including one parsed from four hex digits, so
        // "0x0064" prints as "100".
        if (value.length == 2) {
            return Integer.toString(((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
        }
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Identifier && Arrays.equals(value, ((Identifier) that).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
