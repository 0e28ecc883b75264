/*
 * Builds the fixed HTTP endpoint URLs for search, MP3 download and cache requests, the update
 * check, contact and token retrieval. Only the search query is URL-encoded. Ids are concatenated
 * as given.
 */
package com.ixvoro.mp3.video.play.free.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiUrls {

    public static String buildSearchUrl(String query) {
        try {
            // UTF-8 form encoding keeps the query a single parameter value, e.g. "a b&c" becomes
            // "a+b%26c". If encoding throws, the raw query is used.
            query = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://api.media.example/youtube.php?query=" + query + "&source=youtube";
    }

    public static String buildDownloadUrl(String id) {
        // The id is inserted unencoded, so it must already be URL-safe.
        return "http://api.media.example/youtube.php?id=" + id + "&download=mp3";
    }

    public static String buildCacheUrl(String id) {
        return "http://api.media.example/youtube.php?id=" + id + "&cache=mp3";
    }

    static String getUpdateUrl() {
        return "http://service.example/app/update.php?app=tubemp3";
    }

    public static String getContactUrl() {
        return "http://api.media.example/youtube.php?cmd=contact&app=mp3";
    }

    public static String getTokenUrl() {
        return "http://service.example/app/token.php";
    }

}
