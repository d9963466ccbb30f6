/*
 * Stand-in for the framework core (com.pelronor.core), which no registry serves.
 * In a user's application the framework supplies this interface; it is left out of the jar.
 */
package com.pelronor.core.app.api.web.interceptor;

import org.springframework.web.servlet.HandlerInterceptor;

public interface ControllerInterceptor extends HandlerInterceptor {
}
