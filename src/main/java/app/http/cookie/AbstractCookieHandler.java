package app.http.cookie;

public abstract class AbstractCookieHandler implements d4.c_2 {
    @Override
    public void a(d4.b_2 cookie, d4.e_2 origin) throws d4.g_2 {
    }

    @Override
    public boolean b(d4.b_2 cookie, d4.e_2 origin) {
        return true;
    }
}
