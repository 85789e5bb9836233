/*
 * WebApi: a stand-in for the app's PHP web API (http(s)://<host>.example/mobile/*.php), written for
 * this project. JDK only (Java 17), run as a single source file:
 *
 *   java -Djdk.net.hosts.file=stubs/hosts stubs/webapi/WebApi.java <datadir> [server.jks] [alert.properties]
 *
 * It answers every host on 127.0.0.1 port 80 and, with a key store (password "changeit"), 443.
 * stubs/start-servers.sh starts it with <datadir> = stubs/run/webapi.
 *
 * Store (plain files in <datadir>, read at every request, so edits apply at once):
 *   cuentas/<nick in lower case>.properties  one account (UTF-8): nick, clave, correo, alta (dd/MM/yyyy),
 *       creado (ms), perfil (true once a profile exists), pais, ciudad, sexo, edad, comentarios (FRASE),
 *       estado, animo (EMOTICON), condicion ("usuario" or "off"), foto (URL or empty),
 *       suspendido=true   suspends the account (cuenta.php STATUS 3, perfil.php STATUS 3),
 *       mensaje=<text>    makes cuenta.php answer STATUS 2 with that MENSAJE (account with a profile).
 *   fotos/<name>   uploaded photos, served as http://<host>/mobile/fotos/<name>.
 *   alert.properties   the current notice of alert.php (keys ID, STATUS, MENSAJE); when it is absent
 *       the notice comes from the file given as third argument (stubs/webapi/alert.properties).
 *
 * reg_data.php registers the nick with NickServ and change_pass.php changes its NickServ password,
 * as an IRC client of relay.example:9855 (system properties irc.host, irc.port).
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class WebApi {
	static Path accounts, photos, alert, defaultAlert;
	static final Object LOCK = new Object();
	static final Pattern NICK = Pattern.compile("[A-Za-z\\[\\]\\\\`_^{|}][A-Za-z0-9\\[\\]\\\\`_^{|}-]{0,29}");
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	static final Pattern PHOTO = Pattern.compile("/mobile/fotos/([0-9a-f]+\\.(jpg|png|gif))");
	static final Pattern FAIL = Pattern.compile("(?i)invalid|not a valid|cannot|already|insufficient|not registered|not logged|please choose|busy|denied|frozen|error");
	static final String[] PROFILE = {"pais", "ciudad", "sexo", "edad", "comentarios", "estado", "animo"};
	static final int PAGE_SIZE = 10;

	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "stubs/run/webapi");
		accounts = Files.createDirectories(data.resolve("cuentas"));
		photos = Files.createDirectories(data.resolve("fotos"));
		alert = data.resolve("alert.properties");
		defaultAlert = Paths.get(args.length > 2 ? args[2] : "stubs/webapi/alert.properties");
		InetAddress lo = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		http.createContext("/", WebApi::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		if (args.length > 1) {
			char[] pw = "changeit".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(args[1]), pw), pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", WebApi::handle);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		}
		System.out.println("WebApi listo, datos en " + data.toAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Matcher pm = PHOTO.matcher(path);
			if (pm.matches()) {
				Path f = photos.resolve(pm.group(1));
				if (Files.isRegularFile(f)) send(ex, 200, "image/" + (pm.group(2).equals("jpg") ? "jpeg" : pm.group(2)), Files.readAllBytes(f));
				else send(ex, 404, "text/plain", "no encontrado".getBytes(UTF_8));
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.startsWith("multipart/") && bm.find()) multipart(body, bm.group(1), p, files);
			else form(new String(body, UTF_8), p);
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			String r;
			switch (path) {
				case "/mobile/cuenta.php": r = cuenta(p); break;
				case "/mobile/reg_data.php": r = register(p); break;
				case "/mobile/lost_pass.php": r = lostPass(p); break;
				case "/mobile/new_data.php": r = profile(p, true); break;
				case "/mobile/save_data.php": r = profile(p, false); break;
				case "/mobile/change_pass.php": r = changePass(p); break;
				case "/mobile/change_status.php": r = changeStatus(p); break;
				case "/mobile/delete_pic.php": r = deletePhoto(p); break;
				case "/mobile/upload.php": r = upload(p, files.get("fileToUpload"), host); break;
				case "/mobile/perfil.php": r = perfil(p.get("nick"), host); break;
				case "/mobile/alert.php": r = alert(); break;
				case "/mobile/social.php": r = social(p.get("page")); break;
				default: send(ex, 404, "text/plain", "no encontrado".getBytes(UTF_8)); return;
			}
			send(ex, 200, "application/json; charset=utf-8", r.getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(b); }
	}

	// ---- endpoints ----

	static String cuenta(Map<String, String> p) {
		Properties a = load(p.get("nombre"));
		if (a == null) return json("STATUS", 6, "MENSAJE", "Este nick no está registrado.");
		if (!a.getProperty("clave", "").equals(p.get("clave"))) return json("STATUS", 1, "MENSAJE", "La contraseña es incorrecta.");
		if (on(a, "suspendido")) return json("STATUS", 3, "MENSAJE", "Tu cuenta ha sido suspendida.");
		String msg = a.getProperty("mensaje", "");
		int status = !on(a, "perfil") ? 4 : msg.isEmpty() ? 5 : 2;
		if (status != 2) msg = status == 4 ? "Aún no has creado tu perfil." : "Bienvenido " + a.getProperty("nick");
		return json("STATUS", status, "MENSAJE", msg, "NICK", a.getProperty("nick"), "PAIS", value(a, "pais"), "CIUDAD", value(a, "ciudad"),
				"SEXO", value(a, "sexo"), "EDAD", value(a, "edad"), "FOTO", value(a, "foto"), "ESTADO", value(a, "estado"),
				"FRASE", value(a, "comentarios"), "EMOTICON", value(a, "animo"), "CONDICION", a.getProperty("condicion", "usuario"));
	}

	static String register(Map<String, String> p) throws IOException {
		String nick = p.get("nombre"), pass = p.get("clave"), mail = p.get("correo");
		if (blank(nick) || blank(pass) || blank(mail)) return fail("Completa todos los datos.");
		if (!NICK.matcher(nick).matches()) return fail("El nick no es válido.");
		if (pass.matches(".*\\s.*")) return fail("La contraseña no puede tener espacios.");
		if (!mail.equalsIgnoreCase(p.get("correo2"))) return fail("Los correos no coinciden.");
		if (!EMAIL.matcher(mail).matches()) return fail("El correo no es válido.");
		if (load(nick) != null) return fail("El nick " + nick + " ya está registrado.");
		String err = nickserv(nick, "REGISTER " + pass + " " + mail, "is now registered");
		if (err != null) return fail("No se pudo registrar el nick en el chat: " + err);
		synchronized (LOCK) {
			if (load(nick) != null) return fail("El nick " + nick + " ya está registrado.");
			Properties a = new Properties();
			a.setProperty("nick", nick);
			a.setProperty("clave", pass);
			a.setProperty("correo", mail);
			a.setProperty("alta", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
			a.setProperty("creado", String.valueOf(System.currentTimeMillis()));
			a.setProperty("perfil", "false");
			a.setProperty("condicion", "usuario");
			a.setProperty("foto", "");
			a.setProperty("suspendido", "false");
			a.setProperty("mensaje", "");
			save(a);
		}
		return json("STATUS", 1, "MENSAJE", "Tu cuenta ha sido creada.");
	}

	static String lostPass(Map<String, String> p) {
		Properties a = load(p.get("nombre"));
		if (a == null || !a.getProperty("correo", "").equalsIgnoreCase(String.valueOf(p.get("email")).trim())) return fail("Datos incorrectos.");
		// No mail is sent here, although the reply says the password was mailed; the only checks
		// are that the account exists and that its stored address matches email, ignoring case and
		// surrounding spaces.
		return json("STATUS", 1, "MENSAJE", "Te enviamos tu contraseña al correo.");
	}

	static String profile(Map<String, String> p, boolean create) throws IOException {
		synchronized (LOCK) {
			Properties a = auth(p);
			if (a == null) return fail("Datos de acceso incorrectos.");
			if (on(a, "perfil") == create) return fail(create ? "Ya tienes un perfil." : "Aún no has creado tu perfil.");
			for (String k : PROFILE) if (p.get(k) == null) return fail("Faltan datos del perfil.");
			for (String k : PROFILE) a.setProperty(k, p.get(k).trim());
			a.setProperty("perfil", "true");
			save(a);
		}
		return ok();
	}

	static String changePass(Map<String, String> p) throws IOException {
		Properties a = auth(p);
		String pass = p.get("pass1");
		if (a == null || blank(pass) || !pass.equals(p.get("pass2")) || pass.matches(".*\\s.*")) return fail("Datos incorrectos.");
		String err = nickserv("webapi" + (int) (Math.random() * 1e6), "IDENTIFY " + a.getProperty("nick") + " " + a.getProperty("clave"),
				"You are now identified", "SET PASSWORD " + pass, "has been changed");
		if (err != null) return fail("No se pudo cambiar la contraseña en el chat: " + err);
		return update(p, "clave", pass);
	}

	static String changeStatus(Map<String, String> p) throws IOException {
		String s = String.valueOf(p.get("status")).toLowerCase();
		return s.equals("usuario") || s.equals("off") ? update(p, "condicion", s) : fail("Estado no válido.");
	}

	static String deletePhoto(Map<String, String> p) throws IOException {
		synchronized (LOCK) {
			Properties a = auth(p);
			if (a == null || value(a, "foto").isEmpty()) return fail("No tienes foto.");
			dropPhoto(a);
			a.setProperty("foto", "");
			save(a);
		}
		return ok();
	}

	static String upload(Map<String, String> p, byte[] img, String host) throws IOException {
		if (img == null || img.length == 0) return fail("No se recibió ninguna imagen.");
		if (img.length > 8 << 20) return fail("La imagen es demasiado grande.");
		String ext = img[0] == (byte) 0x89 && img.length > 1 && img[1] == 'P' ? ".png" : img[0] == 'G' && img.length > 1 && img[1] == 'I' ? ".gif" : ".jpg";
		synchronized (LOCK) {
			Properties a = auth(p);
			if (a == null) return fail("Datos de acceso incorrectos.");
			String name = UUID.randomUUID().toString().replace("-", "") + ext;
			Files.write(photos.resolve(name), img);
			dropPhoto(a);
			a.setProperty("foto", "http://" + host + "/mobile/fotos/" + name);
			save(a);
		}
		return ok();
	}

	/** A profile without a photo names the default photo, which is not stored: the app shows its own. */
	static String perfil(String nick, String host) {
		Properties a = load(nick);
		if (a == null) return json("STATUS", 6);
		if (on(a, "suspendido")) return json("STATUS", 3);
		if (!on(a, "perfil")) return json("STATUS", 4);
		if ("off".equalsIgnoreCase(a.getProperty("condicion"))) return json("STATUS", 2);
		return json("STATUS", 1, "NICK", a.getProperty("nick"), "PAIS", value(a, "pais"), "CIUDAD", value(a, "ciudad"), "SEXO", value(a, "sexo"),
				"EDAD", value(a, "edad"), "FOTO", value(a, "foto").isEmpty() ? "http://" + host + "/mobile/fotos/sin_foto.jpg" : value(a, "foto"),
				"ESTADO", value(a, "estado"), "FRASE", value(a, "comentarios"), "EMOTICON", value(a, "animo"), "ALTA", value(a, "alta"));
	}

	static String alert() throws IOException {
		Properties n = read(Files.exists(alert) ? alert : defaultAlert);
		return json("ID", num(n.getProperty("ID")), "STATUS", num(n.getProperty("STATUS")), "MENSAJE", n.getProperty("MENSAJE", "").trim());
	}

	static String social(String page) throws IOException {
		List<Properties> list = new ArrayList<>();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(accounts, "*.properties")) {
			for (Path f : dir) {
				Properties a = read(f);
				if (on(a, "perfil") && !on(a, "suspendido") && !"off".equalsIgnoreCase(a.getProperty("condicion"))) list.add(a);
			}
		}
		list.sort(Comparator.comparingLong((Properties a) -> -num(a.getProperty("creado"))).thenComparing(a -> a.getProperty("nick", "")));
		int pages = Math.max(1, (list.size() + PAGE_SIZE - 1) / PAGE_SIZE), n = page == null ? 1 : (int) num(page);
		if (n < 1 || n > pages) return json("STATUS", 0, "MENSAJE", "Página inexistente.", "PAGES", pages);
		StringJoiner cards = new StringJoiner(",", "[", "]");
		for (Properties a : list.subList((n - 1) * PAGE_SIZE, Math.min(list.size(), n * PAGE_SIZE)))
			cards.add(json("NICK", a.getProperty("nick"), "SEXO", value(a, "sexo"), "EDAD", value(a, "edad"), "PAIS", value(a, "pais"),
					"CIUDAD", value(a, "ciudad"), "ESTADO", value(a, "estado"), "ALTA", value(a, "alta"), "FRASE", value(a, "comentarios"), "FOTO", value(a, "foto")));
		return json("STATUS", 1, "PAGE", n, "PAGES", pages, "PERFILES", new StringBuilder(cards.toString()));
	}

	// ---- store ----

	static Path file(String nick) {
		return nick != null && NICK.matcher(nick).matches() ? accounts.resolve(nick.toLowerCase(Locale.ROOT) + ".properties") : null;
	}

	static Properties load(String nick) {
		Path f = file(nick);
		try {
			return f != null && Files.exists(f) ? read(f) : null;
		} catch (IOException e) {
			return null;
		}
	}

	static Properties read(Path f) throws IOException {
		Properties a = new Properties();
		try (Reader r = Files.newBufferedReader(f, UTF_8)) { a.load(r); }
		return a;
	}

	static void save(Properties a) throws IOException {
		Path f = file(a.getProperty("nick")), tmp = Paths.get(f + ".tmp");
		try (Writer w = Files.newBufferedWriter(tmp, UTF_8)) { a.store(w, "cuenta de " + a.getProperty("nick")); }
		Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** The account named by nombre when clave is its password and it is not suspended, else null. */
	static Properties auth(Map<String, String> p) {
		Properties a = load(p.get("nombre"));
		return a != null && a.getProperty("clave", "").equals(p.get("clave")) && !on(a, "suspendido") ? a : null;
	}

	static String update(Map<String, String> p, String key, String value) throws IOException {
		synchronized (LOCK) {
			Properties a = auth(p);
			if (a == null) return fail("Datos de acceso incorrectos.");
			a.setProperty(key, value);
			save(a);
		}
		return ok();
	}

	static void dropPhoto(Properties a) throws IOException {
		Matcher m = PHOTO.matcher(value(a, "foto").replaceFirst("^https?://[^/]*", ""));
		if (m.matches()) Files.deleteIfExists(photos.resolve(m.group(1)));
	}

	static boolean on(Properties a, String key) {
		return Boolean.parseBoolean(a.getProperty(key, "false").trim());
	}

	static String value(Properties a, String key) {
		return a.getProperty(key, "");
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static long num(String s) {
		try {
			return Long.parseLong(String.valueOf(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- NickServ through the IRC server ----

	/**
	 * Connects as nick, sends each command to NickServ after the welcome and waits for an answer
	 * holding its expected text (steps: command, expected, command, expected...). Null when every
	 * step succeeded, else NickServ's answer or the reason.
	 */
	static String nickserv(String nick, String... steps) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(System.getProperty("irc.host", "relay.example"), Integer.getInteger("irc.port", 9855)), 5000);
			s.setSoTimeout(15000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), UTF_8);
			out.write("NICK " + nick + "\r\nUSER webapi 0 * :webapi\r\n");
			out.flush();
			int step = -1;
			try {
				for (String line; (line = in.readLine()) != null; ) {
					String[] w = line.split(" ", 4);
					if (w[0].equals("PING")) out.write("PONG " + line.substring(5) + "\r\n");
					else if (w[0].equals("ERROR")) return line;
					else if (w.length < 2) continue;
					else if (w[1].equals("433")) return "el nick está en uso en el chat.";
					else if (w[1].equals("432")) return "nick no válido.";
					else if (w[1].equals("001") && step < 0) out.write("PRIVMSG NickServ :" + steps[step = 0] + "\r\n");
					else if (step >= 0 && w.length == 4 && w[0].startsWith(":NickServ!") && w[1].equals("NOTICE")) {
						String text = w[3].substring(1).replaceAll("[\\x00-\\x1f]", "");
						if (text.contains(steps[step + 1])) {
							step += 2;
							if (step >= steps.length) return null;
							out.write("PRIVMSG NickServ :" + steps[step] + "\r\n");
						} else if (FAIL.matcher(text).find()) return text;
					}
					out.flush();
				}
				return "sin respuesta del chat.";
			} finally {
				try {
					out.write("QUIT\r\n");
					out.flush();
				} catch (IOException ignored) {
				}
			}
		} catch (IOException e) {
			return "sin conexión con el chat.";
		}
	}

	// ---- request parsing ----

	static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	static void multipart(byte[] b, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1);
		int i = find(b, Arrays.copyOfRange(delim, 2, delim.length), 0);
		while (i >= 0) {
			int start = i + delim.length - 2;
			if (start + 1 >= b.length || b[start] == '-' && b[start + 1] == '-') return;
			int head = find(b, "\r\n\r\n".getBytes(ISO_8859_1), start), next = head < 0 ? -1 : find(b, delim, head + 4);
			if (next < 0) return;
			String h = new String(b, start, head - start, UTF_8);
			Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h);
			if (m.find()) {
				byte[] value = Arrays.copyOfRange(b, head + 4, next);
				if (h.contains("filename=")) files.put(m.group(1), value);
				else p.put(m.group(1), new String(value, UTF_8));
			}
			i = next + 2;
		}
	}

	static int find(byte[] b, byte[] x, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) if (b[i + j] != x[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ---- JSON ----

	static String ok() {
		return json("STATUS", 1, "MENSAJE", "Listo.");
	}

	static String fail(String msg) {
		return json("STATUS", 0, "MENSAJE", msg);
	}

	/** An object from key, value pairs: numbers as numbers, a StringBuilder as raw JSON, the rest as strings. */
	static String json(Object... kv) {
		StringJoiner o = new StringJoiner(",", "{", "}");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.add(quote(kv[i].toString()) + ":" + (v instanceof Number || v instanceof StringBuilder ? v.toString() : quote(String.valueOf(v))));
		}
		return o.toString();
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c == '\n') b.append("\\n");
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
