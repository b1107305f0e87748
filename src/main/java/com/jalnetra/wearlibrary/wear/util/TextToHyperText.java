/*
 * Turns plain text into HTML-ready text with clickable, shortened http and https links and line
 * breaks as <br/>. It also keeps a one-line preview of at most 50 characters. Both are computed
 * once in the constructor and read through the getters.
 */
package com.jalnetra.wearlibrary.wear.util;

public class TextToHyperText {

    private String hyperText = "";
    private String snippet = "";
    
    public TextToHyperText(String text) {
        if (text == null) {
            text = "";
        }
        
        convert(text);
        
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
        // Make sure to escape any html tags first
        text = text.replace("<", "&lt;").replace(">", "&gt;");

        StringBuilder sb = new StringBuilder();
        
        int p = 0;
        int i;
        while((i = indexOf(text, p, "http:", "https:")) != -1) {
            sb.append(text, p, i);
            StringBuilder link = new StringBuilder();
            
            for (p = i; p < text.length() && !Character.isWhitespace(text.charAt(p)); p++) {
                link.append(text.charAt(p));
            }
            if (YouTubeLinks.isYouTubeVideoUrl(link.toString())) {
                // Stick a emoji in that points out this is a video
                sb.append(" \uD83C\uDFAC ");
            }
            sb.append("<a href='");
            // A quote in the link must not end the attribute
            sb.append(link.toString().replace("'", "%27"));
            sb.append("'>");
            
            // Only show the start of the url, we don't want an ugly big long url 
            if (link.length() > 30) {
                sb.append(link, 0, 30);
                sb.append("...");
            } else {
                sb.append(link);
            }
            
            sb.append("</a>");
        }
        sb.append(text, p, text.length());
        
        hyperText = sb.toString().trim().replace("\r", "").replace("\n", "<br/>");        
    }

    /**
     * Returns the smallest non-negative match among the substrings, or -1 if none match. Both
     * prefixes are needed, since "http:" does not match inside "https:".
     */
    private static int indexOf(String s, int start, String... subStrings) {
        int index = -1;
        for (String subString : subStrings) {
            int i = s.indexOf(subString, start);
            if (i >= 0) {
                if (index == -1) {
                    index = i;
                } else if (i < index) {
                    index = i;
                }
            }
            
        }

        return index;
    }
}
