package org.syvaza.r.client;

import java.util.Properties;

/**
 * EventListener provides an interface to handle notifications that are sent from the Portal to the client.
 * 
 */
public interface EventListener {

  /**
   * The method that is called to process the notifications/events. Each event is represented as a {@code Properties} object that holds the event fields.
   * 
   * @param events Array of {@code Properties} objects, where each {@code Properties} object
   * stands for a single event.
   */
  public void handleEvents(Properties[] events) throws Exception;
}
