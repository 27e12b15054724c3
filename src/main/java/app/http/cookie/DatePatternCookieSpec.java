package app.http.cookie;

import org.apache.http.impl.cookie.RFC2965Spec;

/**
 * The RFC 2965 cookie spec (the one whose comment URL, discard and port attributes ClientCookie
 * carries), parsing expiry dates with the given patterns and formatting all cookies into one
 * header when singleHeader is true. HttpClient's RFC2965Spec does the work.
 */
public class DatePatternCookieSpec extends RFC2965Spec {

    public DatePatternCookieSpec() {
        super();
    }

    public DatePatternCookieSpec(String[] datePatterns, boolean singleHeader) {
        super(datePatterns, singleHeader);
    }
}
