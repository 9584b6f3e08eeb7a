// 厂家车辆服务器的替身：只在本机运行和测试时代替厂家的服务器，数据来自一个文本文件，状态只在内存中。
// 启动：java stubs/server/VehicleServer.java [数据文件 [信任库]]，默认 stubs/server/vehicles.txt (格式见该文件开头)；
// 给了信任库的路径时，把 https 的自签名证书写到那里，供客户端校验。
// 127.0.0.1:9000 https，SOAP 1.2，按方法元素名应答 (不看路径)；127.0.0.1:81 http，各 .aspx 页和 /download/。
// 两个端口都在监听后打印一行 ready。
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class VehicleServer {
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
	static final List<String> CODES = List.of("lock.do", "unlock.do", "locatelighter.do", "locatelock.do",
			"locateunlock.do", "softsecurityon.do", "softsecurityoff.do");
	static final LocalDateTime START = LocalDateTime.now().withSecond(0).withNano(0);

	// info: 用户名,设备号,手机号,车架号,车型,购车日期,经销商,邮箱 (GetUserInfoByUserNameTemp 的顺序)
	static class User { String password; String[] info = {"", "", "", "", "", "", "", ""}; }
	static class Alert { LocalDateTime time; String title, type, detail; boolean read; }
	static class Device {
		String chassis, lon = "", lat = "", address = "", status = "", speed = "off", fence = "off", command = "";
		boolean online, motion;
		List<Alert> alerts = new ArrayList<>();
	}

	static Map<String, User> users = new LinkedHashMap<>();
	static Map<String, Device> devices = new LinkedHashMap<>();
	static String version = "", apkName = "";

	public static void main(String[] args) throws Exception {
		load(args.length > 0 ? args[0] : "stubs/server/vehicles.txt");
		var pool = Executors.newSingleThreadExecutor(); // 两个端口共用一个线程，状态无需加锁
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9000), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(args.length > 1 ? args[1] : null)));
		https.createContext("/", VehicleServer::soap);
		https.setExecutor(pool);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 81), 0);
		http.createContext("/", VehicleServer::web);
		http.setExecutor(pool);
		https.start();
		http.start();
		System.out.println("ready");
	}

	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			if (f[0].equals("user")) {
				User u = new User();
				u.password = f[2];
				u.info[0] = f[1];
				for (int i = 3; i < f.length; i++)
					u.info[i - 2] = f[i];
				users.put(f[1], u);
			} else if (f[0].equals("device")) {
				Device d = new Device();
				d.chassis = f[2];
				if (f.length > 3) {
					d.online = f[3].equals("online");
					d.lon = f[4];
					d.lat = f[5];
					d.address = f[6];
					d.motion = f[7].equals("on");
					d.status = f[8];
				}
				devices.put(f[1], d);
			} else if (f[0].equals("alert")) {
				Alert a = new Alert();
				a.time = time(f[2]);
				a.title = f[3];
				a.type = f[4];
				a.detail = f[5];
				devices.get(f[1]).alerts.add(a);
			} else if (f[0].equals("update")) {
				version = f[1];
				apkName = f[2];
			}
		}
	}

	// yyyyMMddHHmm，或 -Nd HH:mm (启动之日前 N 天)，晚于启动时刻的按启动时刻算
	static LocalDateTime time(String s) {
		if (!s.startsWith("-"))
			return LocalDateTime.parse(s, FULL);
		String[] p = s.substring(1).split("d\\s+");
		LocalDateTime t = START.toLocalDate().minusDays(Integer.parseInt(p[0])).atTime(LocalTime.parse(p[1]));
		return t.isAfter(START) ? START : t;
	}

	// 启动时用 keytool 生成自签名密钥；给了 trust 时把其证书写成客户端的信任库 (PKCS12，口令 changeit)
	static SSLContext selfSigned(String trust) throws Exception {
		Path dir = Files.createTempDirectory("vehicle-server");
		Path store = dir.resolve("key.p12");
		char[] pass = "changeit".toCharArray();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			ks.load(in, pass);
		}
		Files.delete(store);
		Files.delete(dir);
		if (trust != null) {
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, null);
			ts.setCertificateEntry("server", ks.getCertificate("server"));
			try (OutputStream out = Files.newOutputStream(Path.of(trust))) {
				ts.store(out, pass);
			}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	static void soap(HttpExchange x) throws IOException {
		String method = "", ns = "", result = null, error = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = null;
			for (Element e : children(f.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement()))
				if ("Body".equals(e.getLocalName()))
					body = e;
			Element m = children(body).get(0);
			method = m.getLocalName();
			ns = m.getNamespaceURI() == null ? "" : m.getNamespaceURI();
			Map<String, String> p = new HashMap<>();
			for (Element e : children(m))
				p.put(e.getLocalName(), e.getTextContent());
			result = call(method, p);
		} catch (Exception e) {
			error = e.toString();
		}
		String xml;
		if (result != null)
			xml = "<" + method + "Response xmlns=\"" + esc(ns) + "\"><" + method + "Result>" + esc(result)
					+ "</" + method + "Result></" + method + "Response>";
		else
			xml = "<soap12:Fault><soap12:Code><soap12:Value>soap12:Sender</soap12:Value></soap12:Code>"
					+ "<soap12:Reason><soap12:Text xml:lang=\"en\">" + esc(error != null ? error : "Unknown method " + method)
					+ "</soap12:Text></soap12:Reason></soap12:Fault>";
		send(x, result != null ? 200 : 500, "application/soap+xml; charset=utf-8",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"" + SOAP12
						+ "\"><soap12:Body>" + xml + "</soap12:Body></soap12:Envelope>");
	}

	// 各方法的应答；未知方法返回 null
	static String call(String m, Map<String, String> p) {
		boolean bad = p.values().stream().anyMatch(v -> v.matches("(?s).*[,|;].*")); // 会破坏逗号、竖线分隔的应答
		User u = users.get(p.getOrDefault("userName", ""));
		Device d = devices.get(p.getOrDefault("deviceN", ""));
		switch (m) {
		case "UserLogin":
			return bad ? "2" : u == null ? "1" : u.password.equals(p.get("password")) ? "0" : "3";
		case "UserRegisterTemp": {
			Device nd = devices.get(p.get("deviceNo"));
			if (bad)
				return "2";
			if (nd == null || !nd.chassis.equals(p.get("carNo")))
				return "1";
			if (deviceOwner(p.get("deviceNo")) != null)
				return "3";
			if (u != null)
				return "5";
			if (phoneOwner(p.get("simcardNo")) != null)
				return "6";
			u = new User();
			users.put(p.get("userName"), u);
			store(u, p);
			return "0";
		}
		case "UserInfoModifyTemp": {
			if (bad)
				return "2";
			if (u == null)
				return "1";
			if (!devices.containsKey(p.get("deviceNo")))
				return "3";
			User o = phoneOwner(p.get("simcardNo"));
			if (o != null && o != u)
				return "4";
			o = deviceOwner(p.get("deviceNo"));
			if (o != null && o != u)
				return "5";
			store(u, p);
			return "0";
		}
		case "GetUserInfoByUserNameTemp":
			return u == null ? "" : String.join(",", u.info);
		case "UserInfoDeleteTemp":
			return users.remove(p.getOrDefault("userName", "")) != null ? "0" : "1";
		case "DeviceCarVerify":
			return d != null && d.chassis.equals(p.get("carN")) ? "0" : "1";
		case "InsertDeviceCar":
			if (d == null)
				devices.put(p.get("deviceN"), d = new Device());
			d.chassis = p.get("carN");
			return "0";
		case "IsUnknownMovementSet":
			return d != null && d.motion ? "0" : "1";
		case "GetCarAlertInfoTemp":
			return d == null ? "" : "speed:" + d.speed + ";fence:" + d.fence + ";motion:" + (d.motion ? "on" : "off")
					+ ";command:" + d.command;
		case "SetUnknowMovingAlert":
		case "CancelUnknowMovingAlert":
		case "SetUnknowMovingFeifaAlert":
		case "CancelUnknowMovingFeifaAlert":
		case "SetCarOverSpeedAlert":
		case "CancelCarOverSpeedAlert":
			if (d == null)
				return "1";
			if (m.endsWith("MovingAlert"))
				d.fence = m.startsWith("Set") ? p.get("movingDistance") : "off";
			else if (m.endsWith("FeifaAlert"))
				d.motion = m.startsWith("Set");
			else
				d.speed = m.startsWith("Set") ? p.get("speedValue") : "off";
			return "0";
		case "SendControlCodeTemp":
			if (d == null || !CODES.contains(p.get("controlCode")))
				return "1";
			d.command = p.get("controlCode");
			return "0";
		case "GetRealCarStatusInfoTemp":
			return d == null || d.status.isEmpty() ? "" : (d.online ? "OK|" : "FAIL|") + d.status;
		case "GetErrorHistory": {
			if (d == null)
				return "3";
			LocalDateTime from = LocalDateTime.parse(p.get("startTime"), FULL);
			LocalDateTime to = LocalDateTime.parse(p.get("endTime"), FULL);
			return d.alerts.stream().filter(a -> !a.time.isBefore(from) && !a.time.isAfter(to))
					.sorted(Comparator.comparing((Alert a) -> a.time).reversed())
					.map(a -> String.join("|", a.time.format(DateTimeFormatter.ofPattern("yyyy年|M月dd日|HH:mm")),
							a.title, a.type, a.detail))
					.collect(Collectors.joining(";"));
		}
		default:
			return null;
		}
	}

	static void store(User u, Map<String, String> p) {
		u.password = p.get("password");
		u.info = new String[] {p.get("userName"), p.get("deviceNo"), p.get("simcardNo"), p.get("carNo"),
				p.getOrDefault("carType", u.info[4]), p.get("purchuseDate"), p.get("dealer"), p.get("email")};
	}

	static User deviceOwner(String device) {
		return users.values().stream().filter(o -> o.info[1].equals(device)).findFirst().orElse(null);
	}

	static User phoneOwner(String phone) {
		return users.values().stream().filter(o -> o.info[2].equals(phone)).findFirst().orElse(null);
	}

	static void web(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		for (String kv : query == null ? new String[0] : query.split("&")) {
			String[] s = kv.split("=", 2);
			q.put(URLDecoder.decode(s[0], StandardCharsets.UTF_8),
					s.length > 1 ? URLDecoder.decode(s[1], StandardCharsets.UTF_8) : "");
		}
		Device d = devices.get(q.getOrDefault("deviceN", ""));
		String text = "text/plain; charset=utf-8";
		if (path.equals("/AlertInfoService.aspx")) {
			// 移动报警开启时，返回尚未读过的非法移动报警并记为已读，否则 NULL
			List<String> news = new ArrayList<>();
			if (d != null && d.motion && "read".equals(q.get("command")))
				for (Alert a : d.alerts)
					if (a.type.equals("MOTION") && !a.read) {
						a.read = true;
						news.add(a.time.format(DateTimeFormatter.ofPattern("M月dd日 HH:mm ")) + a.title + "：" + a.detail);
					}
			send(x, 200, text, news.isEmpty() ? "NULL" : String.join("\n", news));
		} else if (path.equals("/GPSInfo.aspx")) {
			send(x, 200, text, d == null ? "" : d.lon + "," + d.lat + "," + d.address);
		} else if (path.equals("/GPS.aspx")) {
			send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>车辆位置</title>"
					+ "</head><body>" + (d == null ? "<p>无此设备</p>" : "<p>经度：" + esc(d.lon) + "</p><p>纬度："
					+ esc(d.lat) + "</p><p>地址：" + esc(d.address) + "</p>") + "</body></html>");
		} else if (path.equals("/download/update.txt")) {
			send(x, 200, text, version + "\n" + "http://" + x.getRequestHeaders().getFirst("Host") + "/download/" + apkName + "\n");
		} else if (path.equals("/download/" + apkName)) {
			byte[] apk = new byte[4096]; // 占位的安装包内容
			for (int i = 0; i < apk.length; i++)
				apk[i] = (byte) i;
			send(x, 200, "application/vnd.android.package-archive", apk);
		} else {
			send(x, 404, text, "Not Found");
		}
	}

	static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
		x.close();
	}

	static List<Element> children(Node n) {
		List<Element> list = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				list.add((Element) c);
		return list;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
