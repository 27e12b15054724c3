package app.http.cookie;

import java.util.Collection;

public class CookieSpecFactory implements d4.i_2, d4.j_2 {
    private final String[] datePatterns;
    private final boolean singleHeader;

    public CookieSpecFactory() {
        this(null, false);
    }

    @Override
    public d4.h_2 a(q4.e_2 params) {
        String[] patterns;
        boolean oneHeader;
        if (params != null) {
            Collection collection = (Collection) params.k("http.protocol.cookie-datepatterns");
            if (collection != null) {
                patterns = (String[]) collection.toArray(new String[collection.size()]);
            } else {
                patterns = null;
            }
            oneHeader = params.j("http.protocol.single-cookie-header", false);
        } else {
            return new DatePatternCookieSpec();
        }
        return new DatePatternCookieSpec(patterns, oneHeader);
    }

    @Override
    public d4.h_2 b(s4.e_2 context) {
        return new DatePatternCookieSpec(this.datePatterns, this.singleHeader);
    }

    public CookieSpecFactory(String[] datePatterns, boolean singleHeader) {
        this.datePatterns = datePatterns;
        this.singleHeader = singleHeader;
    }
}
