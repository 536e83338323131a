package unnamed;

import java.util.Arrays;
import java.util.Map;

public final class Code39Decoder extends LinearBarcodeReader
{
    public final boolean usingCheckDigit;
    public final int[] counters;
    public final boolean extendedMode;
    public final StringBuilder resultBuilder;
    public static final int[] ENCODINGS;
    
    @Override
    public DecodeResult decodeLine(final int rowNumber, final BitRow row, final Map hints) throws BarcodeChecksumException, BarcodeFormatException, BarcodeNotFoundException {
        final int[] counters = this.counters;
        Arrays.fill(counters, 0);
        final StringBuilder resultBuilder = this.resultBuilder;
        resultBuilder.setLength(0);
        final int[] start = findStart(row, counters);
        int nextStart = row.nextSet(start[1]);
        final int end = row.size();
        while (true) {
            readRunLengths(row, nextStart, counters);
            final int narrowPatternMask = findNarrowPatternMask(counters);
            if (narrowPatternMask < 0) {
                throw BarcodeNotFoundException.getInstance();
            }
            final char patternToChar = patternToChar(narrowPatternMask);
            resultBuilder.append(patternToChar);
            int patternEnd = nextStart;
            for (final int counter : counters) {
                patternEnd += counter;
            }
            final int patternStart = nextStart;
            nextStart = row.nextSet(patternEnd);
            if (patternToChar == '*') {
                resultBuilder.setLength(resultBuilder.length() - 1);
                int patternWidth = 0;
                for (final int counter : counters) {
                    patternWidth += counter;
                }
                // The stop pattern must be followed by enough quiet space
                if (nextStart != end && (nextStart - patternStart - patternWidth) * 2 < patternWidth) {
                    throw BarcodeNotFoundException.getInstance();
                }
                if (this.usingCheckDigit) {
                    final int last = resultBuilder.length() - 1;
                    int total = 0;
                    for (int i = 0; i < last; ++i) {
                        total += "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".indexOf(this.resultBuilder.charAt(i));
                    }
                    if (resultBuilder.charAt(last) != "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".charAt(total % 43)) {
                        throw BarcodeChecksumException.getInstance();
                    }
                    resultBuilder.setLength(last);
                }
                if (resultBuilder.length() == 0) {
                    throw BarcodeNotFoundException.getInstance();
                }
                String s;
                if (this.extendedMode) {
                    s = decodeFullAscii(resultBuilder);
                }
                else {
                    s = resultBuilder.toString();
                }
                final float left = (start[1] + start[0]) / 2.0f;
                final float width = patternWidth;
                final int right = patternStart;
                final float y = rowNumber;
                final DecodeResult result = new DecodeResult(s, null, new DecodePoint[] { new DecodePoint(left, y), new DecodePoint(right + width / 2.0f, y) }, BarcodeType.CODE_39);
                result.putMetadata(ResultMetadataKey.SYMBOLOGY_IDENTIFIER, "");
                return result;
            }
        }
    }
    
    public Code39Decoder() {
        this(false);
    }
    
    public Code39Decoder(final boolean usingCheckDigit) {
        this(usingCheckDigit, false);
    }
    
    public Code39Decoder(final boolean usingCheckDigit, final boolean extendedMode) {
        this.usingCheckDigit = usingCheckDigit;
        this.extendedMode = extendedMode;
        this.resultBuilder = new StringBuilder(20);
        this.counters = new int[9];
    }
    
    private static int[] findStart(final BitRow row, final int[] counters) throws BarcodeNotFoundException {
        final int width = row.size();
        int offset = row.nextSet(0);
        final int length = counters.length;
        boolean isWhite = false;
        int position = 0;
        int patternStart = offset;
        for (; offset < width; ++offset) {
            if (row.get(offset) != isWhite) {
                counters[position]++;
            }
            else {
                if (position == length - 1) {
                    // Start pattern found when followed by a quiet zone of half its width
                    if (findNarrowPatternMask(counters) == 148 && row.isRangeEqual(Math.max(0, patternStart - (offset - patternStart) / 2), patternStart, false)) {
                        return new int[] { patternStart, offset };
                    }
                    patternStart += counters[0] + counters[1];
                    final int last = position - 1;
                    System.arraycopy(counters, 2, counters, 0, last);
                    counters[last] = 0;
                    counters[position] = 0;
                    --position;
                }
                else {
                    ++position;
                }
                counters[position] = 1;
                isWhite = !isWhite;
            }
        }
        throw BarcodeNotFoundException.getInstance();
    }
    
    private static char patternToChar(final int pattern) throws BarcodeNotFoundException {
        int index = 0;
        while (true) {
            final int[] encodings = Code39Decoder.ENCODINGS;
            if (index >= encodings.length) {
                break;
            }
            if (encodings[index] == pattern) {
                return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%".charAt(index);
            }
            ++index;
        }
        if (pattern != 148) {
            throw BarcodeNotFoundException.getInstance();
        }
        return '*';
    }
    
    private static String decodeFullAscii(final CharSequence encoded) throws BarcodeFormatException {
        final int length = encoded.length();
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            final char current = encoded.charAt(i);
            if (current != '+' && current != '$' && current != '%' && current != '/') {
                sb.append(current);
            }
            else {
                // Shift character: the following character selects the decoded one
                final char next = encoded.charAt(++i);
                char decoded;
                if (current == '$') {
                    if (next < 'A' || next > 'Z') {
                        throw BarcodeFormatException.getInstance();
                    }
                    decoded = (char)(next - '@');
                }
                else if (current == '%') {
                    if (next >= 'A' && next <= 'E') {
                        decoded = (char)(next - '&');
                    }
                    else if (next >= 'F' && next <= 'J') {
                        decoded = (char)(next - '\u000b');
                    }
                    else if (next >= 'K' && next <= 'O') {
                        decoded = (char)(next + '\u0010');
                    }
                    else if (next >= 'P' && next <= 'T') {
                        decoded = (char)(next + '+');
                    }
                    else if (next == 'U') {
                        decoded = '\0';
                    }
                    else if (next == 'V') {
                        decoded = '@';
                    }
                    else if (next == 'W') {
                        decoded = '`';
                    }
                    else if (next == 'X' || next == 'Y' || next == 'Z') {
                        decoded = '\u007f';
                    }
                    else {
                        throw BarcodeFormatException.getInstance();
                    }
                }
                else if (current == '+') {
                    if (next < 'A' || next > 'Z') {
                        throw BarcodeFormatException.getInstance();
                    }
                    decoded = (char)(next + ' ');
                }
                else {
                    if (next >= 'A' && next <= 'O') {
                        decoded = (char)(next - ' ');
                    }
                    else if (next == 'Z') {
                        decoded = ':';
                    }
                    else {
                        throw BarcodeFormatException.getInstance();
                    }
                }
                sb.append(decoded);
            }
        }
        return sb.toString();
    }
    
    // Returns a bit mask of the three wide elements, or -1 when no such split exists
    private static int findNarrowPatternMask(final int[] counters) {
        final int length = counters.length;
        int maxNarrow = 0;
        while (true) {
            int threshold = Integer.MAX_VALUE;
            for (final int counter : counters) {
                if (counter < threshold && counter > maxNarrow) {
                    threshold = counter;
                }
            }
            int wideCount = 0;
            int wideTotal = 0;
            int pattern = 0;
            for (int j = 0; j < length; ++j) {
                final int counter = counters[j];
                if (counter > threshold) {
                    pattern |= 1 << length - 1 - j;
                    ++wideCount;
                    wideTotal += counter;
                }
            }
            if (wideCount == 3) {
                for (int k = 0; k < length && wideCount > 0; ++k) {
                    final int counter = counters[k];
                    if (counter > threshold) {
                        --wideCount;
                        if (counter * 2 >= wideTotal) {
                            return -1;
                        }
                    }
                }
                return pattern;
            }
            if (wideCount <= 3) {
                return -1;
            }
            maxNarrow = threshold;
        }
    }
    
    static {
        // The Code 39 pattern of each character of the alphabet in patternToChar, in its order:
        // nine elements, bar first, a set bit for each wide one. '*' (0x094) is the start and stop.
        ENCODINGS = new int[] {
                0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
                0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C,
                0x103, 0x043, 0x142, 0x013, 0x112, 0x052, 0x007, 0x106, 0x046, 0x016,
                0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8,
                0x0A2, 0x08A, 0x02A };
    }
}
