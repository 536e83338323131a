/*
 * Loads the whole GIF into memory, then walks its blocks once through the cursor pos shared by
 * next, shortAt, colorTable, skipBlocks and decode. A full-size ARGB canvas is kept between
 * images: each image descriptor paints onto it, and a Bitmap of the canvas becomes a frame, paired
 * with the delay from the latest graphic control extension. The disposal method then decides
 * whether the canvas keeps, clears or restores that area for the next image. read must run before
 * createAnimation; calling read again appends to the same frame lists.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the frames of a GIF (global and local colour tables, LZW image data, interlacing,
 * transparency and frame delays) and makes an AnimationDrawable of them.
 */
public class GifLoader {
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private byte[] data;
    private int pos;

    /** Reads at most maxFrames frames, or all of them when maxFrames is negative. */
    public void read(InputStream in, int maxFrames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        data = bytes.toByteArray();
        // Thirteen bytes is the six-byte signature and version plus the seven-byte screen
        // descriptor; only the "GIF" part is checked.
        if (data.length < 13 || !new String(data, 0, 3, "US-ASCII").equals("GIF"))
            throw new IOException("Not a GIF");
        // Skips the signature and version.
        pos = 6;
        // Width and height of the logical screen, little-endian, then the packed screen flags.
        int width = shortAt(), height = shortAt(), flags = next();
        // Background colour index and pixel aspect ratio, unused.
        next(); next();
        // The low three bits give the table size as 2 << n, e.g. 7 gives 256 entries and 0 gives
        // 2.
        int[] globalTable = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
        int[] canvas = new int[width * height];
        // Defaults before any control extension: 100 ms per frame and no transparent index (-1).
        int delay = 100, transparent = -1, disposal = 0;
        // Stops at the end of the data, at maxFrames, or at any other block byte such as the
        // trailer 0x3B.
        while (pos < data.length && (maxFrames < 0 || frames.size() < maxFrames)) {
            int block = next();
            if (block == 0x21) {
                // A graphic control extension: block size byte, packed flags, delay, transparent
                // index. Any other extension only has its label consumed before its sub-blocks are
                // skipped.
                if (next() == 0xF9) {
                    next();
                    int packed = next();
                    disposal = (packed >> 2) & 7;
                    // The delay is stored in hundredths of a second and floored at 20 ms, e.g. 0
                    // gives 20 and 5 gives 50. It is not reset after a frame, so it carries over
                    // to later images without their own extension.
                    delay = Math.max(shortAt() * 10, 20);
                    int index = next();
                    transparent = (packed & 1) != 0 ? index : -1;
                }
                skipBlocks();
            } else if (block == 0x2C) {
                int x = shortAt(), y = shortAt(), w = shortAt(), h = shortAt(), local = next();
                int[] table = (local & 0x80) != 0 ? colorTable(2 << (local & 7)) : globalTable;
                // Disposal 3 restores the canvas as it was before this image, so a snapshot is
                // taken before painting.
                int[] before = disposal == 3 ? canvas.clone() : null;
                byte[] pixels = decode(w * h);
                boolean interlaced = (local & 0x40) != 0;
                for (int row = 0, i = 0; row < h; row++) {
                    int line = interlaced ? interlacedRow(row, h) : row;
                    for (int col = 0; col < w; col++, i++) {
                        int index = pixels[i] & 0xFF;
                        // Transparent pixels leave the canvas as it was. Pixels outside the screen
                        // are dropped, as are all pixels when there is no colour table.
                        if (index != transparent && y + line < height && x + col < width && table != null)
                            canvas[(y + line) * width + x + col] = table[index];
                    }
                }
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);
                // Disposal 2 clears just this image's rectangle to fully transparent for the next
                // frame; disposal 3 swaps the snapshot back.
                if (disposal == 2)
                    for (int row = y; row < Math.min(y + h, height); row++)
                        for (int col = x; col < Math.min(x + w, width); col++)
                            canvas[row * width + col] = 0;
                else if (before != null)
                    canvas = before;
                // Transparency and disposal apply to one image only, unlike the delay.
                transparent = -1;
                disposal = 0;
            } else
                break;
        }
    }

    public AnimationDrawable createAnimation(Context context) {
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < frames.size(); i++)
            animation.addFrame(new BitmapDrawable(context.getResources(), frames.get(i)), delays.get(i));
        animation.setOneShot(false);
        return animation;
    }

    private int next() {
        // Past the end it returns 0 without moving, so a cut-off file ends the loops instead of
        // throwing.
        return pos < data.length ? data[pos++] & 0xFF : 0;
    }

    private int shortAt() {
        // Little-endian, e.g. bytes 0x40, 0x01 give 0x140 = 320.
        return next() | (next() << 8);
    }

    private int[] colorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++)
            table[i] = 0xFF000000 | (next() << 16) | (next() << 8) | next();
        return table;
    }

    private void skipBlocks() {
        for (int size; (size = next()) > 0; )
            pos += size;
    }

    /**
     * Maps the n-th stored row to its image row across the four interlace passes: rows 0, 8, 16…,
     * then 4, 12…, then 2, 6…, then 1, 3…. For height 10 the passes hold 2, 1, 2 and 5 rows. So
     * stored row 3 skips 2 and then 1, lands at index 0 of the third pass, and gives row 2.
     */
    private static int interlacedRow(int row, int height) {
        int[] starts = {0, 4, 2, 1}, steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int count = (height - starts[pass] + steps[pass] - 1) / steps[pass];
            if (row < count)
                return starts[pass] + row * steps[pass];
            row -= count;
        }
        return row;
    }

    /** The LZW-coded indices of one image. */
    private byte[] decode(int count) {
        // The minimum code size byte, then the image's sub-blocks joined into one bit stream,
        // clipped to the bytes left.
        int minCodeSize = next();
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        for (int size; (size = next()) > 0; pos += size)
            codes.write(data, pos, Math.min(size, data.length - pos));
        byte[] in = codes.toByteArray();
        byte[] out = new byte[count];
        // E.g. minCodeSize 2 gives clear 4, end 5, first free code 6 and 3-bit codes.
        int clear = 1 << minCodeSize, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        int codeSize = minCodeSize + 1, available = clear + 2, old = -1, first = 0, n = 0;
        // Codes below clear stand for the single index of the same value.
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;
        // Stops once count indices are out or too few bits remain for another code.
        for (int bit = 0; n < count && bit + codeSize <= in.length * 8; ) {
            int code = 0;
            for (int b = 0; b < codeSize; b++, bit++)
                code |= ((in[bit >> 3] >> (bit & 7)) & 1) << b;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == end)
                break;
            // The first code after a clear is emitted as is and starts the chain.
            if (old == -1) {
                out[n++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int current = code, top = 0;
            // A code not yet in the table stands for the previous string plus that string's first
            // index, so that index is pushed and decoding continues from old.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a root, pushing suffixes last to first; 4097 slots
            // hold the longest chain plus the extra index above.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // The new entry is the previous string plus the first index of this one. When
            // available reaches 1 << codeSize the code width grows, e.g. 8 at 3 bits moves to 4
            // bits, stopping at 12 bits and 4096 entries.
            if (available < 4096) {
                prefix[available] = old;
                suffix[available] = (byte) first;
                if (++available == 1 << codeSize && codeSize < 12)
                    codeSize++;
            }
            // Pops into the output in order, cut off at count.
            while (top > 0 && n < count)
                out[n++] = stack[--top];
            old = current;
        }
        return out;
    }
}
