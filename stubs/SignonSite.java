// Stand-in for the web application under test, whose site can't be had here: a home page with the
// SIGN-ON link and sign-on form that HomePage and SignonPage drive, and a login that checks the
// name and password given on its command line. Run: java stubs/SignonSite.java PORT USERNAME PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SignonSite {

	static final String FORM = "<form method='post' action='/login'>"
			+ "<input type='text' name='userName'><input type='password' name='password'>"
			+ "<input type='submit' name='login' value='Sign in'></form>";

	static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	static void answer(HttpExchange ex, int code, String html) throws IOException {
		byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return fields;
	}

	public static void main(String[] args) throws IOException {
		String username = args[1], password = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/"))
				answer(ex, 200, page("Home", "<a href='/signon'>SIGN-ON</a>" + FORM));
			else if (path.equals("/signon"))
				answer(ex, 200, page("Sign-on", FORM));
			else if (path.equals("/login") && ex.getRequestMethod().equals("POST")) {
				Map<String, String> fields = form(ex);
				if (username.equals(fields.get("userName")) && password.equals(fields.get("password")))
					answer(ex, 200, page("Welcome", "<h1>Welcome, " + username + "</h1>"));
				else
					answer(ex, 200, page("Sign-on failed", "<h1>Sign-on failed</h1>" + FORM));
			} else
				answer(ex, 404, page("Not found", path));
		});
		server.start();
		System.out.println("SignonSite on port " + args[0]);
	}
}
