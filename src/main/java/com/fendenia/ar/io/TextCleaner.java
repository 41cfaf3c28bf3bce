package com.fendenia.ar.io;

/**
 * Cleans text read from HTML files before display.
 */
public final class TextCleaner {

    private TextCleaner() {
    }

    /**
     * Collapses each run of whitespace to one space and drops control characters, the byte order
     * mark, zero-width spaces and soft hyphens. The zero-width non-joiner stays: Persian words use
     * it.
     */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\s+", " ")
                .replaceAll("[\\p{Cc}\\uFEFF\\u200B\\u00AD]", "")
                .trim();
    }
}
