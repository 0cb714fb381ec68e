// A stand-in written for this project: the account server that com.pelrivel.ucloud signs in to,
// plain HTTP on 127.0.0.1 (a free port; SkyUCloudAPI.mServerUrl takes `base`). Accounts live in
// memory. Bodies are AES/CBC/PKCS5Padding with IV "0102030405060708" in Base64, as the client sends
// them: under the key shared with the app (the 16 middle hex digits of MD5("YOUR_SECRET_KEY")) until
// login, then under the session's secret_key (user info). An SMS code is printed (it stands for the
// phone); register and find_password take only the code issued for that phone and purpose. Login
// checks the password digest and issues access_token and secret_key; logout ends the token. The
// portrait uploaded (raw PNG) is the one download_portrait returns.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {
	private static AccountServer server;
	private static final byte[] APP_KEY = hex("MD5", "YOUR_SECRET_KEY").substring(8, 24)
			.getBytes(StandardCharsets.UTF_8);

	public static class Account {
		public String password; // lower-case hex SHA-256, as the app sends it
		public String nickname, birthday, gender;
		public String portraitId = "";
		public byte[] portrait;
	}

	public final String base;
	public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** access_token → {phone, secret key}. */
	public final Map<String, Object[]> sessions = new ConcurrentHashMap<String, Object[]>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>(); // phone → "type:code"
	private final SecureRandom random = new SecureRandom();
	private int portraits;

	/** The server, started on the first call. */
	public static synchronized AccountServer get() {
		try {
			if (server == null)
				server = new AccountServer();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private AccountServer() throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AccountServer");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Forgets every account, code and session. */
	public void reset() {
		accounts.clear();
		sessions.clear();
		codes.clear();
	}

	/** The code last sent to phone by SMS, null when none is pending. */
	public String lastCode(String phone) {
		String c = codes.get(phone);
		return c == null ? null : c.substring(c.indexOf(':') + 1);
	}

	/** An account as register makes it. */
	public Account addAccount(String phone, String password) {
		Account a = new Account();
		a.password = hex("SHA-256", password);
		accounts.put(phone, a);
		return a;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			answer(ex);
		} catch (RuntimeException e) { // a body it cannot read, as under a wrong key
			send(ex, 400, new byte[0]);
		}
	}

	private void answer(HttpExchange ex) throws IOException {
		// seven of the app's paths are built with a doubled slash ("//ucloud/..."); its HTTP client
		// sends them collapsed, but both forms are served (the raw target is read)
		String path = ex.getRequestURI().toString().replaceFirst("^/+", "").replaceFirst("\\?.*", "");
		byte[] body = ex.getRequestBody().readAllBytes();
		String token = ex.getRequestHeaders().getFirst("access_token");
		Object[] session = token == null ? null : sessions.get(token);
		Account me = session == null ? null : accounts.get((String) session[0]);
		JsonObject reply = ok();
		byte[] key = APP_KEY;
		if (path.startsWith("ucloud/user/portrait/")) {
			if (me == null) {
				send(ex, 401, new byte[0]);
			} else if (path.endsWith("upload_portrait.do")) {
				me.portrait = body;
				me.portraitId = "p" + (++portraits);
				reply.addProperty("portrait_id", me.portraitId);
				send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				String id = str(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), "portrait_id");
				boolean has = me.portrait != null && id.equals(me.portraitId);
				send(ex, has ? 200 : 404, has ? me.portrait : new byte[0]);
			}
			return;
		}
		if (path.endsWith("userinfo/getuserinfo.do") || path.endsWith("userinfo/updateuserinfo.do")) {
			if (me == null) {
				send(ex, 401, new byte[0]);
				return;
			}
			key = (byte[]) session[1];
		}
		JsonObject req = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(
				aes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(body)), StandardCharsets.UTF_8)).getAsJsonObject();
		if (path.endsWith("vcode/get_message_code.do")) {
			String phone = str(req, "phone"), type = str(req, "code_type");
			if ("register".equals(type) == accounts.containsKey(phone)) {
				reply = fail("register".equals(type) ? "account already registered" : "account not registered");
			} else {
				String code = String.format("%06d", random.nextInt(1000000));
				codes.put(phone, type + ":" + code);
				System.out.println("AccountServer: SMS to " + phone + ": code " + code + " (" + type + ")");
			}
		} else if (path.endsWith("reg/register.do")) {
			String phone = str(req, "account");
			if (!("register:" + str(req, "code")).equals(codes.get(phone)) || accounts.containsKey(phone)) {
				reply = fail("wrong verification code");
			} else {
				codes.remove(phone);
				addAccount(phone, "").password = str(req, "password");
			}
		} else if (path.endsWith("pwd/find_password.do")) {
			String phone = str(req, "phone");
			if (!("findpwd:" + str(req, "code")).equals(codes.get(phone)) || !accounts.containsKey(phone)) {
				reply = fail("wrong verification code");
			} else {
				codes.remove(phone);
				accounts.get(phone).password = str(req, "password");
			}
		} else if (path.endsWith("login/login.do")) {
			Account a = accounts.get(str(req, "account"));
			if (a == null || !a.password.equals(str(req, "password"))) {
				reply = fail("wrong account or password");
			} else {
				byte[] secret = new byte[16];
				random.nextBytes(secret);
				String access = hex("SHA-256", random.nextLong() + str(req, "account")).substring(0, 32);
				sessions.put(access, new Object[] { str(req, "account"), secret });
				reply.addProperty("access_token", access);
				reply.addProperty("secret_key", Base64.getEncoder().encodeToString(secret));
				reply.addProperty("portrait_id", a.portraitId);
				reply.addProperty("ttl", "7200");
			}
		} else if (path.endsWith("login/logout.do")) {
			if (token == null || sessions.remove(token) == null)
				reply = fail("not logged in");
		} else if (path.endsWith("userinfo/getuserinfo.do")) {
			reply.addProperty("nickname", me.nickname);
			reply.addProperty("birthday", me.birthday);
			reply.addProperty("gender", me.gender);
		} else if (path.endsWith("userinfo/updateuserinfo.do")) {
			if (req.has("nickname"))
				me.nickname = str(req, "nickname");
			if (req.has("birthday"))
				me.birthday = str(req, "birthday");
			if (req.has("gender"))
				me.gender = str(req, "gender");
		} else {
			send(ex, 404, new byte[0]);
			return;
		}
		byte[] json = reply.toString().getBytes(StandardCharsets.UTF_8);
		send(ex, 200, Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, key, json)));
	}

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("status", 0);
		o.addProperty("error_code", "0");
		return o;
	}

	private static JsonObject fail(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("status", 1);
		o.addProperty("error_code", "1");
		o.addProperty("error_msg", msg);
		return o;
	}

	private static String str(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(key, "AES"),
					new IvParameterSpec("0102030405060708".getBytes(StandardCharsets.UTF_8)));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String hex(String algorithm, String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
