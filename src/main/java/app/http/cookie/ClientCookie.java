package app.http.cookie;

import java.util.Date;

import org.apache.http.cookie.SetCookie2;
import org.apache.http.impl.cookie.BasicClientCookie;

public class ClientCookie extends BasicClientCookie implements SetCookie2 {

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
    public void setDiscard(boolean secure) {
        this.secure = secure;
    }

    @Override
    public void setCommentURL(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean isExpired(Date date) {
        return this.secure || super.isExpired(date);
    }

    @Override
    public void setPorts(int[] ports) {
        this.ports = ports;
    }
}
