/*
 * Sorts URIs into web and local ones by scheme, checks MIME types against a fixed set of document
 * types, and pulls the first web link or YouTube link (or just its video id) out of free text. It
 * can also ask a server for a URL's content type. The scheme and MIME sets are public mutable
 * sets, filled once in static blocks when the class loads, and every check is a plain lookup in
 * them.
 */
package com.taldevo.services.sharing;

import android.net.Uri;
import android.util.Patterns;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils {
    private static final Pattern YOUTUBE_URL_PATTERN =
            Pattern.compile("(?:https?:\\/\\/)?(?:(?:www\\.)|(?:m\\.))?(?:youtu\\.be\\/|youtube\\.com\\/(?:embed\\/|v\\/|watch\\?v=|watch\\?.+&v=))((?:\\w|-){11})(?:\\S+)?");

    public static final Set<String> HTTP_SCHEMES = new HashSet<>();
    static {
        HTTP_SCHEMES.add("http");
        HTTP_SCHEMES.add("https");
    }

    public static final Set<String> LOCAL_SCHEMES = new HashSet<>();
    static {
        LOCAL_SCHEMES.add("file");
        LOCAL_SCHEMES.add("content");
    }

    public static final Set<String> DOCUMENT_MIME_TYPES = new HashSet<>();
    static {
        DOCUMENT_MIME_TYPES.add("application/pdf");
        DOCUMENT_MIME_TYPES.add("application/msword");
        DOCUMENT_MIME_TYPES.add("application/vnd.ms-excel");
        DOCUMENT_MIME_TYPES.add("application/vnd.ms-powerpoint");

        DOCUMENT_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        DOCUMENT_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        DOCUMENT_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        DOCUMENT_MIME_TYPES.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    /**
     * Scheme comparison ignores case. A URI without a scheme is neither HTTP nor local.
     */
    public static boolean isHttpUri(Uri uri) {
        if (uri.getScheme() == null || !HTTP_SCHEMES.contains(uri.getScheme().toLowerCase())) {
            return false;
        }

        return true;
    }

    /**
     * Follows the same rule as isHttpUri, but for the file and content schemes.
     */
    public static boolean isLocalUri(Uri uri) {
        if (uri.getScheme() == null || !LOCAL_SCHEMES.contains(uri.getScheme().toLowerCase())) {
            return false;
        }

        return true;
    }

    public static boolean isDocumentMimeType(String mimeType) {
        // Lowercases before the lookup, so "Application/PDF" matches; a null mimeType throws
        // NullPointerException here.
        return DOCUMENT_MIME_TYPES.contains(mimeType.toLowerCase());
    }

    public static Uri findWebUrl(String text) {
        // Only the first match of the platform's web URL pattern is used, and null means the text
        // holds none.
        final Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            return Uri.parse(matcher.group(0));
        }

        return null;
    }

    public static Uri findYoutubeUri(String text) {
        final Matcher matcher = YOUTUBE_URL_PATTERN.matcher(text);
        if (matcher.find()) {
            return Uri.parse(matcher.group(0));
        }

        return null;
    }

    public static String extractYoutubeId(String text) {
        // Runs the same first match as findYoutubeUri but returns only the captured id.
        final Matcher matcher = YOUTUBE_URL_PATTERN.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Returns the reported content type, or null on any failure: a malformed URL, no connection, a
     * timeout or a missing header are all swallowed by the catch.
     */
    public static String fetchContentType(final String url) {
        String result = null;

        try {
            final URL downloadUrl = new URL(url);
            final URLConnection connection = downloadUrl.openConnection();
            // Both timeouts are 150 milliseconds, so a slow server gives null quickly instead of
            // holding up the caller.
            connection.setConnectTimeout(150);
            connection.setReadTimeout(150);

            // Reading the content type makes the connection connect and fetch the response
            // headers.
            result = connection.getContentType();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        } catch (final Exception e) {
        }

        return result;
    }
}
