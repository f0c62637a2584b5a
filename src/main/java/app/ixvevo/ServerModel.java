/*
 * Holds one server's fields as plain strings with no checks. ip and ssl_port have setters but no
 * getters, so they can be set but not read back through this class.
 */
package app.ixvevo;

/**
 * One server of the list that ServerList shows.
 */
public class ServerModel {
    private String server_name;
    private String ip;
    private String ssl_port;
    private String server_type;
    /**
     * The tests supply both short codes such as "de" and full country names here.
     */
    private String flag;

    public String getServer_name() {
        return server_name;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSsl_port(String ssl_port) {
        this.ssl_port = ssl_port;
    }

    public String getServer_type() {
        return server_type;
    }

    public void setServer_type(String server_type) {
        this.server_type = server_type;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
