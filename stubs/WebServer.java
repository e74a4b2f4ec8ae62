/*
 * WebServer: a stand-in for the AngioCode web server (the scripts under <ScriptsRoot>/AsScripts
 * and <ScriptsRoot>/BugReports), written from the app's calls in INetManager.kt, INetSync.kt,
 * UserCloudInfo, TestCloudInfo, UserProfile, ImportSync, BugRepThread and IScriptResponse.
 * It keeps accounts, their tests and received bug reports in memory.
 *
 * Protocol, as the client uses it:
 * - every call is a multipart/form-data POST to .../<Folder>/<Script>.php;
 * - SessionStart answers "<session>\t<seed>" and sets the PHPSESSID cookie; every later call of
 *   the session carries Token, which must be (prev * 22695477 + 1) & 0xffffffff, starting from
 *   prev = seed;
 * - a reply starts with "<code> <text>"; code 0 has the text in brackets and may go on with a
 *   table: names line, types line (I, F, S, D, DT), one line per row, TAB between values and
 *   0x7F in place of a newline inside S values;
 * - codes: 200 login not found, 201 login already exists, 202 wrong password, 204 test not
 *   found, 400 bad field, 401 no session, 403 bad token, 404 unknown script.
 * Dates are kept as the exact text the client sent; tests are matched on its digit groups.
 *
 * By hand: java stubs/WebServer.java <port>   (the app then runs with
 * -DScriptsRoot=http://127.0.0.1:<port>).
 * In tests (import stubs.WebServer): WebServer s = WebServer.start(0); s.root(); s.bugReports();
 * s.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {
	// Columns of the GetUserInfo and GetTestsList tables: name, type. The last column of each is
	// a number, so a row never ends in an empty value (the client trims the reply).
	static final String[][] USER_COLS = {
		{"Email", "S"}, {"Comment", "S"}, {"Birthday", "D"}, {"CreationDateTime", "DT"},
		{"LastModified", "DT"}, {"Gender", "I"}, {"Height", "I"}, {"Weight", "F"}, {"ID", "I"}};
	static final String[][] TEST_COLS = {
		{"Date", "DT"}, {"Type", "I"}, {"DUR", "I"}, {"HR", "F"}, {"AIP75", "F"}, {"SPO2", "F"},
		{"PI", "F"}, {"VA", "I"}, {"CTA", "I"}, {"CTB", "I"}, {"CTC", "I"}, {"BI", "I"}, {"PD", "I"},
		{"EDP", "I"}, {"PSYS", "I"}, {"PDIA", "I"}, {"UCM", "S"}, {"SCM", "S"},
		{"LastModified", "DT"}, {"RAWSize", "I"}, {"FilePath", "S"}, {"Hash", "S"}, {"RB", "I"}};

	static final Set<String> AS_SCRIPTS = Set.of("SessionStart", "GetUserInfo", "CreateUser", "UpdateUser",
		"DeleteUser", "GetTestsList", "AddTest", "UpdateTest", "DeleteTest");
	static final Set<String> BUG_SCRIPTS = Set.of("SessionStart", "AddBugReport");

	/** One received bug report: its text fields, the name of the uploaded file and its bytes. */
	public static final class BugReport {
		public final Map<String, String> Fields;
		public final String FileName;
		public final byte[] Zip;

		BugReport(Map<String, String> fields, String fileName, byte[] zip) {
			Fields = Collections.unmodifiableMap(fields);
			FileName = fileName;
			Zip = zip;
		}
	}

	static final class Account {
		final int Id;
		final String Login;
		String Password;
		final Map<String, String> Profile = new HashMap<>();
		final Map<String, Map<String, String>> Tests = new LinkedHashMap<>(); // date key -> columns

		Account(int id, String login) {
			Id = id;
			Login = login;
		}
	}

	/** A reply other than success, thrown from the script handlers. */
	@SuppressWarnings("serial")
	static final class Fail extends Exception {
		Fail(String reply) {
			super(reply);
		}
	}

	final HttpServer Server;
	final SecureRandom Random = new SecureRandom();
	final Map<String, long[]> Sessions = new HashMap<>(); // PHPSESSID -> last token
	final Map<String, Account> Accounts = new HashMap<>();
	final List<BugReport> Reports = new ArrayList<>();
	int NextId = 1;
	boolean Log;

	WebServer(int port) throws IOException {
		Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		Server.createContext("/", this::Handle);
	}

	/** Starts a server on the loopback address; port 0 takes a free one. */
	public static WebServer start(int port) throws IOException {
		WebServer s = new WebServer(port);
		s.Server.start();
		return s;
	}

	public int port() {
		return Server.getAddress().getPort();
	}

	/** The value for ScriptsRoot, e.g. "http://127.0.0.1:8089". */
	public String root() {
		return "http://" + Server.getAddress().getAddress().getHostAddress() + ":" + port();
	}

	public void stop() {
		Server.stop(0);
	}

	/** The bug reports received so far, oldest first. */
	public synchronized List<BugReport> bugReports() {
		return new ArrayList<>(Reports);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: java stubs/WebServer.java <port>");
			System.exit(2);
		}
		WebServer s = start(Integer.parseInt(args[0]));
		s.Log = true;
		System.out.println("Serving " + s.root() + "/AsScripts and " + s.root() + "/BugReports");
	}

	void Handle(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> fields = new LinkedHashMap<>();
			Map<String, Object[]> files = new LinkedHashMap<>(); // name -> {file name, bytes}
			byte[] body;
			try (InputStream in = ex.getRequestBody()) {
				body = in.readAllBytes();
			}
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(ct != null ? ct : "");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data") && b.find())
				ParseMultipart(body, b.group(1), fields, files);

			String[] path = ex.getRequestURI().getPath().split("/");
			String folder = path.length >= 2 ? path[path.length - 2] : "";
			String script = path.length >= 1 ? path[path.length - 1] : "";
			String reply;
			int http = 200;
			synchronized (this) {
				try {
					reply = Dispatch(folder, script, fields, files, ex);
				} catch (Fail f) {
					reply = f.getMessage();
					if (reply.startsWith("404 "))
						http = 404;
				}
			}
			if (Log)
				System.out.printf("%s/%s %s -> %s%n", folder, script, fields.keySet(),
					reply.length() > 200 ? reply.substring(0, 200) + "..." : reply);
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			ex.sendResponseHeaders(http, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
	}

	String Dispatch(String folder, String file, Map<String, String> p, Map<String, Object[]> files,
			HttpExchange ex) throws Fail {
		boolean as = folder.equals("AsScripts");
		String script = file.endsWith(".php") ? file.substring(0, file.length() - 4) : "";
		if (!(as ? AS_SCRIPTS : folder.equals("BugReports") ? BUG_SCRIPTS : Set.of()).contains(script))
			throw new Fail("404 Unknown script");

		if (script.equals("SessionStart")) {
			byte[] id = new byte[16];
			Random.nextBytes(id);
			String sid = HexFormat.of().formatHex(id);
			long seed = 1 + Random.nextInt(Integer.MAX_VALUE - 1);
			Sessions.put(sid, new long[] {seed});
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
			return sid + "\t" + seed;
		}

		long[] session = Sessions.get(SessionId(ex.getRequestHeaders().getFirst("Cookie")));
		if (session == null)
			throw new Fail("401 Session not started");
		long token = (session[0] * 22695477L + 1) & 0xffffffffL;
		if (!String.valueOf(token).equals(p.get("Token")))
			throw new Fail("403 Invalid token");
		session[0] = token;

		switch ((as ? "A/" : "B/") + script) {
			case "A/GetUserInfo": {
				Account a = Auth(p);
				Map<String, String> row = new HashMap<>(a.Profile);
				row.put("ID", String.valueOf(a.Id));
				return Table(USER_COLS, List.of(row));
			}
			case "A/CreateUser": {
				String login = p.getOrDefault("Login", "");
				if (login.isEmpty())
					throw new Fail("400 Login is empty");
				if (Accounts.containsKey(login))
					throw new Fail("201 Login already exists");
				Account a = new Account(NextId, login);
				a.Password = p.getOrDefault("Password", "");
				SetColumns(a.Profile, USER_COLS, p);
				NextId++;
				Accounts.put(login, a);
				return "0 [User created]\nID\nI\n" + a.Id;
			}
			case "A/UpdateUser": {
				Account a = Auth(p);
				Map<String, String> profile = new HashMap<>(a.Profile);
				SetColumns(profile, USER_COLS, p);
				a.Profile.putAll(profile);
				if (p.containsKey("NewPassword"))
					a.Password = p.get("NewPassword");
				return "0 [User updated]";
			}
			case "A/DeleteUser": {
				Accounts.remove(Auth(p).Login);
				return "0 [User deleted]";
			}
			case "A/GetTestsList": {
				Account a = Auth(p);
				long rb = Num(p, "RB", 0);
				List<Map<String, String>> rows = new ArrayList<>();
				for (Map<String, String> t : a.Tests.values())
					if ((rb == 2 || Long.parseLong(t.get("RB")) == rb) && OfType(t, p))
						rows.add(t);
				return Table(TEST_COLS, rows);
			}
			case "A/AddTest": {
				Account a = Auth(p);
				String date = p.getOrDefault("Date", "");
				if (date.isBlank())
					throw new Fail("400 Date is empty");
				Map<String, String> t = new HashMap<>();
				SetColumns(t, TEST_COLS, p);
				t.put("RB", "0");
				a.Tests.put(DateKey(date), t);
				return "0 [Test added]";
			}
			case "A/UpdateTest": {
				Account a = Auth(p);
				Map<String, String> t = a.Tests.get(DateKey(p.getOrDefault("Date", "")));
				if (t == null || !OfType(t, p))
					throw new Fail("204 Test not found");
				for (String name : new String[] {"UCM", "LastModified"})
					if (p.containsKey(name))
						t.put(name, p.get(name));
				return "0 [Test updated]";
			}
			case "A/DeleteTest": {
				Account a = Auth(p);
				// Dates come as "'date1','date2'"; unquoted, they are split at commas.
				List<String> dates = new ArrayList<>();
				String list = p.getOrDefault("Dates", "");
				Matcher m = Pattern.compile("'([^']*)'").matcher(list);
				while (m.find())
					dates.add(m.group(1));
				if (dates.isEmpty())
					dates.addAll(Arrays.asList(list.split(",")));
				int n = 0;
				for (String d : dates) {
					Map<String, String> t = a.Tests.get(DateKey(d));
					if (t != null && OfType(t, p)) {
						t.put("RB", "1"); // into the recycle bin; GetTestsList still lists it
						n++;
					}
				}
				return "0 [" + n + " tests deleted]";
			}
			case "B/AddBugReport": {
				Object[] f = files.get("BugReportFile");
				if (f == null)
					throw new Fail("400 No report file");
				byte[] zip = (byte[]) f[1];
				String hash;
				try {
					hash = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(zip));
				} catch (Exception e) {
					throw new Fail("400 " + e);
				}
				if (!hash.equalsIgnoreCase(p.getOrDefault("FileHash", "")))
					throw new Fail("400 File hash mismatch");
				Map<String, String> fields = new LinkedHashMap<>(p);
				fields.remove("Token");
				Reports.add(new BugReport(fields, (String) f[0], zip));
				return "0 [Report received]";
			}
			default:
				throw new Fail("404 Unknown script");
		}
	}

	/** The account named by Login, if Password matches its stored one (as the client sent it). */
	Account Auth(Map<String, String> p) throws Fail {
		Account a = Accounts.get(p.getOrDefault("Login", ""));
		if (a == null)
			throw new Fail("200 Login not found");
		if (!a.Password.equals(p.get("Password")))
			throw new Fail("202 Wrong password");
		return a;
	}

	static boolean OfType(Map<String, String> test, Map<String, String> p) throws Fail {
		return !p.containsKey("Type") || Long.parseLong(test.get("Type")) == Num(p, "Type", 0);
	}

	static long Num(Map<String, String> p, String name, long def) throws Fail {
		String v = p.getOrDefault(name, "").trim();
		try {
			return v.isEmpty() ? def : Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new Fail("400 Invalid number in " + name + ": " + v);
		}
	}

	/** Copies the posted values of cols into target: numbers checked and normalised, text and dates as sent. */
	static void SetColumns(Map<String, String> target, String[][] cols, Map<String, String> p) throws Fail {
		for (String[] c : cols) {
			String v = p.get(c[0]);
			try {
				if (c[1].equals("I"))
					v = v == null || v.isBlank() ? target.getOrDefault(c[0], "0") : Long.toString(Long.parseLong(v.trim()));
				else if (c[1].equals("F"))
					v = v == null || v.isBlank() ? target.getOrDefault(c[0], "0") : Double.toString(Double.parseDouble(v.trim()));
				else if (v == null)
					v = target.getOrDefault(c[0], "");
			} catch (NumberFormatException e) {
				throw new Fail("400 Invalid number in " + c[0] + ": " + v);
			}
			target.put(c[0], v);
		}
	}

	/** "0 [OK]", then the names line, the types line and one line per row. */
	static String Table(String[][] cols, List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("0 [OK]\n");
		for (int i = 0; i < cols.length; i++)
			sb.append(i == 0 ? "" : "\t").append(cols[i][0]);
		sb.append('\n');
		for (int i = 0; i < cols.length; i++)
			sb.append(i == 0 ? "" : "\t").append(cols[i][1]);
		for (Map<String, String> r : rows) {
			sb.append('\n');
			for (int i = 0; i < cols.length; i++) {
				String v = r.getOrDefault(cols[i][0], "");
				sb.append(i == 0 ? "" : "\t").append(cols[i][1].equals("S") ? v.replace('\n', (char) 127) : v);
			}
		}
		return sb.toString();
	}

	/** Tests of a user are keyed by the first six digit groups of their date text (to the second). */
	static String DateKey(String date) {
		Matcher m = Pattern.compile("\\d+").matcher(date);
		StringBuilder key = new StringBuilder();
		for (int n = 0; n < 6 && m.find(); n++)
			key.append(Long.parseLong(m.group())).append('-');
		return key.length() != 0 ? key.toString() : date.trim();
	}

	static String SessionId(String cookie) {
		if (cookie != null)
			for (String c : cookie.split(";")) {
				c = c.trim();
				if (c.regionMatches(true, 0, "PHPSESSID=", 0, 10))
					return c.substring(10);
			}
		return null;
	}

	static void ParseMultipart(byte[] body, String boundary, Map<String, String> fields,
			Map<String, Object[]> files) {
		byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// The first delimiter has no CRLF before it; the rest do.
		int pos = IndexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
		if (pos < 0)
			return;
		pos += delim.length - 2;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = pos + 2; // past the CRLF after the delimiter
			int next = IndexOf(body, delim, start);
			int headEnd = IndexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				return;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
			String name = HeaderParam(head, "name"), fileName = HeaderParam(head, "filename");
			if (name != null) {
				if (fileName != null)
					files.put(name, new Object[] {fileName, content});
				else
					fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next + delim.length;
		}
	}

	static String HeaderParam(String head, String param) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int IndexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
