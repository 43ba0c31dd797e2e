/*
 * Small string helpers: two- and three-part concatenation, and a StringBuilder preloaded with a
 * starting string that callers keep appending to.
 */
package app.util.strings;

public class StringUtils {

    public static String concat(String str1, String str2) {
        return str1 + str2;
    }

    public static String concat3(String str1, String str2, String str3) {
        return str1 + str2 + str3;
    }

    public static StringBuilder newBuilder(String input) {
        StringBuilder result = new StringBuilder();
        result.append(input);

        return result;
    }
}
