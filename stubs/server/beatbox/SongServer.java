// Stand-in for the song server that the app reaches at http://beatbox.example/, which can't be had
// here. JDK only; run it alone with `java stubs/server/beatbox/SongServer.java [port]` (port 80 by
// default). add_song.php keeps the form that DjbeatActivity.send posts, for as long as the server
// runs; get_song.php answers the kept songs as a JSON array, in the order they came, each object
// holding the posted fields as strings. Non-ASCII text goes out as JSON unicode escapes, since the
// app reads the answer as ISO-8859-1. The app finds the server through stubs/hosts, given to its
// JVM as -Djdk.net.hosts.file.
package beatbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SongServer {
	public static HttpServer start(int port) throws IOException {
		List<Map<String, String>> songs = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/add_song.php", exchange -> {
			// The form is URL-encoded in EUC-KR, as send() writes it.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> song = new LinkedHashMap<>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					song.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "EUC-KR"));
			}
			synchronized (songs) {
				songs.add(song);
			}
			reply(exchange, "1");
		});
		server.createContext("/get_song.php", exchange -> {
			StringBuilder json = new StringBuilder("[");
			synchronized (songs) {
				for (Map<String, String> song : songs) {
					json.append(json.length() > 1 ? ",{" : "{");
					String separator = "";
					for (Map.Entry<String, String> field : song.entrySet()) {
						json.append(separator).append(quote(field.getKey())).append(':').append(quote(field.getValue()));
						separator = ",";
					}
					json.append('}');
				}
			}
			reply(exchange, json.append(']').toString());
		});
		server.start();
		return server;
	}

	static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\')
				quoted.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				quoted.append(String.format("\\u%04x", (int) c));
			else
				quoted.append(c);
		}
		return quoted.append('"').toString();
	}

	static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
	}
}
