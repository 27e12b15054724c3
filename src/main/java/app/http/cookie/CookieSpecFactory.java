package app.http.cookie;

import java.util.Collection;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.cookie.RFC2965Spec;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class CookieSpecFactory implements org.apache.http.cookie.CookieSpecFactory, CookieSpecProvider {
    private final String[] datePatterns;
    private final boolean singleHeader;

    public CookieSpecFactory() {
        this(null, false);
    }

    @Override
    public CookieSpec newInstance(HttpParams params) {
        String[] patterns;
        boolean oneHeader;
        if (params != null) {
            Collection collection = (Collection) params.getParameter("http.protocol.cookie-datepatterns");
            if (collection != null) {
                patterns = (String[]) collection.toArray(new String[collection.size()]);
            } else {
                patterns = null;
            }
            oneHeader = params.getBooleanParameter("http.protocol.single-cookie-header", false);
        } else {
            return new RFC2965Spec();
        }
        return new RFC2965Spec(patterns, oneHeader);
    }

    @Override
    public CookieSpec create(HttpContext context) {
        return new RFC2965Spec(this.datePatterns, this.singleHeader);
    }

    public CookieSpecFactory(String[] datePatterns, boolean singleHeader) {
        this.datePatterns = datePatterns;
        this.singleHeader = singleHeader;
    }
}
