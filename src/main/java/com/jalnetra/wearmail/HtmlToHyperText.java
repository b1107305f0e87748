/*
 * Converts an HTML mail body into a reduced markup string of text, "<br/>" breaks and "<a>" links,
 * plus a short plain-text snippet. The constructor parses the HTML with Jsoup and walks the tree
 * once through convert and convertChilds, filling both builders in the same pass, then strips
 * trailing breaks. Block elements end with a blank line, text is escaped, and the head is dropped.
 * Results are fixed at construction and read through the two getters.
 */
package com.jalnetra.wearmail;

import com.jalnetra.wearlibrary.phone.util.YouTubeLinks;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlToHyperText {

    private String hyperText, snippet;

    public HtmlToHyperText(String html) {
        this.hyperText = "";
        this.snippet = "";

        Document doc = Jsoup.parse(html.toString());

        StringBuilder snippetBuilder = new StringBuilder();
        StringBuilder hyperTextBuilder = new StringBuilder();

        convert(doc, hyperTextBuilder, snippetBuilder);

        this.snippet = snippetBuilder.toString();

        // Trailing breaks are removed one at a time, so "Hi<br/><br/>" becomes "Hi".
        CharSequence hypertext = hyperTextBuilder;
        while (endsWith(hypertext, "<br/>")) {
            hypertext = hypertext.subSequence(0, hypertext.length()-"<br/>".length());
        }
        this.hyperText = hypertext.toString();
    }

    public String getSnippet() {
        return this.snippet;
    }

    public String getHyperText() {
        return this.hyperText;
    }

    private void convert(Node node, StringBuilder hyperText, StringBuilder snippet) {
        if (node instanceof Element) {
            Element element = (Element) node;
            switch (element.tagName()) {
                case "head":
                    break;
                case "p":
                case "div":
                case "td":
                    convertChilds(node, hyperText, snippet);
                    // A block end leaves exactly two trailing breaks unless nothing has been
                    // written yet: "<p>Hi</p><p>Yo</p>" gives "Hi<br/><br/>Yo<br/><br/>".
                    if (hyperText.length() != 0 && !endsWith(hyperText, "<br/><br/>")) {
                        if (endsWith(hyperText, "<br/>")) {
                            hyperText.append("<br/>");
                        } else {
                            hyperText.append("<br/><br/>");
                        }
                    }
                    break;
                case "br":
                    // Caps runs of breaks at two, so many "<br>" tags in a row still give a single
                    // blank line.
                    if (!endsWith(hyperText, "<br/><br/>")) {
                        hyperText.append("<br/>");
                    }
                    break;
                case "a":
                    // Link content is built separately, so a link whose children yield no text,
                    // such as an image-only link, is dropped entirely; its text still reaches the
                    // snippet.
                    StringBuilder linkText = new StringBuilder();
                    convertChilds(node, linkText, snippet);
                    if (linkText.length() > 0) {
                        String href = element.attr("href");
                        // YouTube video links get a marker character in front of them.
                        if (YouTubeLinks.isYouTubeVideoUrl(href)) {
                            hyperText.append(" \uD83C\uDFAC ");
                        }
                        hyperText.append(" <a href='");
                        // Link text was already escaped during conversion; the href is escaped
                        // here, quotes included, so it cannot end the single-quoted attribute.
                        hyperText.append(escapeMarkup(href));
                        hyperText.append("'>");
                        hyperText.append(linkText);
                        hyperText.append("</a> ");
                    }
                    break;
                default:
                    convertChilds(node, hyperText, snippet);
                    break;
            }
        } else if (node instanceof TextNode) {
            TextNode textNode = (TextNode)node;
            String text = textNode.text()
                    .replace("\u00A0", " ")
                    .trim();
            if (text.length() > 0) {
                // The length check happens before appending, so the snippet can pass 50 characters
                // by the length of one text node plus a space.
                if (snippet.length() < 50) {
                    snippet.append(text + " ");
                }
                hyperText.append(escapeMarkup(text));
            }
        } else {
            convertChilds(node, hyperText, snippet);
        }
    }

    private void convertChilds(Node node, StringBuilder hyperText, StringBuilder snippet) {
        for (Node n: node.childNodes()) {
            convert(n, hyperText, snippet);
        }
    }

    private static String escapeMarkup(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * Compares characters from the end backwards; a suffix longer than s never matches.
     */
    private static boolean endsWith(CharSequence s, CharSequence suffix) {
        if (s.length() < suffix.length()) {
            return false;
        }
        for (int i = 0; i < suffix.length(); i++) {
            if (s.charAt(s.length() - i - 1) != suffix.charAt(suffix.length() - i - 1)) {
                return false;
            }
        }
        return true;
    }
}
