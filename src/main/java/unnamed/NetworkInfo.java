/*
 * Holds a network type code and subtype code, both set by the constructor.
 */
package unnamed;

public class NetworkInfo {

    public int type;
    public int subtype;

    public NetworkInfo(int type, int subtype) {
        this.type = type;
        this.subtype = subtype;
    }
}
