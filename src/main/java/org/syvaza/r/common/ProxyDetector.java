/*
 * Finds the proxy configured for a URI in the system or browser settings and returns it as an
 * Apache HttpHost, or null when the connection is direct or nothing is found. It chooses
 * proxy-search strategies by operating system, asks the resulting ProxySelector about the URI, and
 * uses only the first proxy returned.
 */
package org.syvaza.r.common;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.PlatformUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpHost;

public abstract class ProxyDetector {
	
	public static HttpHost getProxy(URI uri)  {
		try {
        ProxySearch proxySearch = new ProxySearch();

        // Strategies are added in the order listed for each platform; any other platform uses the
        // OS default alone.
        if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.WIN) {
        	proxySearch.addStrategy(ProxySearch.Strategy.IE);
        	proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
        	proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        } else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.LINUX) {
        	proxySearch.addStrategy(ProxySearch.Strategy.GNOME);
        	proxySearch.addStrategy(ProxySearch.Strategy.KDE);
        	proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
        } else if (PlatformUtil.getCurrentPlattform() == PlatformUtil.Platform.MAC_OS) {
        	proxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
        	proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        	proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        } else {
        	proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        }

		ProxySelector proxySelector = proxySearch.getProxySelector();
		if (proxySelector==null) return null;
		List<Proxy> list = proxySelector.select(uri);
		if (list==null || list.size()==0) return null;
		// A first entry of type DIRECT means no proxy, so the method returns null, as it does for
		// an empty list.
		if (list.get(0).type()==Proxy.Type.DIRECT) return null;
		
		// The cast expects a socket address; any exception during the search is printed and the
		// method returns null.
		InetSocketAddress addr = (InetSocketAddress) list.get(0).address();
		
		return new HttpHost(addr.getHostName(), addr.getPort());
		}catch (Exception e) {e.printStackTrace(); }
		return null;
	}

}
