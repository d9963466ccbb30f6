/*
 * Loads security.properties from the classpath once, when the class is first initialised, and
 * exposes its values through static getters that the request filter and interceptor read. The
 * three list entries are compiled to regex Patterns. An absent or empty entry is replaced by ".*",
 * which the setters turn into null, so a null Pattern means no rule is configured. The string
 * entries are stored as read and are null when their key is absent. If the file cannot be found or
 * read, the error is only logged and every field stays null.
 */
package com.pelronor.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc  security.properties白名单配置路径、xss配置文件
 */
public class SecurityWhiteList {

	private static Logger logger = LoggerFactory.getLogger(SecurityWhiteList.class);

	private static Pattern xssWhiteListPattern;

	private static Pattern hostWhiteListPattern;

	private static Pattern urlBlackListPattern;

	private static String imgsrc;

	private static String skipChars;

	private static String frameOptions;

	/**
	 * Sentinel for "no list configured": a property set to exactly ".*" is handled like an empty
	 * one and yields a null Pattern, not a match-everything Pattern.
	 */
	private static final String DEFAULT_REGEX = ".*";
	private static String defaultSrc;

	static{
		getAllSecurityList();
	}

	private static void getAllSecurityList(){
		Properties prop = new Properties();
		try(InputStream in = SecurityWhiteList.class.getClassLoader().getResourceAsStream("security.properties")){
			if(in == null){
				// A missing resource gives a null stream; throwing here sends it to the same
				// log-only handler as a read failure.
				throw new IOException("security.properties");
			}
			prop.load(in);

			// An invalid regular expression makes Pattern.compile throw PatternSyntaxException,
			// which this catch does not handle, so it leaves the static initialiser and the
			// setters after the failing one never run.
			setHostWhiteListPattern("".equals(prop.getProperty("hostWhiteList", "")) ? DEFAULT_REGEX : prop.getProperty("hostWhiteList"));
			setUrlBlackListPattern("".equals(prop.getProperty("urlBlackList", "")) ? DEFAULT_REGEX : prop.getProperty("urlBlackList"));
			setXssWhiteListPattern("".equals(prop.getProperty("xssWhiteList", "")) ? DEFAULT_REGEX : prop.getProperty("xssWhiteList"));
			setSkipChars(prop.getProperty("skipChars"));
			setFrameOptions(prop.getProperty("frameOption"));
			setDefaultSrc(prop.getProperty("defaultUnsafe"));
			setImgsrc(prop.getProperty("img-src"));
		}catch (IOException e){
			logger.error("读取安全配置失败");
		}
	}

	public static String getSkipChars() {
		return skipChars;
	}

	private static void setSkipChars(String skipChars) {
		SecurityWhiteList.skipChars = skipChars;
	}

	public static String getFrameOptions() {
		return frameOptions;
	}

	private static void setFrameOptions(String frameOptions) {
		SecurityWhiteList.frameOptions = frameOptions;
	}

	public static Pattern getXssWhiteListPattern() {
		return xssWhiteListPattern;
	}

	private static void setXssWhiteListPattern(String xssWhiteList) {
		if(DEFAULT_REGEX.equals(xssWhiteList)){
			xssWhiteListPattern = null;
		}else {
			xssWhiteListPattern = Pattern.compile(xssWhiteList);
		}
	}

	public static Pattern getHostWhiteListPattern() {
		return hostWhiteListPattern;
	}

	private static void setHostWhiteListPattern(String hostWhiteList) {
		if(DEFAULT_REGEX.equals(hostWhiteList)){
			hostWhiteListPattern = null;
		}else{
			hostWhiteListPattern = Pattern.compile(hostWhiteList);
		}
	}

	public static Pattern getUrlBlackListPattern() {
		return urlBlackListPattern;
	}

	private static void setUrlBlackListPattern(String urlBlackList) {
		if(DEFAULT_REGEX.equals(urlBlackList)){
			urlBlackListPattern = null;
		}else{
			urlBlackListPattern = Pattern.compile(urlBlackList);
		}
	}

	public static String getImgsrc() {
		return imgsrc;
	}

	public static void setImgsrc(String imgsrc) {
		SecurityWhiteList.imgsrc = imgsrc;
	}

	public static String getDefaultSrc() {
		return defaultSrc;
	}

	public static void setDefaultSrc(String defaultSrc) {
		SecurityWhiteList.defaultSrc = defaultSrc;
	}
}
