/*
 * Simple string checks for the open platform code: emptiness without trimming, and whether a
 * string is an http or https address.
 */
package cn.ixvaren.centerplatform.utils;

import java.util.regex.Pattern;

public class OPStringUtil {

    // an http or https address: scheme, host and an optional port, path and query
    private static final Pattern URL_PATTERN = Pattern.compile("^(?i)https?://[^\\s/?#]+[^\\s]*$");

    /**
     * There is no trimming here, so "  " is not empty, unlike StringUtil.isEmpty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isUrl(String str) {
        // Null is never a URL.
        return str != null && URL_PATTERN.matcher(str).matches();
    }
}
