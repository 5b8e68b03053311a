package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

/**
 * zlib deflate over the socket output (XEP-0138), in the shape of jzlib's ZOutputStream(out,
 * level). Each write is deflated with the flush mode set by setFlushMode (1 = Z_PARTIAL_FLUSH), so
 * every stanza leaves at once (jzlib 1.1's own ZOutputStream ignores the flush mode).
 */
public class CompressingOutputStream extends OutputStream {

    private OutputStream out;
    private Deflater deflater;
    private int flush;
    private byte[] buf = new byte[512];

    public CompressingOutputStream(OutputStream out, int level) throws IOException {
        this.out = out;
        deflater = new Deflater(level);
    }

    public void setFlushMode(int flush) {
        this.flush = flush;
    }

    private byte[] one = new byte[1];

    public void write(int b) throws IOException {
        one[0] = (byte) b;
        write(one, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return;
        }
        deflater.setInput(b, off, len, false);
        do {
            deflater.setOutput(buf, 0, buf.length);
            int err = deflater.deflate(flush);
            if (err != JZlib.Z_OK && err != JZlib.Z_BUF_ERROR) {
                throw new IOException(deflater.msg);
            }
            out.write(buf, 0, deflater.next_out_index);
        } while (deflater.avail_in > 0 || deflater.avail_out == 0);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        deflater.end();
        out.close();
    }
}
