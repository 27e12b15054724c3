package app.http.cookie;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A cookie with a name, a value and the usual attributes (domain, path, expiry, secure, version),
 * cloneable; HttpClient's BasicClientCookie keeps them and answers isExpired(Date).
 */
public class SimpleCookie extends BasicClientCookie {

    public SimpleCookie(String name, String value) {
        super(name, value);
    }
}
