/*
 * Turns plain text into an HTML fragment and a one-line snippet, both computed once in the
 * constructor. convert finds the earliest "http:" or "https:", escapes the text before it and
 * takes the URL up to the next whitespace. It emits an anchor for each URL with its label cut to
 * 30 characters, putting a film-clapper emoji in front of YouTube video links. Newlines become
 * <br/> only after the whole fragment has been trimmed.
 */
package com.jalnetra.wearlibrary.phone.util;

public class TextToHyperText {
    private String hyperText = "";
    private String snippet = "";

    public TextToHyperText(String text) {
        if (text == null) {
            text = "";
        }
        convert(text);
        // The snippet is the first 50 characters of the raw, unescaped text, with newlines turned
        // into spaces and then trimmed; null input gives an empty snippet.
        if (text.length() > 50) {
            snippet = text.substring(0, 50);
        } else {
            snippet = text;
        }
        snippet = snippet.replace("\n", " ").trim();
    }

    public String getSnippet() {
        return snippet;
    }

    public String getHyperText() {
        return hyperText;
    }

    private void convert(String text) {
        StringBuilder buffer = new StringBuilder();
        int p = 0;
        int i;
        // p is moved past each link, so the next search starts after it and the same URL is never
        // matched twice.
        while ((i = indexOf(text, p, "http:", "https:")) != -1) {
            buffer.append(escapeHtml(text.substring(p, i)));
            StringBuilder link = new StringBuilder();
            // A link runs to the first whitespace or to the end of the text, so trailing
            // punctuation such as "." becomes part of it.
            for (p = i; p < text.length() && !Character.isWhitespace(text.charAt(p)); p++) {
                link.append(text.charAt(p));
            }
            if (YouTubeLinks.isYouTubeVideoUrl(link.toString())) {
                buffer.append(" \uD83C\uDFAC ");
            }
            buffer.append("<a href='");
            buffer.append(escapeHtml(link.toString()));
            buffer.append("'>");
            // Example: a 45-character URL keeps the full URL in href but shows only its first 30
            // characters followed by "...".
            if (link.length() > 30) {
                buffer.append(escapeHtml(link.substring(0, 30)));
                buffer.append("...");
            } else {
                buffer.append(escapeHtml(link.toString()));
            }
            buffer.append("</a>");
        }
        buffer.append(escapeHtml(text.substring(p)));
        // "\r" is dropped so that a CRLF line break produces a single <br/>.
        hyperText = buffer.toString().trim().replace("\r", "").replace("\n", "<br/>");
    }

    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private static int indexOf(String text, int start, String ... subTexts) {
        int index = -1;
        for (String subText : subTexts) {
            int i = text.indexOf(subText, start);
            if (i >= 0) {
                if (index == -1 || i < index) {
                    index = i;
                }
            }
        }
        return index;
    }
}
