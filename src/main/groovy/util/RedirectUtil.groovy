/*
 * Decides where a controller sends the user after an action: back to the Referer when that URL
 * stays inside this application, otherwise to a fallback chosen from the context. isApplicationUrl
 * strips the query and fragment, rejects ambiguous characters, parses the rest as a URI, checks
 * any scheme and host against applicationHosts, and then requires the normalized path to lie under
 * the request's context path. hostOf lowercases hosts, for both the candidate URL and the
 * configured server URL, so host comparison ignores case.
 */
package util

import grails.util.Holders

import javax.servlet.http.HttpServletRequest

class RedirectUtil {

    /**
     * Redirects back to the referring page when it belongs to this application,
     * otherwise to a page derived from the given context (product stock card,
     * location list or the application root).
     *
     * @param controller
     * @param context
     */
    static void redirect(controller, context) {
        // A missing Referer arrives as null, fails the first check in isApplicationUrl, and so
        // falls through to the context-based choices.
        String referer = controller.request.getHeader('Referer')
        if (isApplicationUrl(controller.request, referer)) {
            controller.redirect(url: referer)
        } else if (context?.product) {
            controller.redirect(controller: "inventoryItem", action: "showStockCard", id: context?.product?.id)
        } else if (context?.location) {
            controller.redirect(controller: "location", action: "list")
        } else {
            controller.redirect(uri: "/")
        }
    }

    /**
     * Returns true when the given url points to a resource inside the
     * current application context. A valid url is either local (without a
     * hostname and scheme) or an http(s) url whose host is one of the
     * application hosts. Everything else is considered to be external.
     *
     * The url is parsed as a URI rather than probed for string prefixes, and
     * anything that different parsers might read differently (backslashes,
     * semicolons, scheme-relative urls, encoded dots, slashes, backslashes or
     * semicolons) is rejected. The path is matched in its normalized form.
     *
     * @param url the URL requested to redirect to.
     *
     * @return true if url is a local web application url.
     */
    static boolean isApplicationUrl(HttpServletRequest request, String url) {
        if (!url) {
            return false
        }

        // cut off query and fragment
        Integer end = url.length()
        // The earliest separator wins: for "/a#b?c" the '#' at index 2 sets end to 2, and the
        // later '?' cannot raise it, so target is "/a".
        ["?", "#"].each { String separator ->
            int i = url.indexOf(separator)
            i >= 0 && i < end ? end = i : null
        }

        String target = url.substring(0, end)

        // reject characters and encodings that browsers, containers and
        // java.net.URI may interpret differently
        if (target.contains("\\") || target.contains(";") || target.startsWith("//")
                || (target =~ /(?i)%(2e|2f|5c|3b)/)) {
            return false
        }

        // parse and extract the target URI
        URI uri
        try {
            uri = new URI(target)
        } catch (URISyntaxException ignored) {
            return false
        }

        // javascript:, mailto:, data: and the like are always external
        if (uri.opaque) {
            return false
        }

        if (uri.scheme) {
            // with a scheme, the target must be http(s), carry an explicit
            // authority ("https:foo" is not enough) and point to an application host
            boolean isWeb = uri.scheme.toLowerCase() in ["http", "https"]
            // "scheme:///path" has no real host
            boolean hasHost = (target.substring(uri.scheme.length()).startsWith("://"))
                    && !target.substring(uri.scheme.length() + 3).startsWith("/")
            // hostOf also covers authorities that java.net.URI leaves without a host.
            String host = hostOf(uri)
            if (!isWeb || !hasHost || !host || !applicationHosts(request).contains(host)) {
                return false
            }
        } else if (uri.rawAuthority) {
            // an authority without a scheme is never accepted
            return false
        }

        // an absolute url without a path targets the root
        String path = uri.normalize().rawPath ?: ""
        if (uri.scheme && !path) {
            path = "/"
        } else {
            if (!path) {
                return false
            }
            // A bare relative path such as "show/1" resolves against the current page and is
            // accepted. "../x" or ".." could leave that directory.
            if (!path.startsWith("/")) {
                // relative paths are accepted unless they climb above the current directory
                return !uri.scheme && path != ".." && !path.startsWith("../")
            }
        }

        // the path must be the context path itself or lie below it
        String contextPath = request.contextPath ?: ""
        // With an empty context path, any absolute path passes. With "/ctx", "/ctx" and "/ctx/x"
        // pass but "/ctxother" does not.
        !contextPath || path == contextPath || path.startsWith(contextPath + '/')
    }

    /**
     * Returns the lowercased host of the given URI, falling back to the raw
     * authority when java.net.URI does not find a host; null if there is none.
     */
    static String hostOf(URI uri) {
        String host = uri.host
        if (!host && uri.rawAuthority) {
            String authority = uri.rawAuthority
            // strip the user info and, unless it is a bracketed IPv6 literal,
            // a trailing port
            authority = authority.substring(authority.lastIndexOf("@") + 1)
            // For "user@host:8080", cutting after the last '@' and dropping ":8080" leaves "host".
            host = authority.startsWith("[") ? authority : authority.replaceFirst(/:\d*$/, "")
        }
        host ? host.toLowerCase() : null
    }

    /**
     * Host names of this application: the server name of the current request
     * and the host of the configured grails.serverURL.
     */
    private static Set<String> applicationHosts(HttpServletRequest request) {
        // A set collapses the request name and the configured host when they are equal.
        Set hosts = [] as Set
        if (request.serverName) {
            hosts << request.serverName.toLowerCase()
        }
        // grails.serverURL may be unset, in which case only the request's server name is used.
        String serverUrl = Holders.config?.getProperty('grails.serverURL', String)
        if (serverUrl) {
            try {
                String host = hostOf(new URI(serverUrl))
                if (host) {
                    hosts << host
                }
            } catch (URISyntaxException ignored) {
                // malformed, no host contributed
            }
        }
        hosts
    }

}
