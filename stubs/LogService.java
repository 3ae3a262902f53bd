// A stand-in for the log service that Tracert reports to, for tests and the example.
// Run: java stubs/LogService.java [port]   (default 18090, binds 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LogService {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", LogService::handle);
		server.start();
		System.out.println("LogService listening on 127.0.0.1:" + port);
		System.out.flush();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod()) || !"/LogService/report".equals(ex.getRequestURI().getPath())) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String tag = "", msg = "";
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				if (name.equals("tag"))
					tag = value;
				else if (name.equals("msg"))
					msg = value;
			}
			synchronized (LogService.class) {
				System.out.println("report tag=" + tag);
				System.out.println(msg);
				System.out.flush();
			}
			ex.sendResponseHeaders(200, -1);
		} finally {
			ex.close();
		}
	}
}
