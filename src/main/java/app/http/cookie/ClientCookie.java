package app.http.cookie;

import java.util.Date;

import org.apache.http.cookie.SetCookie2;
import org.apache.http.impl.cookie.BasicClientCookie;

public class ClientCookie extends BasicClientCookie implements SetCookie2 {

    private int[] ports;
    private String commentURL;
    private boolean discard;


    public ClientCookie(String name, String value) {
        super(name, value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ClientCookie cookie = (ClientCookie) super.clone();
        if (this.ports != null) {
            cookie.ports = this.ports.clone();
        }
        return cookie;
    }

    @Override
    public int[] getPorts() {
        return ports;
    }

    @Override
    public void setDiscard(boolean discard) {
        this.discard = discard;
    }

    @Override
    public void setCommentURL(String commentURL) {
        this.commentURL = commentURL;
    }

    @Override
    public boolean isExpired(Date date) {
        return this.discard || super.isExpired(date);
    }

    @Override
    public void setPorts(int[] ports) {
        this.ports = ports;
    }
}
