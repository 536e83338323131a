/*
 * Passes every write straight to the wrapped stream and adds up the bytes. A byte is counted only
 * after the write returns, so a failed write adds nothing.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written, so a transfer can show its progress.
 */
public class FileSink extends FilterOutputStream implements ByteCounter {
    /**
     * volatile so a thread showing progress reads the latest total.
     */
    private volatile long count;

    public FileSink(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Overridden so a whole block is forwarded at once rather than one byte at a time as
        // FilterOutputStream would; write(byte[]) lands here too.
        out.write(b, off, len);
        count += len;
    }

    @Override
    public long getCount() {
        return count;
    }
}
