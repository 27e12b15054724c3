package app.http.cookie;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseCookieSpec implements d4.h_2 {
    private final Map handlers = new HashMap(10);

    protected d4.c_2 findHandler(String name) {
        return (d4.c_2) this.handlers.get(name);
    }

    protected Collection getHandlers() {
        return this.handlers.values();
    }

    public void registerHandler(String name, d4.c_2 handler) {
        t4.a_2.h(name, "Attribute name");
        t4.a_2.h(handler, "Attribute handler");
        this.handlers.put(name, handler);
    }
}
