/*
 * A record with a kind, code, key, label and data bytes. equals compares only the kind, code and
 * normalized key. removeFirstN uses that equality to drop records from one vector that match the
 * first records of another.
 */
package unnamed;

import java.util.Vector;

public final class Record {

    public int kind;
    public int code;
    public String key;
    public String label;
    public byte[] data;

    /**
     * label and data take no part in equality, and both keys pass through TextWrap.normalizeText
     * before being compared.
     */
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof Record)) {
            Record other = (Record) obj;
            if (other.kind == kind && other.code == code) {
                if (TextWrap.normalizeText(other.key).equals(TextWrap.normalizeText(key))) {
                    return true;
                }
            }
        }
        return false;
    }

    public Record(int kind, int code, String key, String label, byte[] data) {
        this.kind = kind;
        this.code = code;
        this.key = key;
        this.label = label;
        this.data = data;
    }

    /**
     * Compares the months, then the days only on a tie. For example, isLaterThan(5, 1, 4, 12)
     * (May 1 against April 12) is true.
     */
    public static boolean isLaterThan(int month1, int day1, int month2, int day2) {
        if (month1 > month2 || (month1 == month2 && day1 > day2)) {
            return true;
        }
        return false;
    }

    /**
     * source must hold at least count elements. Each source record removes at most one equal
     * record from target, so duplicates in target can remain.
     */
    public static void removeFirstN(Vector target, Vector source, int count) {
        for (int i = 0; i < count; i++) {
            Record rec = (Record) source.elementAt(i);
            if (target.contains(rec)) {
                target.removeElement(rec);
            }
        }
    }
}
