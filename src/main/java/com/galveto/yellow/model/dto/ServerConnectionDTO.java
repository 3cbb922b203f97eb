/*
 * Carries a single mutable URL string, null until setUrlToConnect is called.
 */
package com.galveto.yellow.model.dto;

public class ServerConnectionDTO {
    private String urlToConnect;

    public ServerConnectionDTO() {

    }

    public String getUrlToConnect() {
        return urlToConnect;
    }

    public void setUrlToConnect(String urlToConnect) {
        this.urlToConnect = urlToConnect;
    }
}
