package app.http.cookie;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.cookie.CookieAttributeHandler;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.util.Args;

public abstract class BaseCookieSpec implements CookieSpec {
    private final Map handlers = new HashMap(10);

    protected CookieAttributeHandler findHandler(String name) {
        return (CookieAttributeHandler) this.handlers.get(name);
    }

    protected Collection getHandlers() {
        return this.handlers.values();
    }

    public void registerHandler(String name, CookieAttributeHandler handler) {
        Args.notNull(name, "Attribute name");
        Args.notNull(handler, "Attribute handler");
        this.handlers.put(name, handler);
    }
}
