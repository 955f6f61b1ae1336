/*
 * Callback interface told the previous and new current engine on a switch, or of a reconnection.
 */
package org.syvaza.r.client;

import org.syvaza.r.server.RestfulRServices;

public interface CurrentEngineChangeListener {
  public void currentEngineChanged(RestfulRServices oldCurrentEngine,  RestfulRServices newCurrentEngine) ;

  public void currentEngineReconnected();

}
