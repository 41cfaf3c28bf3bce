package com.fendenia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Brings text written with Arabic letter forms and Latin digits into Persian forms.
 */
public final class PersianText {

    /** Markup whose digits must stay as they are: style and script blocks, tags and entities. */
    private static final Pattern MARKUP =
            Pattern.compile("(?is)<(style|script)\\b.*?</\\1\\s*>|<[^>]*>|&#?\\w+;");

    private PersianText() {
    }

    /**
     * Replaces the Arabic yeh and alef maksura with the Persian yeh, the Arabic kaf with the
     * Persian keheh and Arabic-Indic digits with Persian digits.
     */
    public static String normalizeChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u064A' || c == '\u0649') {
                c = '\u06CC';
            } else if (c == '\u0643') {
                c = '\u06A9';
            } else if (c >= '\u0660' && c <= '\u0669') {
                c = (char) (c - '\u0660' + '\u06F0');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Writes the Latin digits of the text in Persian digits. In HTML only the text between the
     * markup changes; tags, entities, styles and scripts are kept as they are.
     */
    public static String formatText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        Matcher markup = MARKUP.matcher(text);
        int start = 0;
        while (markup.find()) {
            appendPersianDigits(out, text, start, markup.start());
            out.append(markup.group());
            start = markup.end();
        }
        appendPersianDigits(out, text, start, text.length());
        return out.toString();
    }

    private static void appendPersianDigits(StringBuilder out, String text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) (c - '0' + '\u06F0') : c);
        }
    }
}
