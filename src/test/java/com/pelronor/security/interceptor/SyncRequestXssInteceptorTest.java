/*
 * Tests SyncRequestXssInteceptor.preHandle on POST requests whose "name" parameter is "<i>m</i>",
 * sent either plain or wrapped as a Spring DefaultMultipartHttpServletRequest. Only multipart
 * requests are expected to be encoded, and only when the path is off the XSS white list or that
 * list is empty. The parameter is read back from the same object passed to preHandle, so the
 * interceptor must change that request's parameters in place.
 */
package com.pelronor.security.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelronor.security.SecurityWhiteList;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

class SyncRequestXssInteceptorTest {

    private static String nameAfterPreHandle(String path, boolean multipart) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        request.setServletPath(path);
        request.addParameter("name", "<i>m</i>");
        // The multipart wrapper gets its own parameter map with the same value, and its
        // getParameter reads from that map first.
        HttpServletRequest handled = !multipart ? request : new DefaultMultipartHttpServletRequest(request,
                new LinkedMultiValueMap<>(), Collections.singletonMap("name", new String[] {"<i>m</i>"}), Collections.emptyMap());
        // A null handler is passed, so preHandle is expected not to depend on it.
        new SyncRequestXssInteceptor().preHandle(handled, new MockHttpServletResponse(), null);
        return handled.getParameter("name");
    }

    @Test
    void multipartParametersOffXssWhiteListAreEncoded() throws Exception {
        // The expected value shows that ESAPI also encodes the slash of the closing tag.
        assertEquals("&lt;i&gt;m&lt;&#x2f;i&gt;", nameAfterPreHandle("/app/echo", true));
    }

    @Test
    void multipartOnXssWhiteListAndPlainRequestsAreUntouched() throws Exception {
        assertEquals("<i>m</i>", nameAfterPreHandle("/app/rich/echo", true));
        // A plain request on a non-white-listed path stays raw, so the interceptor is expected to
        // leave non-multipart requests alone.
        assertEquals("<i>m</i>", nameAfterPreHandle("/app/echo", false));
    }

    @Test
    void multipartIsEncodedWhenXssWhiteListIsEmpty() throws Exception {
        // Uses the same reflection swap as the filter test, and here the assertion sits inside try
        // because it checks the returned value directly.
        Field pattern = SecurityWhiteList.class.getDeclaredField("xssWhiteListPattern");
        pattern.setAccessible(true);
        Object loaded = pattern.get(null);
        pattern.set(null, null);
        try {
            assertEquals("&lt;i&gt;m&lt;&#x2f;i&gt;", nameAfterPreHandle("/app/rich/echo", true));
        } finally {
            pattern.set(null, loaded);
        }
    }
}
