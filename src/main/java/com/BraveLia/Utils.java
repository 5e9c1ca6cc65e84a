package com.BraveLia;

import java.net.MalformedURLException;
import java.net.URL;

public class Utils {
    /**
     * True for a well-formed http or https URL with a host.
     */
    public static boolean checkURL(String url) {
        try {
            URL u = new URL(url);
            return (u.getProtocol().equals("http") || u.getProtocol().equals("https"))
                    && !u.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
