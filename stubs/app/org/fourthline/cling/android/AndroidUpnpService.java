/*
 * Stand-in for Cling's Android service interface (org.fourthline.cling.android), which no registry
 * serves. It hands out the jupnp UPnP stack that AndroidUpnpServiceImpl runs.
 */
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}
