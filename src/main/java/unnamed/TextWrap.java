package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Static text helpers.
 */
public class TextWrap {

    /**
     * def when s is null or not a decimal integer.
     */
    public static int parseInt(String s, int def) {
        return s == null ? def : parseInt(s.trim(), 10, def);
    }

    /**
     * Trimmed and lower-case; null gives "".
     */
    public static String normalizeText(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().toLowerCase();
    }

    /**
     * Not null and not blank.
     */
    public static boolean isFilled(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * A number in [0, bound) from a generator seeded with seed.
     */
    public static int generateId(int bound, long seed) {
        return new Random(seed).nextInt(bound);
    }

    /**
     * Word wrap: the first line gets firstWidth, the others width. Lines break at spaces and at
     * line feeds; a word wider than a line is cut when breakWords is set. Always at least one line.
     */
    public static String[] wrapText(String text, Font f, int firstWidth, int width, boolean breakWords) {
        Vector lines = new Vector();
        int len = text.length();
        int start = 0;
        while (start < len || lines.size() == 0) {
            int max = lines.size() == 0 ? firstWidth : width;
            int w = 0;
            int lastSpace = -1;
            int i = start;
            while (i < len) {
                char c = text.charAt(i);
                if (c == '\n') {
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                w += f.charWidth(c);
                if (w > max) {
                    break;
                }
                i++;
            }
            if (i >= len || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (lastSpace != -1) {
                lines.addElement(text.substring(start, lastSpace));
                start = lastSpace + 1;
            } else if (breakWords) {
                if (i == start) {
                    i++;
                }
                lines.addElement(text.substring(start, i));
                start = i;
            } else {
                int end = text.indexOf(' ', i);
                int nl = text.indexOf('\n', i);
                if (end == -1 || (nl != -1 && nl < end)) {
                    end = nl;
                }
                if (end == -1) {
                    end = len;
                }
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The text as it is when it fits width, otherwise cut and ended with "...".
     */
    public static String fitText(Font f, int width, String text) {
        if (f.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        while (end > 0 && f.stringWidth(text.substring(0, end) + "...") > width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    /**
     * Local time as "HH:MM".
     */
    public static String formatTime(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        StringBuffer sb = new StringBuffer(5);
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        return sb.toString();
    }

    /**
     * Decodes &lt; &gt; &amp; &quot; &apos; and numeric references; anything else stays as it is.
     */
    public static String unescape(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi == -1) {
                sb.append(c);
                i++;
                continue;
            }
            String name = s.substring(i + 1, semi);
            int decoded = -1;
            if (name.equals("lt")) {
                decoded = '<';
            } else if (name.equals("gt")) {
                decoded = '>';
            } else if (name.equals("amp")) {
                decoded = '&';
            } else if (name.equals("quot")) {
                decoded = '"';
            } else if (name.equals("apos")) {
                decoded = '\'';
            } else if (name.startsWith("#x") || name.startsWith("#X")) {
                decoded = parseInt(name.substring(2), 16, -1);
            } else if (name.startsWith("#")) {
                decoded = parseInt(name.substring(1), 10, -1);
            }
            if (decoded < 0) {
                sb.append(c);
                i++;
            } else {
                sb.append((char) decoded);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    private static int parseInt(String s, int radix, int def) {
        try {
            return Integer.parseInt(s, radix);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Only the digits of the number.
     */
    public static String normalizePhone(String phone) {
        StringBuffer sb = new StringBuffer(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A new vector of the members that are not null and not the excluded object.
     */
    public static Vector filter(Vector members, boolean flag1, Object excluded, boolean flag2) {
        Vector result = new Vector(members.size());
        for (int i = 0; i < members.size(); i++) {
            Object o = members.elementAt(i);
            if (o != null && o != excluded) {
                result.addElement(o);
            }
        }
        return result;
    }
}
