/*
 * Declares an empty class with no fields, constructors or methods.
 */
package org.syvaza.r.client;

public class ElasticEventsClient2 {}
