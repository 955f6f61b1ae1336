/*
 * A client for a remote engine server that turns each RestfulRServices call into a REST request
 * through one shared RestfulInstanceServices helper. Most methods follow the same steps: throw
 * DisposedException once disposed, put string arguments into a parameter map, then call the helper
 * with the action name and this instance as the SessionHolder, reading the reply as a DOM
 * document, a Java object or raw bytes. The constructor can log on and keep the session string
 * that later requests and the event channels use. Events arrive in one of three ways: by polling
 * XML, through a blocking HTTP stream of serialized Properties arrays, or through a websocket
 * client. File transfer uses separate FTP or FTPS connections that log in with the REST
 * credentials and work under the engine home directory.
 */
package org.syvaza.r.client;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPFile;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.syvaza.r.common.RestUtils;
import org.syvaza.r.server.Disposable;
import org.syvaza.r.server.DisposedException;
import org.syvaza.r.server.FileDescription;
import org.syvaza.r.server.RestfulInstanceServices;
import org.syvaza.r.server.RestfulRServices;
import org.syvaza.r.server.StopInterface;
import org.syvaza.r.server.StopInterfaceHolder;
import org.syvaza.r.server.http.frontend.NotLoggedInException;
import org.syvaza.r.server.http.frontend.TunnelingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The instance state is shared by all calls: the URL, credentials and options are fixed at
 * construction, and _session can be replaced by renewSession or setSession. The disposed flag
 * turns nearly every later remote call into a DisposedException. The two copy-on-write lists let
 * another thread reach the open event stream and abort it.
 */
public class RestfulRServicesImpl implements RestfulRServices,Disposable,SessionHolder {
	private String _url;
	private String _login;
	private String _password;
	private String _session;
	/**
	 * The raw options are kept so renewSession can log on again with the same values the
	 * constructor sent.
	 */
	private String[] _options;
	/**
	 * Built once in the constructor and only handed out by getMakeRLExpression; later session
	 * changes do not alter it.
	 */
	private String _makeRLExpression;
	/**
	 * Set only by dispose and never cleared, so a disposed instance cannot be reused.
	 */
	private boolean disposed=false;
	
	/**
	 * A local key-value store used only by getProperty and setProperty; it is never sent to the
	 * server.
	 */
	private HashMap<String, Object> props = new HashMap<String, Object>();  

	private String _ftpHost;
	private String _ftpLogin;
	private String _ftpPassword;
	/**
	 * Null means the port has not been fetched yet; the FTP helpers ask the server once and cache
	 * the answer in these fields for the rest of the instance's life.
	 */
	private Integer _ftpPort=null;
	private Integer _ftpsPort=null;
	
	private RKit _rgui;
	private RestfulInstanceServices _services;
	
	/**
	 * True only when the URL protocol is exactly "https"; it picks wss or ws for the websocket URL
	 * and is returned by isSSLEnabled.
	 */
	private boolean _sslEnabled;
	
	/**
	 * Open event streams and their HTTP requests, registered by startEventsListenerLoop so
	 * stopEventsListenerLoop, called from another thread, can close or abort them. Copy-on-write
	 * lists let the stop loop iterate while the listener removes its own entries.
	 */
	CopyOnWriteArrayList<ObjectInputStream> oisList = new CopyOnWriteArrayList<ObjectInputStream>();
	CopyOnWriteArrayList<HttpGet> eventsListenerConnectionList = new CopyOnWriteArrayList<HttpGet>();
	
	/**
	 * The shorter constructors all delegate to the six-argument one: registerToServer defaults to
	 * true and rgui to null.
	 */
	public RestfulRServicesImpl(String url, String login, String password, String[] options) throws Exception {
		this(url,login,password,options,true,null);
	}
	public RestfulRServicesImpl(String url, String login, String password, String[] options,boolean registerToServer) throws Exception {
		this(url,login,password,options,registerToServer,null);
	}
	public RestfulRServicesImpl(String url, String login, String password, String[] options, RKit rgui) throws Exception {
		this(url,login,password,options,true,rgui);
	}
	/**
	 * A malformed url makes new URL throw before any logon. When registerToServer is false,
	 * _session stays null until setSession or renewSession sets it, and calls that need a session,
	 * such as getWebSocketUrl, fail until then.
	 */
	public RestfulRServicesImpl(String url, String login, String password, String[] options,boolean registerToServer, RKit rgui) throws Exception {
		
		
		this._rgui=rgui;
		this._services=new RestfulInstanceServices(rgui);
		this._url=url;
		this._login=login;
		this._password=password;
		this._options=options;
		
		// Read once here; a scheme change needs a new instance.
		this._sslEnabled="https".equals(new URL(_url).getProtocol());

		
		// Options are parsed as key=value and split at the first '=', so "a=b=c" gives key "a" and
		// value "b=c". Empty entries and entries without '=' are skipped, and a repeated key keeps
		// its last value.
		HashMap<String,String> hmOptions = new HashMap<String,String>();
		if (options!=null) {
			for (int i=0;i<options.length;++i) {
				if (!"".equals(options[i])) {
					int equalPos = options[i].indexOf('=');
					if (equalPos!=-1) hmOptions.put(options[i].substring(0, equalPos),options[i].substring(equalPos+1));
				}
			}
		}
		// The url, login and password are pasted between single quotes unchanged. A missing
		// privatename becomes the text null through string concatenation, and the vmuid clause
		// appears only when vmuid is present and non-empty. For example, options {"privatename=p"}
		// end the string with name='p' )", while adding "vmuid=v" inserts ,vmuid='v' before the
		// closing parenthesis.
		this._makeRLExpression="www.connect(url='"+url+"',login='"+login+"', password='"+password+"',name='"+hmOptions.get("privatename")+"'"+((hmOptions.get("vmuid")==null || "".equals(hmOptions.get("vmuid")))?"":",vmuid='"+hmOptions.get("vmuid")+"'")+" )";
		
		// FTP and FTPS connect to the same host as the REST URL and reuse its login and password,
		// so no separate FTP credentials exist.
		this._ftpHost=new URL(_url).getHost();
		this._ftpLogin=_login;
		this._ftpPassword=_password;

		
		// The options go to the server unparsed; the map built above only feeds the expression
		// string.
		if (registerToServer) _session=_services.logOn(_url,null, _login,_password, options);
	}
	
	/**
	 * Delegates directly to the helper, so the timeouts apply to every later REST call made
	 * through it.
	 */
	public void setTimeouts(int connectTimeoutMS, int readTimeoutMS) {
		_services.setTimeouts(connectTimeoutMS, readTimeoutMS);
	}
	

	
	/**
	 * Unlike most calls, ping does not check the disposed flag and does not pass the session
	 * holder.
	 */
	public void ping() throws Exception {
		_services.ping(_url);
	}
	
	/**
	 * Closing the stream makes the blocked readObject in startEventsListenerLoop fail, and
	 * aborting the request ends the HTTP exchange, so the listener loop leaves through its finally
	 * blocks. Each failure is printed and the next item is still handled.
	 */
	public void stopEventsListenerLoop() {
		for (ObjectInputStream ois : oisList) {
			try {ois.close();} catch (Exception e) {e.printStackTrace();}
		}
		for (HttpGet httpget : eventsListenerConnectionList) {
			try {httpget.abort();} catch (Exception e) {e.printStackTrace();}
		}
		
		System.out.println("stopEventsListenerLoop DONE");
	}
	
	/**
	 * Each of the three steps has its own try block so a failure in logoff or in stopping the
	 * listener still lets the helper be disposed.
	 */
	public void dispose() {
		// Set first so concurrent or later calls see the instance as disposed before teardown
		// starts.
		disposed=true;
		try {
		_services.logOff(_url, _session);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stopEventsListenerLoop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			_services.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * console and source send the text under "expression" or "script" to the matching action and
	 * ignore the reply document; the callRestAndGetDom call throws if the request fails.
	 */
	@Override
	public void console(String expr) throws Exception {
		// The guard repeated in almost every method: after dispose no request is sent and
		// DisposedException is thrown instead.
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		_services.callRestAndGetDom(_url, this, "console", params,true);
	}

	@Override
	public void source(String script) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		_services.callRestAndGetDom(_url, this, "source", params,true);
	}
	
	@Override
	public String getStatus() throws Exception {
		if (disposed) throw new DisposedException();
		// Status-like replies carry their answer in the root element's value attribute;
		// getAttribute returns an empty string when the attribute is absent.
		return _services.callRestAndGetDom(_url, this, "status", null,false).getDocumentElement().getAttribute("value");
	}

	@Override
	public void console(String expr, String user, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		// pnames and pvalues are parallel comma lists matched by position. Here the user argument
		// fills the deviceName slot, so sourceUID "u1" and user "d" give pvalues "u1,d". A null
		// value becomes the text null, and a value that itself contains a comma would shift every
		// later position.
		params.put("pnames", "originatorUID,deviceName");
		params.put("pvalues",sourceUID+","+user);
		_services.callRestAndGetDom(_url, this, "console", params,true);
		
	}
	@Override
	public void console(String expr, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		// Four slots in the same order as pnames, e.g. "u1,dev,sheet,panel" for originatorUID,
		// deviceName, sheetName and panelName.
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "console", params,true);
		
	}	
	@Override
	public void source(String script, String user, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("pnames", "originatorUID,deviceName");
		params.put("pvalues",sourceUID+","+user);
		_services.callRestAndGetDom(_url, this, "source", params,true);
	}
	/**
	 * Runs a pre-script, a script and then an expression in one request and returns the
	 * expression's value through callRestAndGetObjectJava. scriptName rides in the fifth pvalues
	 * slot rather than as its own parameter.
	 */
	@Override
	public Object sourceAndGetObjectJava(String script, String scriptName, String preScript, String expression, boolean convert, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("prescript", preScript);
		params.put("expression", expression);
		params.put("convert", convert?"true":"false");
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName,scriptName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName+","+scriptName);
		return _services.callRestAndGetObjectJava(_url, this, "sourceAndGetObjectJava", params,false);
	}
	
	@Override
	public void source(String script, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "source", params,true);
	}
	

	
	@Override
	public Object getObject(String expr, boolean convert) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		// Appending to "" turns the boolean into "true" or "false".
		params.put("convert", convert+"");
		return _services.callRestAndGetObject(_url, this, "getObject", params,false);
	}
	
	@Override
	public Object getObjectJava(String expr, boolean convert) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		params.put("convert", convert+"");
		return _services.callRestAndGetObjectJava(_url, this, "getObjectJava", params,false);
	}
	

	
	@Override
	public String getObjectCsv(String expr) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		return _services.callRestAndGetDom(_url, this, "getObjectCsv", params,false).getDocumentElement().getAttribute("value");
	}
	
	@Override
	public String getObjectJson(String expr) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		return _services.callRestAndGetDom(_url, this, "getObjectJson", params,false).getDocumentElement().getAttribute("value");
	}

	@Override
	public void putObject(Object o, String symbol) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pnames", "");
		params.put("pvalues","");
		params.put("assignto", symbol);
	      // XMLEncoder writes the object as bean XML into the in-memory buffer. close must run
	      // before toByteArray, because it writes the closing tags and flushes the
	      // BufferedOutputStream; without it the captured bytes would be incomplete.
	      ByteArrayOutputStream baos=new ByteArrayOutputStream();
	      XMLEncoder enc=new XMLEncoder(new BufferedOutputStream(baos));
	      enc.writeObject(o);
	      enc.close();
		// The XML bytes are decoded as UTF-8, the encoding XMLEncoder uses by default, so the text
		// matches what was written.
		params.put("object",new String(baos.toByteArray(),"UTF-8"));		

		_services.callRestAndGetDom(_url, this, "putObject", params,true);
	}
	/**
	 * Unlike the XML variants, this overload uses Java serialization, so the object must be
	 * Serializable. The bytes are Base64-encoded into the objectHex parameter and sent to the
	 * putObjectHex action.
	 */
	@Override
	public void putObject(Object o, String symbol, String deviceName, String sheetName, String panelName, String originatorUID) throws Exception {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",originatorUID+","+deviceName+","+sheetName+","+panelName);
		params.put("assignto", symbol);
	    ByteArrayOutputStream baos=new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(o);
	    oos.close();
		// Base64 output is plain ASCII, so decoding it with the platform charset keeps it intact.
		params.put("objectHex", new String(Base64.encodeBase64(baos.toByteArray())));		
	
		_services.callRestAndGetDom(_url, this, "putObjectHex", params,true);
	}

	
	@Override
	public void putObject(Object o, String symbol, String ownerUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pnames", "originatorUID");
		params.put("pvalues",ownerUID);
		params.put("assignto", symbol);
	      ByteArrayOutputStream baos=new ByteArrayOutputStream();
	      XMLEncoder enc=new XMLEncoder(new BufferedOutputStream(baos));
	      enc.writeObject(o);
	      enc.close();
		params.put("object", new String(baos.toByteArray(),"UTF-8"));		

		_services.callRestAndGetDom(_url, this, "putObject", params,true);
	}
	
	@Override
	public void putObjectCsv(String csv, String convert, String symbol) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("assignto", symbol);
		params.put("convertto", convert);
		params.put("csv", csv);
		_services.callRestAndGetDom(_url, this, "putObjectCsv", params,true);
	}
	
	@Override
	public void putObjectJson(String json, String symbol) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("assignto", symbol);
		params.put("json", json);
		_services.callRestAndGetDom(_url, this, "putObjectJson", params,true);
	}
	
	@Override
	public void evaluate(String expr, int n) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		// n travels as a decimal string, e.g. 3 becomes "3".
		params.put("n",""+n);
		_services.callRestAndGetDom(_url, this, "evaluate", params,true);
	}

	@Override
	public byte[] getDeviceJpeg(String deviceName) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("devicename", deviceName);
		params.put("binary", "true");

		// Binary replies come back as raw bytes and are not parsed as XML.
		return _services.callRestAndGetBinary(_url, this, "getDeviceJpeg", params,false);
	}
	
	@Override
	public byte[] getDeviceImage(String deviceName, String format, boolean includeLayer, boolean includeRg, boolean includeSvg, boolean includeAnnotation, boolean includeWhiteboardAnnotation, boolean includePostit) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("devicename", deviceName);
		params.put("format", format);
		// Each flag becomes "true" or "false", one parameter per layer the server should include
		// in the image.
		params.put("includeLayer", ""+includeLayer);
		params.put("includeRg", ""+includeRg);
		params.put("includeSvg", ""+includeSvg);
		params.put("includeAnnotation", ""+includeAnnotation);
		params.put("includeWhiteboardAnnotation", ""+includeWhiteboardAnnotation);
		params.put("includePostit", ""+includePostit);

		return _services.callRestAndGetBinary(_url, this, "getDeviceImage", params,false);
	}

	@Override
	public void assignDeviceImage(String deviceName, String format, boolean includeLayer, boolean includeRg, boolean includeSvg, boolean includeAnnotation, boolean includeWhiteboardAnnotation, boolean includePostit, String varname) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("devicename", deviceName);
		params.put("format", format);
		params.put("includeLayer", ""+includeLayer);
		params.put("includeRg", ""+includeRg);
		params.put("includeSvg", ""+includeSvg);
		params.put("includeAnnotation", ""+includeAnnotation);
		params.put("includeWhiteboardAnnotation", ""+includeWhiteboardAnnotation);
		params.put("includePostit", ""+includePostit);
		params.put("var", varname);

		// The assign variant sends the same options plus var, so the server keeps the image in
		// that variable instead of returning bytes.
		_services.callRestAndGetDom(_url, this, "assignDeviceImage", params,false);
	}
	
	@Override
	public byte[] getResizedDeviceJpeg(String deviceName, int width, int height) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("devicename", deviceName);
		params.put("width", ""+width);
		params.put("height", ""+height);
		params.put("binary", "true");
		return _services.callRestAndGetBinary(_url, this, "getResizedDeviceJpeg", params,false);
	}
	@Override
	public void assignResizedDeviceJpeg(String deviceName, int width, int height, String symbol) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("devicename", deviceName);
		params.put("width", ""+width);
		params.put("height", ""+height);
		params.put("var", symbol);
		_services.callRestAndGetDom(_url, this, "assignResizedDeviceJpeg", params,false);
	}
	@Override
	public byte[] getRHelpFile(String uri) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("uri",uri);
		return _services.callRestAndGetBinary(_url, this, "getRHelpFile", params,false);
	}

	@Override
	public byte[] getDevicePdf(String deviceName) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("devicename", deviceName);
		params.put("binary", "true");

		return _services.callRestAndGetBinary(_url, this, "getDevicePdf", params,false);
	}
	
	@Override
	public void evaluate(String expr, int n, String user, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		params.put("n",""+n);
		params.put("pnames", "originatorUID,deviceName");
		params.put("pvalues",sourceUID+","+user);
		_services.callRestAndGetDom(_url, this, "evaluate", params,true);
	}
	
	@Override
	public void evaluate(String expr, int n, String user, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		params.put("n",""+n);
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+user+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "evaluate", params,true);
	}
	

	/**
	 * The server answers with one comma-separated value attribute, which RestUtils.asArrayList
	 * splits into the returned list.
	 */
	@Override
	public ArrayList<String> listDevices() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return RestUtils.asArrayList(_services.callRestAndGetDom(_url, this, "listDevices", params,true).getDocumentElement().getAttribute("value"),",");		
	}
	
	@Override
	public ArrayList<String> listSpreadsheets() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return RestUtils.asArrayList(_services.callRestAndGetDom(_url, this, "listSpreadsheets", params,true).getDocumentElement().getAttribute("value"),",");		
	}
	
	@Override
	public ArrayList<String> listPanels() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return RestUtils.asArrayList(_services.callRestAndGetDom(_url, this, "listPanels", params,true).getDocumentElement().getAttribute("value"),",");		
	}
	
	@Override
	public String spreadsheetToString(String sheetName, int minRow, int maxRow, int minCol, int maxCol, boolean valOrExpr, char delim, String lineTerm) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("spreadSheetName", sheetName);
		params.put("minRow", minRow+"");
		params.put("maxRow", maxRow+"");
		params.put("minCol", minCol+"");
		params.put("maxCol", maxCol+"");
		params.put("byValue", valOrExpr+"");
		params.put("delim", delim+"");
		// The line terminator is sent under the key "language"; delim is a single char turned into
		// a one-character string.
		params.put("language", lineTerm);
		return _services.callRestAndGetDom(_url, this, "spreadsheetToString", params,true).getDocumentElement().getAttribute("value");
	}
	
	@Override
	public void spreadsheetFill(String sheetName, int minRow, int maxRow, int minCol, int maxCol, String s, int cursorRow, int cursorCol, String language, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("spreadSheetName", sheetName);
		params.put("minRow", minRow+"");
		params.put("maxRow", maxRow+"");
		params.put("minCol", minCol+"");
		params.put("maxCol", maxCol+"");
		params.put("s", s);
		params.put("copyPointRow", cursorRow+"");
		params.put("copyPointCol", cursorCol+"");
		params.put("language", language);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "spreadsheetFill", params,true);
	}
	
	@Override
	public void spreadsheetFromString(String sheetName, String s, char delim, int topRow, int leftCol, int cursorRow, int cursorCol, int width, int height, boolean update,String language, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("spreadSheetName", sheetName);
		params.put("text", s);
		params.put("delim", delim+"");
		params.put("rowOff", topRow+"");
		params.put("colOff", leftCol+"");
		params.put("minRow", cursorRow+"");
		params.put("maxRow", cursorCol+"");
		params.put("minCol", width+"");
		params.put("maxCol", height+"");
		params.put("fire", update+"");
		params.put("language", language);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "spreadsheetFromString", params,true);
	}
	
	@Override
	public void spreadsheetPaste(String name, int selRow, int selCol, String data, char delim, int cursorRow, int cursorCol, String language, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("spreadSheetName", name);
		params.put("startRow", selRow+"");
		params.put("startCol", selCol+"");
		params.put("tstring", data);
		params.put("delim", delim+"");
		params.put("copyPointRow", cursorRow+"");
		params.put("copyPointCol", cursorCol+"");
		params.put("language", language);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "spreadsheetPaste", params,true);
	}
	
	@Override
	public void spreadsheetUndo(String name, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("spreadSheetName", name);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "spreadsheetUndo", params,true);
	}
	
	@Override
	public void spreadsheetRedo(String name, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("spreadSheetName", name);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "spreadsheetRedo", params,true);
	}
	
	@Override
	public void removeWidget(String panelName, String widgetId, boolean undoable) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panelName);
		params.put("widgetId", widgetId);
		// Booleans go out as the literal strings "true" and "false".
		params.put("undoable", undoable?"true":"false");
		_services.callRestAndGetDom(_url, this, "removeWidget", params,true);
	}
	
	@Override
	public void pushButton(String panelName, String widgetId, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panelName);
		params.put("widgetId", widgetId);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "pushButton", params,true);
	}
	@Override
	public void trigMacro(String panelName, String widgetId, String source) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panelName);
		params.put("widgetId", widgetId);
		params.put("originatorUID", source);
		_services.callRestAndGetDom(_url, this, "trigMacro", params,true);
	}	

	@Override
	public void moveWidget(String widgetID, String source, int x, int y, int width, int height, String layout, String panelName, boolean undoable) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("widgetId", widgetID);
		params.put("originatorUID", source);
		params.put("x", ""+x);
		params.put("y", ""+y);
		params.put("width", ""+width);
		params.put("height", ""+height);
		params.put("layout", layout);
		params.put("panelName", panelName);
		params.put("undoable", undoable?"true":"false");
		_services.callRestAndGetDom(_url, this, "moveWidget", params,true);
	}	
	@Override
	public void panelUndo(String panelName) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panelName);
		_services.callRestAndGetDom(_url, this, "panelUndo", params,true);
	}
	@Override
	public void panelRedo(String panelName) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panelName);
		_services.callRestAndGetDom(_url, this, "panelRedo", params,true);
	}
	
	@Override
	public String getName() throws Exception {
		if (disposed) throw new DisposedException();
		return _services.callRestAndGetDom(_url, this, "getName", null,true).getDocumentElement().getAttribute("value");
	}
	
	/**
	 * Builds the websocket address from the REST URL: wss for https and ws otherwise, the same
	 * host, and the explicit port or the scheme's default when getPort returns -1. For an https
	 * URL with no port and session S, the path becomes
	 * /rvirtual/chat/S/maingenericcallbackdevice/<vmCount> on port 443. The session is
	 * URL-encoded, and URLEncoder throws on a null session, so a session must exist first.
	 */
	public String getWebSocketUrl(int vmCount) throws Exception {
		return (_sslEnabled?"wss://":"ws://")
				+new URL(_url).getHost()
				+":"+(new URL(_url).getPort()==-1?new URL(_url).getDefaultPort():new URL(_url).getPort())
				+"/rvirtual/chat/"+URLEncoder.encode(getSession(),"UTF-8")+"/"+"maingenericcallbackdevice"+"/"+vmCount;				
	}
	
	/**
	 * Configures a Jetty websocket client and wraps it in an ElasticEventsClient bound to
	 * getWebSocketUrl. Null is returned, after a printed stack trace, if the factory cannot start
	 * or the wrapper cannot be built, so callers must check for it. The method is synchronized on
	 * this instance, so it waits while startEventsListenerLoop holds the lock.
	 */
	public synchronized ElasticEventsClient createWebSocketEventsListenerClient(int vmCount, ArrayBlockingQueue<Properties[]> callbackQueue, Runnable launchCommand){
		WebSocketClientFactory factory = new WebSocketClientFactory();
		// The factory's buffer is 4096 bytes; message size limits are set separately on the
		// client.
		factory.setBufferSize(4096);

		try {
			factory.start();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		WebSocketClient client = factory.newWebSocketClient();
		// 24*60*60*1000 = 86,400,000 ms, so an idle connection is kept for one day.
		client.setMaxIdleTime(24*60 * 60 * 1000);
		// 10*1024*1024 = 10,485,760 bytes is the largest text or binary message the client
		// accepts.
		client.setMaxTextMessageSize(10*1024*1024);
		client.setMaxBinaryMessageSize(10*1024*1024);
		client.setProtocol("chat");
		
		try {
			return new ElasticEventsClient (client, getWebSocketUrl(vmCount), callbackQueue,  launchCommand);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Opens one long HTTP GET whose body is a stream of Java-serialized objects and pushes each
	 * Properties[] into callbackQueue. It returns only by exception: a TunnelingException sent by
	 * the server, a read failure, or stopEventsListenerLoop closing the stream from another
	 * thread. Because the method is synchronized and blocks for the life of the stream,
	 * renewSession and createWebSocketEventsListenerClient on the same instance wait until it
	 * ends.
	 */
	public synchronized void startEventsListenerLoop(int vmCount, ArrayBlockingQueue<Properties[]> callbackQueue) throws Exception {
	
		// A disposed instance returns quietly here instead of throwing DisposedException as the
		// other calls do.
		if (disposed) {System.out.println("########################################################"); return;}
		HttpGet httpget=null;
		HttpEntity entity=null;
		ObjectInputStream ois=null;
		
		try
		{
			HashMap<String,String> params = new HashMap<String,String>();
			params.put("genericDeviceName", "maingenericcallbackdevice");
			params.put("numberMax",""+vmCount);
			// The query string is built by hand: "&action=" when the URL already has a '?', else
			// "?action=". The session is appended unencoded and only when present. With no '?' and
			// session S, the URL begins ?action=popREventsPropertiesBlocking&session=S, and the
			// two map entries follow in HashMap order.
			String commandString = _url + (_url.indexOf('?')!=-1?"&action=":"?action=") + "popREventsPropertiesBlocking"+(_session==null?"":"&session="+_session);
			if (params != null) {
				for (String key:params.keySet()) {
					String val = params.get(key);
					// Parameter values are URL-encoded as UTF-8, and a null value is sent as an
					// empty string.
					commandString+="&"+key+"="+URLEncoder.encode(val==null?"":val,"UTF-8");
				}
			}
			
			try {
				httpget= new HttpGet(commandString);
				// Registered before execute so stopEventsListenerLoop can abort the request even
				// while it is still connecting.
				eventsListenerConnectionList.add(httpget);
				HttpResponse response = _services.getClient().execute(httpget);
				entity = response.getEntity();
				
				// The ObjectInputStream constructor reads the serialization header, so it blocks
				// until the server starts sending.
				ois = new ObjectInputStream(entity.getContent());
				oisList.add(ois);
				// Each readObject blocks until the next object arrives. Anything other than a
				// TunnelingException is cast to Properties[], so an object of another type ends
				// the loop with a ClassCastException.
				while (true) {
					Object response2=ois.readObject();
					if (response2 instanceof TunnelingException) {
						throw (TunnelingException)response2;
					}
					
					// offer does not block: when the bounded queue is full, this batch of events
					// is dropped.
					callbackQueue.offer((Properties[])response2);
				}
		
			} catch (NotLoggedInException e) {
				throw e;
			} catch (SocketException e) {
				throw e;
			} catch (Exception e) {
				throw e;
			 } finally{
				 try {
					 // Closing the entity's content stream releases the HTTP connection whichever
					 // way the loop ended.
					 if (entity!=null) entity.getContent().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Deregisters the stream and request so a later stopEventsListenerLoop does not touch
			// objects from a finished run.
			if (ois!=null) oisList.remove(ois);
			if (httpget!=null) eventsListenerConnectionList.remove(httpget);
			System.out.println("VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV exit startEventsListenerLoop");
		}
		
		
	}


	/**
	 * Turns an events XML reply into a Properties array whose element 0 is always a STATUS entry
	 * built from the root's busy, browsing, waiting and timeleft attributes. It is followed by one
	 * entry per direct child named event, with every attribute of that child copied as a key and
	 * value.
	 */
	private Properties[] getEventsProperties(Document doc) {
		ArrayList<Properties> arrayList = new ArrayList<Properties>();
		// The first child of the document is taken as the root, so the reply must start directly
		// with its root element.
		Node rnode = doc.getChildNodes().item(0);
		Properties statusProperties = new Properties();
		statusProperties.setProperty("eventType", "STATUS");
		// The four status attributes are read outside the try block; if any is missing,
		// getNamedItem returns null and the whole call fails with an exception.
		statusProperties.setProperty("busy", rnode.getAttributes().getNamedItem("busy").getNodeValue());
		statusProperties.setProperty("browsing", rnode.getAttributes().getNamedItem("browsing").getNodeValue());
		statusProperties.setProperty("waiting", rnode.getAttributes().getNamedItem("waiting").getNodeValue());
		statusProperties.setProperty("timeleft", rnode.getAttributes().getNamedItem("timeleft").getNodeValue());
		arrayList.add(statusProperties);
		// Errors while reading events are printed, and the status entry plus the events gathered
		// before the error are still returned.
		try {
			NodeList nl = rnode.getChildNodes();
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Node el = nl.item(i);
					// Only direct children named event count; text nodes and other elements
					// between them are skipped.
					if ("event".equals(el.getNodeName())) {
						Properties eventProperties = new Properties();
						if (el.getAttributes() != null)
							for (int j = 0; j < el.getAttributes().getLength(); j++) {
								eventProperties.put(el.getAttributes().item(j).getNodeName(), el.getAttributes().item(j).getNodeValue());
							}
						arrayList.add(eventProperties);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return arrayList.toArray(new Properties[arrayList.size()]);
	}
	

	@Override
	public Properties getStatusEvent() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("genericDeviceName", "maingenericcallbackdevice");
		// Only element 0, the status entry, is kept; any events in the reply are discarded.
		return getEventsProperties(_services.callRestAndGetDom(_url, this, "popStatusEventXml", params, false))[0];
	}
	
	@Override
	public Properties[] getEvents(int limit) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("genericDeviceName", "maingenericcallbackdevice");
		params.put("numberMax", ""+limit);
		return getEventsProperties(_services.callRestAndGetDom(_url, this, "popREventsXml", params, false));
	}
	
	/**
	 * Rebuilds console text from the events returned by getEvents(-1). APPEND_CONSOLE_LOG appends
	 * its log as is, CONSOLE_PRINT appends a prompt line and its result, APPEND_CONSOLE_CONTINUE
	 * appends "+", and any other type, including the leading STATUS entry, adds nothing. Every
	 * event must carry an eventType property or equals throws.
	 */
	@Override
	public String getLog() throws Exception {
		Properties[] pa = getEvents(-1);
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<pa.length;++i ) {
			Properties p=pa[i];
			String eventType = p.getProperty( "eventType");
			if (eventType.equals("APPEND_CONSOLE_LOG")) {
				buf.append(p.getProperty("log"));
			} else if (eventType.equals("CONSOLE_PRINT")) {
				String expression = p.getProperty("expression");
				String result =  p.getProperty("result");
				// Expression "x" with result "1" gives "> x\n1\n"; an empty result adds only ">
				// x\n".
				buf.append("> "+expression+"\n"+(!"".equals(result)?(result+"\n"):""));
			} else if (eventType.equals("APPEND_CONSOLE_CONTINUE")) {
				buf.append("+");
			}
			
		}
		return buf.toString();
	}

	/**
	 * Returns one Properties per widget element anywhere in the reply, filled from that widget's
	 * property descendants. A property lacking a name or value attribute makes getNamedItem return
	 * null, and the call fails.
	 */
	@Override
	public Properties[] getWidgets(String panelName) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelname", panelName);
		NodeList widgetsNL = _services.callRestAndGetDom(_url, this, "listWidgetsXml", params, false).getDocumentElement().getElementsByTagName("widget");
		Properties[] res = new Properties[widgetsNL.getLength()];
        for (int  i=0;i<widgetsNL.getLength();++i) {
        	res[i]=new Properties();
        	NodeList propertiesNL = ((Element)widgetsNL.item(i)).getElementsByTagName("property");
        	for (int  j=0;j<propertiesNL.getLength();++j) {
        		NamedNodeMap atts = propertiesNL.item(j).getAttributes();
        		res[i].put(atts.getNamedItem("name").getNodeValue(), atts.getNamedItem("value").getNodeValue());
        	}
        }
		return res;
	}
	
	@Override
	public String[] getPanels() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		// Unlike listPanels, which reads a comma list from the value attribute, this method reads
		// the name attribute of every panel element in the reply.
		NodeList panelsNL = _services.callRestAndGetDom(_url, this, "listPanels", params, false).getDocumentElement().getElementsByTagName("panel");
		String[] res = new String[panelsNL.getLength()];
        for (int  i=0;i<panelsNL.getLength();++i) {
        	res[i]=panelsNL.item(i).getAttributes().getNamedItem("name").getNodeValue();
        }
		return res;
	}
	
	@Override
	public void consolePrint(String sourceUID, String user, String expression, String result) throws Exception{
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("sourceUID", sourceUID);
		params.put("user", user);
		params.put("expression", expression);
		params.put("result", result);
		_services.callRestAndGetDom(_url, this, "consolePrint", params,true);
		
	}
	
	/**
	 * Encodes each argument as XMLEncoder bean XML in parameters object0 to object(n-1), with n
	 * the argument count: two arguments give n="2", object0 and object1. A null varargs array
	 * fails at args.length before any request is sent.
	 */
	@Override
	public Object call(String method, Object... args) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("methodName", method);
		params.put("convert", "false");
		params.put("n",args.length+"");
		for (int i=0;i<args.length;++i) {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			XMLEncoder enc=new XMLEncoder(new BufferedOutputStream(baos));
			enc.writeObject(args[i]);
			enc.close();
			params.put("object"+i, new String(baos.toByteArray(),"UTF-8"));
		}
		
		
		return _services.callRestAndGetObject(_url, this, "call", params,true);
	}
	/**
	 * Same request as call, also sent to the "call" action; only convert differs, being "true"
	 * here.
	 */
	@Override
	public Object callAndConvert(String method, Object... args) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("methodName", method);
		params.put("convert", "true");
		params.put("n",args.length+"");
		for (int i=0;i<args.length;++i) {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			XMLEncoder enc=new XMLEncoder(new BufferedOutputStream(baos));
			enc.writeObject(args[i]);
			enc.close();
			params.put("object"+i, new String(baos.toByteArray(),"UTF-8"));
		}
		
		
		return _services.callRestAndGetObject(_url, this, "call", params,true);
	}
	
	@Override
	public void evaluate(String expr) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		// The one-argument evaluate always sends n="1".
		params.put("n", "1");
		_services.callRestAndGetDom(_url, this, "evaluate", params,true);
	}
	public byte[] getJpeg(String script,int h, int w) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("height", h+"");
		params.put("width", w+"");
		params.put("binary", "true");
		return _services.callRestAndGetBinary(_url, this, "getJpeg", params,false);
	}

	@Override
	public byte[] getPdf(String script,int h, int w) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("height", h+"");
		params.put("width", w+"");
		params.put("binary", "true");
		return _services.callRestAndGetBinary(_url, this, "getPdf", params,false);
	}

	@Override
	public Object invoke(String objectName, String methodName, String[] typeNames, Object[] args) throws RemoteException {		
		return null;
	}

	@Override
	public byte[] getFile(String fileName) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", fileName);

		return _services.callRestAndGetBinary(_url, this, "getFile", params,false);
	}

	@Override
	public void putFile(String name, byte[] buffer) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", name);
		// The file bytes are sent as RestUtils.bytesToHex text inside an ordinary parameter, not
		// as a separate binary payload.
		params.put("buffer", RestUtils.bytesToHex(buffer));
		_services.callRestAndGetDom(_url, this, "putFile", params,true);
	}
	
	@Override
	public void stop() throws Exception {
		if (disposed) throw new DisposedException();
		_services.callRestAndGetDom(_url, this, "stop", null,false);
	}	

	@Override
	public void pingEngine() throws Exception {
		if (disposed) throw new DisposedException();
		_services.callRestAndGetDom(_url, this, "pingEngine", null,false);
	}	

	public void clearEvents() throws Exception {
		if (disposed) throw new DisposedException();
		_services.callRestAndGetDom(_url, this, "clearEvents", null,false);
	}	

	@Override
	public void shutdown() throws Exception {
		if (disposed) throw new DisposedException();
		_services.callRestAndGetDom(_url, this, "shutdown", null,false);
	}	

	@Override
	public String getSession() {
		return _session;
	}
	
	/**
	 * Logs on again with the stored credentials and options and replaces _session, then tells
	 * every current-engine listener of the RKit, when one was given, that the engine reconnected.
	 * Synchronized, so it waits while startEventsListenerLoop holds the lock.
	 */
	@Override
	public synchronized void renewSession() throws Exception {
		if (disposed) throw new DisposedException();
		_session=_services.logOn(_url,null, _login,_password, _options);
		
		if (_rgui!=null) {
			// The loop walks a clone of the listener list, so listeners that add or remove
			// listeners during the callback do not disturb it; each listener's failure is printed
			// and the remaining listeners are still notified.
			for (CurrentEngineChangeListener listener:(ArrayList<CurrentEngineChangeListener>)_rgui.getCurrentEngineChangeListeners().clone()) {
				try {
					listener.currentEngineReconnected();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
	
		}
		
	}
	
	/**
	 * Replaces the session without contacting the server or notifying listeners, unlike
	 * renewSession.
	 */
	@Override
	public void setSession(String session) {
		this._session=session;
	}
	
	@Override
	public boolean isBusy() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return _services.callRestAndGetDom(_url, this, "isBusy", params,false).getDocumentElement().getAttribute("value").equals("true");
	}
	
	@Override
	public byte[] getSerialized(String expr) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expr);
		return _services.callRestAndGetBinary(_url, this, "getSerialized", params,false);
	}
	

	@Override
	public void putSerialized(byte[] ba, String symbol, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		params.put("assignTo", symbol);
		_services.callRestAndGetDom(_url, this, "putSerialized", params, new byte[][]{ba},false);
	}
	
	@Override
	public void putSerializedList(byte[][] serializedArray, String[] serializedVarnames, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		params.put("assignTo",RestUtils.arrayToString(serializedVarnames));
		_services.callRestAndGetDom(_url, this, "putSerializedList", params, serializedArray,false);
	}
		
	@Override
	public String getMakeRLExpression() throws Exception {
		return _makeRLExpression;
	}
	
	/**
	 * The argument bytes go as a separate binary payload, while convert travels under the key
	 * dotdotdot. The reply object is cast to byte[], so any other reply type throws
	 * ClassCastException.
	 */
	@Override
	public byte[] doCallByName(String strExpr, byte[] bytes, boolean convert) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("function", strExpr);
		params.put("dotdotdot", convert?"true":"false");
		return (byte[])_services.callRestAndGetDom(_url, this, "doCallByName", params,new byte[][]{bytes},true);
	}

	@Override
	public byte[] doCallBySerialized(byte[] serializedfx, byte[] serializedfx_args, boolean convert) throws Exception {
		if (disposed) throw new DisposedException();
		
		// Both arrays are dereferenced here for logging, so a null argument fails before any
		// request is sent.
		System.out.println("RestfulServicesImpl.doCallBySerialized> function.length:"+serializedfx.length+"  args.length:"+serializedfx_args.length);
        System.out.println("RestfulServicesImpl.doCallBySerialized> function:"+RestUtils.bytesToHex(serializedfx));
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("dotdotdot", convert?"true":"false");
		// The payload order is arguments first and function second, the reverse of the parameter
		// order.
		return (byte[])_services.callRestAndGetDom(_url, this, "doCallBySerialized", params,new byte[][]{serializedfx_args,serializedfx},true);
	}

	public static void main(String[] args) throws Exception {
	}

	@Override
	public ArrayList<String> listProcesses() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return RestUtils.asArrayList(_services.callRestAndGetDom(_url, this, "listProcesses", params,true).getDocumentElement().getAttribute("value"),",");		
	}
	
	
	@Override
	public void chat(String process, String user, String toProcess) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("uid", process);
		params.put("message", user);
		params.put("to", toProcess);
		_services.callRestAndGetDom(_url, this, "chat", params,false);
	}
	
	/**
	 * The console and source methods for the other engines all share this shape: the text goes
	 * under "expression" or "script", the modal flag is sent under the key asynch as "true" or
	 * "false", and the same four-slot pnames and pvalues pairing is used. Only the action name
	 * differs, and processConsole and processSource also send a process parameter.
	 */
	@Override
	public void pythonConsole(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "pythonConsole", params,true);
	}

	@Override
	public void pythonSource(String script, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "pythonSource", params,true);
	}

	@Override
	public void scilabConsole(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "scilabConsole", params,true);
	}

	@Override
	public void scilabConsoleG(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "scilabConsoleG", params,true);
	}

	@Override
	public void scilabSource(String script, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "scilabSource", params,true);
	}
	
	@Override
	public void mathematicaConsole(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "mathematicaConsole", params,true);
	}

	@Override
	public void mathematicaConsoleG(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "mathematicaConsoleG", params,true);
	}

	@Override
	public void mathematicaSource(String script, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "mathematicaSource", params,true);
	}
	
	@Override
	public void jythonConsole(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "jythonConsole", params,true);
	}
	@Override
	public void jythonSource(String script, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "jythonSource", params,true);
	}
	
	@Override
	public void groovyConsole(String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "groovyConsole", params,true);
	}
	@Override
	public void groovySource(String script, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "groovySource", params,true);
	}
	
	@Override
	public void processConsole(String process, String expression, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("expression", expression);
		params.put("process", process);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "processConsole", params,true);
	}
	@Override
	public void processSource(String process, String script, boolean modal, String deviceName, String sheetName, String panelName, String sourceUID) throws Exception {	
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("script", script);
		params.put("process", process);
		params.put("asynch", new Boolean(modal).toString());
		params.put("pnames", "originatorUID,deviceName,sheetName,panelName");
		params.put("pvalues",sourceUID+","+deviceName+","+sheetName+","+panelName);
		_services.callRestAndGetDom(_url, this, "processSource", params,true);
	}
	
	/**
	 * Reads the local map only: no server call and no disposed check. An unknown key returns null.
	 */
	@Override
	public Object getProperty(String sourceId) throws Exception {
		return props.get(sourceId);
	}
	
	/**
	 * Stores locally in an unsynchronized HashMap; null keys and values are accepted and a
	 * repeated key is overwritten.
	 */
	@Override
	public void setProperty(String sourceId, Object o) throws Exception {
		props.put(sourceId, o);
	}

	@Override
	public String getWorkspaceDirectory() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return _services.callRestAndGetDom(_url, this, "getWorkspaceDirectory", params,true).getDocumentElement().getAttribute("value");		
	}

	@Override
	public String getEngineHome() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return _services.callRestAndGetDom(_url, this, "getEngineHome", params,true).getDocumentElement().getAttribute("value");		
	}

	@Override
	public String getWorkingDirectory() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return _services.callRestAndGetDom(_url, this, "getWorkingDirectory", params,true).getDocumentElement().getAttribute("value");		
	}

	@Override
	public ArrayList<String> getEngineHomes() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return RestUtils.asArrayList(_services.callRestAndGetDom(_url, this, "getEngineHomes", params,true).getDocumentElement().getAttribute("value"),",");		
	}

	@Override
	public void setEngineHome(String engineHome) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("engineHome", engineHome);
		_services.callRestAndGetDom(_url, this, "setEngineHome", params,true);		
	}

	@Override
	public void reload(boolean libraries, boolean workspace, boolean devices, boolean spreadsheets, boolean panels, boolean history, boolean scripts) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("libraries", ""+libraries);
		params.put("workspace", ""+workspace);
		params.put("devices", ""+devices);
		params.put("spreadsheets", ""+spreadsheets);
		params.put("panels", ""+panels);
		params.put("history", ""+history);
		params.put("autorun", ""+scripts);
		_services.callRestAndGetDom(_url, this, "reload", params,true);		
	}

	@Override
	public void save(boolean libraries, boolean workspace, boolean devices, boolean spreadsheets, boolean panels, boolean history) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("libraries", ""+libraries);
		params.put("workspace", ""+workspace);
		params.put("devices", ""+devices);
		params.put("spreadsheets", ""+spreadsheets);
		params.put("panels", ""+panels);
		params.put("history", ""+history);
		_services.callRestAndGetDom(_url, this, "save", params,true);		
	}

	@Override
	public String newDevice(String name, int w, int h, boolean protectedVal) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", name);
		params.put("w", ""+w);
		params.put("h", ""+h);
		params.put("isProtected", ""+protectedVal);
		return _services.callRestAndGetDom(_url, this, "newDevice", params,true).getDocumentElement().getAttribute("name");
	}

	@Override
	public String newSpreadsheet(String name, int rowCount, int colCount, String language) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", name);
		params.put("rowCount", ""+rowCount);
		params.put("colCount", ""+colCount);
		params.put("language", language);
		return _services.callRestAndGetDom(_url, this, "newSpreadsheet", params,true).getDocumentElement().getAttribute("name");
	}

	@Override
	public void removeDevice(String name) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", name);
		_services.callRestAndGetDom(_url, this, "removeDevice", params,true);
	}

	@Override
	public void removeSpreadsheet(String name) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("name", name);
		_services.callRestAndGetDom(_url, this, "removeSpreadsheet", params,true);
	}	
	
	@Override
	public boolean isFTPEnabled() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return "true".equals(_services.callRestAndGetDom(_url, this, "isFTPEnabled", params,true).getDocumentElement().getAttribute("value"));
	}

	@Override
	public boolean isFTPSEnabled() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return "true".equals(_services.callRestAndGetDom(_url, this, "isFTPSEnabled", params,true).getDocumentElement().getAttribute("value"));
	}

	@Override
	public boolean isSCPEnabled() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return "true".equals(_services.callRestAndGetDom(_url, this, "isSCPEnabled", params,true).getDocumentElement().getAttribute("value"));
	}

	
	/**
	 * Parses text such as "07-Jan-2000 13:05:09": two-digit day, English three-letter month,
	 * four-digit year and 24-hour time. Locale.US keeps month names in English whatever the
	 * default locale, and the resulting Calendar uses the default time zone. Text that does not
	 * fit the pattern throws ParseException.
	 */
	public static Calendar parseTimestamp(String timestampString) throws Exception {
		Date fileDate = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss",Locale.US).parse(timestampString);
		Calendar calendarInstance = Calendar.getInstance(); 
		calendarInstance.setTime(fileDate);
		return calendarInstance;
	}
	
	@Override
	public FileDescription getFileDescription(String expr) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("fileName", expr);
		// Searches the whole reply document for file elements and uses the first one; no match
		// returns null rather than throwing.
		NodeList nl = _services.callRestAndGetDom(_url, this, "getFileDescription", params,true).getElementsByTagName("file");
		if (nl.getLength()==0) return null;
		Element el = (Element)nl.item(0);		
		String name = el.getAttribute("name");
		String isDir = el.getAttribute("dir");
		String size = el.getAttribute("size");
		
		String modifiedOn = el.getAttribute("modifiedOn");
		
		System.out.println("modified on :"+modifiedOn);
		// Long.decode also reads 0x-prefixed hex and leading-zero octal, so "010" gives 8.
		// modifiedOn is decoded as a number, not through parseTimestamp.
		return new FileDescription(name,Long.decode(size),"true".equals(isDir),Long.decode(modifiedOn));
	}
	
	@Override
	public FileDescription[] getFileDescriptions(String expr, String nameFilter, String sortBy, boolean sortAsc) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("dir", expr);
		params.put("nameFilter", nameFilter);
		params.put("orderBy", sortBy);
		params.put("asc", "" + sortAsc);
		NodeList nl = _services.callRestAndGetDom(_url, this, "getFileDescriptions", params,true).getElementsByTagName("file");
		// An empty listing returns an empty array, never null.
		if (nl.getLength()==0) return new FileDescription[0];
		ArrayList<FileDescription> res = new ArrayList<FileDescription>();
		for (int i=0;i<nl.getLength();++i) {
			Element el = (Element)nl.item(i);		
			String name = el.getAttribute("name");
			String isDir = el.getAttribute("dir");
			String size = el.getAttribute("size");
			
			String modifiedOn = el.getAttribute("modifiedOn");
			res.add(new FileDescription(name,Long.decode(size),"true".equals(isDir),Long.decode(modifiedOn)));
		}
		return res.toArray(new FileDescription[0]);
	}
	
	@Override
	public String getWidgetValue(String panel, String widget) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panel);
		params.put("widgetId", ""+widget);
		return _services.callRestAndGetDom(_url, this, "getWidgetValue", params,true).getDocumentElement().getAttribute("value");
	}
	
	@Override
	public Object getWidgetValueAsObject(String panel, String widget) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("panelName", panel);
		params.put("widgetId", widget);
		return _services.callRestAndGetObjectJava(_url, this, "getWidgetValueAsObject", params,false);
	}
	
	/**
	 * Opens a fresh FTP or FTPS connection for one download and closes it in finally. After login
	 * it changes into the engine home directory, so remoteFile is resolved relative to it.
	 * Failures are printed and rethrown; logout and disconnect errors are only printed.
	 */
	private void ftpDownload(String remoteFile, String localFile, boolean secure, FTPDataTransferListener listener, StopInterfaceHolder stopInterfaceHolder) throws Exception{
			FTPClient ftp = null;
			
			try {
				ftp = new FTPClient();
				if (secure) {
					// The FTPS port is fetched from the server on first use and cached; a port
					// change on the server is not seen afterwards.
					if (_ftpsPort == null) _ftpsPort = getFTPSPort();
					
					// null: the JVM's default trust managers check the server's certificate.
					TrustManager[] trustManagers = null;

					SSLContext sc = null;
					try {
						// If getInstance or init fails, sc stays null and the getSocketFactory
						// call below throws NullPointerException inside the outer try, which
						// prints and rethrows it.
						sc = SSLContext.getInstance("SSL");
						sc.init(null, trustManagers, new SecureRandom());
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (KeyManagementException e) {
						e.printStackTrace();
					}

					ftp.setSSLSocketFactory(sc.getSocketFactory());
					// Uses FTPS with security from the start of the connection, on the port the
					// server reports, rather than plain FTP.
					ftp.setSecurity(FTPClient.SECURITY_FTPS);
					ftp.connect(_ftpHost, _ftpsPort);

				} else {
					if (_ftpPort == null) _ftpPort = getFTPPort();
					ftp.connect(_ftpHost, _ftpPort);
				}

				ftp.login(_ftpLogin, _ftpPassword);
				// getEngineHome is itself a REST call, so the transfer needs a live, undisposed
				// instance.
				ftp.changeDirectory(getEngineHome());
				// Registered after login and before the transfer starts, so a caller can abort
				// through the holder while download is blocking.
				if (stopInterfaceHolder!=null) stopInterfaceHolder.setStopInterface(new MyStopInterfaceImpl(ftp));
				// TYPE_AUTO lets ftp4j choose between textual and binary transfer for the file.
				ftp.setType(FTPClient.TYPE_AUTO);
				ftp.download(remoteFile, new File(localFile), listener);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// logout and disconnect(true) are tried separately so a failed logout still closes
				// the socket.
				if (ftp!=null) {
					try {ftp.logout();} catch (Exception e) {e.printStackTrace();}
					try {ftp.disconnect(true);} catch (Exception e) {e.printStackTrace();}
				}
			}
	}
	
	/**
	 * Connects the same way as the download, changes into the engine home joined with
	 * RestUtils.dirOnly(path), lists that directory and returns the first entry whose name equals
	 * RestUtils.nameOnly(path) exactly. Returns null when nothing matches; the FTPFile returned
	 * stays readable after the connection closes.
	 */
	private FTPFile getFtpFile(String path, boolean secure) throws Exception{
		FTPClient ftp = null;
		
		try {
			ftp = new FTPClient();
			if (secure) {
				if (_ftpsPort == null) _ftpsPort = getFTPSPort();
				
				// null: the JVM's default trust managers check the server's certificate.
				TrustManager[] trustManagers = null;

				SSLContext sc = null;
				try {
					sc = SSLContext.getInstance("SSL");
					sc.init(null, trustManagers, new SecureRandom());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}

				ftp.setSSLSocketFactory(sc.getSocketFactory());
				ftp.setSecurity(FTPClient.SECURITY_FTPS);
				ftp.connect(_ftpHost, _ftpsPort);

			} else {
				if (_ftpPort == null) _ftpPort = getFTPPort();
				ftp.connect(_ftpHost, _ftpPort);
			}

			ftp.login(_ftpLogin, _ftpPassword);
			ftp.changeDirectory(getEngineHome()+"/"+RestUtils.dirOnly(path));
			String nameOnly=RestUtils.nameOnly(path);
			FTPFile[] listing = ftp.list();
			for (int i=0;i<listing.length;++i) {
				if (nameOnly.equals(listing[i].getName())) {
					return listing[i]; 
				}
			}			
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (ftp!=null) {
				try {ftp.logout();} catch (Exception e) {e.printStackTrace();}
				try {ftp.disconnect(true);} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * The public FTP and FTPS entry points just choose the secure flag: false for plain FTP, true
	 * for FTPS.
	 */
	@Override
	public void ftpDownload(String remoteFile, String localFile, FTPDataTransferListener listener, StopInterfaceHolder stopInterfaceHolder) throws Exception {
		ftpDownload(remoteFile,localFile,false,listener,stopInterfaceHolder);
	}

	
	/**
	 * Mirrors the download connection steps, but changes into the engine home joined with
	 * RestUtils.dirOnly(remoteFile) and stores the file under RestUtils.nameOnly(remoteFile).
	 */
	private void ftpUpload(String localFile, String remoteFile, boolean secure, FTPDataTransferListener listener, StopInterfaceHolder stopInterfaceHolder) throws Exception{
		FTPClient ftp = null;
		
		try {
			ftp = new FTPClient();
			if (secure) {
				if (_ftpsPort == null) _ftpsPort = getFTPSPort();
				
				// null: the JVM's default trust managers check the server's certificate.
				TrustManager[] trustManagers = null;

				SSLContext sc = null;
				try {
					sc = SSLContext.getInstance("SSL");
					sc.init(null, trustManagers, new SecureRandom());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}

				ftp.setSSLSocketFactory(sc.getSocketFactory());
				ftp.setSecurity(FTPClient.SECURITY_FTPS);
				ftp.connect(_ftpHost, _ftpsPort);

			} else {
				if (_ftpPort == null) _ftpPort = getFTPPort();
				ftp.connect(_ftpHost, _ftpPort);
			}

			ftp.login(_ftpLogin, _ftpPassword);
			ftp.changeDirectory(getEngineHome()+"/"+RestUtils.dirOnly(remoteFile));
			if (stopInterfaceHolder!=null) stopInterfaceHolder.setStopInterface(new MyStopInterfaceImpl(ftp));
			// The zero restart and stream offsets upload the whole local file from its start;
			// try-with-resources closes the local stream even if the upload fails.
			try (FileInputStream in = new FileInputStream(localFile)) {ftp.upload(RestUtils.nameOnly(remoteFile), in, 0, 0, listener);}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (ftp!=null) {
				try {ftp.logout();} catch (Exception e) {e.printStackTrace();}
				try {ftp.disconnect(true);} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	@Override
	public void ftpUpload(String localFile, String remoteFile, FTPDataTransferListener listener, StopInterfaceHolder stopInterfaceHolder) throws Exception {
		ftpUpload(localFile, remoteFile, false, listener, stopInterfaceHolder);
		
	}
	@Override
	public void ftpsDownload(String remoteFile, String localFile, FTPDataTransferListener listener, StopInterfaceHolder stopInterfaceHolder) throws Exception {
		ftpDownload(remoteFile,localFile,true,listener,stopInterfaceHolder);
	}
	
	@Override
	public void ftpsUpload(String localFile, String remoteFile, FTPDataTransferListener listener, StopInterfaceHolder stopInterfaceHolder) throws Exception {
		ftpUpload(localFile, remoteFile, true, listener, stopInterfaceHolder);
	}
	
	
	
	@Override
	public void addProbeOnVariables(String[] variablenamesMonitored) throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("variables", RestUtils.arrayToString(variablenamesMonitored));
		_services.callRestAndGetDom(_url, this, "addProbeOnVariables", params,true);
	}

	@Override
	public int getFTPPort() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		// Integer.decode reads the value attribute, so an empty or non-numeric value throws
		// NumberFormatException.
		return Integer.decode(_services.callRestAndGetDom(_url, this, "getFTPPort", params,true).getDocumentElement().getAttribute("value"));
	}

	@Override
	public int getFTPSPort() throws Exception {
		if (disposed) throw new DisposedException();
		HashMap<String,String> params = new HashMap<String,String>();
		return Integer.decode(_services.callRestAndGetDom(_url, this, "getFTPSPort", params,true).getDocumentElement().getAttribute("value"));
	}
	
	@Override
	public FTPFile getFtpFile(String path) throws Exception {
		return getFtpFile(path, false);
	}
	@Override
	public FTPFile getFtpsFile(String path) throws Exception {
		return getFtpFile(path, true);
	}
	@Override
	public boolean isSSLEnabled() throws Exception {
		return _sslEnabled;
	}
	
	
	
	// Aborts the running FTP transfer of the wrapped client when stopped
	class MyStopInterfaceImpl implements StopInterface {
		/**
		 * The client of the single transfer this stopper was created for; a new stopper is made
		 * for each transfer.
		 */
		private FTPClient ftp;
		MyStopInterfaceImpl(FTPClient ftp) { this.ftp=ftp; }
		/**
		 * Called from another thread while download or upload blocks; the blocked call then ends
		 * with an exception that the transfer method prints and rethrows.
		 */
		public void stop() {
			try {
				// false closes the data connection without sending an ABOR command to the server;
				// a failure is only printed.
				ftp.abortCurrentDataTransfer(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
