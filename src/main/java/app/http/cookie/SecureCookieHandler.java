package app.http.cookie;

public class SecureCookieHandler implements d4.c_2 {
    @Override
    public void a(d4.b_2 cookie, d4.e_2 origin) {
    }

    @Override
    public boolean b(d4.b_2 cookie, d4.e_2 origin) {
        return true;
    }

    @Override
    public void c(d4.n_2 cookie, String value) {
        if (cookie instanceof d4.m_2) {
            ((d4.m_2) cookie).l(true);
        }
    }
}
