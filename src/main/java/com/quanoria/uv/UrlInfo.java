/*
 * Holds the parts of a URL of the form
 * protocol:[//host][:port]/app[/instance[/scope]][?parameters] and turns them back into text.
 * parseUrl splits a string into these parts and passes them to the full constructor, which fills
 * defaults, so every instance has a non-null protocol, host and app and a positive port. equals
 * compares the strings ignoring case and leaves parameters out, and hashCode uses only protocol
 * and port, so equal objects hash alike.
 */
package com.quanoria.uv;

import java.io.Serializable;
import java.util.Locale;

/**
 * <p>
 * URL information.
 * </p>
 * <p>
 * It represents a value object that holds common URL parameters as well as a
 * RTMP-specific ones, and provides URL parser.
 * </p>
 */
public final class UrlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * instance, scope and parameters may be null; the other fields never are once constructed.
     */
    public final String protocol;
    public final String host;
    public final int port;
    public final String app;
    public final String instance;
    public final String scope;
    public final String parameters;

    /**
     * <p>
     * See {@link #UrlInfo(String, String, int, String, String, String, String)}
     * for calculated default values.
     * </p>
     * 
     * @param protocol
     * @param host
     * @param port
     * @param app
     */
    public UrlInfo(final String protocol, final String host, final int port,
            final String app) {

        this(protocol, host, port, app, null, null, null);
    }

    /**
     * @param protocol
     * @param host
     *            <code>null</code> means "localhost"
     * @param port
     *            a port that is not positive is replaced with 1935
     * @param app
     *            <code>null</code> means empty
     * @param instance
     * @param scope
     * @param parameters
     */
    public UrlInfo(final String protocol, final String host, final int port,
            final String app, final String instance, final String scope,
            final String parameters) {

        // Only protocol is rejected when null; the other arguments get defaults or are kept as
        // given, null included.
        if (protocol == null) {
            throw new IllegalArgumentException(
                    "Parameter 'protocol' is null");
        }

        this.protocol = protocol;
        this.host = host == null ? "localhost" : host;
        // This also covers parseUrl with a default port of 0 and no port in the text, which still
        // ends with 1935.
        this.port = port <= 0 ? 1935 : port;
        this.app = app == null ? "" : app;
        this.instance = instance;
        this.scope = scope;
        this.parameters = parameters;
    }

    /**
     * <p>
     * See {@link #UrlInfo(String, String, int, String)}.
     * </p>
     * 
     * @param protocol
     * @param host
     * @param app
     */
    public UrlInfo(final String protocol, final String host, final String app) {

        // Port 0 makes the full constructor substitute 1935.
        this(protocol, host, 0, app);
    }

    public static UrlInfo parseUrl(String url) throws IllegalArgumentException {

        return parseUrl(url, 1935);
    }

    public static UrlInfo parseUrl(String url, int defaultPort)
            throws IllegalArgumentException {

        String parameters;
        // Everything after the first '?' is parameters and is cut off before the rest is parsed,
        // so later '?' characters stay inside parameters.
        final int parametersSeparator = url.indexOf('?');
        if (parametersSeparator >= 0) {
            parameters = url.substring(parametersSeparator + 1);
            url = url.substring(0, parametersSeparator);
        } else {
            parameters = null;
        }

        String protocol;
        String host;
        int port = 0;
        String app;
        String instance;
        String scope;

        // Any exception here, such as a missing ':' making substring(0, -1) fail, an index past
        // the end, or a port that is not a number, becomes one IllegalArgumentException.
        try {

            int index = url.indexOf(':');
            protocol = url.substring(0, index);
            ++index;

            if (url.charAt(index) == '/' && url.charAt(index + 1) == '/') {
                index += 2;
                final int hostAndPortEnd = url.indexOf(':', index);
                final int pathBegin = url.indexOf('/', index);
                final int hostEnd;
                if (hostAndPortEnd < 0 || pathBegin < 0) {
                    hostEnd = Math.max(hostAndPortEnd, pathBegin);
                } else {
                    hostEnd = Math.min(hostAndPortEnd, pathBegin);
                }

                host = url.substring(index, hostEnd);
                index = hostEnd;
            } else {
                // Without "//" the host stays null, so the result's host is "localhost" and
                // toString writes it back with "//".
                host = null;
            }

            if (url.charAt(index) == ':') {
                ++index;

                final int portEnd = url.indexOf('/', index);
                port = Integer.parseInt(url.substring(index, portEnd));

                index = portEnd;
            } else if (defaultPort > 0) {
                port = defaultPort;
            }

            String path = url.substring(index);
            // The first segment is app, the second instance, and everything from the next '/' on
            // is scope with its leading slash, which is why getApp and toString append scope with
            // no separator.
            if (path.startsWith("/")) {
                final int appEnd = path.indexOf('/', 1);
                if (appEnd >= 0) {
                    app = path.substring(1, appEnd);
                    final int scopeBegin = appEnd + 1;
                    final int scopeEnd = path.indexOf('/', scopeBegin);
                    if (scopeEnd >= 0) {
                        instance = path.substring(scopeBegin, scopeEnd);
                        scope = path.substring(scopeEnd);
                    } else {
                        instance = path.substring(scopeBegin);
                        scope = null;
                    }
                } else {
                    app = path.substring(1);
                    instance = null;
                    scope = null;
                }
            } else {
                // A path with no leading slash, as in "rtmp:live", becomes the app unchanged.
                app = path;
                instance = null;
                scope = null;
            }

        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Parameter url has wrong format. Please use: "
                            + "'protocol:[//host][:port]/app/[instance[/scope]][?parameters]' format");
        }

        return new UrlInfo(protocol, host, port, app, instance, scope,
                parameters);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof UrlInfo)) {
            return false;
        }

        final UrlInfo urlInfo = (UrlInfo) o;

        // protocol, host and app are never null after construction, so they are compared directly;
        // parameters take no part in equality.
        if (!this.protocol.equalsIgnoreCase(urlInfo.protocol)) {
            return false;
        }

        if (!this.host.equalsIgnoreCase(urlInfo.host)) {
            return false;
        }

        if (this.port != urlInfo.port) {
            return false;
        }

        if (!this.app.equalsIgnoreCase(urlInfo.app)) {
            return false;
        }

        if (this.instance == null) {
            if (urlInfo.instance != null) {
                return false;
            }
        } else if (!this.instance.equalsIgnoreCase(urlInfo.instance)) {
            return false;
        }

        if (this.scope == null) {
            if (urlInfo.scope != null) {
                return false;
            }
        } else if (!this.scope.equalsIgnoreCase(urlInfo.scope)) {
            return false;
        }

        return true;
    }

    /**
     * @return app followed by instance, scope and parameters when present
     * @see {@link #UrlInfo(String, String, int, String, String, String, String)}
     *      .app
     * @see {@link #UrlInfo(String, String, int, String, String, String, String)}
     *      .instance
     * @see {@link #UrlInfo(String, String, int, String, String, String, String)}
     *      .scope
     * @see {@link #UrlInfo(String, String, int, String, String, String, String)}
     *      .parameters
     */
    public String getApp() {
        // Example: app "live", instance "inst", scope "/a", parameters "x=1" give
        // "live/inst/a?x=1"; scope is dropped when instance is null.
        final StringBuffer sb = new StringBuffer(128);
        sb.append(this.app);
        if (this.instance != null) {
            sb.append("/");
            sb.append(this.instance);
            if (this.scope != null) {
                sb.append(this.scope);
            }
        }
        if (this.parameters != null) {
            sb.append("?");
            sb.append(this.parameters);
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // protocol is compared ignoring case in equals
        return this.protocol.toLowerCase(Locale.ROOT).hashCode() + this.port;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer(128);
        sb.append(this.protocol);
        sb.append(":");
        if (this.host != null) {
            sb.append("//");
            sb.append(this.host);
        }
        if (this.port > 0) {
            sb.append(":");
            sb.append(this.port);
        }
        sb.append("/");
        sb.append(this.app);
        if (this.instance != null) {
            sb.append("/");
            sb.append(this.instance);
            if (this.scope != null) {
                sb.append(this.scope);
            }
        }
        if (this.parameters != null) {
            sb.append("?");
            sb.append(this.parameters);
        }
        return sb.toString();
    }
}
