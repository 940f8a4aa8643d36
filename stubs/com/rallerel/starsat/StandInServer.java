/*
 * Stand-in for the servers that the app talks to and that can't be had here: the activation panel
 * (Constants.loginURL), the IPTV portal's player API (Constants.ServerName + Constants.playerApiURLIs)
 * and the update server (Constants.updateURL). It runs on 127.0.0.1 at a free port.
 * The panel and the portal sell access: the stand-in knows no code and no account until a test adds one.
 */
package com.rallerel.starsat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class StandInServer {

	private final HttpServer server;
	private final File updates;
	private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
	/** The body of the last activation request, as the app sent it. */
	public volatile JSONObject lastActivation;

	/** updates: a folder of APKs named <version>.apk, or null for none. */
	public StandInServer(File updates) throws IOException {
		this.updates = updates;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		route("/activation", ex -> {
			lastActivation = new JSONObject(body(ex));
			JSONObject login = codes.get(lastActivation.optString("activation_code"));
			return (login == null
					? new JSONObject().put("result", "failed").put("message", "Activation code is not valid")
					: new JSONObject().put("result", "success").put("logindetails", login)).toString();
		});
		route("/player_api.php", ex -> {
			Map<String, String> form = form(body(ex));
			JSONObject account = accounts.get(form.getOrDefault("username", ""));
			JSONObject info = new JSONObject().put("auth", 0);
			if (account != null && account.getString("password").equals(form.get("password"))) {
				long exp = account.getLong("exp_date");
				info.put("auth", 1).put("status", exp * 1000 < System.currentTimeMillis() ? "Expired" : "Active")
						.put("exp_date", String.valueOf(exp));
			}
			return new JSONObject().put("user_info", info).toString();
		});
		route("/update/", ex -> {
			String asked = ex.getRequestURI().getPath().substring("/update/".length());
			String newest = null;
			File[] apks = updates == null ? null : updates.listFiles((dir, name) -> name.matches("[0-9]+(\\.[0-9]+)*\\.apk"));
			for (File apk : apks == null ? new File[0] : apks) {
				String version = apk.getName().replaceAll("\\.apk$", "");
				if (newer(version, asked) && (newest == null || newer(version, newest))) newest = version;
			}
			return newest == null ? "[]" : new JSONObject().put("file", url() + "apk/" + newest + ".apk").toString();
		});
		route("/apk/", ex -> {
			File apk = new File(updates, new File(ex.getRequestURI().getPath()).getName());
			if (updates == null || !apk.isFile()) throw new FileNotFoundException(apk.getName());
			ex.sendResponseHeaders(200, apk.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(apk.toPath(), out);
			}
			return null;
		});
		server.start();
	}

	interface Handler {
		/** Answers a request with JSON, or with null when it has sent its answer itself. */
		String handle(HttpExchange ex) throws Exception;
	}

	private void route(String path, Handler handler) {
		server.createContext(path, ex -> {
			try {
				String answer = handler.handle(ex);
				if (answer != null) send(ex, 200, answer);
			} catch (Exception e) {
				send(ex, e instanceof FileNotFoundException ? 404 : 400, String.valueOf(e));
			}
		});
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Points the app's server addresses at this stand-in. */
	public void pointConstants() {
		Constants.loginURL = url() + "activation";
		Constants.ServerName = url();
		Constants.updateURL = url() + "update/";
	}

	public void addCode(String code, String username, String password) throws Exception {
		codes.put(code, new JSONObject().put("username", username).put("password", password));
	}

	/** expDate: the account's expiry, in seconds since the epoch. */
	public void addAccount(String username, String password, long expDate) throws Exception {
		accounts.put(username, new JSONObject().put("password", password).put("exp_date", expDate));
	}

	public void stop() {
		server.stop(0);
	}

	/** Whether version a is above version b, compared as dot-separated numbers. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
