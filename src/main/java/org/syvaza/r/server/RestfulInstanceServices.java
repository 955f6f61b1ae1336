/*
 * Sends actions to an engine as HTTP POSTs through one shared, pooled client, and turns each reply
 * into raw bytes, a parsed XML Document, or a decoded object. The public calls go through call,
 * which can hold the kit's R lock and retries once after renewing the session when
 * NotLoggedInException is thrown. logOn, logOff and ping skip that step and pass an explicit
 * session or none. Every path ends in send, which builds the URL, encodes the parameters or data,
 * runs the POST and turns an <error> root into an exception. setTimeouts and dispose act on the
 * shared client and so affect every later call.
 */
package org.syvaza.r.server;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.syvaza.r.client.RKit;
import org.syvaza.r.client.SessionHolder;
import org.syvaza.r.server.http.frontend.NotLoggedInException;
import org.syvaza.r.server.http.frontend.TunnelingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The HTTP side of a remote engine. A call is a POST to url?action=...&session=...; the engine
 * answers XML (a <response>, or an <error>) or bytes. A call whose session the engine no longer
 * knows renews it through its SessionHolder and is sent once more.
 */
public class RestfulInstanceServices {
	/**
	 * May be null; then call takes no lock, even when asked to.
	 */
	private RKit rgui;
	private DefaultHttpClient client;

	public RestfulInstanceServices(RKit rgui) {
		this.rgui=rgui;
		// Event threads share this client with the calls, so it keeps a pool of connections.
		PoolingClientConnectionManager manager=new PoolingClientConnectionManager();
		// Allows up to 100 open connections in total and 50 to any one host, so many calls to one
		// engine can run at once before a caller waits for a free connection.
		manager.setMaxTotal(100);
		manager.setDefaultMaxPerRoute(50);
		client=new DefaultHttpClient(manager);
	}

	public HttpClient getClient() { return client; }

	/**
	 * Both values are in milliseconds and are set on the shared client, so they apply to every
	 * later call on any thread.
	 */
	public void setTimeouts(int connectTimeoutMS, int readTimeoutMS) {
		HttpConnectionParams.setConnectionTimeout(client.getParams(), connectTimeoutMS);
		HttpConnectionParams.setSoTimeout(client.getParams(), readTimeoutMS);
	}

	public void dispose() { client.getConnectionManager().shutdown(); }

	/**
	 * Each "key=value" option is sent as one more parameter. Answers the new session id.
	 */
	public String logOn(String url, String session, String login, String password, String[] options) throws Exception {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("login", login);
		params.put("password", password);
		if (options!=null) {
			for (String option : options) {
				int equalPos=option.indexOf('=');
				// Splits at the first '=' only, so "a=b=c" sends a with the value "b=c"; an option
				// without '=' is dropped. An option named login or password replaces the value put
				// above, because the map keeps one value per key.
				if (equalPos!=-1) params.put(option.substring(0, equalPos), option.substring(equalPos+1));
			}
		}
		return send(url, session, "logon", params, null).doc.getDocumentElement().getAttribute("value");
	}

	public void logOff(String url, String session) throws Exception { send(url, session, "logoff", null, null); }

	public void ping(String url) throws Exception { send(url, null, "ping", null, null); }

	public Document callRestAndGetDom(String url, SessionHolder holder, String action, HashMap<String,String> params, boolean lock) throws Exception {
		return call(url, holder, action, params, null, lock).doc;
	}

	/**
	 * Answers the Document when the engine answers XML, else the bytes.
	 */
	public Object callRestAndGetDom(String url, SessionHolder holder, String action, HashMap<String,String> params, byte[][] data, boolean lock) throws Exception {
		Answer answer=call(url, holder, action, params, data, lock);
		// A text/xml reply always has doc set, so callers tell the two kinds apart by checking for
		// Document or byte[].
		return answer.doc!=null ? answer.doc : answer.body;
	}

	public byte[] callRestAndGetBinary(String url, SessionHolder holder, String action, HashMap<String,String> params, boolean lock) throws Exception {
		return call(url, holder, action, params, null, lock).body;
	}

	public Object callRestAndGetObject(String url, SessionHolder holder, String action, HashMap<String,String> params, boolean lock) throws Exception {
		// The body is read as java.beans XML encoding, and only its first object is returned.
		XMLDecoder decoder=new XMLDecoder(new ByteArrayInputStream(call(url, holder, action, params, null, lock).body));
		try { return decoder.readObject(); } finally { decoder.close(); }
	}

	public Object callRestAndGetObjectJava(String url, SessionHolder holder, String action, HashMap<String,String> params, boolean lock) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(call(url, holder, action, params, null, lock).body)).readObject();
	}

	/**
	 * body is always set, and is empty when the reply has no entity; doc is set only for text/xml
	 * replies.
	 */
	private static class Answer {
		byte[] body;
		Document doc;
	}

	private Answer call(String url, SessionHolder holder, String action, HashMap<String,String> params, byte[][] data, boolean lock) throws Exception {
		// The lock is held across both the first send and the retry, so the renewal and the second
		// attempt are not interleaved with other locked calls.
		ReentrantLock rLock = (lock && rgui!=null) ? rgui.getRLock() : null;
		if (rLock!=null) rLock.lock();
		try {
			try {
				// The session is read from the holder on each attempt, so the retry uses the id
				// that renewSession stored.
				return send(url, holder.getSession(), action, params, data);
			} catch (NotLoggedInException e) {
				holder.renewSession();
				// There is only one retry: a second NotLoggedInException, or any other failure,
				// goes to the caller.
				return send(url, holder.getSession(), action, params, data);
			}
		} finally {
			if (rLock!=null) rLock.unlock();
		}
	}

	private Answer send(String url, String session, String action, HashMap<String,String> params, byte[][] data) throws Exception {
		List<NameValuePair> fields=new ArrayList<NameValuePair>();
		if (params!=null) {
			// A null value is sent as an empty string rather than left out.
			for (String key : params.keySet()) fields.add(new BasicNameValuePair(key, params.get(key)==null ? "" : params.get(key)));
		}
		// action is appended as it is, while session is URL-encoded. For example, a url without
		// '?', action ping and session "a b" gets "?action=ping&session=a+b" appended; a url that
		// already has '?' gets '&' instead.
		String command=url+(url.indexOf('?')!=-1 ? "&" : "?")+"action="+action+(session==null ? "" : "&session="+URLEncoder.encode(session, "UTF-8"));
		HttpPost post;
		if (data==null) {
			post=new HttpPost(command);
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		} else {
			// With data, the parameters move into the query string because the body carries the
			// serialized byte[][], written as one object.
			post=new HttpPost(command+(fields.isEmpty() ? "" : "&"+URLEncodedUtils.format(fields, "UTF-8")));
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ObjectOutputStream oos=new ObjectOutputStream(baos);
			oos.writeObject(data);
			oos.close();
			post.setEntity(new ByteArrayEntity(baos.toByteArray()));
		}
		HttpResponse response=client.execute(post);
		Answer answer=new Answer();
		answer.body=response.getEntity()==null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		if (response.getEntity()==null || response.getEntity().getContentType()==null
				|| !response.getEntity().getContentType().getValue().startsWith("text/xml")) {
			return answer;
		}
		answer.doc=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer.body));
		Element root=answer.doc.getDocumentElement();
		if ("error".equals(root.getNodeName())) {
			// NotLoggedInException is a subclass of TunnelingException and is the one type call
			// catches to renew and retry, so it must be thrown before the general case.
			if ("NotLoggedInException".equals(root.getAttribute("type"))) throw new NotLoggedInException(root.getAttribute("message"));
			throw new TunnelingException(root.getAttribute("message"));
		}
		return answer;
	}
}
