/*
 * Null-tolerant string checks for emptiness, equality, substrings, regex matches and membership in
 * an array.
 */
package com.norrira.library.util;

public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        // Two nulls are equal through this reference check; a single null never equals anything.
        if (a == b) return true;

        int length;

        if (a != null && b != null && (length = a.length()) == b.length()) {
            // Other CharSequences, such as a StringBuilder compared with a String, are compared
            // character by character.
            if (a instanceof String && b instanceof String) {
                return a.equals(b);
            } else {
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i)) return false;
                }
                return true;
            }
        }

        return false;
    }

    public static boolean contains(String a, String aim) {
        if (a == null || aim == null) {
            return false;
        }

        return a.indexOf(aim) != -1;
    }

    public static boolean matches(String text, String regex) {
        // A null text gives false; String.matches requires the regex to match the whole text.
        if (text == null) {
            return false;
        }

        return text.matches(regex);
    }

    public static boolean containsItem(String[] items, String aimItem) {
        if (items == null) return false;
        for (String item : items) {
            // Uses isEqual, so a null entry matches a null aimItem.
            if (isEqual(item, aimItem)) return true;
        }
        return false;
    }
}
