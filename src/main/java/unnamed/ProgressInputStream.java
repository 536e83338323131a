/*
 * Passes every read and skip to the wrapped stream and adds up the bytes it reports, so another
 * thread can show how far a copy has got.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read, so a copy can show its progress.
 */
public class ProgressInputStream extends FilterInputStream {
    /**
     * volatile so a progress display on another thread sees the latest total.
     */
    private volatile long bytesRead;

    public ProgressInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // -1 marks the end of the stream and is not counted.
        if (b >= 0)
            bytesRead++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // read(byte[]) of FilterInputStream also lands here, so it is counted once.
        int n = in.read(b, off, len);
        if (n > 0)
            bytesRead += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // Skipped bytes count as read, since they are past.
        bytesRead += skipped;
        return skipped;
    }

    public long getBytesRead() {
        return bytesRead;
    }
}
