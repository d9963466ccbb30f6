/*
 * Drives SecurityWhiteListFilter with Spring's mock servlet objects. Each test builds a GET
 * request whose "name" parameter is "<b>@", runs it through a new filter instance, and inspects
 * both the response and the request the filter handed on. A null chain request means the filter
 * stopped the request: refused Ajax requests are expected to get a status code, while other
 * refused requests are forwarded to /ta/401.jsp. Accepted requests are checked for security
 * headers and for parameter encoding by XssHttpServletRequestWrapper. Two tests change global
 * state, a system property or a static field, and restore it in finally so that later tests see
 * the loaded configuration.
 */
package com.pelronor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SecurityWhiteListFilterTest {

    /**
     * Replaced on each filter call, so assertions on it always refer to the most recent call.
     */
    private MockFilterChain chain;

    /**
     * A null host leaves the Host header unset, and ajax adds the X-Requested-With value that
     * WebUtil.isAjaxRequest compares against.
     */
    private static MockHttpServletRequest request(String path, String host, boolean ajax) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        request.addParameter("name", "<b>@");
        if (host != null) {
            request.addHeader("Host", host);
        }
        if (ajax) {
            request.addHeader("X-Requested-With", "XMLHttpRequest");
        }
        return request;
    }

    private MockHttpServletResponse filter(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // MockFilterChain records a request only if the filter invokes it, which is why a fresh
        // chain is needed per call.
        chain = new MockFilterChain();
        new SecurityWhiteListFilter().doFilter(request, response, chain);
        return response;
    }

    @Test
    void blackListedUrlIsRefused() throws Exception {
        // The loaded configuration is expected to black-list "/db.sql": an Ajax request gets 403
        // and a page request is forwarded.
        assertEquals(403, filter(request("/db.sql", "localhost:8080", true)).getStatus());
        assertNull(chain.getRequest());
        assertEquals("/ta/401.jsp", filter(request("/db.sql", "localhost:8080", false)).getForwardedUrl());
        assertNull(chain.getRequest());
    }

    @Test
    void hostOffWhiteListIsRefused() throws Exception {
        // A Host off the white list is expected to give 401 to Ajax, unlike the 403 for a
        // black-listed URL.
        assertEquals(401, filter(request("/app/echo", "evil.example", true)).getStatus());
        assertNull(chain.getRequest());
        assertEquals("/ta/401.jsp", filter(request("/app/echo", "evil.example", false)).getForwardedUrl());
        assertNull(chain.getRequest());
    }

    @Test
    void whiteListedHostGetsSecurityHeaders() throws Exception {
        MockHttpServletResponse response = filter(request("/app/echo", "localhost:8080", false));
        // The expected policy carries the request's Host value, "localhost:8080", inside
        // default-src.
        assertEquals(" img-src 'self' data: ; default-src localhost:8080 'self' 'unsafe-inline' ;",
                response.getHeader("Content-Security-Policy"));
        assertEquals("SAMEORIGIN", response.getHeader("X-Frame-Options"));
        // Without a Trident user agent, X-Download-Options is expected to be absent.
        assertNull(response.getHeader("X-Download-Options"));

        MockHttpServletRequest ie = request("/app/echo", "localhost:8080", false);
        ie.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko");
        assertEquals("noopen", filter(ie).getHeader("X-Download-Options"));
    }

    @Test
    void hostWithoutPortIsCheckedAsPort80() throws Exception {
        // A Host without a port is expected to be treated as port 80, so "localhost" appears as
        // "localhost:80" in the policy.
        MockHttpServletResponse response = filter(request("/app/echo", "localhost", false));
        assertEquals(200, response.getStatus());
        assertEquals(" img-src 'self' data: ; default-src localhost:80 'self' 'unsafe-inline' ;",
                response.getHeader("Content-Security-Policy"));
    }

    @Test
    void parametersOffXssWhiteListAreEncodedKeepingSkipChars() throws Exception {
        // No Host header is added here, yet the following reads require chain.getRequest() to be
        // non-null, so the request is expected to pass.
        filter(request("/app/echo", null, false));
        // All three accessors must agree: '<' and '>' are encoded while '@' stays raw, which
        // requires '@' to be among the skip characters.
        assertEquals("&lt;b&gt;@", chain.getRequest().getParameter("name"));
        assertEquals("&lt;b&gt;@", chain.getRequest().getParameterValues("name")[0]);
        assertEquals("&lt;b&gt;@", chain.getRequest().getParameterMap().get("name")[0]);
        // A missing parameter stays null through the wrapper.
        assertNull(chain.getRequest().getParameter("missing"));
    }

    @Test
    void parametersOnXssWhiteListOrWithSwitchOffStayRaw() throws Exception {
        // "/app/rich/echo" is expected to match the XSS white list, so its parameters pass through
        // unencoded.
        filter(request("/app/rich/echo", null, false));
        assertEquals("<b>@", chain.getRequest().getParameter("name"));

        MockFilterChain switchedOff = new MockFilterChain();
        // Setting isXSSFilter to false turns encoding off, and clearing it in finally keeps later
        // tests running with encoding on.
        System.setProperty("isXSSFilter", "false");
        try {
            new SecurityWhiteListFilter().doFilter(request("/app/echo", null, false), new MockHttpServletResponse(), switchedOff);
        } finally {
            System.clearProperty("isXSSFilter");
        }
        assertEquals("<b>@", switchedOff.getRequest().getParameter("name"));
    }

    @Test
    void emptyXssWhiteListEncodesEveryUrl() throws Exception {
        // Nulling the static pattern through reflection simulates an empty XSS white list, and the
        // loaded value is put back in finally.
        Field pattern = SecurityWhiteList.class.getDeclaredField("xssWhiteListPattern");
        pattern.setAccessible(true);
        Object loaded = pattern.get(null);
        pattern.set(null, null);
        try {
            filter(request("/app/rich/echo", null, false));
        } finally {
            pattern.set(null, loaded);
        }
        // Checked after the restore, since chain still holds the request passed on while the
        // pattern was null.
        assertEquals("&lt;b&gt;@", chain.getRequest().getParameter("name"));
    }
}
