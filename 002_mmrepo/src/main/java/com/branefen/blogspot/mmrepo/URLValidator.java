/*
 * Answers whether a string is a well-formed absolute URL: it must parse as java.net.URL and also
 * convert to a URI, and either failure gives false.
 */
package com.branefen.blogspot.mmrepo;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class URLValidator {

    public static boolean validate(String url) {
        try {
            // toURI is stricter than the URL parser, so for example a space in the path passes new
            // URL but fails here.
            new URL(url).toURI();
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }
}
