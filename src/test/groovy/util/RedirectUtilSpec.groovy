/*
 * Tests how a redirect target is chosen after a form POST, and the URL checks behind that choice.
 * A fixture request on host app.internal under context /warehouse carries an optional Referer.
 * redirectAfterAction is expected to return that Referer when it stays inside the application, and
 * otherwise a target picked from the context map. isApplicationUrl and hostOf are probed directly
 * with edge-case URLs.
 */
package util

import org.springframework.mock.web.MockHttpServletRequest
import org.valdano.warehouse.example.WarehouseExample
import spock.lang.Specification

class RedirectUtilSpec extends Specification {

    def setupSpec() {
        WarehouseExample.loadSettings()
    }

    /**
     * The Referer header is added only for a non-empty value, so null gives a request without one.
     */
    static MockHttpServletRequest request(String referer) {
        MockHttpServletRequest request = new MockHttpServletRequest('POST', '/warehouse/supplier/save')
        request.serverName = 'app.internal'
        request.contextPath = '/warehouse'
        if (referer) {
            request.addHeader('Referer', referer)
        }
        return request
    }

    /**
     * A relative Referer wins over the product context. Absolute Referers pass when the host
     * matches app.internal ignoring case, and the LocalHost row on port 8443 also expects the
     * Referer back.
     */
    def "after an action, Referer #referer with context #context redirects to #expected"() {
        expect:
        WarehouseExample.redirectAfterAction(request(referer), context) == expected

        where:
        referer                                  | context                | expected
        '/warehouse/supplier/list?max=10'        | [product: [id: 'p1']]  | [url: '/warehouse/supplier/list?max=10']
        'http://APP.Internal/warehouse/supplier' | [:]                    | [url: 'http://APP.Internal/warehouse/supplier']
        'https://LocalHost:8443/warehouse/'      | [:]                    | [url: 'https://LocalHost:8443/warehouse/']
        // Without a usable Referer the product's stock card comes first, then the location list,
        // and with neither key the site root.
        null                                     | [product: [id: 'p1']]  | [controller: 'inventoryItem', action: 'showStockCard', id: 'p1']
        'https://other.example/warehouse/'       | [location: [id: 'l1']] | [controller: 'location', action: 'list']
        'https://other.example/warehouse/'       | [:]                    | [uri: '/']
    }

    def "isApplicationUrl(#url) is #expected"() {
        // Rejected here are backslashes or ;jsessionid in the path, percent-encoded dots or
        // backslashes, protocol-relative and non-http forms, an empty host, and 'http:/'. A
        // backslash after '#' passes, and relative paths pass unless they climb with '..'. The
        // context path must end at a segment boundary, so '/warehouse' passes but
        // '/warehouseother' fails.
        expect:
        RedirectUtil.isApplicationUrl(request(null), url) == expected

        where:
        url                                  | expected
        '/warehouse/a#x?y\\z'                | true
        '/warehouse/a\\b'                    | false
        '/warehouse/a;jsessionid=1'          | false
        '//other.example/warehouse/'         | false
        '/warehouse/%2E%2E/admin'            | false
        '/warehouse/a%5cb'                   | false
        'javascript:alert(1)'                | false
        'ftp://app.internal/warehouse/'      | false
        'https:///warehouse/'                | false
        'http:/warehouse/a'                  | false
        'show/1'                             | true
        '../admin'                           | false
        '..'                                 | false
        '/warehouse'                         | true
        '/warehouseother'                    | false
    }

    def "hostOf(#uri) is #host"() {
        // Expected hosts are lower-cased, with user info and port removed and IPv6 brackets kept,
        // and a relative URI gives null. java.net.URI leaves getHost() null for the underscore in
        // Host_Name, so 'host_name' cannot come from getHost() alone.
        expect:
        RedirectUtil.hostOf(new URI(uri)) == host

        where:
        uri                                 | host
        'http://user:pw@Host_Name:8080/x'   | 'host_name'
        'http://[::1]:8080/x'               | '[::1]'
        '/relative'                         | null
    }
}
