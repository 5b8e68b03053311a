/*
 * Wraps an OutputStream and counts each byte handed to it; getCount gives the running total and
 * setCount resets it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class ByteCounterOutput extends java.io.OutputStream {

    private OutputStream out;
    private int count;

    public ByteCounterOutput(OutputStream out) {
        this.out = out;
        this.count = 0;
    }

    public void write(int b) throws IOException {
        out.write(b);
        // The count follows the delegate call, so a write that throws adds nothing.
        count++;
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        count += len;
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
