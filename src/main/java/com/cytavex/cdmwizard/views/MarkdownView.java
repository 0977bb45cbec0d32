/*
 * Renders markdown as an HTML page in an authenticated web view: image references are injected
 * first, the result is converted to HTML, wrapped with the given CSS and a div of the given class,
 * and loaded as base64 data.
 */
package com.cytavex.cdmwizard.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Base64;

import com.cytavex.cdmwizard.util.MarkdownImageInjector;
import com.commonsware.cwac.anddown.AndDown;

public class MarkdownView extends AuthenticatedWebView {

  public MarkdownView(Context context) {
    super(context);
  }

  public MarkdownView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MarkdownView(Context context, String markdown, String css, String className) {
    super(context);
    createView(markdown, css, className);
  }

  public void setMarkdown(String markdown, String css, String className) {
    createView(markdown, css, className);
  }

  private void createView(String markdown, String css, String className) {
    String injectedImageMd = MarkdownImageInjector.injectImageReferences(markdown);
    String html = "<html><head><style type='text/css'>" + css + "</style></head><body><div class='" + className + "'>" + new AndDown().markdownToHtml(injectedImageMd) + "</div></body></html>";
    // Base64 lets loadData take the page without escaping '#' or '%' characters; getBytes uses the
    // platform default charset.
    loadData(Base64.encodeToString(html.getBytes(), Base64.DEFAULT), "text/html", "base64");
  }
}
