package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the SDK's ad service, which can't be had. A small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver only) that answers the SDK's config, ad, dialog, click and file requests
 * from the folder stubs/adserver/data and records every request. Routes and wire formats:
 * stubs/adserver/README.md. Run: java stubs/adserver/src/adserver/AdServer.java [port]
 */
public class AdServer {
	private final File dataDir;
	private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private ExecutorService executor;
	private String base;
	private boolean print;

	public AdServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts on the port (0 = a free one) and returns the base URL http://127.0.0.1:PORT. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		return base;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Every request so far, in order, as "METHOD /path?query" (a POST's form body appended to the query). */
	public List<String> hits() {
		synchronized (hits) {
			return new ArrayList<>(hits);
		}
	}

	public static void main(String[] args) throws IOException {
		AdServer s = new AdServer(new File("stubs/adserver/data"));
		s.print = true;
		String url = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in ad server at " + url + " (data: stubs/adserver/data, config: " + url + "/config)");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String all = query == null || query.isEmpty() ? body : body.isEmpty() ? query : query + "&" + body;
			String hit = ex.getRequestMethod() + " " + path + (all.isEmpty() ? "" : "?" + all);
			hits.add(hit);
			if (print)
				System.out.println(hit);
			Map<String, String> params = params(all);
			String source = path.length() > 1 ? path.substring(1).split("/")[0] : "";

			if (path.startsWith("/files/")) {
				sendFile(ex, path.substring("/files/".length()));
			} else if (path.equals("/click") && params.get("landing") != null) {
				ex.getResponseHeaders().set("Location", params.get("landing"));
				send(ex, 302, "text/plain", new byte[0]);
			} else if (path.startsWith("/landing")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Landing</h1><p>" + path
						+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (!source.isEmpty() && new File(dataDir, source).isDirectory()) {
				String answer = answer(new File(dataDir, source), params);
				if (answer == null)
					send(ex, 404, "application/json", "{\"result\":\"404\"}".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json", "{\"result\":\"0\"}".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The body of the first entry (by file name) whose every "when" pair matches, or null. */
	private String answer(File dir, Map<String, String> params) throws IOException {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		Arrays.sort(files);
		entries:
		for (File f : files) {
			Json entry = new Json(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			Object when = ((Map<?, ?>) entry.value()).get("when");
			if (when != null) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) when).entrySet()) {
					String want = String.valueOf(e.getValue());
					String got = params.get(e.getKey());
					if (got == null || !(want.equals("*") || want.equals(got)))
						continue entries;
				}
			}
			return entry.raw.getOrDefault("body", "").replace("${base}", base);
		}
		return null;
	}

	/** data/files/<rel> with Content-Length, Accept-Ranges and Range (206); ${base} is filled in .html files. */
	private void sendFile(HttpExchange ex, String rel) throws IOException {
		File root = new File(dataDir, "files");
		File f = new File(root, rel);
		if (!f.isFile() || !f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		if (f.getName().endsWith(".html"))
			data = new String(data, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
		String type = URLConnection.guessContentTypeFromName(f.getName());
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, type, data);
			return;
		}
		String[] r = range.substring("bytes=".length()).split("-", 2);
		int from, to = data.length - 1;
		if (r[0].trim().isEmpty()) {
			from = Math.max(0, data.length - Integer.parseInt(r[1].trim()));
		} else {
			from = Integer.parseInt(r[0].trim());
			if (!r[1].trim().isEmpty())
				to = Math.min(to, Integer.parseInt(r[1].trim()));
		}
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	/** URL query + form-urlencoded body params; the first value of a name wins. */
	private static Map<String, String> params(String all) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : all.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			map.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * A minimal JSON reader: objects become maps, arrays lists, strings strings, other tokens their
	 * text. The top-level object's values are also kept as raw text in {@code raw}.
	 */
	static final class Json {
		final String s;
		final Map<String, String> raw = new LinkedHashMap<>();
		int i;
		int depth;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				depth++;
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
				} else {
					while (true) {
						ws();
						String key = string();
						ws();
						expect(':');
						int from = i;
						map.put(key, value());
						if (depth == 1)
							raw.put(key, s.substring(from, i).trim());
						ws();
						if (s.charAt(i++) == '}')
							break;
					}
				}
				depth--;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				depth++;
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
				} else {
					while (true) {
						list.add(value());
						ws();
						if (s.charAt(i++) == ']')
							break;
					}
				}
				depth--;
				return list;
			}
			if (c == '"')
				return string();
			int from = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String token = s.substring(from, i);
			return token.equals("null") ? null : token;
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"')
					return b.toString();
				if (c == '\\') {
					c = s.charAt(i++);
					switch (c) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);
					}
				} else {
					b.append(c);
				}
			}
		}

		void expect(char c) {
			ws();
			if (s.charAt(i) != c)
				throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
			i++;
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}
	}
}
