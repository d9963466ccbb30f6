/*
 * Acts only when the request is a DefaultMultipartHttpServletRequest, the isXSSFilter flag
 * (default true) is on, and the URL does not match the XSS white list held by SecurityWhiteList.
 * Encoding happens in preHandle, before the controller reads its parameters. postHandle and
 * afterCompletion do nothing.
 */
package com.pelronor.security.interceptor;

import com.pelronor.core.app.api.web.interceptor.ControllerInterceptor;
import com.pelronor.core.common.api.config.impl.SysConfig;
import com.pelronor.security.SecurityWhiteList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * HTML-encodes the parameters of multipart requests whose URL is not on the xss white list
 * and writes them back into the request's multipartParameters field via reflection.
 */
public class SyncRequestXssInteceptor implements ControllerInterceptor{

    private static final String XSS_FILTER_OPEN = "isXSSFilter";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        if(request instanceof DefaultMultipartHttpServletRequest){

            String url = UrlUtils.buildRequestUrl(request);

            if(SysConfig.getSysConfigToBoolean(XSS_FILTER_OPEN, true)){

                // find() lets a white-list expression match any part of the URL; a null pattern
                // means no URL is exempt.
                boolean xssFlag = SecurityWhiteList.getXssWhiteListPattern() != null && SecurityWhiteList.getXssWhiteListPattern().matcher(url).find();

                if(!xssFlag){

                    DefaultMultipartHttpServletRequest multipartHttpServletRequest = (DefaultMultipartHttpServletRequest)request;

                    Map<String,String[]> parameterMap = multipartHttpServletRequest.getParameterMap();

                    HashMap<String,String[]> encodedParameters = new HashMap<>(16);

                    parameterMap.forEach((key, values) -> {

                        ArrayList<String> list = new ArrayList<>(values.length);

                        // Each value is encoded on its own and in order, so "<b>" becomes
                        // "&lt;b&gt;" and the array keeps its original length.
                        Arrays.stream(values).forEach(value -> list.add(ESAPI.encoder().encodeForHTML(value)));

                        encodedParameters.put(key, list.toArray(new String[values.length]));

                    });

                    // After this write, code on this request that reads the multipartParameters
                    // field gets the encoded values. If the field does not exist,
                    // NoSuchFieldException propagates out of preHandle.
                    Field field = DefaultMultipartHttpServletRequest.class.getDeclaredField("multipartParameters");
                    field.setAccessible(true);
                    field.set(multipartHttpServletRequest, encodedParameters);
                }
            }
        }
        // Always true, so the request continues to the handler whether or not any encoding took
        // place.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
    }
}
