package com.jalnetra.wearlibrary.wear.util;

import android.net.Uri;

public class YouTubeLinks {
	public static boolean isYouTubeUrl(String url) {
		// Plain substring test, so a match anywhere in the string counts, including the query.
		return url.contains(".youtube.") || url.contains("youtu.be");
	}

	public static boolean isYouTubeVideoUrl(String url) {
		return getYouTubeVideoId(url) != null;
	}

	/**
	 * Returns null for unrecognised URLs or whenever parsing throws, e.g. a URL with no path.
	 */
	public static String getYouTubeVideoId(String url) {
		try {
			if (isYouTubeUrl(url)) {
				Uri uri = Uri.parse(url);
				switch (uri.getPath()) {
					// url of the form
					// https://www.youtube.com/watch?v=wHxqqRBCRrk
					case "/watch":
						return uri.getQueryParameter("v");
					// url of the form (from playlist descriptions)
					// https://www.youtube.com/watch_videos?video_ids=2,3,4
					case "/watch_videos":
						String idstr = uri.getQueryParameter("video_ids");
						if (idstr != null && idstr.length() > 0) {
							String[] allIds = idstr.split(",");
							// Only the first listed id is returned.
							return allIds[0];
						}
						break;
					// url of the form (from youtube feed and playlists)
					// http://www.youtube.com/attribution_link?a=YxVNZn0g8_I&amp;u=%2Fwatch%3Fv%3DrDB-Bcr2YO8%26feature%3Dshare&amp;utm_source=youtube.com&amp;utm_medium=referral&amp;hl=en-US&amp;gl=US&amp;client=mv-google
					case "/attribution_link":
						String link = uri.getQueryParameter("u");
						if (link != null) {
							// The u parameter holds a decoded relative path with its own query, so
							// a host is prefixed to parse it again.
							Uri linkUri = Uri.parse("http://www.youtube.com" + link);
							switch (linkUri.getPath()) {
								case "/watch":
									return linkUri.getQueryParameter("v");
								case "/watch_videos":
									idstr = linkUri.getQueryParameter("video_ids");
									if (idstr != null && idstr.length() > 0) {
										String[] allIds = idstr.split(",");
										return allIds[0];
									}
									break;
							}
						}
						break;
					default:
						// url of the form
						// http://www.youtu.be/wHxqqRBCRrk with no query; on other hosts such a path is no video
						if (uri.getHost().endsWith("youtu.be") && uri.getQueryParameterNames().size() == 0) {
							// Drops the leading slash: "/wHxqqRBCRrk" becomes "wHxqqRBCRrk".
							return uri.getPath().substring(1, uri.getPath().length());
						}
						break;
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}
}
