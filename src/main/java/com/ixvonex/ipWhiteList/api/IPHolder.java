/*
 * Holds one whitelist entry: a host string, which may carry a "*." prefix or "{ip}" placeholder,
 * and whether it is compared case-sensitively.
 */
package com.ixvonex.ipWhiteList.api;

/**
 * This class acts as IP containing object for IPWhitelist.
 */
public class IPHolder {
    private String ip;
    private boolean caseSensitive;

    public IPHolder(String ip, boolean caseSensitive) {
        this.ip = ip;
        this.caseSensitive = caseSensitive;
    }

    public String getIp() {
        return ip;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Lets the API swap "{ip}" for the fetched public address.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
}
