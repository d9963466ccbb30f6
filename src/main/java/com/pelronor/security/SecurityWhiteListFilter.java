/*
 * Servlet filter on every path that runs three checks in a fixed order, each switched on by a
 * SysConfig flag that defaults to true: a URL black list, a Host header white list, then XSS
 * wrapping of the request. The patterns come from SecurityWhiteList, and a null pattern disables
 * its check. A black-listed URL or a rejected host ends the chain with an error status for Ajax
 * calls, or with a forward to /ta/401.jsp otherwise. The CSP and related response headers are set
 * only inside the host check. Requests whose URL matches the XSS white list go on unwrapped, and
 * all others go on as XssHttpServletRequestWrapper.
 */
package com.pelronor.security;

import com.pelronor.core.app.api.util.WebUtil;
import com.pelronor.core.common.api.config.impl.SysConfig;
import com.pelronor.core.common.api.util.ValidateUtil;
import com.pelronor.security.xss.XssHttpServletRequestWrapper;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.util.UrlUtils;

/**
 * @description: xss、hostFilter、urlFilter
 */
@WebFilter(urlPatterns = "/*")
public class SecurityWhiteListFilter implements Filter {

    private static final String IS_HOST_FILTER = "isHostFilter";
    private static final String IS_XSS_FILTER = "isXSSFilter";
    private static final String URL_FILTER = "urlFilter";

    private static final String CHAR_COLON = ":";
    private static Pattern checkIeBrowser = Pattern.compile("(msie)|(rv:11)");
    /**
     * Accepts either a bracketed IPv6 literal or a name or IPv4 address made of letters, digits,
     * dots and hyphens, with an optional port of up to five digits. setHeaders applies it with
     * matches(), so the whole Host value must fit before it goes into the CSP.
     */
    private static final Pattern HOST_SOURCE_PATTERN = Pattern.compile("(\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9.\\-]+)(:\\d{1,5})?");

    private static Log log = LogFactory.getLog(SecurityWhiteListFilter.class);


    @Override
    public void init(FilterConfig filterConfig) {
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;
        String requestUrl = UrlUtils.buildRequestUrl(httpRequest);

        log.debug("请求路径:" + requestUrl);

        if(SysConfig.getSysConfigToBoolean(URL_FILTER, true)){

            // find() matches anywhere in the URL, so a pattern "/admin" also blocks
            // "/app/admin/x"; anchor the expression in security.properties to narrow it.
            boolean urlFlag = SecurityWhiteList.getUrlBlackListPattern() != null && SecurityWhiteList.getUrlBlackListPattern().matcher(requestUrl).find();

            if(urlFlag){

                if(WebUtil.isAjaxRequest(httpRequest)){
                    log.error("无效的请求地址:" + requestUrl + ",该请求地址已被配置在security.properties的urlBlackList黑名单中,不允许访问");
                    httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "无效的请求地址");
                    return;
                }else{
                    log.error("无效的请求地址:" + requestUrl + ",该请求地址已被配置在security.properties的urlBlackList黑名单中,不允许访问");
                    request.getRequestDispatcher("/ta/401.jsp").forward(request, response);
                    return;
                }
            }
        }

        if(SysConfig.getSysConfigToBoolean(IS_HOST_FILTER, true)){

            String host = httpRequest.getHeader("Host");

            log.debug("http host:" + host);

            // A Host without a colon gets the default port appended, so "example.com" is checked
            // as "example.com:80". A bracketed IPv6 host always contains a colon and is left
            // unchanged.
            if(ValidateUtil.isNotEmpty(host) && !host.contains(CHAR_COLON)){
                host = host + ":80";
            }

            // An absent or empty Host header is never rejected, and find() accepts any host that
            // contains a match somewhere.
            boolean notLegalHost = ValidateUtil.isNotEmpty(host) && SecurityWhiteList.getHostWhiteListPattern() != null && !SecurityWhiteList.getHostWhiteListPattern().matcher(host).find();

            if(notLegalHost){

                // The headers are set with an empty host, so the rejected value never appears in
                // default-src.
                setHeaders(httpRequest, httpResponse, "");

                if(WebUtil.isAjaxRequest(httpRequest)){
                    log.error("无效的请求头:" + host + "," + "请在security.properties中配置hostWhiteList");
                    httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "无效的请求头");
                    return;
                }else{
                    log.error("无效的请求头:" + host + "," + "请在security.properties中配置hostWhiteList");
                    request.getRequestDispatcher("/ta/401.jsp").forward(request, response);
                    return;
                }
            }

            // host is null here when the header was missing; setHeaders replaces null with an
            // empty string.
            setHeaders(request, httpResponse, host);
        }

        if(SysConfig.getSysConfigToBoolean(IS_XSS_FILTER, true)){

            boolean xssFlag = SecurityWhiteList.getXssWhiteListPattern() != null && SecurityWhiteList.getXssWhiteListPattern().matcher(requestUrl).find();

            if(xssFlag){
                chain.doFilter(request, response);
            }else{
                chain.doFilter(new XssHttpServletRequestWrapper(httpRequest), response);
            }
        }else{
            chain.doFilter(request, response);
        }
    }

    private void setHeaders(ServletRequest request, HttpServletResponse httpResponse, String host){

        // Any value that is not a plain host[:port] is dropped before it enters the policy. For
        // example, with imgsrc "'self'", defaultSrc "'self'" and host "a.com:8080", the result is
        // " img-src 'self' ; default-src a.com:8080 'self' ;".
        if(host == null || !HOST_SOURCE_PATTERN.matcher(host).matches()){
            host = "";
        }

        String csp = " img-src " + SecurityWhiteList.getImgsrc() + " ; " + "default-src " + host + " " + SecurityWhiteList.getDefaultSrc() + " ;";

        log.debug("csp内容:" + csp);

        httpResponse.setHeader("Content-Security-Policy", csp);
        httpResponse.setHeader("X-Webkit-CSP", csp);
        httpResponse.setHeader("X-Content-Security-Policy", csp);

        if(ValidateUtil.isNotEmpty(SecurityWhiteList.getFrameOptions())){
            httpResponse.setHeader("X-Frame-Options", SecurityWhiteList.getFrameOptions());
        }

        httpResponse.setHeader("X-XSS-Protection","1; mode=block");
        httpResponse.setHeader("Server","nginx");
        httpResponse.setHeader("X-Powered-By","nginx");

        if(checkIE(request)){
            httpResponse.setHeader("X-Download-Options","noopen");
        }
    }


    @Override
    public void destroy() {
    }

    /**
     * Lower-cases the User-Agent and looks for "msie" or "rv:11", the Internet Explorer tokens; a
     * missing or empty header returns false.
     */
    private boolean checkIE(ServletRequest request) {
        String ua = ((HttpServletRequest)request).getHeader("User-Agent");
        return null != ua && ua.length() != 0 && checkIeBrowser.matcher(ua.toLowerCase()).find();
    }
}
