/*
 * Callback interface receiving one batch of portal events as a list of Properties.
 */
package org.syvaza.r.client;

import java.util.ArrayList;
import java.util.Properties;

public interface PortalEventListener {

    public void handlePortalEvents(ArrayList<Properties> events) throws Exception;


  }
