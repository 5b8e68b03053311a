/*
 * An empty abstract MIDlet base that adds no members.
 */
package javay.microedition.lcdui;

public abstract class MIDhack extends javax.microedition.midlet.MIDlet {
}
