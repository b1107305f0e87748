/*
 * Recognizes YouTube links and extracts a video id. The host test is a plain substring match on
 * the whole URL. The path then decides: /watch uses v, /watch_videos uses the first id in
 * video_ids, and /attribution_link re-parses its u parameter under youtube.com and applies the
 * same two rules. Any other path counts only as a youtu.be short link, and any exception yields
 * null.
 */
package com.jalnetra.wearlibrary.phone.util;

import android.net.Uri;

public class YouTubeLinks {
    public static boolean isYouTubeUrl(String url) {
        // The substrings may appear anywhere in the text, including the query, not only in the
        // host.
        return url.contains(".youtube.") || url.contains("youtu.be");
    }

    public static boolean isYouTubeVideoUrl(String url) {
        return getYouTubeVideoId(url) != null;
    }

    public static String getYouTubeVideoId(String url) {
        try {
            if (isYouTubeUrl(url)) {
                Uri uri = Uri.parse(url);
                // A URL with no path makes this switch throw on null, which the catch turns into a
                // null result.
                switch (uri.getPath()) {
                    case "/watch":
                        // A missing v parameter gives null, so the URL does not count as a video
                        // URL.
                        return uri.getQueryParameter("v");
                    case "/watch_videos":
                        String idstr = uri.
                                getQueryParameter("video_ids");
                        if (idstr != null && idstr.length() > 0) {
                            // Example: video_ids=abc,def yields "abc".
                            return idstr.split(",")[0];
                        }
                        break;
                    case "/attribution_link":
                        String link = uri.getQueryParameter("u");
                        if (link != null) {
                            // u holds a path with its query, such as "/watch?v=abc", so putting a
                            // host in front makes it parse as a full URL that yields "abc".
                            Uri uri2 = Uri.parse("http://www.youtube.com" + link);
                            switch (uri2.getPath()) {
                                case "/watch":
                                    return uri2.getQueryParameter("v");
                                case "/watch_videos":
                                    idstr = uri2.
                                            getQueryParameter("video_ids");
                                    if (idstr != null && idstr.length() > 0) {
                                        return idstr.split(",")[0];
                                    }
                                    break;
                            }
                        }
                        break;
                    default:
                        // The short form, such as youtu.be/abc123, yields "abc123": the path
                        // without its leading slash, taken only on that host and when there is
                        // no query.
                        if (uri.getHost().endsWith("youtu.be") && uri.getQueryParameterNames().size() == 0) {
                            return uri.getPath().substring(1, uri.getPath().length());
                        }
                        break;
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }
}
