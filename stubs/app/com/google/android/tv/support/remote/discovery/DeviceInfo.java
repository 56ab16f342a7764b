/*
 * Stand-in for the Android TV remote library (com.google.android.tv.support.remote), which no
 * registry serves: a TV that answers the remote protocol of this stand-in, at host and port.
 */
package com.google.android.tv.support.remote.discovery;

import java.util.Objects;

public final class DeviceInfo {

    private final String name;
    private final String host;
    private final int port;

    public DeviceInfo(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public CharSequence getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * The same TV is the same host and port, whatever its name.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceInfo && ((DeviceInfo) o).host.equals(host) && ((DeviceInfo) o).port == port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}
