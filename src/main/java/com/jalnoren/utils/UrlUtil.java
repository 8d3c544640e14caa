package com.jalnoren.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Content URLs: relative paths are served by the content host from config.properties.
 */
public class UrlUtil {

    public static String getImageBaseUrl() {
        return ConfigUtil.getConfigValue("content_host");
    }

    public static String buildUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getImageBaseUrl() + path;
    }

    /**
     * A stable, file-name-safe key for a URL: the MD5 of the URL in hex.
     */
    public static String toCacheKey(String url) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
