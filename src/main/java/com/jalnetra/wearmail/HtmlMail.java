/*
 * Puts plain text at the top of an HTML mail body. The text is turned into hypertext and wrapped
 * in a new div. That div becomes the first child of body, or of the whole document when no body
 * element is found.
 */
package com.jalnetra.wearmail;

import com.jalnetra.wearlibrary.phone.util.TextToHyperText;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.MethodMetadata;

import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@ClassMetadata(clazz = -3198350621273308328L, container = -3198350621273308328L, user = true)
public class HtmlMail {

    @MethodMetadata(method = -2346963967565417101L)
    public HtmlMail() {
    }

    @MethodMetadata(method = 487349566586532720L)
    public static String prependText(String html, String text) {
        Document document = Jsoup.parse(html);
        Element newElement = document.createElement("div");
        // html() parses the converted markup, so links made by TextToHyperText become real
        // elements.
        newElement.html(new TextToHyperText(text).getHyperText());
        Element body = document.select("body").first();
        if (body != null) {
            // Index 0 puts the div before any existing content. For example, "<p>hi</p>" with text
            // "note" gives a body of div("note") then p("hi").
            body.insertChildren(0, Arrays.asList(newElement));
        } else {
            document.insertChildren(0, Arrays.asList(newElement));
        }
        return document.toString();
    }
}
