package app.http.cookie;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieAttributeHandler;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.SetCookie;
import org.apache.http.cookie.SetCookie2;

/**
 * Handles the RFC 2965 CommentURL attribute, as HttpClient's RFC2965CommentUrlAttributeHandler
 * does: it validates nothing and matches every origin; the spec's domain handler checks the domain.
 */
public class DomainCookieHandler implements CookieAttributeHandler {
    @Override
    public void validate(Cookie cookie, CookieOrigin origin) {
    }

    @Override
    public boolean match(Cookie cookie, CookieOrigin origin) {
        return true;
    }

    @Override
    public void parse(SetCookie cookie, String value) {
        if (cookie instanceof SetCookie2) {
            ((SetCookie2) cookie).setCommentURL(value);
        }
    }
}
