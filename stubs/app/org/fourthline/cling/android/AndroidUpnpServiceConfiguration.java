/*
 * Stand-in for Cling's Android service configuration (org.fourthline.cling.android), which no
 * registry serves: jupnp's default configuration without its runtime check, on any free ports.
 * jupnp passes over loopback interfaces; one named in its own setting org.jupnp.network.useInterfaces
 * is used here all the same, so that discovery can run on a machine's loopback.
 */
package org.fourthline.cling.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                if (iface.isLoopback()) {
                    return iface.isUp() && useInterfaces.contains(iface.getName());
                }
                return super.isUsableNetworkInterface(iface);
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                if (address.isLoopbackAddress()) {
                    return address instanceof Inet4Address && useInterfaces.contains(iface.getName());
                }
                return super.isUsableAddress(iface, address);
            }
        };
    }
}
