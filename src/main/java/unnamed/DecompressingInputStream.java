package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;

/**
 * zlib inflate over the socket input (XEP-0138), in the shape of jzlib's ZInputStream(in). A read
 * returns as soon as some bytes are inflated, so a stanza flushed by the server reaches the parser
 * at once (jzlib 1.1's own ZInputStream waits until the whole buffer is filled).
 */
public class DecompressingInputStream extends InputStream {

    private InputStream in;
    private Inflater inflater = new Inflater();
    private byte[] buf = new byte[512];

    public DecompressingInputStream(InputStream in) throws IOException {
        this.in = in;
    }

    // the parser's reader asks byte by byte: one buffer serves every read()
    private byte[] one = new byte[1];

    public int read() throws IOException {
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        inflater.setOutput(b, off, len);
        while (true) {
            if (inflater.avail_in == 0) {
                int n = in.read(buf, 0, buf.length);
                if (n == -1) {
                    return -1;
                }
                inflater.setInput(buf, 0, n, false);
            }
            int err = inflater.inflate(JZlib.Z_NO_FLUSH);
            int n = inflater.next_out_index - off;
            if (err != JZlib.Z_OK && err != JZlib.Z_BUF_ERROR && err != JZlib.Z_STREAM_END) {
                throw new IOException(inflater.msg);
            }
            if (n > 0) {
                return n;
            }
            if (err == JZlib.Z_STREAM_END) {
                return -1;
            }
        }
    }

    public void close() throws IOException {
        inflater.end();
        in.close();
    }
}
