package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends com.jcraft.jzlib.ZOutputStream {

    public CompressingOutputStream(OutputStream out, int level) throws IOException {
        super(out, level);
    }
}
