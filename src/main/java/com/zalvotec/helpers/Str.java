package com.zalvotec.helpers;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class Str {

    public static String add(String base, String separator, String addition) {
        return new StringBuilder()
                .append(base != null && base.length() > 0 ? base + separator : "")
                .append(addition)
                .toString();
    }

    public static String capitalize(String str) {
        if (str == null || str.length() == 0)
            return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first))
            return str;
        return Character.toUpperCase(first) + str.substring(1);
    }

    public static String cutPrefix(String prefix, String str) {
        if (str == null)
            return null;
        if (str.startsWith(prefix))
            return str.substring(prefix.length());
        return str;
    }

    public static String cutSuffix(String str, String suffix) {
        if (str == null)
            return null;
        return str.endsWith(suffix) ? str.substring(0, str.length() - suffix.length()) : str;
    }

    public static String decode(String encoded) {
        if (encoded == null)
            return null;
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (Throwable t) {
            t.printStackTrace();
            return encoded;
        }
    }

    public static boolean eq(String a, String b) {
        return a != null ? a.equals(b) : b == null;
    }

    public static String format(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    public static String getSafeFilename(String filename, String replacement) {
        return Str.removeUnsafeFilenameChars(filename, replacement).trim();
    }

    public static String getSafeFilename(String filename) {
        return filename.replaceAll("[\\?\\\\/:|<>\\*]", " ");
    }

    public static String getPath(String baseDir, String filename) {
        return (baseDir.endsWith("/") ? baseDir : baseDir + "/") + filename;
    }

    public static String getFileNameNoExt(String fileSystemFileName) {
        int sep = fileSystemFileName.lastIndexOf(".");
        return sep > -1 ? fileSystemFileName.substring(0,sep) : fileSystemFileName;
    }

    public static String removeUnsafeFilenameChars(String filename, String replacement) {
        return removeInvalidUTF8BMPCharacters(
                filename.replaceAll(
                        "[\\x00-\\x1F\"*/:<>?\\\\|\\x7F]",
                        replacement),
                replacement);

    }


    public static String removeInvalidUTF8BMPCharacters(String s, String replacement) {
        if (s == null)
            return null;

        String ok = s.replaceAll("[^\u0000-\uffff]", replacement != null ? replacement : "");

        final Charset UTF8 = Charset.forName("UTF-8");
        final CharsetDecoder decoder = UTF8.newDecoder();
        if (replacement != null && replacement.length() == 1)
            decoder.replaceWith(replacement);

        decoder.onMalformedInput(CodingErrorAction.REPLACE);
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer subject = ByteBuffer.wrap(ok.getBytes(UTF8));
        CharBuffer cleaned;
        try {
            cleaned = decoder.decode(subject);
        } catch (CharacterCodingException e) {
            throw new RuntimeException(e);
        }
        return cleaned.toString();
    }

    public static boolean isEmpty(CharSequence str) {
        return (str == null || str.length() == 0);
    }

    public static boolean isWhitespace(CharSequence str) {
        if (!isEmpty(str)) {
            int length = str.length();
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(str.charAt(i)))
                    return false;
            }
        }
        return true;
    }

    public static <T> String join(String separator, T[] elements) {
        return join(separator, elements != null
                ? Arrays.asList(elements): null, "[", "]");
    }

    public static <T> String join(String separator, T[] elements, String begin, String end) {
        return join(separator, elements != null
                ? Arrays.asList(elements): null, begin, end);
    }

    public static String join(Iterable<?> elements) {
         return join(", ", elements, "[", "]");
    }

    public static String join(String separator, Iterable<?> elements) {
        return join(separator, elements, "[", "]");
    }


    public static String join(String separator, Iterable<?> elements, String begin, String end) {

        StringBuilder builder = new StringBuilder();

        if (elements == null) {
            builder = builder.append("null");
            return builder.toString();
        }

        if (begin != null)
            builder.append(begin);
        int iteration = 0;
        for (Object obj : elements) {
            if (iteration++ > 0)
                builder.append(separator);
            builder.append(obj);
        }

        if (end != null)
            builder.append(end);
        return builder.toString();
    }

    public static String join(String separatorItem, String separatorKV, Map<?,?> map, String begin, String end) {
        if (map == null)
            return "null";
        StringBuilder builder = new StringBuilder();
        builder.append(begin);
        int count = 0;
        for (Map.Entry<?,?> entry : map.entrySet()) {
            if (count++ > 0)
                builder.append(separatorItem);
            builder
                    .append(entry.getKey())
                    .append(separatorKV)
                    .append(entry.getValue());
        }

        builder.append(end);
        return builder.toString();
    }

    // formats a byte count with K/M/G units, keeping about the given number of significant digits
    public static String octetUnits(long bytes, int digits) {
        float value = bytes;
        String unit;
        if (value > 1024.0f) {
            value /= 1024.0f;
            unit = "K";
        } else {
            unit = "";
        }
        if (value > 1024.0f) {
            value /= 1024.0f;
            unit = "M";
        }
        if (value > 1024.0f) {
            value /= 1024.0f;
            unit = "G";
        }
        return Num.round(value, Math.max(digits - (int) Math.log10(value) - 1, 0)) + " " + unit;
    }

    public static String progress(float value, float total) {
        return Math.round(value * 100.0f / total) + "%";
    }
}
