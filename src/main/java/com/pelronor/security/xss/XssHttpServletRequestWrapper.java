/*
 * Wraps a servlet request so that every parameter read through getParameter, getParameterValues or
 * getParameterMap comes back HTML-encoded by ESAPI. All three reads go through the static encode
 * method, and getParameterMap builds on getParameterValues. Characters returned by
 * SecurityWhiteList.getSkipChars are copied through unchanged, and only the text between them is
 * encoded.
 */
package com.pelronor.security.xss;

import com.pelronor.security.SecurityWhiteList;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.esapi.ESAPI;

/**
 * HTML-encodes the request's parameters, leaving the characters of security.properties' skipChars as they are.
 */
public class XssHttpServletRequestWrapper extends HttpServletRequestWrapper {

    public XssHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getParameter(String name) {
        // A missing parameter gives null from the wrapped request, and encode passes that null
        // straight back.
        return encode(super.getParameter(name));
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        // An absent parameter stays null rather than becoming an empty array.
        if (values == null) {
            return null;
        }
        String[] encodedValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            encodedValues[i] = encode(values[i]);
        }
        return encodedValues;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A new map is built on every call and keeps the wrapped map's key order, so changes to it
        // never reach the underlying request.
        Map<String, String[]> encodedParameters = new LinkedHashMap<>();
        for (String name : super.getParameterMap().keySet()) {
            // Reusing getParameterValues makes map values encode exactly like direct reads.
            encodedParameters.put(name, getParameterValues(name));
        }
        return encodedParameters;
    }

    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        // A null skip list means the loop appends nothing, and the whole value is encoded in one
        // piece at the end.
        String skipChars = SecurityWhiteList.getSkipChars();
        StringBuilder encoded = new StringBuilder();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            // If skipChars holds '@', then for "<b>@" the segment "<b>" is encoded to "&lt;b&gt;"
            // at i=3, '@' is appended raw, and start becomes 4, which gives "&lt;b&gt;@".
            if (skipChars != null && skipChars.indexOf(value.charAt(i)) >= 0) {
                encoded.append(ESAPI.encoder().encodeForHTML(value.substring(start, i))).append(value.charAt(i));
                start = i + 1;
            }
        }
        // Encodes what follows the last skip character, or the whole value when none occurred.
        return encoded.append(ESAPI.encoder().encodeForHTML(value.substring(start))).toString();
    }
}
