// Stands in for the binding of the native URL-scan engine, which cannot be had: it loads the
// listed URLs and hosts from the definition file urls.txt (one entry a line) in the folder it is
// given and matches a URL against them by host or by URL prefix, after dropping the scheme and a
// leading "www." on both sides.
package com.velratro.android.security.web_protection.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NativeScanner {
    private static boolean initialized = false;
    private static List<String> entries = new ArrayList<>();

    public static synchronized void K7UrlScn_initialize() {
        initialized = true;
    }

    /**
     * Loads urls.txt from dir. Returns the number of entries loaded, or -1 when the file cannot be
     * read or the engine is not initialized.
     */
    public static synchronized int K7UrlScn_load_dats(String dir) {
        if (!initialized) {
            return -1;
        }
        List<String> loaded = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "urls.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    loaded.add(normalise(line));
                }
            }
        } catch (IOException e) {
            return -1;
        }
        entries = loaded;
        return loaded.size();
    }

    /**
     * 0 when the URL is clean, otherwise the 1-based number of the first loaded entry it matches.
     */
    public static synchronized int K7UrlScn_scan_url(String url) {
        String target = normalise(url);
        String host = stripPort(host(target));
        for (int i = 0; i < entries.size(); i++) {
            String entry = entries.get(i);
            boolean hostEntry = host(entry).length() == entry.length();
            if (hostEntry ? host.equals(stripPort(entry)) : target.startsWith(entry)) {
                return i + 1;
            }
        }
        return 0;
    }

    public static synchronized void K7UrlScn_unload_dats() {
        entries = new ArrayList<>();
    }

    public static synchronized void K7UrlScn_finish() {
        entries = new ArrayList<>();
        initialized = false;
    }

    // Drops the scheme and a leading "www.", lower-cases the host part; the rest stays as it is.
    private static String normalise(String url) {
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        int end = hostEnd(s);
        String host = s.substring(0, end).toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host + s.substring(end);
    }

    private static int hostEnd(String s) {
        int end = s.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return end;
    }

    private static String host(String normalised) {
        return normalised.substring(0, hostEnd(normalised));
    }

    private static String stripPort(String host) {
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }
}
