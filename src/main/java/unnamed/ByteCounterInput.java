/*
 * Wraps an InputStream and counts the bytes actually read through it; getCount gives the running
 * total and setCount resets it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class ByteCounterInput extends java.io.InputStream {

    private InputStream in;
    private int count;

    public ByteCounterInput(InputStream in) {
        this.in = in;
        this.count = 0;
    }

    public int read() throws IOException {
        int b = in.read();
        // End of stream (-1) is not counted.
        if (b >= 0) {
            count++;
        }
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        // Only n > 0 is added, so -1 at end of stream or a zero-length read leaves the total
        // unchanged.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
