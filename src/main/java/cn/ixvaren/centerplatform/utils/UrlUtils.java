/*
 * Joins a host and a path into one URL with a single slash between them, and returns either one
 * unchanged when the other is empty.
 */
package cn.ixvaren.centerplatform.utils;

public class UrlUtils {

    /**
     * Joins the server host and a path with exactly one "/", whether or not the host ends or
     * the path starts with one: ("http://h/", "/a?b=1") gives "http://h/a?b=1".
     */
    public static String buildUrl(String host, String path) {
        if (OPStringUtil.isEmpty(host)) {
            return path;
        }
        if (OPStringUtil.isEmpty(path)) {
            return host;
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return host + "/" + path;
    }
}
