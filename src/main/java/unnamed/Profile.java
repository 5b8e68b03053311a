/*
 * Stores a user's profile fields as trimmed strings. It converts flag values between the codes "0"
 * and "1" and two localized texts, loaded once from the string table. setProfileField fills one
 * field by key, and isComplete reports whether every field has content.
 */
package unnamed;

import com.quabedor.controller.datatypes.RosterItem;

public final class Profile {

    /**
     * disabledText pairs with the code "0" and enabledText with "1" in matchesFlag and
     * normalizeFlag.
     */
    private static String disabledText = ChatMessage.getString((short) 415);
    private static String enabledText = ChatMessage.getString((short) 412);
    public String birthDay = "";
    public String birthMonth = "";
    public String birthYear = "";
    public String nickname = "";
    public String status = "";
    public String gender = "";
    public String country = "";
    public String region = "";
    public String locality = "";
    public String jid;
    public RosterItem rosterItem;

    public Profile() {
    }

    /**
     * Every argument is trimmed, so none may be null.
     */
    public Profile(String day, String month, String year, String gender, String country, String region, String locality, String nickname, String status) {
        birthDay = day.trim();
        birthMonth = month.trim();
        birthYear = year.trim();
        this.gender = gender.trim();
        this.country = country.trim();
        this.region = region.trim();
        this.locality = locality.trim();
        this.nickname = nickname.trim();
        this.status = status.trim();
    }

    /**
     * true maps to "0". false maps to "1" when asString is set, and to the empty string otherwise.
     */
    public static String boolToFlag(boolean value, boolean asString) {
        if (value) {
            return "0";
        }
        if (asString) {
            return "1";
        }
        return "";
    }

    /**
     * A value is unset when it is neither flag code nor either localized text, checked after
     * trimming, with the texts compared regardless of letter case.
     */
    public static boolean isUnsetValue(String val) {
        return !(matchesFlag(val, true) || matchesFlag(val, false));
    }

    /**
     * type true tests the "0" or disabled form and false tests the "1" or enabled form; for
     * example, " 0 " matches type true once it is trimmed.
     */
    public static boolean matchesFlag(String val, boolean type) {
        if (type) {
            return val.trim().toLowerCase().equals(disabledText.toLowerCase()) || val.trim().equals("0");
        }
        return val.trim().toLowerCase().equals(enabledText.toLowerCase()) || val.trim().equals("1");
    }

    /**
     * Only exact codes are replaced, so " 0" with a space is returned as given.
     */
    public static String normalizeFlag(String val) {
        if (val.equals("0")) {
            return disabledText;
        }
        if (val.equals("1")) {
            return enabledText;
        }
        return val;
    }

    /**
     * Keys must match exactly, letter case included, and unknown keys are ignored; the value is
     * trimmed, so it must not be null.
     */
    public final void setProfileField(String key, String value) {
        if (key.equals("birth_dayofmonth")) {
            birthDay = value.trim();
        } else if (key.equals("birth_month")) {
            birthMonth = value.trim();
        } else if (key.equals("birth_year")) {
            birthYear = value.trim();
        } else if (key.equals("gender")) {
            gender = value.trim();
        } else if (key.equals("country")) {
            country = value.trim();
        } else if (key.equals("region")) {
            region = value.trim();
        } else if (key.equals("locality")) {
            locality = value.trim();
        } else if (key.equals("nickname")) {
            nickname = value.trim();
        } else if (key.equals("status")) {
            status = value.trim();
        }
    }

    /**
     * The birth date, gender, location parts, nickname and status must all pass TextWrap.isFilled;
     * jid and rosterItem are not checked.
     */
    public final boolean isComplete() {
        if (TextWrap.isFilled(birthDay)
                && TextWrap.isFilled(birthMonth)
                && TextWrap.isFilled(birthYear)
                && TextWrap.isFilled(gender)
                && TextWrap.isFilled(locality)
                && TextWrap.isFilled(region)
                && TextWrap.isFilled(country)
                && TextWrap.isFilled(nickname)
                && TextWrap.isFilled(status)) {
            return true;
        }
        return false;
    }
}
