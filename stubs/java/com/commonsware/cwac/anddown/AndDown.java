// Stand-in for CWAC AndDown (a native Markdown renderer that is not served): hands the Markdown on
// to org.commonmark:commonmark, which computes the HTML.
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class AndDown {
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public String markdownToHtml(String markdown) {
        return renderer.render(parser.parse(markdown));
    }
}
