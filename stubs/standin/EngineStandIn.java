/*
 * Plain stand-in for the remote R engine, which is the maker's server and can't be had. It
 * evaluates no R and renders nothing: it keeps what it is given (workspace values, objects, files,
 * devices, spreadsheet cells, attached packages, history) and answers from that, over the REST
 * protocol that RestfulRServicesImpl speaks, with the events its commands bring, streamed events,
 * a websocket for events, and FTP and implicit FTPS (Apache FtpServer) on homeDir.
 *
 * java -cp "target/classes:target/lib/*" standin.EngineStandIn <port> <login> <password> <homeDir>
 * The engine's URL is then http://127.0.0.1:<port>/rvirtual/cmd
 */
package standin;

import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.syvaza.r.server.http.frontend.NotLoggedInException;

public class EngineStandIn {

	static class Session {
		String id, login, name, device, spreadsheet;
		LinkedBlockingQueue<Properties> events = new LinkedBlockingQueue<Properties>();
	}

	static class Sheet {
		HashMap<String, Object> cells = new HashMap<String, Object>();
		ArrayDeque<HashMap<String, Object>> undo = new ArrayDeque<HashMap<String, Object>>();
		ArrayDeque<HashMap<String, Object>> redo = new ArrayDeque<HashMap<String, Object>>();

		void change() {
			undo.push(new HashMap<String, Object>(cells));
			redo.clear();
		}
	}

	/** An answer that the protocol sends as <error message="..."/>. */
	static class EngineError extends Exception {
		String type;
		EngineError(String message, String type) { super(message); this.type = type; }
		EngineError(String message) { this(message, null); }
	}

	private final String login, password;
	private final File home;
	private Server server;
	private FtpServer ftpServer;
	private int ftpPort, ftpsPort;
	private File keystore;
	private String engineHome = "/";

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final HashMap<String, byte[]> workspace = new HashMap<String, byte[]>();
	private final HashMap<String, Object> objects = new HashMap<String, Object>();
	private final HashMap<String, String> csvs = new HashMap<String, String>();
	private final HashMap<String, String> jsons = new HashMap<String, String>();
	private final LinkedHashSet<String> packages = new LinkedHashSet<String>();
	private final ArrayList<String> history = new ArrayList<String>();
	private final HashMap<String, int[]> devices = new HashMap<String, int[]>();
	private final HashMap<String, Sheet> sheets = new HashMap<String, Sheet>();
	private int deviceCounter = 0;

	public EngineStandIn(String login, String password, File home) {
		this.login = login;
		this.password = password;
		this.home = home;
	}

	public static void main(String[] args) throws Exception {
		EngineStandIn engine = new EngineStandIn(args[1], args[2], new File(args[3]));
		engine.start(Integer.parseInt(args[0]));
		System.out.println("Engine stand-in at " + engine.getUrl() + " (FTP " + engine.ftpPort + ", FTPS " + engine.ftpsPort
				+ ", FTPS key in PKCS12 " + engine.keystore + ", password standin)");
		engine.server.join();
	}

	/** Port 0 takes a free port. */
	public void start(int port) throws Exception {
		home.mkdirs();
		startFtp();
		server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(server, "/rvirtual");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException { handle(req, resp); }
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException { handle(req, resp); }
		}), "/cmd");
		context.addServlet(new ServletHolder(new WebSocketServlet() {
			public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
				String[] parts = request.getPathInfo().split("/");
				return new EventsSocket(sessions.get(URLDecoder.decode(parts[1])), Integer.parseInt(parts[3]));
			}
		}), "/chat/*");
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + "/rvirtual/cmd";
	}

	/** The FTPS key (PKCS12, password "standin"): a client trusts the server through it. */
	public File getKeystore() {
		return keystore;
	}

	public void stop() throws Exception {
		ftpServer.stop();
		server.stop();
	}

	private void startFtp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory plain = new ListenerFactory();
		ftpPort = freePort();
		plain.setPort(ftpPort);
		factory.addListener("default", plain.createListener());

		keystore = File.createTempFile("standin", ".p12");
		keystore.delete();
		keystore.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
		if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword("standin");
		ssl.setKeystoreType("PKCS12");
		SslConfiguration sslConfiguration = ssl.createSslConfiguration();
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setSslConfiguration(sslConfiguration);
		ListenerFactory secure = new ListenerFactory();
		ftpsPort = freePort();
		secure.setPort(ftpsPort);
		secure.setSslConfiguration(sslConfiguration);
		secure.setImplicitSsl(true);
		secure.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("secure", secure.createListener());

		BaseUser user = new BaseUser();
		user.setName(login);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	// ---- the REST side ----

	private void handle(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String action = req.getParameter("action");
		System.out.println("EngineStandIn: " + action);
		try {
			if ("popREventsPropertiesBlocking".equals(action)) {
				stream(req, resp);
				return;
			}
			Object answer;
			synchronized (this) {
				answer = act(action, req);
			}
			if (answer instanceof byte[]) {
				resp.setContentType("application/octet-stream");
				resp.getOutputStream().write((byte[]) answer);
			} else {
				xml(resp, answer == null ? "<response/>" : (String) answer);
			}
		} catch (EngineError e) {
			xml(resp, "<error message=\"" + esc(e.getMessage()) + "\"" + (e.type == null ? "" : " type=\"" + e.type + "\"") + "/>");
		} catch (Exception e) {
			e.printStackTrace();
			xml(resp, "<error message=\"" + esc(String.valueOf(e)) + "\"/>");
		}
	}

	private static void xml(HttpServletResponse resp, String body) throws IOException {
		resp.setContentType("text/xml;charset=UTF-8");
		resp.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes("UTF-8"));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;");
	}

	private static String value(Object v) {
		return "<response value=\"" + esc(String.valueOf(v)) + "\"/>";
	}

	private Session session(HttpServletRequest req) throws EngineError {
		String id = req.getParameter("session");
		Session s = id == null ? null : sessions.get(id);
		if (s == null) throw new EngineError("unknown session", "NotLoggedInException");
		return s;
	}

	private static byte[][] data(HttpServletRequest req) throws Exception {
		return (byte[][]) new ObjectInputStream(req.getInputStream()).readObject();
	}

	private static String encode(Object o) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(baos);
		encoder.writeObject(o);
		encoder.close();
		return new String(baos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}

	private static Object decode(String xml) {
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)))) {
			return decoder.readObject();
		}
	}

	private Object act(String action, HttpServletRequest req) throws Exception {
		if ("logon".equals(action)) return logon(req);
		if ("ping".equals(action)) return null;
		Session s = session(req);
		String p;
		switch (action) {
		case "logoff": sessions.remove(s.id); return null;
		case "console": case "evaluate": case "pythonConsole": case "scilabConsole": case "scilabConsoleG":
		case "mathematicaConsole": case "mathematicaConsoleG": case "jythonConsole": case "groovyConsole": case "processConsole":
			command(s, req.getParameter("expression"), originator(req), false);
			return null;
		case "source": case "pythonSource": case "scilabSource": case "mathematicaSource": case "jythonSource": case "groovySource": case "processSource":
			command(s, req.getParameter("script"), originator(req), true);
			return null;
		case "sourceAndGetObjectJava":
			command(s, req.getParameter("script"), originator(req), true);
			return java(object(req.getParameter("expression")));
		case "consolePrint":
			toAll(event("CONSOLE_PRINT", "sourceUID", req.getParameter("sourceUID"), "user", req.getParameter("user"),
					"expression", req.getParameter("expression"), "result", req.getParameter("result")));
			return null;
		case "chat":
			for (Session to : sessions.values()) {
				if (to.id.equals(req.getParameter("to")) || req.getParameter("to").equals(to.name))
					to.events.offer(event("CHAT", "uid", req.getParameter("uid"), "message", req.getParameter("message")));
			}
			return null;
		case "putSerialized": workspace.put(req.getParameter("assignTo"), data(req)[0]); return null;
		case "putSerializedList": {
			String[] names = req.getParameter("assignTo").split(",");
			byte[][] values = data(req);
			for (int i = 0; i < names.length; ++i) workspace.put(names[i], values[i]);
			return null;
		}
		case "getSerialized": return serialized(req.getParameter("expression"));
		case "doCallByName": case "doCallBySerialized": return data(req)[0];
		case "call": return Integer.parseInt(req.getParameter("n")) == 0 ? encode(null).getBytes("UTF-8") : req.getParameter("object0").getBytes("UTF-8");
		case "putObject": objects.put(req.getParameter("assignto"), decode(req.getParameter("object"))); return null;
		case "putObjectHex":
			objects.put(req.getParameter("assignto"), new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(req.getParameter("objectHex")))).readObject());
			return null;
		case "getObject": return encode(object(req.getParameter("expression"))).getBytes("UTF-8");
		case "getObjectJava": return java(object(req.getParameter("expression")));
		case "putObjectCsv": csvs.put(req.getParameter("assignto"), req.getParameter("csv")); return null;
		case "putObjectJson": jsons.put(req.getParameter("assignto"), req.getParameter("json")); return null;
		case "getObjectCsv": return value(known(csvs.get(p = req.getParameter("expression")), p));
		case "getObjectJson": return value(known(jsons.get(p = req.getParameter("expression")), p));
		case "newDevice": return "<response name=\"" + esc(newDevice(req.getParameter("name"), Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")))) + "\"/>";
		case "removeDevice": device(p = req.getParameter("name")); devices.remove(p); return null;
		case "listDevices": return value(String.join(",", devices.keySet()));
		case "getDeviceJpeg": return image(device(req.getParameter("devicename")), "jpg");
		case "getDeviceImage": return image(device(req.getParameter("devicename")), req.getParameter("format"));
		case "getResizedDeviceJpeg": device(req.getParameter("devicename")); return image(size(req, "width", "height"), "jpg");
		case "getDevicePdf": return pdf(device(req.getParameter("devicename")));
		case "getJpeg": return image(size(req, "width", "height"), "jpg");
		case "getPdf": return pdf(size(req, "width", "height"));
		case "assignDeviceImage": workspace.put(req.getParameter("var"), image(device(req.getParameter("devicename")), req.getParameter("format"))); return null;
		case "assignResizedDeviceJpeg": device(req.getParameter("devicename")); workspace.put(req.getParameter("var"), image(size(req, "width", "height"), "jpg")); return null;
		case "newSpreadsheet": return "<response name=\"" + esc(newSheet(req.getParameter("name"))) + "\"/>";
		case "removeSpreadsheet": sheet(p = req.getParameter("name")); sheets.remove(p); return null;
		case "listSpreadsheets": return value(String.join(",", sheets.keySet()));
		case "spreadsheetFromString":
			write(sheet(req.getParameter("spreadSheetName")), req.getParameter("text"), req.getParameter("delim"), integer(req, "rowOff"), integer(req, "colOff"));
			return null;
		case "spreadsheetFill":
			write(sheet(req.getParameter("spreadSheetName")), req.getParameter("s"), "\t", integer(req, "minRow"), integer(req, "minCol"));
			return null;
		case "spreadsheetPaste":
			write(sheet(req.getParameter("spreadSheetName")), req.getParameter("tstring"), req.getParameter("delim"), integer(req, "startRow"), integer(req, "startCol"));
			return null;
		case "spreadsheetToString": return value(read(sheet(req.getParameter("spreadSheetName")), req));
		case "spreadsheetUndo": undo(sheet(req.getParameter("spreadSheetName")), true); return null;
		case "spreadsheetRedo": undo(sheet(req.getParameter("spreadSheetName")), false); return null;
		case "listPanels": return value("");
		case "listWidgetsXml": throw new EngineError("no panel '" + req.getParameter("panelname") + "'");
		case "getWidgetValue": case "getWidgetValueAsObject": case "removeWidget": case "pushButton": case "trigMacro":
		case "moveWidget": case "panelUndo": case "panelRedo":
			throw new EngineError("no panel '" + req.getParameter("panelName") + "'");
		case "putFile": Files.write(file(req.getParameter("name")).toPath(), hex(req.getParameter("buffer"))); return null;
		case "getFile": return Files.readAllBytes(existing(req.getParameter("name")).toPath());
		case "getFileDescription": {
			File f = file(req.getParameter("fileName"));
			return "<response>" + (f.exists() ? describe(f) : "") + "</response>";
		}
		case "getFileDescriptions": return describeAll(req);
		case "getFTPPort": return value(ftpPort);
		case "getFTPSPort": return value(ftpsPort);
		case "isFTPEnabled": case "isFTPSEnabled": return value(true);
		case "isSCPEnabled": case "isBusy": return value(false);
		case "getEngineHome": case "getWorkingDirectory": case "getWorkspaceDirectory": case "getEngineHomes": return value(engineHome);
		case "setEngineHome": engineHome = req.getParameter("engineHome"); return null;
		case "popREventsXml": return events(s, integer(req, "numberMax"), true);
		case "popStatusEventXml": return events(s, 0, false);
		case "clearEvents": s.events.clear(); return null;
		case "getName": return value(s.name);
		case "status": return value(sessions.size() + " sessions, " + history.size() + " commands");
		case "listProcesses": {
			ArrayList<String> users = new ArrayList<String>();
			for (Session each : sessions.values()) users.add(each.login);
			return value(String.join(",", users));
		}
		case "addProbeOnVariables": case "stop": case "pingEngine": case "reload": case "save": return null;
		case "getRHelpFile": return ("<html><body><h1>Help</h1><p>" + esc(req.getParameter("uri")) + "</p></body></html>").getBytes("UTF-8");
		case "shutdown":
			new Thread(() -> { try { Thread.sleep(200); stop(); } catch (Exception e) { e.printStackTrace(); } }).start();
			return null;
		default: throw new EngineError("unknown action " + action);
		}
	}

	private String logon(HttpServletRequest req) throws EngineError {
		if (!login.equals(req.getParameter("login")) || !password.equals(req.getParameter("password"))) throw new EngineError("Bad login or password");
		Session s = new Session();
		s.id = UUID.randomUUID().toString();
		s.login = login;
		s.name = req.getParameter("privatename");
		if (req.getParameter("newdevice") != null && !"".equals(req.getParameter("newdevice"))) s.device = newDevice(req.getParameter("newdevice"), 480, 480);
		if (req.getParameter("newspreadsheet") != null && !"".equals(req.getParameter("newspreadsheet"))) s.spreadsheet = newSheet(req.getParameter("newspreadsheet"));
		sessions.put(s.id, s);
		return value(s.id);
	}

	private static String originator(HttpServletRequest req) {
		List<String> names = Arrays.asList(String.valueOf(req.getParameter("pnames")).split(","));
		String[] values = String.valueOf(req.getParameter("pvalues")).split(",", -1);
		int i = names.indexOf("originatorUID");
		return i == -1 || i >= values.length ? "" : values[i];
	}

	private static Properties event(String type, String... properties) {
		Properties p = new Properties();
		p.setProperty("eventType", type);
		for (int i = 0; i < properties.length; i += 2) p.setProperty(properties[i], properties[i + 1] == null ? "" : properties[i + 1]);
		return p;
	}

	private void toAll(Properties event) {
		for (Session s : sessions.values()) s.events.offer(event);
	}

	private static final Pattern LIBRARY = Pattern.compile("library\\(([\\w.]+)\\)");
	private static final Pattern CELLS_PUT = Pattern.compile("cells\\.put\\(([\\w.]+), *'([^']*)'\\)");
	private static final Pattern CELLS_GET = Pattern.compile("([\\w.]+) *<- *cells\\.get\\(range='([^']*)', *type='([^']*)'\\)");
	private static final Pattern RM = Pattern.compile("rm\\(([\\w.]+)\\)");
	private static final Pattern LAYER = Pattern.compile("setLayerImage\\('([^']*)'");
	private static final Pattern HELP = Pattern.compile("^\\?([\\w.]+)|help\\(([\\w.]+)\\)");

	/**
	 * Keeps the command, tells every session, and applies the statements this stand-in knows.
	 */
	private void command(Session s, String expression, String originator, boolean script) throws Exception {
		history.add(expression);
		Matcher m = LAYER.matcher(expression);
		if (m.find() && !file(m.group(1)).exists()) throw new EngineError("file '" + m.group(1) + "' not found");
		for (m = CELLS_PUT.matcher(expression); m.find();) {
			Sheet sheet = sheet(s.spreadsheet);
			sheet.change();
			sheet.cells.put(m.group(2), serialized(m.group(1)));
		}
		for (m = CELLS_GET.matcher(expression); m.find();) {
			Object cell = sheet(s.spreadsheet).cells.get(m.group(2));
			if (cell == null) throw new EngineError("no value in cells '" + m.group(2) + "'");
			workspace.put(m.group(1), cell instanceof byte[] ? (byte[]) cell : ((String) cell).getBytes("UTF-8"));
		}
		if (expression.contains("cells.undo()")) undo(sheet(s.spreadsheet), true);
		if (expression.contains("cells.redo()")) undo(sheet(s.spreadsheet), false);
		for (m = RM.matcher(expression); m.find();) workspace.remove(m.group(1));
		// Only library(name) without quotes is matched. R also accepts library("zoo") and
		// library('zoo'), but such calls attach nothing in this stub.
		for (m = LIBRARY.matcher(expression); m.find();) packages.add("package:" + m.group(1));

		toAll(event("CONSOLE_PRINT", "sourceUID", originator, "user", s.login, "expression", expression, "result", ""));
		if (script) {
			StringBuilder log = new StringBuilder();
			for (String line : expression.split("\n")) log.append("> ").append(line).append("\n");
			toAll(event("APPEND_CONSOLE_LOG", "log", log.toString()));
		}
		// Only parentheses are counted, so a continuation is signalled only for an unclosed '('.
		// R's console also waits for more input after an open brace, bracket or string; this stub
		// does not.
		if (expression.chars().filter(c -> c == '(').count() > expression.chars().filter(c -> c == ')').count()) {
			toAll(event("APPEND_CONSOLE_CONTINUE"));
		}
		m = HELP.matcher(expression.trim());
		if (m.find()) {
			s.events.offer(event("BROWSER", "originatorUID", originator, "uri", "/library/help/" + (m.group(1) != null ? m.group(1) : m.group(2)) + ".html"));
		}
		if (expression.contains("plot(") && s.device != null) s.events.offer(event("GRAPHIC_DEVICE_UPDATED", "name", s.device));
	}

	private byte[] serialized(String name) throws EngineError {
		return known(workspace.get(name), name);
	}

	private static <T> T known(T value, String name) throws EngineError {
		if (value == null) throw new EngineError("object '" + name + "' not found");
		return value;
	}

	private Object object(String expression) throws EngineError {
		if ("search()".equals(expression)) {
			ArrayList<String> search = new ArrayList<String>();
			search.add(".GlobalEnv");
			// Packages are listed in the order they were first attached. In R, library() puts each
			// new package at position 2, so search() shows the latest one right after .GlobalEnv.
			search.addAll(packages);
			search.add("package:base");
			return search.toArray(new String[0]);
		}
		return known(objects.get(expression), expression);
	}

	private static byte[] java(Object o) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) { oos.writeObject(o); }
		return baos.toByteArray();
	}

	// ---- devices ----

	private String newDevice(String name, int w, int h) {
		if (name == null || name.equals("")) name = "device" + (++deviceCounter);
		devices.put(name, new int[] {w, h});
		return name;
	}

	private int[] device(String name) throws EngineError {
		int[] size = devices.get(name);
		if (size == null) throw new EngineError("no device '" + name + "'");
		return size;
	}

	private static int[] size(HttpServletRequest req, String width, String height) {
		return new int[] {integer(req, width), integer(req, height)};
	}

	private static int integer(HttpServletRequest req, String name) {
		return Integer.parseInt(req.getParameter(name));
	}

	/** A blank white image of that size, in that format. */
	private static byte[] image(int[] size, String format) throws Exception {
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, size[0], size[1]);
		g.dispose();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, baos)) throw new EngineError("unknown format " + format);
		return baos.toByteArray();
	}

	/** A blank one-page PDF of that size. */
	private static byte[] pdf(int[] size) throws IOException {
		String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + size[0] + " " + size[1] + "]>>"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; ++i) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<</Size 4/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes("US-ASCII");
	}

	// ---- spreadsheets: a cell is keyed by its location, "row,col" for the text calls ----

	private String newSheet(String name) {
		sheets.put(name, new Sheet());
		return name;
	}

	private Sheet sheet(String name) throws EngineError {
		Sheet sheet = name == null ? null : sheets.get(name);
		if (sheet == null) throw new EngineError("no spreadsheet '" + name + "'");
		return sheet;
	}

	private static void write(Sheet sheet, String text, String delim, int row, int col) {
		sheet.change();
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; ++i) {
			String[] values = lines[i].split(Pattern.quote(delim), -1);
			for (int j = 0; j < values.length; ++j) sheet.cells.put((row + i) + "," + (col + j), values[j]);
		}
	}

	private static String read(Sheet sheet, HttpServletRequest req) {
		StringBuilder sb = new StringBuilder();
		for (int i = integer(req, "minRow"); i <= integer(req, "maxRow"); ++i) {
			ArrayList<String> row = new ArrayList<String>();
			for (int j = integer(req, "minCol"); j <= integer(req, "maxCol"); ++j) {
				Object cell = sheet.cells.get(i + "," + j);
				row.add(cell instanceof String ? (String) cell : "");
			}
			sb.append(String.join(req.getParameter("delim"), row)).append(req.getParameter("language"));
		}
		return sb.toString();
	}

	private static void undo(Sheet sheet, boolean undo) throws EngineError {
		ArrayDeque<HashMap<String, Object>> from = undo ? sheet.undo : sheet.redo;
		if (from.isEmpty()) throw new EngineError(undo ? "nothing to undo" : "nothing to redo");
		(undo ? sheet.redo : sheet.undo).push(sheet.cells);
		sheet.cells = from.pop();
	}

	// ---- files ----

	private File file(String name) {
		return new File(home, name);
	}

	private File existing(String name) throws EngineError {
		File f = file(name);
		if (!f.isFile()) throw new EngineError("file '" + name + "' not found");
		return f;
	}

	private static byte[] hex(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; ++i) bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	private static String describe(File f) {
		return "<file name=\"" + esc(f.getName()) + "\" size=\"" + f.length() + "\" dir=\"" + f.isDirectory() + "\" modifiedOn=\"" + f.lastModified() + "\"/>";
	}

	private String describeAll(HttpServletRequest req) {
		File[] files = file(req.getParameter("dir")).listFiles();
		ArrayList<File> kept = new ArrayList<File>();
		String filter = req.getParameter("nameFilter");
		for (File f : files == null ? new File[0] : files) {
			if (filter == null || f.getName().contains(filter)) kept.add(f);
		}
		Comparator<File> order = "size".equals(req.getParameter("orderBy")) ? Comparator.comparingLong(File::length)
				: "modifiedOn".equals(req.getParameter("orderBy")) ? Comparator.comparingLong(File::lastModified) : Comparator.comparing(File::getName);
		kept.sort("true".equals(req.getParameter("asc")) ? order : order.reversed());
		StringBuilder sb = new StringBuilder("<response>");
		for (File f : kept) sb.append(describe(f));
		return sb.append("</response>").toString();
	}

	// ---- events ----

	private static final String STATUS = "busy=\"false\" browsing=\"false\" waiting=\"false\" timeleft=\"-1\"";

	/** numberMax 0 or less takes every waiting event. */
	private static String events(Session s, int numberMax, boolean withEvents) {
		StringBuilder sb = new StringBuilder("<response " + STATUS + ">");
		if (withEvents) {
			for (Properties p : take(s, numberMax, 0)) {
				sb.append("<event");
				for (String name : p.stringPropertyNames()) sb.append(" ").append(name).append("=\"").append(esc(p.getProperty(name))).append("\"");
				sb.append("/>");
			}
		}
		return sb.append("</response>").toString();
	}

	/** Waits up to waitMs for a first event, then takes what is there, at most numberMax (0 or less: all). */
	private static List<Properties> take(Session s, int numberMax, long waitMs) {
		ArrayList<Properties> batch = new ArrayList<Properties>();
		try {
			Properties first = s.events.poll(waitMs, TimeUnit.MILLISECONDS);
			if (first != null) batch.add(first);
		} catch (InterruptedException e) {
			return batch;
		}
		while (!batch.isEmpty() && (numberMax <= 0 || batch.size() < numberMax) && s.events.peek() != null) batch.add(s.events.poll());
		return batch;
	}

	/**
	 * Streams Properties[] batches as they come, and ends after about a second without one.
	 */
	private void stream(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/octet-stream");
		ObjectOutputStream out = new ObjectOutputStream(resp.getOutputStream());
		Session s = sessions.get(String.valueOf(req.getParameter("session")));
		if (s == null) {
			out.writeObject(new NotLoggedInException("unknown session"));
			out.close();
			return;
		}
		int numberMax = integer(req, "numberMax");
		for (List<Properties> batch; !(batch = take(s, numberMax, 1000)).isEmpty();) {
			out.writeObject(batch.toArray(new Properties[0]));
			out.flush();
			resp.flushBuffer();
		}
		out.close();
	}

	/** Sends each batch of the session's events as one binary frame: the Properties back to back. */
	class EventsSocket implements WebSocket {
		private final Session session;
		private final int numberMax;
		private volatile boolean open;

		EventsSocket(Session session, int numberMax) {
			this.session = session;
			this.numberMax = numberMax;
		}

		public void onOpen(final Connection connection) {
			if (session == null) {
				connection.close();
				return;
			}
			open = true;
			new Thread(() -> {
				while (open && sessions.containsKey(session.id)) {
					List<Properties> batch = take(session, numberMax, 500);
					if (batch.isEmpty()) continue;
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream out = new ObjectOutputStream(baos);
						for (Properties p : batch) out.writeObject(p);
						out.close();
						connection.sendMessage(baos.toByteArray(), 0, baos.size());
					} catch (IOException e) {
						e.printStackTrace();
						open = false;
					}
				}
				connection.close();
			}).start();
		}

		public void onClose(int closeCode, String message) {
			open = false;
		}
	}
}
