/*
 * Plain stand-in for the portal site that lists engines, which is the maker's server and can't be
 * had. It serves the pages PortalServicesImpl reads: the logon form, the bench page with the UID,
 * the actions poller, the engine list and sign out, from the engines and actions of portal.xml.
 * Without a valid session cookie every page but Ping.ashx answers with the logon page.
 *
 * java -cp "target/classes:target/lib/*" standin.PortalStandIn <port> <login> <password> <portal.xml>
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class PortalStandIn {
	/** The text by which PortalServicesImpl knows the logon page. */
	static final String LOGON_MARKER = "XYZABABBANAEEZDSJJSQKQLDDHSBSDCXXCNX";
	static final String COOKIE = "PORTALSESSION";

	private final String login, password;
	private final List<Element> engines = new ArrayList<Element>(), pactions = new ArrayList<Element>();
	private final String viewState = UUID.randomUUID().toString();
	/** session id to whether its pactions were handed over */
	private final Map<String, Boolean> sessions = new ConcurrentHashMap<String, Boolean>();
	private Server server;

	public PortalStandIn(String login, String password, File portalXml) throws Exception {
		this.login = login;
		this.password = password;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(portalXml).getDocumentElement();
		add(root.getElementsByTagName("engine"), engines);
		add(root.getElementsByTagName("paction"), pactions);
	}

	private static void add(NodeList nodes, List<Element> to) {
		for (int i = 0; i < nodes.getLength(); ++i) to.add((Element) nodes.item(i));
	}

	public static void main(String[] args) throws Exception {
		PortalStandIn portal = new PortalStandIn(args[1], args[2], new File(args[3]));
		portal.start(Integer.parseInt(args[0]));
		System.out.println("Portal stand-in at " + portal.getUrl());
		portal.server.join();
	}

	/** Port 0 takes a free port. */
	public void start(int port) throws Exception {
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(server, "/");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException { handle(req, resp); }
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException { handle(req, resp); }
		}), "/*");
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/";
	}

	public void stop() throws Exception {
		server.stop();
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String page = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		System.out.println("PortalStandIn: " + req.getMethod() + " " + page);
		String session = null;
		for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
			if (COOKIE.equals(c.getName()) && sessions.containsKey(c.getValue())) session = c.getValue();
		}
		if (page.equals("Ping.ashx")) {
			send(resp, "text/xml", "<ping/>");
		} else if (page.equals("logon.aspx") && req.getMethod().equals("POST") && login.equals(req.getParameter("txtUserName"))
				&& password.equals(req.getParameter("txtUserPass")) && viewState.equals(req.getParameter("__VIEWSTATE"))) {
			session = UUID.randomUUID().toString();
			sessions.put(session, false);
			Cookie cookie = new Cookie(COOKIE, session);
			cookie.setPath("/");
			resp.addCookie(cookie);
			send(resp, "text/html", "<html><body>Welcome " + login + "</body></html>");
		} else if (session == null) {
			send(resp, "text/html", "<html><body><!-- " + LOGON_MARKER + " --><FORM method=\"post\" action=\"logon.aspx\">"
					+ "<input type=\"hidden\" name=\"__VIEWSTATE\" value=\"" + viewState + "\"/>"
					+ "<input type=\"text\" name=\"txtUserName\" value=\"\"/><input type=\"password\" name=\"txtUserPass\" value=\"\"/>"
					+ "<input type=\"checkbox\" name=\"AUTOCONNECT\" value=\"on\"/></FORM></body></html>");
		} else if (page.equals("DefaultBench.aspx")) {
			send(resp, "text/html", "<html><body><FORM action=\"DefaultBench.aspx\"><input type=\"hidden\" name=\"UID\" value=\"" + session
					+ "\"/></FORM></body></html>");
		} else if (page.equals("PortalActionsPoller.ashx")) {
			boolean first = !sessions.put(session, true);
			send(resp, "text/xml", "<pactions>" + (first ? xml(pactions) : "") + "</pactions>");
		} else if (page.equals("ListEngines.ashx")) {
			ArrayList<Element> kept = new ArrayList<Element>();
			for (Element e : engines) {
				if ("true".equals(req.getParameter("include" + e.getAttribute("visibility")))
						&& (!"starting".equals(e.getAttribute("state")) || "true".equals(req.getParameter("includestarting")))
						&& e.getAttribute("instanceId").contains(req.getParameter("instancefilter"))
						&& e.getAttribute("name").contains(req.getParameter("namefilter"))
						&& e.getAttribute("poolName").contains(req.getParameter("poolfilter"))) {
					kept.add(e);
				}
			}
			send(resp, "text/xml", "<engines>" + xml(kept) + "</engines>");
		} else if (page.equals("SignOut.ashx")) {
			sessions.remove(session);
			send(resp, "text/html", "<html><body>Signed out</body></html>");
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private static void send(HttpServletResponse resp, String type, String body) throws IOException {
		resp.setContentType(type + ";charset=UTF-8");
		resp.getOutputStream().write(body.getBytes("UTF-8"));
	}

	private static String xml(List<Element> elements) {
		StringBuilder sb = new StringBuilder();
		for (Element e : elements) {
			sb.append("<").append(e.getTagName());
			NamedNodeMap attributes = e.getAttributes();
			for (int i = 0; i < attributes.getLength(); ++i) {
				sb.append(" ").append(attributes.item(i).getNodeName()).append("=\"")
						.append(attributes.item(i).getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("\"");
			}
			sb.append("/>");
		}
		return sb.toString();
	}
}
