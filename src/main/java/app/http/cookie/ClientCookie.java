package app.http.cookie;

import java.util.Date;

public class ClientCookie extends SimpleCookie implements d4.m_2 {

    private int[] ports;
    private String domain;
    private boolean secure;


    public ClientCookie(String name, String value) {
        super(name, value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ClientCookie cookie = (ClientCookie) super.clone();
        int[] ports = this.ports;
        if (ports != null) {
            cookie.ports = ports.clone();
        }
        return cookie;
    }

    @Override
    public int[] getPorts() {
        return ports;
    }

    @Override
    public void l(boolean secure) {
        this.secure = secure;
    }

    @Override
    public void p(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean r(Date date) {
        return this.secure || super.r(date);
    }

    @Override
    public void u(int[] ports) {
        this.ports = ports;
    }
}
