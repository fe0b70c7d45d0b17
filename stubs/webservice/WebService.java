// Stand-in for the app's web service, which can't be had: a small HTTPS/1.1 server (JDK only: SSLServerSocket) on
// port 443 of the address the hosts file gives the app's hosts (127.0.0.1), answering every action the app calls (wssimple.asmx actions, the cdn GETs, the SOAP SetAddressInfo,
// the Terms service, the toolbar service, clickout redirects, images and plain web pages) from the data file
// stubs/webservice/data.json (or webservice/data.json on the classpath) and state kept in memory.
// Start: WebService.main (blocks) or WebService.start() (once per JVM, returns). It writes header names exactly
// ("Set-Cookie"), as the app's login code looks them up case-sensitively; com.sun.net.httpserver would send "Set-cookie".
// TLS: server key stubs/webservice/keystore.p12 (PKCS12, password "webservice"); the app's JVM trusts it through
// stubs/truststore.p12 (password "changeit") and reaches it through stubs/hosts (-Djdk.net.hosts.file).
package webservice;

import com.google.gson.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class WebService {
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	static final long DAY = 86400000L;
	static final String PASS = "webservice";
	// Date formats the app parses: coupon/deal ends, deal creation (both UTC), activity and trips (local), join date
	static final String ENDS = "yyyy-MM-dd'T'HH:mm:ss'Z'", CREATED = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", LOCAL = "yyyy-MM-dd'T'HH:mm:ss.SSS", JOINED = "yyyy-MM-dd'T'HH:mm:ss";
	static final String[] STATUS = {"Pending", "Verified", "Payable", "Paid"};
	static final String[] PROVIDERS = {"facebook", "google", "apple"}; // ProviderType 1, 2, 3
	static ServerSocket server;
	static JsonObject data;
	static long t0;
	static int clickIds = 8000;
	static final Map<Integer, JsonObject> retailers = new LinkedHashMap<>(), categories = new LinkedHashMap<>();
	static final Map<Integer, Integer> parents = new HashMap<>();
	static final Map<String, JsonObject> offers = new LinkedHashMap<>();
	static final List<JsonObject> members = new ArrayList<>();
	static final Map<String, String[]> associations = new HashMap<>();
	static final Map<String, String> twoFactor = new HashMap<>();
	static final Set<String> approved = new HashSet<>();
	static final Map<String, byte[]> images = new HashMap<>();
	/** Open sessions: .aspnet.auth cookie value to member email. */
	public static final Map<String, String> sessions = new HashMap<>();
	/** Every request: "Action who {params}". */
	public static final List<String> calls = new CopyOnWriteArrayList<>();
	/** While set, new connections are dropped unanswered: the service looks unreachable. */
	public static volatile boolean unreachable;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Web service listening on " + System.getProperty("webservice.started"));
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM (also across class loaders, as Robolectric's); its threads are daemons. */
	public static synchronized void start() {
		if (server != null || System.getProperty("webservice.started") != null) {
			return;
		}
		try {
			load();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = open("keystore.p12")) {
				ks.load(in, PASS.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASS.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("api.shop.example"));
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "webservice");
				t.setDaemon(true);
				return t;
			});
			pool.execute(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						pool.execute(() -> connection(s));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			System.setProperty("webservice.started", server.getLocalSocketAddress().toString());
		} catch (Exception e) {
			server = null;
			throw new IllegalStateException("Web service failed to start", e);
		}
	}

	/** A member's live state (favorites, saved, address, trips, logins…) by email, or null. */
	public static synchronized JsonObject member(String email) {
		return members.stream().filter(m -> s(m, "email").equalsIgnoreCase(email)).findFirst().orElse(null);
	}

	static InputStream open(String name) throws IOException {
		File f = new File("stubs/webservice/" + name);
		return f.exists() ? new FileInputStream(f) : WebService.class.getResourceAsStream(name);
	}

	static void load() throws IOException {
		try (Reader r = new InputStreamReader(open("data.json"), UTF_8)) {
			data = JsonParser.parseReader(r).getAsJsonObject();
		}
		t0 = System.currentTimeMillis();
		for (JsonElement e : data.getAsJsonArray("retailers")) {
			retailers.put(i(e, "RetailerID"), e.getAsJsonObject());
		}
		for (JsonElement e : data.getAsJsonArray("categories")) {
			categories.put(i(e, "CategoryId"), e.getAsJsonObject());
			for (JsonElement sub : e.getAsJsonObject().getAsJsonArray("SubCategories")) {
				categories.put(i(sub, "CategoryId"), sub.getAsJsonObject());
				parents.put(i(sub, "CategoryId"), i(e, "CategoryId"));
			}
		}
		for (JsonElement e : data.getAsJsonArray("coupons")) {
			offers.put(s(e.getAsJsonObject(), "OfferId"), e.getAsJsonObject());
		}
		for (JsonElement e : data.getAsJsonArray("deals")) {
			offers.put(s(e.getAsJsonObject(), "OfferID"), e.getAsJsonObject());
		}
		for (JsonElement e : data.getAsJsonArray("members")) {
			members.add(e.getAsJsonObject());
		}
	}

	/** One HTTP/1.1 exchange: the request read from the socket and the response written back. */
	static class Exchange {
		final Map<String, String> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final StringBuilder head = new StringBuilder();
		String path, query;
		byte[] body, reply;

		String header(String name) {
			return in.get(name);
		}

		void header(String name, String value) {
			head.append(name).append(": ").append(value).append("\r\n");
		}
	}

	static void connection(Socket s) {
		try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			if (unreachable) {
				return;
			}
			s.setSoTimeout(120000);
			s.setTcpNoDelay(true);
			for (String line; (line = line(in)) != null && !line.isEmpty(); ) {
				Exchange x = new Exchange();
				String target = line.split(" ")[1];
				x.path = target.replaceAll("\\?.*", "");
				x.query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
				for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
					x.in.merge(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim(), (a, b) -> a + "; " + b);
				}
				x.body = in.readNBytes(num(x.header("Content-Length"), 0));
				handle(x);
				out.write(x.reply);
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return b.length() == 0 ? null : b.toString();
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	static void handle(Exchange x) {
		try {
			String body = new String(x.body, UTF_8);
			Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			form(x.query, p);
			if (body.startsWith("{")) {
				JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> p.put(e.getKey(), e.getValue().getAsString()));
			} else if (body.startsWith("<")) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				NodeList all = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(UTF_8))).getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++) {
					Element el = (Element) all.item(i);
					if (el.getElementsByTagName("*").getLength() == 0) {
						p.put(el.getLocalName(), el.getTextContent());
					}
				}
			} else {
				form(body, p);
			}
			synchronized (WebService.class) {
				route(x, x.path, p);
			}
		} catch (Exception e) {
			e.printStackTrace();
			x.head.setLength(0);
			send(x, 500, "text/plain", String.valueOf(e));
		}
	}

	static void route(Exchange x, String path, Map<String, String> p) throws Exception {
		String token = p.getOrDefault("UserToken", "").isEmpty() ? cookie(x, "bfuser") : p.get("UserToken");
		String soap = x.header("SOAPAction");
		String a = soap != null ? soap.replace("\"", "").replaceAll(".*/", "") : path.substring(path.lastIndexOf('/') + 1);
		String[] pendingLink = associations.get(token.replace("qa-", ""));
		// a quick-association token shows the account it will link to
		// an auth cookie of a session the service has dropped signs nobody in
		String auth = cookie(x, ".aspnet.auth");
		JsonObject m = pendingLink != null && a.equals("GetAccountInfo") ? member(pendingLink[1]) : auth.isEmpty() || sessions.containsKey(auth) ? byToken(token) : null;
		Map<String, String> shown = new TreeMap<>(p);
		shown.keySet().removeAll(Arrays.asList("UserToken", "toolbarversion"));
		calls.add((path.contains(".asmx") ? a : path) + " " + (m != null ? s(m, "email") : token) + " " + shown);
		if (path.startsWith("/img/")) {
			send(x, 200, "image/png", image(a));
			return;
		}
		if (path.startsWith("/redirect")) {
			JsonObject r = retailers.get(num(p.get("tlbrid"), 0));
			JsonObject u = byToken(p.getOrDefault("bfuser", ""));
			if (r != null && u != null) {
				u.getAsJsonArray("trips").add(obj("id", ++clickIds, "at", (System.currentTimeMillis() - t0) / (double) DAY, "retailer", i(r, "RetailerID"), "offer", p.get("offerid")));
			}
			x.header("Location", r == null ? "https://www.shop.example/" : "https://" + s(r, "domain") + "/");
			send(x, 302, null, "");
			return;
		}
		if (!path.contains(".asmx")) {
			String text = path;
			if (path.contains("approve-login")) {
				approved.add(p.getOrDefault("email", "").toLowerCase());
				text = "Login approved for " + p.get("email");
			}
			send(x, 200, "text/html; charset=utf-8", "<html><head><title>Shop</title></head><body><h1>" + esc(x.header("Host")) + "</h1><p>" + esc(text) + "</p></body></html>");
			return;
		}
		JsonObject r;
		JsonArray out = new JsonArray();
		switch (a) {
		// Guest token, redirect format, update check, digest
		case "GetGuestUserToken":
			json(x, obj("UserToken", "guest-" + UUID.randomUUID().toString().replace("-", "")));
			return;
		case "GetRedirectFormat":
			json(x, obj("RedirectFormat", s(data, "redirectBase") + "?tlbrid={RETAILERID}&bfuser={USERTOKEN}&toolbarversion={TOOLBARVERSION}"));
			return;
		case "GetRequiresUpdate": {
			String v = p.getOrDefault("toolbarversion", "").replaceAll(".*-", "");
			JsonObject ver = data.getAsJsonObject("version");
			json(x, obj("HasUpdate", compare(v, s(ver, "latest")) < 0, "IsMandatoryUpdate", compare(v, s(ver, "minimum")) < 0));
			return;
		}
		case "RetailerDigestPartial":
			json(x, obj("ActiveHoliday", active(holiday()) ? s(holiday(), "Name") : "", "CashbackEventRunning", bonusEvent() != null));
			return;
		// Stores and categories
		case "GetAllStores":
			json(x, stores(retailers.values().stream().sorted(BY_NAME)));
			return;
		case "GetFeaturedRetailers":
			json(x, stores(retailers.values().stream().filter(e -> e.has("featured")).sorted(BY_FEATURED)));
			return;
		case "GetBonusCashBackRetailers":
			json(x, stores(retailers.values().stream().filter(e -> bonus(e) != null).sorted(BY_NAME)));
			return;
		case "GetFeaturedBonusCashBackInfo": {
			JsonObject ev = bonusEvent();
			for (JsonElement e : ev == null ? new JsonArray() : ev.getAsJsonArray("retailers")) {
				JsonObject o = retailer(retailers.get(i(e, "id")));
				o.addProperty("ImgUrl", s(o, "ImgUrl").substring(2));
				out.add(o);
			}
			json(x, obj("BonusCashbackRetailers", out, "BannerUrl", ev == null ? null : "https://" + s(data, "imageHost") + "/img/" + s(ev, "banner") + ".png", "CashbackEventRunning", ev != null));
			return;
		}
		case "GetBatchedRetailerInfo":
			for (String id : p.getOrDefault("retailerIds", "").split(",")) {
				r = retailers.get(num(id, 0));
				out.add(r == null ? JsonNull.INSTANCE : retailer(r));
			}
			json(x, out);
			return;
		case "GetRetailerInfo": {
			r = retailers.get(num(p.get("retailerId"), 0));
			for (JsonObject e : retailers.values()) {
				if (r == null && s(e, "InternalName").equalsIgnoreCase(p.getOrDefault("internalName", ""))) {
					r = e;
				}
			}
			JsonObject env = r == null ? new JsonObject() : obj("RetailerInfo", retailer(r));
			if (r != null && r.has("autofill")) {
				env.add("CouponBlob", obj("CodeBoxLogic", obj("p1:Retailer", obj("p1:AutoComplete", obj("p1:Page", r.get("autofill"))))));
			}
			json(x, env);
			return;
		}
		case "GetRetailerCoupons": {
			int id = num(p.get("retailerId"), 0);
			offers(o -> i(o, "RetailerID") == id && o.has("OfferId")).forEach(o -> out.add(coupon(o, token)));
			offers(o -> i(o, "RetailerID") == id && o.has("OfferID")).forEach(o -> out.add(deal(o, token)));
			json(x, out);
			return;
		}
		case "GetRetailerCategories": {
			r = retailers.get(num(p.get("retailerId"), 0));
			LinkedHashSet<String> names = new LinkedHashSet<>();
			for (JsonElement c : r == null ? new JsonArray() : r.getAsJsonArray("categories")) {
				names.add(s(categories.get(parents.getOrDefault(c.getAsInt(), c.getAsInt())), "CategoryName"));
			}
			for (JsonElement c : r == null ? new JsonArray() : r.getAsJsonArray("categories")) {
				names.add(s(categories.get(c.getAsInt()), "CategoryName"));
			}
			json(x, GSON.toJsonTree(names));
			return;
		}
		case "GetAllCategories":
			json(x, data.get("categories"));
			return;
		case "GetSubCategories": {
			JsonObject c = category(p.get("category"));
			if (c == null) {
				send(x, 404, "text/plain", "Unknown category");
				return;
			}
			for (JsonElement sub : c.has("SubCategories") ? c.getAsJsonArray("SubCategories") : new JsonArray()) {
				out.add(s(sub.getAsJsonObject(), "CategoryName"));
			}
			json(x, obj("CategoryName", s(c, "CategoryName"), "SubCategories", out));
			return;
		}
		case "GetCategoryRetailers": {
			JsonObject c = category(p.get("category"));
			int id = c == null ? -1 : i(c, "CategoryId");
			json(x, stores(retailers.values().stream().filter(e -> e.getAsJsonArray("categories").asList().stream().anyMatch(v -> inCategory(v.getAsInt(), id))).sorted(BY_NAME)));
			return;
		}
		// Deals and coupons
		case "GetAllDeals": {
			int cat = num(p.get("CategoryId"), -1);
			Comparator<JsonObject> order = "1".equals(p.get("sortBy")) ? Comparator.comparingDouble(o -> -d(o, "created")) : Comparator.comparingDouble(o -> -d(o, "hot"));
			offers(o -> o.has("OfferID") && (cat < 0 || inCategory(i(o, "category"), cat))).sorted(order).limit(num(p.get("max"), 1000)).forEach(o -> out.add(deal(o, token)));
			json(x, out);
			return;
		}
		case "GetDeal": {
			JsonObject o = offers.get(p.getOrDefault("offerID", ""));
			if (o == null || !o.has("OfferID")) {
				send(x, 404, "text/plain", "Unknown deal");
				return;
			}
			JsonObject res = deal(o, token);
			int main = parents.getOrDefault(i(o, "category"), i(o, "category"));
			offers(e -> e.has("OfferID") && e != o && (i(e, "RetailerID") == i(o, "RetailerID") || inCategory(i(e, "category"), main))).sorted(Comparator.comparingDouble(e -> -d(e, "hot"))).limit(4).forEach(e -> {
				JsonObject rd = deal(e, token);
				rd.addProperty("URL", s(rd, "RedirectUrl"));
				out.add(rd);
			});
			res.add("RelatedDeals", out);
			json(x, res);
			return;
		}
		case "GetTopOffers":
			offers(o -> o.has("OfferId") && "OnlineCoupon".equals(type(o))).sorted(Comparator.comparingDouble(o -> -d(o, "used"))).limit(num(p.get("count"), 1000)).forEach(o -> out.add(coupon(o, token)));
			json(x, obj("TopOnlineCoupons", out));
			return;
		case "GetCarousel":
			data.getAsJsonArray("offers").forEach(o -> out.add(featured(o.getAsJsonObject(), token)));
			json(x, out);
			return;
		case "GetHolidayInformation": {
			JsonObject h = holiday();
			boolean on = active(h);
			JsonArray rs = new JsonArray(), ds = new JsonArray(), cs = new JsonArray();
			for (JsonElement e : on ? h.getAsJsonArray("retailers") : new JsonArray()) {
				rs.add(retailer(retailers.get(e.getAsInt())));
			}
			for (JsonElement e : on ? h.getAsJsonArray("deals") : new JsonArray()) {
				if (live(offers.get(e.getAsString()))) {
					ds.add(deal(offers.get(e.getAsString()), token));
				}
			}
			for (JsonElement e : on ? h.getAsJsonArray("coupons") : new JsonArray()) {
				if (live(offers.get(e.getAsString()))) {
					cs.add(coupon(offers.get(e.getAsString()), token));
				}
			}
			for (JsonElement e : on ? h.getAsJsonArray("offers") : new JsonArray()) {
				data.getAsJsonArray("offers").forEach(o -> {
					if (i(o, "OfferId") == e.getAsInt()) {
						out.add(featured(o.getAsJsonObject(), token));
					}
				});
			}
			json(x, obj("Name", on ? s(h, "Name") : "", "HolidayBannerUrl", on ? "//" + s(data, "imageHost") + "/img/" + s(h, "banner") + ".png" : null, "Retailers", rs, "Deals", ds, "Coupons", cs, "Offers", out));
			return;
		}
		case "GetSearchResults": {
			String[] words = p.getOrDefault("query", "").trim().toLowerCase().split("\\s+");
			int count = num(p.get("count"), 30);
			List<JsonObject> found = retailers.values().stream().filter(e -> matches(words, s(e, "RetailerName"), s(e, "InternalName"), e.getAsJsonArray("categories").asList().stream().map(c -> s(categories.get(c.getAsInt()), "CategoryName")).collect(Collectors.joining(" "))))
					.sorted(Comparator.comparing((JsonObject e) -> !s(e, "RetailerName").toLowerCase().startsWith(words[0])).thenComparing(BY_NAME)).limit(count).collect(Collectors.toList());
			JsonArray deals = new JsonArray(), coupons = new JsonArray();
			offers(o -> o.has("OfferID") && matches(words, s(o, "OfferName"), s(retailers.get(i(o, "RetailerID")), "RetailerName"))).sorted(Comparator.comparingDouble(o -> -d(o, "hot"))).limit(count).forEach(o -> deals.add(deal(o, token)));
			offers(o -> o.has("OfferId") && matches(words, s(o, "OfferName"), s(o, "OfferDescription"), s(retailers.get(i(o, "RetailerID")), "RetailerName"))).sorted(Comparator.comparingDouble(o -> -d(o, "used"))).limit(count).forEach(o -> coupons.add(obj("RetailerOffer", coupon(o, token))));
			json(x, obj("Stores", stores(found.stream()), "Deals", deals, "Coupons", coupons, "RecommendedStores", stores(retailers.values().stream().filter(e -> e.has("featured") && !found.contains(e)).sorted(BY_FEATURED).limit(6))));
			return;
		}
		// Terms service (www.befrugal.com)
		case "ShowTermsForRetailerNoLinks":
			json(x, obj("d", terms(retailers.get(num(p.get("retailerId"), 0)), p.containsKey("macys"), "")));
			return;
		case "CashBackRateNoLinks": {
			JsonObject trip = null;
			for (JsonObject u : members) {
				for (JsonElement t : u.getAsJsonArray("trips")) {
					if (i(t, "id") == num(p.get("clickId"), 0)) {
						trip = t.getAsJsonObject();
					}
				}
			}
			String html = trip == null ? "<html><body><p>No shopping trip " + esc(p.get("clickId")) + ".</p></body></html>"
					: terms(retailers.get(i(trip, "retailer")), p.containsKey("macys"), "<p>Terms in effect for your trip of " + date(d(trip, "at"), LOCAL) + " (click " + i(trip, "id") + ").</p>");
			send(x, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">" + esc(html) + "</string>");
			return;
		}
		// Login, sign-up and linked accounts
		case "GetUserAccountStatus": {
			JsonObject u = member(p.getOrDefault("email", ""));
			json(x, obj("AccountStatus", u == null ? "NotExists" : u.get("password").isJsonNull() ? "NeedsPassword" : "HasPassword"));
			return;
		}
		case "Login": {
			JsonObject u = member(p.getOrDefault("email", ""));
			if (u == null) {
				loginXml(x, false, false, "We don't recognize that email address.", null);
			} else if (u.get("password").isJsonNull()) {
				loginXml(x, false, false, "This account has no password yet. Check your email to create one.", null);
			} else if (!s(u, "password").equals(p.get("password"))) {
				loginXml(x, false, false, "The email or password you entered is incorrect.", null);
			} else {
				signIn(x, u, "Email");
			}
			return;
		}
		case "LoginEmailOnly": {
			JsonObject u = member(p.getOrDefault("email", ""));
			if (u == null || !u.get("password").isJsonNull()) {
				loginXml(x, false, false, u == null ? "We don't recognize that email address." : "Please enter your password.", null);
				return;
			}
			x.header("Set-Cookie", "bfuser=" + s(u, "token"));
			u.addProperty("logins", (int) d(u, "logins") + 1);
			loginXml(x, true, false, "", null);
			return;
		}
		case "SignupUser": {
			String email = p.getOrDefault("email", "").trim(), pass = p.getOrDefault("password", "");
			String err = !email.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}") ? "Please enter a valid email address."
					: member(email) != null ? "An account with this email address already exists."
					: pass.length() < 6 ? "Your password must be at least 6 characters."
					: !pass.equals(p.get("confirmPassword")) ? "Your passwords do not match." : null;
			if (err != null) {
				loginXml(x, false, false, err, null);
			} else {
				signIn(x, newMember(email, pass), "Signup");
			}
			return;
		}
		case "LoginGoogle2":
		case "LoginFacebook2":
		case "LoginApple2": {
			String prov = a.substring(5, a.length() - 1).toLowerCase(), id = identity(p.getOrDefault(prov.equals("apple") ? "identityToken" : "accessToken", ""));
			JsonObject u = members.stream().filter(e -> id.equalsIgnoreCase(s(e, prov) + "")).findFirst().orElse(null);
			if (u == null && member(id) != null) {
				String key = UUID.randomUUID().toString();
				associations.put(key, new String[] {prov, id});
				loginXml(x, false, false, "", "<QuickAssociationKey>" + key + "</QuickAssociationKey><UserToken>qa-" + key + "</UserToken>");
			} else if (u == null && !id.contains("@")) {
				loginXml(x, false, false, "Unable to login: no account is linked to this " + a.substring(5, a.length() - 1) + " login.", null);
			} else {
				if (u == null) {
					u = newMember(id, null);
					u.addProperty(prov, id);
				}
				signIn(x, u, a.substring(5, a.length() - 1));
			}
			return;
		}
		case "GetTwoFactorStatus": {
			String email = twoFactor.get(token);
			boolean ok = m != null;
			if (email != null && approved.remove(email)) {
				twoFactor.remove(token);
				cookies(x, member(email), "TwoFactor");
				ok = true;
			}
			json(x, obj("Approved", ok));
			return;
		}
		case "QuickAssociate": {
			String[] link = associations.get(p.getOrDefault("quickAssociationKey", ""));
			if (m != null && link != null) {
				associations.remove(p.get("quickAssociationKey"));
				m.addProperty(link[0], link[1]);
			}
			json(x, obj("Success", m != null && link != null, "Message", m == null ? "Please log in first." : link == null ? "This link has expired." : ""));
			return;
		}
		case "AssociateGoogle":
		case "AssociateFacebook":
		case "AssociateApple": {
			String prov = a.substring(9).toLowerCase(), id = identity(p.getOrDefault(prov.equals("apple") ? "identityToken" : "accessToken", ""));
			boolean taken = members.stream().anyMatch(e -> e != m && id.equalsIgnoreCase(s(e, prov) + ""));
			if (m != null && !taken && !id.isEmpty()) {
				m.addProperty(prov, id);
			}
			json(x, obj("Success", m != null && !taken && !id.isEmpty(), "Message", m == null ? "Please log in first." : taken ? "DisassociateFirst" : ""));
			return;
		}
		case "DeassociateGoogle":
		case "DeassociateFacebook":
		case "DeassociateApple":
			if (m != null) {
				m.remove(a.substring(11).toLowerCase());
			}
			send(x, 200, null, "");
			return;
		case "Logout":
			sessions.remove(cookie(x, ".aspnet.auth"));
			send(x, 200, null, "");
			return;
		case "GetPayableCountries":
			json(x, GSON.toJsonTree(data.getAsJsonObject("countries").keySet()));
			return;
		case "GetPayableRegions": {
			JsonArray regions = data.getAsJsonObject("countries").getAsJsonArray(p.getOrDefault("country", ""));
			if (regions != null && regions.size() > 0) {
				out.add("Select State/Region");
				out.addAll(regions);
			}
			json(x, out);
			return;
		}
		case "GetSignupBonus":
			json(x, obj("SignupBonus", s(data, "signupBonus")));
			return;
		// Ignored answers: the request is the point
		case "SendFeedback":
		case "SendCreatePasswordEmail":
		case "SendBrowserExtensionEmail":
		case "SubscribePushNotifications":
		case "ReportConversion":
		case "LogAutofillPopup":
			send(x, 200, null, "");
			return;
		}
		if (m == null) {
			if (a.equals("GetFavoriteRetailers")) {
				json(x, obj("Favorites", out, "RecommendedFavorites", stores(retailers.values().stream().filter(e -> e.has("featured")).sorted(BY_FEATURED).limit(6))));
			} else if (a.equals("SetAddressInfo")) {
				soap(x, "Please log in to save your address.");
			} else if (a.equals("GetSavedOffers")) {
				json(x, obj("SavedDeals", out, "SavedOffers", new JsonArray()));
			} else {
				json(x, obj("Success", false, "Message", "NotLoggedIn"));
			}
			return;
		}
		// Member actions
		switch (a) {
		case "GetAccountInfo": {
			JsonArray prov = new JsonArray();
			for (int k = 0; k < 3; k++) {
				prov.add(obj("HasProvider", m.has(PROVIDERS[k]), "ProviderType", k + 1, "email", m.has(PROVIDERS[k]) && s(m, PROVIDERS[k]).contains("@") ? s(m, PROVIDERS[k]) : null));
			}
			json(x, obj("UserName", s(m, "email"), "JoinDate", date(d(m, "joined"), JOINED), "MobileNumber", s(m, "mobile"), "Status", m.get("password").isJsonNull() ? 0 : 1,
					"RetrieveDate", new Date().toString(), "ExternalProviders", prov, "AccountBalance", balance(m)));
			return;
		}
		case "GetAccountBalance":
			json(x, balance(m));
			return;
		case "GetAddressInfo": {
			JsonObject adr = new JsonObject(), have = m.has("address") ? m.getAsJsonObject("address") : new JsonObject();
			for (String k : "FirstName LastName AddressLine1 AddressLine2 AddressCity AddressState AddressZipCode AddressCountry PhoneNumber".split(" ")) {
				adr.add(k, have.has(k) ? have.get(k) : JsonNull.INSTANCE);
			}
			json(x, adr);
			return;
		}
		case "SetAddressInfo": {
			JsonObject adr = new JsonObject();
			for (String k : "FirstName LastName AddressLine1 AddressLine2 AddressCity AddressState AddressZipCode AddressCountry PhoneNumber".split(" ")) {
				adr.addProperty(k, p.getOrDefault(k, "").trim());
			}
			boolean ok = !s(adr, "FirstName").isEmpty() && !s(adr, "AddressLine1").isEmpty() && !s(adr, "AddressCity").isEmpty();
			if (ok) {
				m.add("address", adr);
			}
			soap(x, ok ? "" : "Please enter your name, street address and city.");
			return;
		}
		case "GetFavoriteRetailers": {
			Set<Integer> favs = new HashSet<>(ints(m.getAsJsonArray("favorites")));
			Set<Integer> mains = favs.stream().flatMap(f -> ints(retailers.get(f).getAsJsonArray("categories")).stream()).map(c -> parents.getOrDefault(c, c)).collect(Collectors.toSet());
			json(x, obj("Favorites", stores(favs.stream().map(retailers::get).sorted(BY_NAME)), "RecommendedFavorites", stores(retailers.values().stream().filter(e -> !favs.contains(i(e, "RetailerID")))
					.sorted(Comparator.comparing((JsonObject e) -> ints(e.getAsJsonArray("categories")).stream().noneMatch(c -> mains.contains(parents.getOrDefault(c, c)))).thenComparing(BY_FEATURED)).limit(6))));
			return;
		}
		case "AddFavoriteRetailer":
		case "DeleteFavoriteRetailer": {
			int id = num(p.get("retailerId"), 0);
			JsonArray favs = m.getAsJsonArray("favorites");
			boolean has = ints(favs).contains(id), add = a.startsWith("Add");
			if (add && !has && retailers.containsKey(id)) {
				favs.add(id);
			} else if (!add && has) {
				favs.remove(new JsonPrimitive(id));
			}
			json(x, obj("Success", add ? !has && retailers.containsKey(id) : has, "Message", ""));
			return;
		}
		case "GetSavedOffers": {
			JsonArray deals = new JsonArray();
			for (JsonElement id : m.getAsJsonArray("saved")) {
				JsonObject o = offers.get(id.getAsString());
				if (o != null) {
					(o.has("OfferID") ? deals : out).add(o.has("OfferID") ? deal(o, token) : coupon(o, token));
				}
			}
			json(x, obj("SavedDeals", deals, "SavedOffers", out));
			return;
		}
		case "AddSavedOffer":
		case "DeleteSavedOffer": {
			JsonPrimitive id = new JsonPrimitive(p.getOrDefault("offerId", ""));
			JsonArray saved = m.getAsJsonArray("saved");
			boolean has = saved.contains(id), add = a.startsWith("Add");
			if (add && !has && offers.containsKey(id.getAsString())) {
				saved.add(id);
			} else if (!add && has) {
				saved.remove(id);
			}
			json(x, obj("Success", add ? !has && offers.containsKey(id.getAsString()) : has, "Message", ""));
			return;
		}
		case "GetCashbackActivity":
			range(m.getAsJsonArray("cashback"), p).forEach(e -> out.add(obj("SalesDate", date(d(e, "at"), LOCAL), "RetailerName", s(retailers.get(i(e, "retailer")), "RetailerName"), "SalesAmount", d(e, "sale"),
					"CommissionAmount", d(e, "cb"), "Status", obj("Item1", s(e, "status") + ". " + new String[] {"The store reported your purchase", "The store's return period has passed", "Ready to be paid", "Paid to you"}[Arrays.asList(STATUS).indexOf(s(e, "status"))]))));
			json(x, obj("CashbackActivity", out));
			return;
		case "GetBonusActivity":
			range(m.getAsJsonArray("bonuses"), p).forEach(e -> out.add(obj("Created", date(d(e, "at"), LOCAL), "BonusType", s(e, "type"), "BonusSource", s(e, "source"), "Description", s(e, "desc"),
					"Status", s(e, "status"), "BonusAmount", String.format(Locale.US, "$%.2f", d(e, "amount")), "Terms", s(e, "terms"))));
			json(x, obj("BonusActivity", out));
			return;
		case "GetShoppingTrips":
			range(m.getAsJsonArray("trips"), p).forEach(e -> {
				JsonObject rt = retailers.get(i(e, "retailer"));
				out.add(obj("ClickoutTime", date(d(e, "at"), LOCAL), "RetailerName", s(rt, "RetailerName"), "RetailerId", i(e, "retailer"), "ClickReceipt", rt.get("rate").isJsonNull() ? "" : "BF" + i(e, "id"),
						"HasSale", m.getAsJsonArray("cashback").asList().stream().anyMatch(c -> i(c, "click") == i(e, "id")), "ClickId", i(e, "id")));
			});
			json(x, obj("ShoppingTrips", out));
			return;
		case "GetClickoutSalesData":
			for (JsonElement c : m.getAsJsonArray("cashback")) {
				if (i(c, "click") == num(p.get("clickoutId"), 0)) {
					out.add(obj("RetailerName", s(retailers.get(i(c, "retailer")), "RetailerName"), "salesAmount", d(c.getAsJsonObject(), "sale"), "UserCommissionAmount", d(c.getAsJsonObject(), "cb")));
				}
			}
			json(x, out);
			return;
		case "GetReferralLinks": {
			JsonObject ref = data.getAsJsonObject("referral");
			String code = "R" + Integer.toHexString(s(m, "email").hashCode());
			json(x, obj("CopyLink", "https://referral.example/ref/?ref=" + code, "Token", code, "RAFBonusMessage", s(ref, "bonus"),
					"NewUserSignupBonusMessage", s(ref, "newUserBonus"), "MinimumCashBackPurchasesBalanceForBonus", s(ref, "minimum")));
			return;
		}
		case "TerminateAccount":
			members.remove(m);
			sessions.values().removeIf(v -> v.equals(s(m, "email")));
			json(x, obj("Success", true, "Message", "Your account has been closed."));
			return;
		default:
			send(x, 404, "text/plain", "Unknown action " + a);
		}
	}

	// Output shapes

	static JsonObject retailer(JsonObject r) {
		JsonObject o = out(r);
		String bonus = bonus(r), img = "//" + s(data, "imageHost") + "/img/" + slug(s(r, "InternalName")) + ".png";
		o.add("CashbackRate", GSON.toJsonTree(bonus != null ? bonus : s(r, "rate")));
		if (bonus != null) {
			o.addProperty("CurrentCashbackRate", bonus);
			o.add("WasCashbackRate", r.get("rate"));
		}
		o.addProperty("CouponCount", offers(e -> i(e, "RetailerID") == i(r, "RetailerID")).count());
		o.addProperty("IsRestaurant", r.has("IsRestaurant") && r.get("IsRestaurant").getAsBoolean());
		o.addProperty("ImgUrl", img);
		o.add("BackupDigestRule", obj("Domain", s(r, "domain")));
		if (r.has("autofill")) {
			o.add("CodeBoxLogic", obj("p1:Retailer", obj("p1:AutoComplete", r.get("autofill"))));
		}
		return o;
	}

	static final Comparator<JsonObject> BY_NAME = Comparator.comparing(e -> s(e, "RetailerName").toLowerCase());
	static final Comparator<JsonObject> BY_FEATURED = Comparator.comparingInt(e -> e.has("featured") ? i(e, "featured") : 1000);

	static JsonArray stores(Stream<JsonObject> list) {
		JsonArray a = new JsonArray();
		list.forEach(e -> a.add(retailer(e)));
		return a;
	}

	static JsonObject coupon(JsonObject c, String token) {
		JsonObject o = out(c), r = retailers.get(i(c, "RetailerID"));
		o.addProperty("OfferID", s(c, "OfferId"));
		o.addProperty("RetailerName", s(r, "RetailerName"));
		o.addProperty("InternalName", s(r, "InternalName"));
		o.addProperty("EndDateUTC", date(d(c, "ends"), ENDS));
		o.addProperty("RedirectUrl", redirect(c, token));
		o.add("MobileClassification", obj("Name", type(c)));
		o.addProperty("Classification", c.has("Classification") ? i(c, "Classification") : 0);
		return o;
	}

	static JsonObject deal(JsonObject d, String token) {
		JsonObject o = out(d), r = retailers.get(i(d, "RetailerID")), ri = retailer(r);
		String img = "//" + s(data, "imageHost") + "/img/deal-" + s(d, "OfferID") + ".png", code = "";
		for (JsonElement e : d.has("Discounts") ? d.getAsJsonArray("Discounts") : new JsonArray()) {
			code = i(e, "Type") == 1 ? s(e.getAsJsonObject(), "Code") : code;
		}
		o.add("Discounts", d.has("Discounts") ? d.get("Discounts") : new JsonArray());
		o.addProperty("OfferId", s(d, "OfferID"));
		o.addProperty("OfferCode", code);
		o.addProperty("OfferDescription", d.has("description") ? s(d, "description") : s(d, "OfferName"));
		o.addProperty("RetailerName", s(r, "RetailerName"));
		o.addProperty("InternalName", s(r, "InternalName"));
		o.add("RetailerCashbackRate", ri.get("CashbackRate"));
		o.addProperty("ImageUrl", img);
		o.addProperty("RetailerImgUrl", s(ri, "ImgUrl"));
		o.add("OfferOriginalPriceUnrounded", d.get("OfferOriginalPrice"));
		o.addProperty("PriceOnSite", d.has("PriceOnSite") ? s(d, "PriceOnSite") : s(d, "OfferPrice"));
		o.addProperty("TodayOnly", d.has("TodayOnly") && d.get("TodayOnly").getAsBoolean());
		o.addProperty("TimesUsed", (int) d(d, "hot"));
		o.addProperty("CreatedDateUTC", date(d(d, "created"), CREATED));
		o.addProperty("EndDateUTC", date(d(d, "ends"), ENDS));
		o.addProperty("RedirectUrl", redirect(d, token));
		o.addProperty("ClickoutUrl", redirect(d, ""));
		o.add("CommentInformation", obj("OfferDescription", s(d, "description"), "OfferRetrievalInformation", d.get("retrieval"), "OfferDetails", d.get("details"), "OfferDetailsSectionTitle", d.has("details") ? "Details" : null));
		o.add("MobileClassification", obj("Name", "Deal"));
		o.addProperty("Classification", 0);
		o.add("RetailerInfo", ri);
		return o;
	}

	static JsonObject featured(JsonObject f, String token) {
		JsonObject o = out(f), r = retailers.get(i(f, "RetailerID"));
		String host = "https://" + s(data, "imageHost") + "/img/";
		o.addProperty("BannerUrl", host + "offer-" + i(f, "OfferId") + "-banner.png");
		o.addProperty("CashbackRate", "");
		if (r != null) {
			o.addProperty("RetailerName", s(r, "RetailerName"));
			o.addProperty("InternalName", s(r, "InternalName"));
			o.add("CashbackRate", retailer(r).get("CashbackRate"));
			o.addProperty("ImageUrl", host + slug(s(r, "InternalName")) + ".png");
			o.addProperty("RedirectUrl", redirect(f, token));
		}
		return o;
	}

	static JsonObject balance(JsonObject m) {
		double[] cb = new double[4], bo = new double[4];
		m.getAsJsonArray("cashback").forEach(e -> cb[Arrays.asList(STATUS).indexOf(s(e.getAsJsonObject(), "status"))] += d(e.getAsJsonObject(), "cb"));
		m.getAsJsonArray("bonuses").forEach(e -> {
			int k = Arrays.asList(STATUS).indexOf(s(e.getAsJsonObject(), "status"));
			if (k >= 0) {
				bo[k] += d(e.getAsJsonObject(), "amount");
			}
		});
		double cash = cb[0] + cb[1] + cb[2], bonus = bo[0] + bo[1] + bo[2];
		return obj("TotalBalance", cents(cash + bonus), "PayableBalance", cents(cb[2] + bo[2]), "VerifiedBalance", cents(cb[1] + bo[1]), "PendingBalance", cents(cb[0] + bo[0]),
				"LifetimeCashBackBalance", cents(cash + cb[3]), "PendingCashBackBalance", cents(cb[0]), "BonusPending", cents(bo[0]), "VerifiedCashBackBalance", cents(cb[1]),
				"BonusVerified", cents(bo[1]), "PayableCashBackBalance", cents(cb[2]), "PayableBonusBalance", cents(bo[2]), "TotalCashbackBalance", cents(cash), "BonusBalance", cents(bonus));
	}

	static String terms(JsonObject r, boolean macys, String snapshot) {
		if (r == null) {
			return "<html><body><p>No terms found for this store.</p></body></html>";
		}
		String rate = retailer(r).get("CashbackRate").isJsonNull() ? "no cash back" : s(retailer(r), "CashbackRate").replace(" Cash Back", "").replace("Up to", "up to") + " cash back";
		int delay = r.has("AverageReportingDelay") ? i(r, "AverageReportingDelay") : 3;
		return "<html><body><h3>" + esc(s(r, "RetailerName")) + " terms</h3>" + snapshot + "<p>Earn " + esc(rate) + " on qualifying purchases.</p>"
				+ (r.has("Message") ? "<p>" + esc(s(r, "Message")) + "</p>" : "") + (macys ? "<p>Purchases made in physical stores and on the store's app do not earn cash back.</p>" : "")
				+ "<p>Cash back is usually reported " + (delay == 0 ? "the same day" : "within " + delay + " days") + ". Returns and cancellations void cash back.</p></body></html>";
	}

	// Sessions

	static void signIn(Exchange x, JsonObject u, String method) {
		if (u.has("twoFactor") && u.get("twoFactor").getAsBoolean()) {
			String pending = "2fa-" + UUID.randomUUID().toString().replace("-", "");
			twoFactor.put(pending, s(u, "email"));
			approved.remove(s(u, "email"));
			x.header("Set-Cookie", "bfuser=" + pending);
			loginXml(x, true, true, "", null);
			return;
		}
		cookies(x, u, method);
		loginXml(x, true, false, "", null);
	}

	static void cookies(Exchange x, JsonObject u, String method) {
		String auth = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(auth, s(u, "email"));
		u.addProperty("logins", (int) d(u, "logins") + 1);
		u.addProperty("lastLogin", method);
		x.header("Set-Cookie", "bfuser=" + s(u, "token"));
		x.header("Set-Cookie", ".aspnet.auth=" + auth);
	}

	static JsonObject newMember(String email, String password) {
		JsonObject u = obj("email", email, "password", password, "token", "bf-" + UUID.randomUUID().toString().substring(0, 8), "joined", (System.currentTimeMillis() - t0) / (double) DAY,
				"mobile", null, "favorites", new JsonArray(), "saved", new JsonArray(), "trips", new JsonArray(), "cashback", new JsonArray(), "bonuses", new JsonArray());
		members.add(u);
		return u;
	}

	static JsonObject byToken(String token) {
		return members.stream().filter(m -> s(m, "token").equals(token)).findFirst().orElse(null);
	}

	/** The identity a sign-in token names: a JWT's email (or sub), else the token itself. */
	static String identity(String token) {
		String[] parts = token.split("\\.");
		if (parts.length == 3) {
			try {
				JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8)).getAsJsonObject();
				return c.has("email") ? s(c, "email") : s(c, "sub");
			} catch (Exception e) {
				// not a JWT
			}
		}
		return token;
	}

	// Helpers

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int k = 0; k < kv.length; k += 2) {
			o.add((String) kv[k], GSON.toJsonTree(kv[k + 1]));
		}
		return o;
	}

	static JsonObject out(JsonObject o) {
		JsonObject r = new JsonObject();
		o.entrySet().stream().filter(e -> Character.isUpperCase(e.getKey().charAt(0))).forEach(e -> r.add(e.getKey(), e.getValue().deepCopy()));
		return r;
	}

	static String s(JsonObject o, String k) {
		return o == null || o.get(k) == null || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
	}

	static int i(JsonElement o, String k) {
		JsonElement e = o.getAsJsonObject().get(k);
		return e == null || e.isJsonNull() ? -1 : e.getAsInt();
	}

	static double d(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsDouble() : 0;
	}

	static int num(String v, int def) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static List<Integer> ints(JsonArray a) {
		return a.asList().stream().map(JsonElement::getAsInt).collect(Collectors.toList());
	}

	static double cents(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String date(double days, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(pattern.endsWith("'Z'") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		return f.format(new Date(t0 + (long) (days * DAY)));
	}

	static boolean live(JsonObject o) {
		return o != null && t0 + (long) (d(o, "ends") * DAY) > System.currentTimeMillis();
	}

	static boolean active(JsonObject o) {
		long now = System.currentTimeMillis();
		return o != null && t0 + (long) (d(o, "start") * DAY) <= now && now < t0 + (long) (d(o, "end") * DAY);
	}

	static JsonObject holiday() {
		return data.getAsJsonObject("holiday");
	}

	static JsonObject bonusEvent() {
		return data.getAsJsonArray("bonusEvents").asList().stream().map(JsonElement::getAsJsonObject).filter(WebService::active).findFirst().orElse(null);
	}

	static String bonus(JsonObject r) {
		JsonObject ev = bonusEvent();
		for (JsonElement e : ev == null ? new JsonArray() : ev.getAsJsonArray("retailers")) {
			if (i(e, "id") == i(r, "RetailerID")) {
				return s(e.getAsJsonObject(), "rate");
			}
		}
		return null;
	}

	static Stream<JsonObject> offers(java.util.function.Predicate<JsonObject> f) {
		return offers.values().stream().filter(WebService::live).filter(f);
	}

	static String type(JsonObject c) {
		return c.has("type") ? s(c, "type") : "OnlineCoupon";
	}

	static String redirect(JsonObject o, String token) {
		String id = o.has("OfferID") ? s(o, "OfferID") : s(o, "OfferId");
		return s(data, "redirectBase") + "?tlbrid=" + i(o, "RetailerID") + "&offerid=" + id + "&bfuser=" + (token == null ? "" : token);
	}

	static JsonObject category(String name) {
		return categories.values().stream().filter(c -> s(c, "CategoryName").equalsIgnoreCase(name == null ? "" : name.trim())).findFirst().orElse(null);
	}

	static boolean inCategory(int cat, int id) {
		return cat == id || parents.getOrDefault(cat, -2) == id;
	}

	static boolean matches(String[] words, String... fields) {
		String text = String.join(" ", fields).toLowerCase();
		return !words[0].isEmpty() && Arrays.stream(words).allMatch(text::contains);
	}

	static List<JsonObject> range(JsonArray a, Map<String, String> p) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy", Locale.US);
		long from = p.getOrDefault("startDate", "").isEmpty() ? Long.MIN_VALUE : f.parse(p.get("startDate")).getTime();
		long to = p.getOrDefault("endDate", "").isEmpty() ? Long.MAX_VALUE : f.parse(p.get("endDate")).getTime() + DAY;
		return a.asList().stream().map(JsonElement::getAsJsonObject).filter(e -> t0 + (long) (d(e, "at") * DAY) >= from && t0 + (long) (d(e, "at") * DAY) < to)
				.sorted(Comparator.comparingDouble(e -> -d(e, "at"))).limit(num(p.get("max"), Integer.MAX_VALUE)).collect(Collectors.toList());
	}

	static int compare(String v, String w) {
		String[] a = v.split("\\."), b = w.split("\\.");
		for (int k = 0; k < Math.max(a.length, b.length); k++) {
			int c = Integer.compare(k < a.length ? num(a[k], 0) : 0, k < b.length ? num(b[k], 0) : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	static String slug(String internalName) {
		return internalName.replaceAll("[^A-Za-z0-9]", "-");
	}

	static String esc(String v) {
		return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String cookie(Exchange x, String name) {
		for (String c : x.in.getOrDefault("Cookie", "").split(";")) {
			if (c.trim().startsWith(name + "=")) {
				return c.trim().substring(name.length() + 1);
			}
		}
		return "";
	}

	static void form(String s, Map<String, String> p) {
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) {
				p.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
			}
		}
	}

	static String dec(String v) {
		try {
			return URLDecoder.decode(v, UTF_8);
		} catch (IllegalArgumentException e) {
			return v;
		}
	}

	/** A generated PNG: a two-tone tile whose colors come from the name; banners are wide. */
	static byte[] image(String name) throws IOException {
		if (!images.containsKey(name)) {
			int w = name.contains("banner") ? 640 : 200, h = name.contains("banner") ? 200 : name.startsWith("deal-") ? 160 : 200, c = name.hashCode() | 0x404040;
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					img.setRGB(x, y, y > h / 3 && y < 2 * h / 3 ? 0xFFFFFF : c);
				}
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(img, "png", b);
			images.put(name, b.toByteArray());
		}
		return images.get(name);
	}

	static void loginXml(Exchange x, boolean ok, boolean twoFa, String message, String association) {
		send(x, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><LoginResult xmlns=\"http://tempuri.org/\"><Success>" + ok + "</Success><Requires2FA>" + twoFa
				+ "</Requires2FA><Message>" + esc(message) + "</Message>" + (association == null ? "" : association) + "</LoginResult>");
	}

	static void soap(Exchange x, String error) {
		send(x, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><SetAddressInfoResponse xmlns=\"http://tempuri.org/\">" + esc(error) + "</SetAddressInfoResponse></soap:Body></soap:Envelope>");
	}

	static void json(Exchange x, JsonElement e) {
		send(x, 200, "application/json; charset=utf-8", GSON.toJson(e));
	}

	static void send(Exchange x, int code, String type, String text) {
		send(x, code, type, text.getBytes(UTF_8));
	}

	static void send(Exchange x, int code, String type, byte[] b) {
		try {
			if (type != null) {
				x.header("Content-Type", type);
			}
			if (b.length > 0 && x.in.getOrDefault("Accept-Encoding", "").contains("gzip")) {
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				try (GZIPOutputStream g = new GZIPOutputStream(z)) {
					g.write(b);
				}
				b = z.toByteArray();
				x.header("Content-Encoding", "gzip");
			}
			x.header("Content-Length", String.valueOf(b.length));
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.write(("HTTP/1.1 " + code + (code < 300 ? " OK" : code < 400 ? " Found" : " Error") + "\r\n" + x.head + "\r\n").getBytes(UTF_8));
			r.write(b);
			x.reply = r.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
