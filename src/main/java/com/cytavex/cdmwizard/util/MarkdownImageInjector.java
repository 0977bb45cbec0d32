/*
 * Makes two regex passes over the text, one per pattern; each pass splits it into lines, replaces
 * the captured path on matching lines with a URL from urlForTag, and rejoins them. Both base URLs
 * come from the api.url system property when set, else from the build's API URL.
 */
package com.cytavex.cdmwizard.util;

import com.cytavex.cdmwizard.BuildConfig;
import com.cytavex.cdmwizard.api.CitbApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites relative image paths in Markdown into absolute resource URLs.
 *
 * E.g.:
 *
 * [1]: /img/bulb.gif "Light bulb"
 */
public final class MarkdownImageInjector {

    /**
     * Inline images: ![alt text](path "Title")
     * <p>
     * Reference definitions: [id]: path "Title"
     * <p>
     * Paths starting with "http" are left untouched.
     */
    private static final Pattern[] TAG_PATTERNS = {
            Pattern.compile(".*!\\[[^\\]]*\\]\\((?!https?)([^ ]*) [\'\"]+[^'\"]*[\'\"]+\\).*", Pattern.DOTALL),
            Pattern.compile(".*\\[[^ ]*\\]: (?!https?)([^ ]*) [\'\"]+.[^'\"]*[\'\"]+.*", Pattern.DOTALL)
    };

    private static final String USER_PREFIX = "user:";

    private static final String BASE_URL_RES = System.getProperty("api.url", BuildConfig.API_URL) + "resources/";
    private static final String BASE_URL_USER_RES = System.getProperty("api.url", BuildConfig.API_URL) + CitbApi.USER_RESOURCE_BASE;

    private MarkdownImageInjector() { /* no instances */ }

    public static String injectImageReferences(String input) {
        StringBuilder workArea = new StringBuilder(input.length());
        String inputNext = input;

        for (Pattern invalidTagPattern : TAG_PATTERNS) {
            // Each pass appends a newline after every line, so the result always ends in a
            // newline, while split drops trailing empty lines of the input.
            for (String line : inputNext.split("\n")) {
                CharSequence newSeq = line;
                StringBuilder sb = null;

                Matcher m = invalidTagPattern.matcher(newSeq);
                // The patterns begin and end with .* under DOTALL, so a line matches at most once
                // and the greedy prefix makes only the last matching path on it get rewritten.
                while (m.find()) {
                    if (sb == null) {
                        sb = new StringBuilder(line);
                    }
                    String fileName = m.group(1);
                    int groupStart = m.start(1);
                    int groupEnd = m.end(1);
                    sb.replace(groupStart, groupEnd, urlForTag(fileName));
                }

                if (sb != null) {
                    newSeq = sb;
                }

                workArea.append(newSeq);
                workArea.append('\n');

            }

            inputNext = workArea.toString();
            workArea.setLength(0);
        }

        return inputNext;
    }

    /**
     * Example: "img/a.png" becomes the API URL plus "resources/img/a.png", while "user:a.png"
     * drops the prefix and is appended to the user resource base.
     */
    private static String urlForTag(String fileName) {
        String prefix = BASE_URL_RES;
        if (fileName.startsWith(USER_PREFIX)) {
            prefix = BASE_URL_USER_RES;
            fileName = fileName.substring(USER_PREFIX.length());
        }

        return prefix + fileName;
    }
}
