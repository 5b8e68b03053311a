/*
 * Receives IqElement objects with an int type, or any other XmlElement packet.
 */
package unnamed;

public interface PacketListener {

    public abstract void onIq(IqElement iq, int type);

    public abstract void onPacket(XmlElement packet);
}
