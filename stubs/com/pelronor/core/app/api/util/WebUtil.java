/*
 * Stand-in for the framework core (com.pelronor.core), which no registry serves.
 * In a user's application the framework supplies this class; it is left out of the jar.
 */
package com.pelronor.core.app.api.util;

import javax.servlet.http.HttpServletRequest;

public class WebUtil {

    public static boolean isAjaxRequest(HttpServletRequest request) {
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
    }
}
