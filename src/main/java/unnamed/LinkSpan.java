package unnamed;

/**
 * A link's [start, end) in a text, with its type.
 */
public class LinkSpan {

    public int start;
    public int end;
    public byte type;

    public LinkSpan(int start, int end, byte type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
