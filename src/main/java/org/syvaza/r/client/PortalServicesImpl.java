/*
 * Logs on to a web portal by scraping its logon form, then uses one cookie-keeping HTTP client to
 * fetch XML lists of pending actions and of engines. The constructor sets up the client (user
 * agent, an optional proxy from system properties, an https scheme) and calls relogin. It then
 * starts a poller thread that calls getEvents about every half second and passes each batch to a
 * snapshot of the registered listeners. getEvents and listEngines follow the same steps: send a
 * GET, detect the logon page by a marker string, relogin and retry, otherwise parse the XML and
 * fail on an error root. dispose signs out, shuts down the connection manager, and stops and joins
 * the poller.
 */
package org.syvaza.r.client;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.syvaza.r.common.Engine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of a client-side service proxy Interface
 * 
 */
public class PortalServicesImpl implements PortalServices {

	/**
	 * Text whose presence in a response body means the portal served its logon page instead of the
	 * requested data. It triggers a relogin in the fetch methods, and after posting credentials it
	 * means they were rejected.
	 */
	private    static final String LOGINPAGEMARKER="XYZABABBANAEEZDSJJSQKQLDDHSBSDCXXCNX";
	
	private String portalUrl;
	
	private String portalLogin;
	private String portalPassword;
	
	
    private org.apache.http.impl.client.DefaultHttpClient client;
    
    /**
     * Session identifier that relogin reads from a form field of DefaultBench.aspx; it is sent as
     * the uid query parameter on every poll.
     */
    private String UID=null;
    
    private   Thread poller;
    /**
     * Volatile so the poller thread sees the write made by dispose without locking; the loop
     * checks it at the top of each cycle and again before sleeping.
     */
    private   volatile boolean stop=false;
    
	/**
	 * Guarded by synchronizing on the list itself, both in add/remove and in the poller's
	 * snapshot.
	 */
	private  ArrayList<PortalEventListener> eventListners= new ArrayList<PortalEventListener>();
    
    public PortalServicesImpl(String url, String portalLogin, String portalPassword) throws BadPortalLoginOrPassword,Exception {

    	this.portalUrl=url.endsWith("/")?url:url+"/";
    	
    	this.portalLogin=portalLogin;
    	this.portalPassword=portalPassword;
    	
    	
      	// A thread-safe connection manager is used because the poller thread and caller threads
      	// send requests through this same client at the same time. The client also holds the
      	// session cookies that relogin obtains.
      	client = new org.apache.http.impl.client.DefaultHttpClient(new org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager());
    	
    	client.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.9.1.4) Gecko/20091016 Firefox/3.5.4 (.NET CLR 3.5.30729)");
    	
    	
    	// The proxy comes from the standard JVM proxy properties. If http.proxyPort is missing or
    	// not a number, parseInt throws inside the try, the error is printed, and no proxy route
    	// is set.
    	if (System.getProperty("http.proxyHost")!=null && !"".equals(System.getProperty("http.proxyHost"))) {
    		try {
    			client.getParams().setParameter(org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY, new org.apache.http.HttpHost( System.getProperty("http.proxyHost") , Integer.parseInt(System.getProperty("http.proxyPort"))));
    		} catch(Exception e) {e.printStackTrace();}
    		
    		
    		if (System.getProperty("http.proxyUser")!=null && !"".equals(System.getProperty("http.proxyUser"))) {
    			// Proxy credentials are scoped to the proxy host and port; a missing proxy
    			// password is sent as an empty string.
    			client.getCredentialsProvider().setCredentials( new  org.apache.http.auth.AuthScope(System.getProperty("http.proxyHost") , Integer.parseInt(System.getProperty("http.proxyPort"))),  new org.apache.http.auth.UsernamePasswordCredentials(System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword")==null?"":System.getProperty("http.proxyPassword")  ));
    		}
    	}
        
    	

    	// Registers https on port 443 with the library's default SSL socket factory.
    	org.apache.http.conn.scheme.Scheme scheme = new org.apache.http.conn.scheme.Scheme("https", 443, org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory());

        client.getConnectionManager().getSchemeRegistry().register(scheme);
     
        
        
        // If logon fails, the connection manager is shut down before the exception is rethrown, so
        // a failed constructor never starts the poller.
        try {relogin();} catch (Exception e) {client.getConnectionManager().shutdown(); throw e;}
        
     	
     	poller=new Thread(new Runnable() {
			public void run() {
				while (!stop) {
					try {
						// The listeners are called even when the returned list is empty.
						ArrayList<Properties> events = getEvents(0);
						// Copying under the lock means listeners run without the lock held, and
						// add/remove calls made during dispatch do not disturb the loop.
						PortalEventListener[] listeners; synchronized (eventListners) {listeners=eventListners.toArray(new PortalEventListener[0]);}
						for (PortalEventListener listener: listeners) {
							try {
							// Each listener is guarded on its own, so one that throws does not
							// stop the others from getting the batch.
							listener.handlePortalEvents(events);
							} catch(Exception e) {e.printStackTrace();}
						}
					} catch(Exception e) {
						// Network, parse and portal errors from getEvents are printed, and the
						// loop tries again after the sleep.
						e.printStackTrace();
					}
					// Skips the sleep when dispose set stop during this cycle, which shortens the
					// join.
					if (stop) break;
					try {
						Thread.sleep(500);
					} catch(Exception e ) {e.printStackTrace();}
				}
			}
		});
     	poller.start();

    }
    
	// XML parser factory with external entities and DTD loading disabled
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	// Polls the portal for pending actions, logging on again when the session was lost
	@SuppressWarnings("unchecked")
	public ArrayList<Properties> getEvents(int timeout) throws Exception {
	    					
	    	ArrayList<Properties> result= new ArrayList<Properties>();
		    
	    	HttpEntity entity;
		    // The loop repeats only through the continue after a relogin; every other path ends in
		    // break or a throw.
		    while (true) {
		    	HttpGet get = new HttpGet(portalUrl+"PortalActionsPoller.ashx?uid="+UID);
	
		    	entity=null;
			    	try {			    		
			    		entity=client.execute(get).getEntity();
			    		
						// The body is read fully once, so the same bytes can be scanned as text
						// for the marker and also parsed as XML.
						byte[] bytes = EntityUtils.toByteArray(entity);
						
						String content = new String(bytes,"UTF-8");
			
						// relogin throws BadPortalLoginOrPassword if the credentials are rejected,
						// and that passes through the catch below to the caller.
						if (content.indexOf(LOGINPAGEMARKER)!=-1) { System.out.println("! Not Logged On"); relogin(); continue;}
						
			    		Document doc=newDocumentBuilderFactory().newDocumentBuilder().parse( new ByteArrayInputStream( bytes ));
		
			    		// A root element named error means the portal reported a failure, which is
			    		// turned into a generic exception.
			    		if (doc.getDocumentElement().getNodeName().equals("error")) {
			    			throw new Exception("Portal Internal Error");
			    		}
			    		
			    		
			    		// Each paction element, found at any depth and in document order, becomes
			    		// a Properties object with one entry per attribute; for example <paction
			    		// type="x" id="7"/> gives {type=x, id=7}.
			    		NodeList paNodes = doc.getElementsByTagName("paction");
			    		for (int i = 0; i <paNodes.getLength(); i++) {
			    			Element actionNode = (Element)paNodes.item(i);
			    			Properties props = new Properties();
			    			for (int j = 0; j < actionNode.getAttributes().getLength(); j++) {
			    				props.put(actionNode.getAttributes().item(j).getNodeName(), actionNode.getAttributes().item(j).getNodeValue());
			    			}
			    			result.add(props);
			    		}
			    		
			    	} catch(Exception e) {
			    		e.printStackTrace();
			    		throw(e);
			    	} finally {
			           try {
			        	   // Closing the content stream hands the connection back to the pooled
			        	   // manager; failures here are only printed.
			        	   entity.getContent().close();
			           } catch(Exception e) {e.printStackTrace();}
			    	}
			    	
			    	
					break;
		    }
		    
		    return result;
	}
    
	
	@SuppressWarnings("unchecked")
	public ArrayList<Engine> listEngines(boolean includePrivate,boolean includeStarting,boolean includeShared,boolean includePublic, String instanceFilter, String nameFilter, String poolFilter,boolean validate, boolean ping)		throws Exception {

		ArrayList<Engine> result= new ArrayList<Engine>();
	    
    	
    	HttpEntity entity;
    	while (true) {
    		
    		// Null filters are sent as empty parameter values, and non-null ones are URL-encoded
    		// as UTF-8, so "my pool" becomes "my+pool". Boolean flags are sent as true or false.
    		HttpGet get = new HttpGet(portalUrl+"ListEngines.ashx?"+
    							"validate="+validate+"&ping="+ping+
    							"&includeprivate="+includePrivate+"&includestarting="+includeStarting+"&includeshared="+includeShared+"&includepublic="+includePublic+
    							"&instancefilter="+(instanceFilter==null?"":URLEncoder.encode(instanceFilter,"UTF-8"))+"&namefilter="+(nameFilter==null?"":URLEncoder.encode(nameFilter,"UTF-8"))+"&poolfilter="+(poolFilter==null?"":URLEncoder.encode(poolFilter,"UTF-8")));
		    	
    		entity = null;
	    	try {
	    		entity=client.execute(get).getEntity();

				byte[] bytes = EntityUtils.toByteArray(entity);
				
				String content = new String(bytes,"UTF-8");
	
				if (content.indexOf(LOGINPAGEMARKER)!=-1) { System.out.println("! Not Logged On"); relogin(); continue;}
				
	    		Document doc=newDocumentBuilderFactory().newDocumentBuilder().parse( new ByteArrayInputStream( bytes ));
	
	    		if (doc.getDocumentElement().getNodeName().equals("error")) {
	    			throw new Exception("Portal Internal Error");
	    		}
	    		
	    		
	    		NodeList engineNodes = doc.getElementsByTagName("engine");
	    		for (int i = 0; i <engineNodes.getLength(); i++) {
	    			
	    			// Under DOM rules, getAttribute returns an empty string for an absent
	    			// attribute, so each value passed to Engine is a string even when the element
	    			// lacks that attribute.
	    			String instanceId = ((Element)engineNodes.item(i)).getAttribute("instanceId");
	    			String instanceLabel = ((Element)engineNodes.item(i)).getAttribute("instanceLabel");
	    			String restfulUrl = ((Element)engineNodes.item(i)).getAttribute("restfulUrl");
	    			String login= ((Element)engineNodes.item(i)).getAttribute("login");
	    			String password= ((Element)engineNodes.item(i)).getAttribute("password");
	    			
	    			String name= ((Element)engineNodes.item(i)).getAttribute("name");
	    			String vmUID= ((Element)engineNodes.item(i)).getAttribute("vmuid");
	    			String rVersion= ((Element)engineNodes.item(i)).getAttribute("rVersion");
	    			String javaVersion= ((Element)engineNodes.item(i)).getAttribute("javaVersion");
	    			String osName= ((Element)engineNodes.item(i)).getAttribute("osName");
	    			String osVersion= ((Element)engineNodes.item(i)).getAttribute("osVersion");
	    			String osArch= ((Element)engineNodes.item(i)).getAttribute("osArch");
	    			String memoryMin= ((Element)engineNodes.item(i)).getAttribute("memoryMin");
	    			String memoryMax= ((Element)engineNodes.item(i)).getAttribute("memoryMax");
	    			String volumeId= ((Element)engineNodes.item(i)).getAttribute("volumeId");
	    			String instanceType= ((Element)engineNodes.item(i)).getAttribute("instanceType");
	    			String availabilityZone= ((Element)engineNodes.item(i)).getAttribute("availabilityZone");
	    			String imageId= ((Element)engineNodes.item(i)).getAttribute("imageId");
	    			String shareWith= ((Element)engineNodes.item(i)).getAttribute("shareWith");
	    			String anonymousShareWith= ((Element)engineNodes.item(i)).getAttribute("anonymousShareWith");
	    			String poolName = ((Element)engineNodes.item(i)).getAttribute("poolName");
	    			String poolPassword = ((Element)engineNodes.item(i)).getAttribute("poolPassword");
	    			
	    			// The argument order must match the Engine constructor's parameter order.
	    			result.add(new Engine(instanceId, instanceLabel, restfulUrl, login, password, name, vmUID, rVersion, javaVersion, osName, osVersion, osArch, memoryMin, memoryMax, volumeId, instanceType, availabilityZone, imageId, shareWith, anonymousShareWith, poolName, poolPassword));
	    		}
	    		
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    		throw(e);
	    	} finally {
	           try {
	        	   entity.getContent().close();
	           } catch(Exception e) {e.printStackTrace();}
	    	}
	    	
	    	break;
    	}
		    
		    return result;
	}
	
	
	
	
 	
 	
	/**
	 * Walks the subtree depth-first and puts each named input tag's name and value into m. A later
	 * input with the same name overwrites an earlier one, and inputs without a name are skipped.
	 */
	static void  explore(org.htmlparser.Node e, HashMap<String, String> m) {
		org.htmlparser.util.NodeList list=e.getChildren();
		if (list!=null) {
			for (int i=0;i<list.size() ;++i) {
				org.htmlparser.Node  child=list.elementAt(i);
				
				if (child instanceof org.htmlparser.tags.InputTag) {
					org.htmlparser.tags.InputTag t=(org.htmlparser.tags.InputTag)child;
					if (t.getAttribute("name")!=null) m.put(t.getAttribute("name"), t.getAttribute("value"));
				}
				
				explore(child, m);
			}
		}
	}

	
	
	
	
	
	
    /**
     * Sends three requests in order, linked by the client's cookies: a GET of logon.aspx to
     * collect the form's fields, a POST of those fields with the credentials to the form's action,
     * and a GET of DefaultBench.aspx to read UID.
     */
    private void relogin() throws BadPortalLoginOrPassword,Exception
    		 {
    	HttpEntity entity;
		String html=null;
    	
		// fetch  fields
		
    	HttpGet get = new HttpGet(portalUrl+"logon.aspx");
    	
        try {
			entity=client.execute(get).getEntity();
			if ( entity != null) html=EntityUtils.toString(entity);
        } catch(Exception e) {
        	e.printStackTrace();
        	throw e;
        }

		HashMap<String, String> m = new HashMap<String, String> ();
		

		
		org.htmlparser.Parser parser = new org.htmlparser.Parser(html);
		// Takes the first FORM element on the page; its input fields, hidden ones included, become
		// the posted values.
		org.htmlparser.Node e = parser.extractAllNodesThatMatch(new org.htmlparser.filters.TagNameFilter("FORM")).elementAt(0);
		explore(e, m);
		
		// insert login/password 
		m.put("txtUserPass", portalPassword);
	   	m.put("txtUserName", portalLogin);
	   	// The AUTOCONNECT field is removed, so it is not included in the posted form.
	   	m.remove("AUTOCONNECT");
		
	   	
	   	// post and check response
	   	
	   	HttpPost post = new HttpPost(portalUrl+((org.htmlparser.tags.FormTag)e).getAttribute("action"));
        List<NameValuePair> fields=new ArrayList<NameValuePair>();
        
        // The fields follow HashMap iteration order, so their order in the request body is not
        // fixed.
        for(String fieldName : m.keySet()) {
        	fields.add(new BasicNameValuePair(fieldName,m.get(fieldName)));
        }
        
        
    	post.setEntity(new UrlEncodedFormEntity(fields,"UTF-8"));
       
        entity=null;
        try {
			entity=client.execute(post).getEntity();
			if ( entity != null) html=EntityUtils.toString(entity);

			   
	        // If the logon marker is still in the page after the post, the credentials were
	        // refused.
	        if (html.indexOf(LOGINPAGEMARKER)!=-1) throw new BadPortalLoginOrPassword();
			  
        } finally {
	        try {
	        	entity.getContent().close();
	        } catch(Exception e1) {e1.printStackTrace();}			        	
        }
        
        
    
	    // Fetch  Engine List Page (for user session data)
	    
        get = new HttpGet(portalUrl+"DefaultBench.aspx");
	    entity=null;
        try {
        	entity=client.execute(get).getEntity();
        	if ( entity != null) html=EntityUtils.toString(entity);
        	
			// A new map is used so that fields from the logon form cannot supply UID.
			m = new HashMap<String, String> ();
	
			
			parser = new org.htmlparser.Parser(html);
			e = (org.htmlparser.tags.FormTag) parser.extractAllNodesThatMatch(new org.htmlparser.filters.TagNameFilter("FORM")).elementAt(0);
			explore(e, m);
			
			UID=m.get("UID");
			
        } catch(Exception e1) {
        	// Errors on this page are only printed, so relogin can return normally while UID keeps
        	// its previous value or is null.
        	e1.printStackTrace();
        }   finally {
	        try {
	        	entity.getContent().close();
	        } catch(Exception e1) {e1.printStackTrace();}			        	
        }
	    
	    
	}
    
    
	/**
	 * First signs out, then shuts down the connections, then sets stop and waits for the poller. A
	 * request the poller has in flight may fail once the manager is shut down; that error is
	 * printed, and the thread then sees stop and exits.
	 */
	public void dispose() {
		
		HttpGet get = new HttpGet(portalUrl+"SignOut.ashx");
	   	try {
	   		client.execute(get);
		} catch(Exception e) {
			e.printStackTrace();
		} 
		
		try {
			client.getConnectionManager().shutdown();
		} catch(Exception e) {
			e.printStackTrace();
		} 
		
		
		stop=true;
		try {
			poller.join();
		} catch(Exception e) {
			e.printStackTrace();
		} 

	}
    
	/**
	 * Demo run against a local portal: one thread polls and prints events every three seconds,
	 * while the main thread lists engines.
	 */
	public static void main(String args[]) throws Exception {
		
		PortalServicesImpl portal=new PortalServicesImpl("http://localhost:50361/", "demo-user", "<portal-password>");
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						ArrayList<Properties> events = portal.getEvents(0);
						System.out.println(events); 
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(3000);
					} catch(Exception e ) {e.printStackTrace();}
				}
			}
		}).start();

		// Includes private and starting engines but not shared or public ones, applies no filters,
		// and asks the portal to validate and ping each engine.
		ArrayList<Engine> l=portal.listEngines(true, true, false, false, null, null, null,true,true);
		System.out.println(l);
		
	}

	public void addEventListener(PortalEventListener listener) { synchronized (eventListners) {eventListners.add(listener);} }
	
	public void removeEventListener(PortalEventListener listener) { synchronized (eventListners) {eventListners.remove(listener);} }
	
	/**
	 * Returns the backing list itself rather than a snapshot copy.
	 */
	public ArrayList<PortalEventListener> getEventListeners() { return eventListners; }

}
