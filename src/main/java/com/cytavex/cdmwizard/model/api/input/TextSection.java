package com.cytavex.cdmwizard.model.api.input;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

/**
 * A titled markdown text with the CSS to render it, handed to TextSectionActivity as a parcel.
 */
@Parcel
public class TextSection {
    final String title;
    final String content;
    final String css;

    @ParcelConstructor
    public TextSection(String title, String content, String css) {
        this.title = title;
        this.content = content;
        this.css = css;
    }

    public String title() {
        return title;
    }

    public String content() {
        return content;
    }

    public String css() {
        return css;
    }
}
