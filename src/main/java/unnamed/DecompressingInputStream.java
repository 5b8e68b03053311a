package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class DecompressingInputStream extends com.jcraft.jzlib.ZInputStream {

    public DecompressingInputStream(InputStream in) throws IOException {
        super(in);
    }
}
