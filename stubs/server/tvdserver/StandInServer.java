/*
 * Stand-in for the app's web server, which cannot be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver that answers every request the app sends (form fields in a POST, the path
 * named after the app's URL string) the way the app's readers expect. News, third-season episodes,
 * streamable titles and the current version come from a data file given at start (see
 * data.example.txt); nicknames, chat messages and comments are kept in memory while it runs.
 *
 * Start: java stubs/server/tvdserver/StandInServer.java stubs/server/data.example.txt [port]
 */
package tvdserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	/** The port the app's URL strings name. */
	public static final int PORT = 18765;

	/** News and chat pages hold at most this many entries. */
	private static final int PAGE = 10;
	private static final int CHAT_PAGE = 50;

	private final HttpServer http;
	private String version = "";
	/** Newest first. */
	private final List<Map<String, Object>> news = new ArrayList<>();
	private final List<Map<String, Object>> episodes = new ArrayList<>();
	private final List<String> streaming = new ArrayList<>();
	/** Nickname of each registered user, by id. */
	private final Map<Integer, String> users = new LinkedHashMap<>();
	private final List<Map<String, Object>> chat = new ArrayList<>();
	/** Comments by news id. */
	private final Map<Integer, List<Map<String, Object>>> comments = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		start(port, Paths.get(args[0]));
		System.out.println("Stand-in server on http://localhost:" + port + "/");
	}

	public static StandInServer start(int port, Path data) throws IOException {
		StandInServer server = new StandInServer(port);
		server.load(data);
		server.http.start();
		return server;
	}

	private StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
	}

	public void stop() {
		http.stop(0);
	}

	private void load(Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			add(line);
		}
	}

	/**
	 * Takes one data line: "version V", "news id|title|text|img|video|date" (kept newest first, by
	 * id), "puntata id|title|text|video" or "streaming title". Lines starting with # are skipped.
	 */
	public synchronized void add(String line) {
		int space = line.indexOf(' ');
		if (line.startsWith("#") || space < 0) {
			return;
		}
		String kind = line.substring(0, space);
		String value = line.substring(space + 1).trim();
		String[] f = value.split("\\|", -1);
		if (kind.equals("version")) {
			version = value;
		} else if (kind.equals("news")) {
			Map<String, Object> n = row("id_news", Integer.parseInt(f[0]), "titolo_news", f[1], "testo_news", f[2],
					"img_news", f[3], "video_news", f[4], "data_news", f[5]);
			int i = 0;
			while (i < news.size() && (Integer) news.get(i).get("id_news") > (Integer) n.get("id_news")) {
				i++;
			}
			news.add(i, n);
		} else if (kind.equals("puntata")) {
			episodes.add(row("id_3serie", Integer.parseInt(f[0]), "titolo_3serie", f[1], "testo_3serie", f[2],
					"video_3serie", f[3]));
		} else if (kind.equals("streaming")) {
			streaming.add(value);
		}
	}

	private synchronized String answer(String path, Map<String, String> form) {
		switch (path) {
		case "news_setup":
			return array(news.subList(0, Math.min(PAGE, news.size())));
		case "notifica_news": {
			int last = number(form.get("id_ultima_news"));
			List<Map<String, Object>> newer = new ArrayList<>();
			for (Map<String, Object> n : news) {
				if ((Integer) n.get("id_news") > last) {
					newer.add(n);
				}
			}
			return newer.isEmpty() ? "no_news" : array(newer);
		}
		case "add_vecchie_news_sotto": {
			int from = Math.min(number(form.get("num_news")), news.size());
			List<Map<String, Object>> page = news.subList(from, Math.min(from + PAGE, news.size()));
			return page.isEmpty() ? "no_news" : array(page);
		}
		case "puntate_setup":
		case "notifica_puntate": {
			int from = Math.min(number(form.get("num_puntate")), episodes.size());
			return from == episodes.size() && path.equals("notifica_puntate") ? "no_puntate"
					: array(episodes.subList(from, episodes.size()));
		}
		case "leggi_chat": {
			String data = form.getOrDefault("data", "");
			long since = data.isEmpty() ? 0 : Long.parseLong(data);
			List<Map<String, Object>> page = new ArrayList<>();
			for (Map<String, Object> m : chat) {
				if (Long.parseLong((String) m.get("data_chat")) > since) {
					page.add(m);
				}
			}
			page = page.subList(Math.max(0, page.size() - CHAT_PAGE), page.size());
			for (Map<String, Object> m : page) {
				m.put("current_time", String.valueOf(System.currentTimeMillis()));
			}
			return page.isEmpty() ? "no_comm" : array(page);
		}
		case "add_chat": {
			String nickname = users.get(number(form.get("id_user")));
			String text = form.getOrDefault("messaggio", "");
			if (nickname == null || text.trim().isEmpty()) {
				return "0";
			}
			chat.add(row("id_chat", chat.size() + 1, "testo_chat", text, "data_chat", time(form.get("data")),
					"nickname", nickname));
			return "1";
		}
		case "leggi_commenti": {
			List<Map<String, Object>> list = comments.get(number(form.get("id_news")));
			return list == null ? "no_comm" : array(list);
		}
		case "add_commento": {
			String nickname = users.get(number(form.get("id_user")));
			String text = form.getOrDefault("commento", "");
			if (nickname == null || text.trim().isEmpty()) {
				return "0";
			}
			List<Map<String, Object>> list = comments.computeIfAbsent(number(form.get("id_news")), k -> new ArrayList<>());
			list.add(row("id_comm", list.size() + 1, "testo_comm", text, "data_comm", form.getOrDefault("data", ""),
					"nickname", nickname));
			return "1";
		}
		case "verifica_nickname": {
			String nickname = form.getOrDefault("nickname", "").trim();
			if (nickname.isEmpty() || users.containsValue(nickname.toUpperCase())) {
				return "0";
			}
			int id = users.size() + 1;
			users.put(id, nickname.toUpperCase());
			return String.valueOf(id);
		}
		case "controllo_puntata_streaming": {
			List<Map<String, Object>> titles = new ArrayList<>();
			for (String t : streaming) {
				titles.add(row("titolo_s", t));
			}
			return titles.isEmpty() ? "no_streaming" : array(titles);
		}
		case "controllo_release":
			return version;
		default:
			return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			// The app's form entity names no charset and encodes ISO-8859-1.
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Charset charset = type != null && type.contains("charset=")
					? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.ISO_8859_1;
			answer = answer(exchange.getRequestURI().getPath().substring(1), form(body, charset));
		} catch (NumberFormatException e) {
			answer = "0";
		}
		byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> form(String body, Charset charset) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), charset),
						URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return form;
	}

	private static int number(String value) {
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	/** The client's time in ms, or the server's when the client sent none. */
	private static String time(String value) {
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (RuntimeException e) {
			return String.valueOf(System.currentTimeMillis());
		}
	}

	private static Map<String, Object> row(Object... keyValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put((String) keyValues[i], keyValues[i + 1]);
		}
		return row;
	}

	/** {"array":[{...}, ...]} */
	private static String array(List<Map<String, Object>> rows) {
		StringBuilder sb = new StringBuilder("{\"array\":[");
		for (int i = 0; i < rows.size(); i++) {
			sb.append(i == 0 ? "{" : ",{");
			boolean first = true;
			for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
				sb.append(first ? "" : ",").append(quote(e.getKey())).append(':');
				sb.append(e.getValue() instanceof Integer ? e.getValue().toString() : quote(e.getValue().toString()));
				first = false;
			}
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				// Non-ASCII too, as an escape: the app reads some replies as ISO-8859-1, others as UTF-8.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
