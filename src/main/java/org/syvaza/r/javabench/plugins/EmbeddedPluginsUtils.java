/*
 * Looks up resources bundled beside this class, such as the two plugin archives named below,
 * through Class.getResource, so a name without a leading slash resolves against this class's
 * package.
 */
package org.syvaza.r.javabench.plugins;

import java.io.InputStream;

public abstract class EmbeddedPluginsUtils {
		
		public static final String EMBEDDED_JDNS = "djnsplugin.zip";
		public static final String EMBEDDED_JED = "jedplugin.zip";

		public static boolean isResourceAvailable(String resourceName) {
			boolean resourceAvailable = EmbeddedPluginsUtils.class.getResource(resourceName)!=null;
			System.out.println("!! isResourceAvailable "+resourceName+"->"+resourceAvailable);
			return resourceAvailable;
		}

		/**
		 * Null when the resource is absent; the caller closes the stream.
		 */
		public static InputStream getResourceStream(String resourceName) {
			return EmbeddedPluginsUtils.class.getResourceAsStream(resourceName);
		}
				
	}
