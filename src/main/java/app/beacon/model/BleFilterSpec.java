/*
 * Parses a comma-separated beacon layout into byte ranges for identifiers, a matching value and a
 * power field, then writes a beacon into those ranges as the manufacturer payload. parse fills the
 * fields and must run before layout. Each m or p term overwrites the one before it, while i terms
 * pile up in order. Offsets in every term include the two company-code bytes, so layout subtracts
 * 2 when copying.
 */
package app.beacon.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A beacon layout such as "i:2-14,m:15-19=FFFF,i:20-21,i:22-23,p:24-24": identifier fields (i),
 * the matching value (m) and the power byte (p), each by inclusive byte offsets that count the
 * 2-byte company code ahead of the manufacturer data.
 */
public class BleFilterSpec {
    /**
     * Group 1 is the field kind, groups 2 and 3 are the inclusive offsets and group 5 is the
     * optional hex value; each term is trimmed before matching.
     */
    public static final Pattern TERM = Pattern.compile("^([imp]):(\\d+)-(\\d+)(=([0-9A-Fa-f]+))?$");

    /** Company codes the beacons carry; by default the app's own. */
    public int[] manufacturerIds = new int[]{0xFFFE};
    /** 16-bit service UUID to scan for; null unless a caller sets it. */
    public Long serviceUuid = null;
    public Integer minBit;
    public Integer maxBit;
    public Long matchingValue;
    public Integer powerStart;
    public Integer powerEnd;
    public final List<Integer> identifierStarts = new ArrayList<>();
    public final List<Integer> identifierEnds = new ArrayList<>();

    /**
     * Throws IllegalArgumentException for a term it cannot read.
     */
    public BleFilterSpec parse(String layout) {
        for (String term : layout.split(",")) {
            Matcher matcher = TERM.matcher(term.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Cannot parse beacon layout term: " + term);
            }
            int start = Integer.parseInt(matcher.group(2));
            int end = Integer.parseInt(matcher.group(3));
            switch (matcher.group(1)) {
                case "i":
                    identifierStarts.add(start);
                    identifierEnds.add(end);
                    break;
                case "m":
                    minBit = start;
                    maxBit = end;
                    // An m term without a value matches zero; with "=FFFF" the value is 65535.
                    matchingValue = matcher.group(5) == null ? 0L : Long.parseLong(matcher.group(5), 16);
                    break;
                default:
                    powerStart = start;
                    powerEnd = end;
                    break;
            }
        }
        return this;
    }

    public long getValue() {
        return matchingValue == null ? 0L : matchingValue;
    }

    /**
     * The low bytes of value in a field of the given length, most significant first when
     * bigEndian.
     */
    public static byte[] encodeBits(long value, int length, boolean bigEndian) {
        // Byte i takes bits 8i to 8i+7. For example, value 0xFFFF with length 5 big-endian gives
        // 00 00 00 FF FF, and -59 in one byte gives 0xC5.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            byte b = (byte) (value >> (8 * i));
            bytes[bigEndian ? length - 1 - i : i] = b;
        }
        return bytes;
    }

    /**
     * The manufacturer data that follows the company code: identifiers in their fields, the
     * matching value and the power byte taken from the beacon's rssiValue.
     */
    public byte[] layout(Beacon beacon) {
        // The payload length is the largest end offset minus 1, that is (last - 2) + 1. For the
        // sample layout last is 24, which gives 23 bytes with the power byte at index 22.
        int last = 1;
        for (int end : identifierEnds) last = Math.max(last, end);
        if (maxBit != null) last = Math.max(last, maxBit);
        if (powerEnd != null) last = Math.max(last, powerEnd);
        byte[] data = new byte[last - 1];
        // Identifiers pair with i terms by position, and extras on either side are dropped. Each
        // identifier is padded or cut to its field by toByteArray.
        for (int i = 0; i < identifierStarts.size() && i < beacon.identifiers.size(); i++) {
            int start = identifierStarts.get(i);
            byte[] field = beacon.identifiers.get(i).toByteArray(identifierEnds.get(i) - start + 1);
            System.arraycopy(field, 0, data, start - 2, field.length);
        }
        if (minBit != null) {
            byte[] field = encodeBits(getValue(), maxBit - minBit + 1, true);
            System.arraycopy(field, 0, data, minBit - 2, field.length);
        }
        if (powerStart != null) {
            byte[] field = encodeBits(beacon.rssiValue, powerEnd - powerStart + 1, true);
            System.arraycopy(field, 0, data, powerStart - 2, field.length);
        }
        return data;
    }
}
