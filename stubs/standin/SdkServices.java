/*
 * Answers a request in handle: a GET to one of the storage hosts is served from the files map,
 * which the portrait, crowd and scene uploads fill, keyed by path. Otherwise the request becomes a
 * map: form fields for the upload paths, an empty map for other GETs, or else the JSON body,
 * XOR-decoded first except on the video host. route then picks a handler by host and path while
 * holding the lock on this, which guards the posted-data maps and the nextId counter that every
 * kind of record draws its ids from. A null answer makes handle return false, so the request goes
 * unanswered here.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in of the weather SDK's other services (not those services): accounts, common calls (feedback,
 * versions, metadata, splash, ads, notices, daily push), value-added services, crowd weather, scenes,
 * live shows, video, usage statistics and the app-key authorisation, which always refuses. Everything
 * posted is kept in memory and queries are answered from it and from the small tables below. Request
 * bodies the SDK XOR-encrypts are decoded, and answers are encoded as each call's handler expects
 * (XOR, and gzip for metaData; plain for the video host).
 */
public class SdkServices implements StandInServer.Service {

	/** The statistics documents received on statInterface, in order. */
	public static final List<Map<String, Object>> STAT_DOCUMENTS = new CopyOnWriteArrayList<>();

	// what the services hold
	private static final String[][] VERSIONS = { { "1.0", "" }, { "1.2", "http://app.svc-alpha.example/apk/xizang-1.2.apk" } };
	private static final String[][] PLUGINS = { { "radar", "3", "http://app.svc-alpha.example/plugin/radar-3.apk" } };
	private static final String METADATA_VERSION = "3";
	private static final String[][] SPLASHES = { { "s1", "", "/splash/snow-mountain.png" }, { "s2", "101140101", "/splash/potala.png" } };
	private static final String[][] ADS = { { "home", "Travel insurance for plateau trips" }, { "city", "Oxygen stations along the road" } };
	private static final String[][] NOTICES = { { "1", "Service notice: the forecast now covers Ngari" },
			{ "2", "Road notice: snow on the Sichuan-Tibet road" }, { "3", "New: crowd weather reports" } };
	private static final String[][] VAS = { { "1", "Morning forecast by SMS", "" }, { "2", "Warning alerts", "" },
			{ "3", "Plateau travel forecast", "10114" } };
	private static final String[][] SHOWS = { { "1", "1", "Sky", "0", "Lhasa sunrise" }, { "2", "1", "Sky", "1", "Namtso sunset" },
			{ "3", "2", "Road", "0", "Mila pass in snow" } };
	private static final String[][] VIDEOS = { { "1", "news", "0", "", "Weekly weather news" }, { "2", "news", "0", "", "Snow season outlook" },
			{ "3", "anchor", "1", "1", "Forecast with Dawa" }, { "4", "anchor", "2", "2", "Travel weather with Yangzom" } };
	private static final String[][] ANCHORS = { { "1", "Dawa" }, { "2", "Yangzom" } };
	private static final String[] PRIZES = { "none", "umbrella", "sun hat", "none" };

	// what was posted
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final List<Map<String, Object>> feedbacks = new ArrayList<>(), surveys = new ArrayList<>(), errors = new ArrayList<>(),
			crowd = new ArrayList<>(), scenes = new ArrayList<>(), videos = new ArrayList<>(), wishes = new ArrayList<>();
	private final Map<String, Object> dailyPush = new HashMap<>();
	private final Map<String, Map<String, Object>> portraits = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, List<String>> draws = new HashMap<>();
	private final Random random = new Random();
	private long nextId = 100;

	public SdkServices() {
		for (String[] v : VIDEOS) {
			videos.add(obj("id", Long.valueOf(v[0]), "kind", v[1], "category", Long.valueOf(v[2]), "anchorId", v[3], "title", v[4],
					"url", "http://video.skycast.example/v/" + v[0] + ".mp4", "time", now()));
		}
	}

	@Override
	public boolean handle(StandInServer.Request r) throws IOException {
		String h = r.host, p = r.path;
		boolean video = h.equals("video.skycast.example");
		if ("GET".equals(r.method) && h.matches("myspace0[1-3]\\.(forecast-service\\.example|dallanor\\.com\\.cn)|app\\.svc-alpha\\.example")) {
			byte[] file;
			synchronized (this) {
				file = files.get(p);
			}
			if (file == null) {
				return false;
			}
			r.respond(200, file);
			return true;
		}
		Map<String, Object> q = p.matches(".*/(upload2\\.do|portrait/upload|portrait/local|scene/upload|comment/upload|video/upload\\.do)")
				? form(r) : "GET".equals(r.method) ? obj() : asMap(parse(new String(video ? r.body : WeatherService.xor(r.body.clone()), StandardCharsets.UTF_8)));
		Object answer;
		synchronized (this) {
			answer = route(h, p, q);
		}
		if (answer == null) {
			return false;
		}
		r.respond(200, WeatherService.encode(json(answer), !video, p.equals("/metaData")));
		return true;
	}

	private Object route(String h, String p, Map<String, Object> q) {
		switch (h) {
		case "app.svc-alpha.example":
			return p.startsWith("/second/crowd-weather/") ? crowd(p.substring(22), q) : common(p, q);
		case "msg.svc-alpha.example":
			if (!p.equals("/cwinfocenterf/custom/client/set.do")) {
				return null;
			}
			if (str(q, "userId").isEmpty()) {
				return fail("userId is empty");
			}
			dailyPush.put(str(q, "userId"), obj("pushTime", q.get("pushTime"), "pushCityId", q.get("pushCityId")));
			return success(dailyPush.get(str(q, "userId")));
		case "u1.forecast-service.example":
			return p.startsWith("/mobile/") ? account(p.substring(8), q) : null;
		case "msg.forecast-service.example":
			return p.equals("/value-add/get-service") ? services(q) : null;
		case "app.dallanor.com.cn":
			return p.startsWith("/second/real-show/") ? show(p.substring(18), q) : null;
		case "video.skycast.example":
			return p.startsWith("/cw-video-f/api/") ? video(p.substring(16), q) : null;
		case "3gs.dallanor.com.cn":
			if (!p.equals("/statInterface")) {
				return null;
			}
			STAT_DOCUMENTS.add(q);
			return obj("status", "SUCCESS", "count", STAT_DOCUMENTS.size());
		case "app.sdk-host.example":
			// a licence check: no key passes it here
			return p.equals("/appManage") ? fail("app key " + str(asMap(q.get("param")), "appKey") + " is not authorised") : null;
		}
		if (h.matches("myspace0[1-3]\\.forecast-service\\.example") && p.startsWith("/portrait/")) {
			return portrait(p.substring(10), q);
		}
		if (h.matches("myspace0[1-3]\\.dallanor\\.com\\.cn")) {
			return scene(p, q);
		}
		return null;
	}

	// ---- common calls ----

	private Object common(String p, Map<String, Object> q) {
		Map<String, Object> data = asMap(q.get("data"));
		switch (p) {
		case "/second/feedback/upload":
		case "/second/survey/upload.do":
			if (str(data, "content").isEmpty()) {
				return fail("content is empty");
			}
			List<Map<String, Object>> to = p.contains("feedback") ? feedbacks : surveys;
			data.put("id", nextId++);
			data.put("time", now());
			to.add(data);
			return success(obj("id", data.get("id"), "count", to.size()));
		case "/app/log":
			q.put("id", nextId++);
			errors.add(q);
			return success(obj("id", q.get("id")));
		case "/smartWeather":
			if (!"upgrade".equals(str(q, "method"))) {
				return fail("unknown method");
			}
			String[] latest = VERSIONS[VERSIONS.length - 1];
			boolean newer = compareVersions(latest[0], str(asMap(q.get("param")), "softwareVersion")) > 0;
			return success(obj("upgrade", newer ? "1" : "0", "version", latest[0], "url", newer ? latest[1] : ""));
		case "/second/version/plugin/check":
			for (String[] plugin : PLUGINS) {
				if (plugin[0].equals(str(data, "id"))) {
					boolean update = compareVersions(plugin[1], str(data, "version")) > 0;
					return success(obj("id", plugin[0], "update", update, "version", plugin[1], "url", update ? plugin[2] : ""));
				}
			}
			return fail("no plugin " + str(data, "id"));
		case "/metaData":
			if (METADATA_VERSION.equals(str(q, "version"))) {
				return obj("type", "latest", "version", METADATA_VERSION);
			}
			return metaData(q);
		case "/second/splash/get.do":
			for (String[] s : SPLASHES) {
				if (!s[0].equals(str(data, "excludeId")) && (s[1].isEmpty() || s[1].equals(str(data, "cityId")))) {
					return success(obj("id", s[0], "cityId", s[1], "image", "http://app.svc-alpha.example" + s[2]));
				}
			}
			return success(null);
		case "/second/ads/get-ad.do":
			List<Object> ads = new ArrayList<>();
			for (Object code : list(data, "adCode")) {
				for (String[] ad : ADS) {
					if (ad[0].equals(code)) {
						ads.add(obj("adCode", ad[0], "text", ad[1]));
					}
				}
			}
			return success(ads);
		case "/second/notice/get.do":
			List<Object> notices = new ArrayList<>();
			for (String[] n : NOTICES) {
				if (Long.parseLong(n[0]) > lng(q, "id")) {
					notices.add(obj("id", Long.valueOf(n[0]), "content", n[1]));
				}
			}
			Map<String, Object> page = asMap(q.get("page"));
			return success(slice(notices, lng(page, "start"), lng(page, "limit")));
		}
		return null;
	}

	private Object metaData(Map<String, Object> q) {
		List<Object> services = new ArrayList<>();
		for (String[] v : VAS) {
			if (v[2].isEmpty() || v[2].equals(str(q, "provinceId"))) {
				services.add(obj("id", v[0], "name", v[1]));
			}
		}
		return obj("profile", obj("provinceVersion", str(q, "provinceId"), "version", METADATA_VERSION, "softwareVersion", str(q, "softwareVersion")),
				"framework", obj("tabs", arr("city", "travel", "more"), "title", "Xizang weather", "logo", "", "splashPage", obj(),
						"aboutPage", obj(), "frontPage", "city", "warningPage", obj()),
				"content", obj("cityPage", obj("hotLink", arr(), "forecastSpan", 7, "liveSpan", 1, "defaultIndex", arr("ct", "uv", "gm")),
						"provinceServicePage", obj("item", services, "banner", obj(), "tips", obj(), "background", obj()),
						"valueAddedPage", obj(), "weiboPage", arr(), "upgradePage", obj(), "surveyPage", obj(), "newsPage", obj(),
						"recommandPage", arr(), "linkPage", arr()),
				"ad", obj("adSwitch", arr()), "info", obj("provinceServices", services));
	}

	// ---- accounts ----

	/** The user that the request's uId and accessToken name, or null when the token is not that user's. */
	private Map<String, Object> signedIn(Map<String, Object> q) {
		String uId = tokens.get(str(q, "accessToken"));
		return uId != null && uId.equals(str(q, "uId")) ? users.get(uId) : null;
	}

	private Map<String, Object> byName(String userName) {
		for (Map<String, Object> u : users.values()) {
			if (userName.equals(u.get("userName"))) {
				return u;
			}
		}
		return null;
	}

	private Object loggedIn(Map<String, Object> u, String provinceKey) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, (String) u.get("uId"));
		Map<String, Object> data = obj("userName", u.get("userName"), "nickName", u.get("nickName"), "uId", u.get("uId"),
				"groupId", u.get("groupId"), provinceKey, u.get("province"), "vip", u.get("vip"));
		String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		return obj("accessToken", token, "result", obj("status", "success", "expireTime", expire, "data", data));
	}

	private Map<String, Object> newUser(String userName, String password) {
		String uId = String.valueOf(nextId++);
		Map<String, Object> u = obj("uId", uId, "userName", userName, "password", password, "nickName", userName, "groupId", arr(1L),
				"province", "10114", "vip", 0L, "cities", new LinkedHashSet<Object>(), "indexes", new LinkedHashSet<Object>(),
				"subscriptions", new LinkedHashSet<Object>(), "scores", new ArrayList<Object>());
		users.put(uId, u);
		return u;
	}

	@SuppressWarnings("unchecked")
	private Object account(String p, Map<String, Object> q) {
		switch (p) {
		case "register":
			if (str(q, "userName").isEmpty() || str(q, "password").isEmpty()) {
				return obj("result", obj("status", "fail", "message", "userName and password are required"));
			}
			if (byName(str(q, "userName")) != null) {
				return obj("result", obj("status", "fail", "message", "userName is taken"));
			}
			Map<String, Object> u = newUser(str(q, "userName"), str(q, "password"));
			u.put("cellphone", str(q, "cellphone"));
			u.put("email", str(q, "email"));
			return obj("result", obj("status", "success", "uId", u.get("uId")));
		case "login":
			u = byName(str(q, "userName"));
			if (u == null || !u.get("password").equals(str(q, "password"))) {
				return obj("result", obj("status", "fail", "message", "wrong userName or password"));
			}
			return loggedIn(u, "belongProvince");
		case "thirdpartylogin":
			if (str(q, "openId").isEmpty() || str(q, "accessToken").isEmpty()) {
				return obj("result", obj("status", "fail", "message", "openId and accessToken are required"));
			}
			String name = "t" + str(q, "type") + "_" + str(q, "openId");
			u = byName(name);
			return loggedIn(u != null ? u : newUser(name, null), "province");
		}
		Map<String, Object> u = signedIn(q);
		if (u == null) {
			return fail("accessToken is not valid for this uId");
		}
		switch (p) {
		case "changePsw":
			if (!str(q, "oldPassword").equals(u.get("password"))) {
				return fail("old password is wrong");
			}
			u.put("password", str(q, "newPassword"));
			return success(null);
		case "updateInfo":
			for (Map.Entry<String, Object> e : asMap(q.get("data")).entrySet()) {
				if (e.getKey().matches("nickName|cellphone|email|gender|birthday|province")) {
					u.put(e.getKey(), e.getValue());
				}
			}
			return success(info(u));
		case "bindingEmail":
			u.put("email", str(q, "email"));
			return success(info(u));
		case "getInfo":
			return success(info(u));
		case "addCity":
		case "deleteCity":
			return success(book((Set<Object>) u.get("cities"), list(q, "cityId"), p.startsWith("add")));
		case "addIndex":
		case "deleteIndex":
			return success(book((Set<Object>) u.get("indexes"), list(q, "index"), p.startsWith("add")));
		case "addSubscribe":
		case "deleteSubscribe":
			List<Object> ids = new ArrayList<>();
			for (Object id : list(q, "serviceIds")) {
				for (String[] v : VAS) {
					if (v[0].equals(String.valueOf(id))) {
						ids.add(v[0]);
					}
				}
			}
			if (ids.isEmpty()) {
				return fail("no such service");
			}
			book((Set<Object>) u.get("subscriptions"), ids, p.startsWith("add"));
			return success(subscribed(u));
		case "subscribes":
			return success(subscribed(u));
		case "score/add.do":
			List<Object> scores = (List<Object>) u.get("scores");
			scores.add(0, obj("score", lng(q, "score"), "comment", str(q, "comment"), "action", str(q, "action"), "time", now()));
			return success(obj("total", total(scores)));
		case "score/history.do":
			scores = (List<Object>) u.get("scores");
			return success(obj("total", total(scores), "history", slice(scores, lng(q, "start"), lng(q, "limit"))));
		}
		return null;
	}

	private static Map<String, Object> info(Map<String, Object> u) {
		Map<String, Object> info = new LinkedHashMap<>(u);
		info.keySet().removeAll(arr("password", "cities", "indexes", "subscriptions", "scores"));
		return info;
	}

	private static List<Object> book(Set<Object> set, List<Object> values, boolean add) {
		for (Object v : values) {
			if (add) {
				set.add(String.valueOf(v));
			} else {
				set.remove(String.valueOf(v));
			}
		}
		return new ArrayList<>(set);
	}

	private static long total(List<Object> scores) {
		long total = 0;
		for (Object s : scores) {
			total += lng(asMap(s), "score");
		}
		return total;
	}

	private Object portrait(String p, Map<String, Object> q) {
		String uid = str(q, "uid");
		if (!users.containsKey(uid)) {
			return obj("result", "0", "message", "no user " + uid);
		}
		switch (p) {
		case "upload":
			if (!(q.get("image") instanceof byte[]) || str(q, "imageSuffix").isEmpty()) {
				return obj("result", "0", "message", "image and imageSuffix are required");
			}
			String name = "portrait/" + uid + "-" + nextId++;
			files.put("/" + name + "." + str(q, "imageSuffix"), (byte[]) q.get("image"));
			portraits.put(uid, obj("mode", "upload", "imageName", name, "imageSuffix", str(q, "imageSuffix")));
			return obj("result", "1", "imageName", name);
		case "local":
			portraits.put(uid, obj("mode", "local", "imageTag", str(q, "imageTag")));
			return obj("result", "1", "imageTag", str(q, "imageTag"));
		case "query":
			Map<String, Object> portrait = portraits.get(uid);
			if (portrait == null) {
				return obj("result", "0", "message", "no portrait");
			}
			Map<String, Object> answer = obj("result", "1", "uid", uid);
			answer.putAll(portrait);
			return answer;
		}
		return null;
	}

	// ---- value-added services ----

	private Object services(Map<String, Object> q) {
		Map<String, Object> u = users.get(str(q, "uId"));
		List<Object> list = new ArrayList<>();
		for (String[] v : VAS) {
			if (v[2].isEmpty() || v[2].equals(str(q, "provinceId"))) {
				list.add(obj("id", v[0], "name", v[1], "subscribed", u != null && ((Set<?>) u.get("subscriptions")).contains(v[0])));
			}
		}
		return success(list);
	}

	private List<Object> subscribed(Map<String, Object> u) {
		List<Object> list = new ArrayList<>();
		for (String[] v : VAS) {
			if (((Set<?>) u.get("subscriptions")).contains(v[0])) {
				list.add(obj("id", v[0], "name", v[1]));
			}
		}
		return list;
	}

	// ---- crowd weather ----

	private Object crowd(String p, Map<String, Object> q) {
		switch (p) {
		case "upload2.do":
			if (str(q, "areaId").isEmpty() || str(q, "code").isEmpty()) {
				return fail("areaId and code are required");
			}
			Map<String, Object> item = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : q.entrySet()) {
				if (e.getValue() instanceof byte[]) {
					String path = "/crowd/" + nextId++ + "-" + e.getKey();
					files.put(path, (byte[]) e.getValue());
					item.put(e.getKey(), "http://app.svc-alpha.example" + path);
				} else {
					item.put(e.getKey(), e.getValue());
				}
			}
			item.put("id", nextId++);
			item.put("time", now());
			item.put("millis", System.currentTimeMillis());
			crowd.add(0, item);
			return success(obj("id", item.get("id")));
		case "getmyweather.do":
			List<Object> mine = new ArrayList<>();
			for (Map<String, Object> c : crowd) {
				if (!str(q, "uId").isEmpty() && str(q, "uId").equals(c.get("uId"))) {
					mine.add(c);
				}
			}
			return success(slice(mine, lng(q, "start"), lng(q, "limit")));
		case "delete.do":
			for (Map<String, Object> c : crowd) {
				if (lng(c, "id") == lng(q, "id")) {
					crowd.remove(c);
					return success(obj("id", c.get("id")));
				}
			}
			return fail("no report " + lng(q, "id"));
		case "stats.do":
			Map<String, Object> counts = new LinkedHashMap<>();
			for (Map<String, Object> c : inArea(q)) {
				counts.put(str(c, "code"), lng(counts, str(c, "code")) + 1);
			}
			List<Object> stats = new ArrayList<>();
			for (Map.Entry<String, Object> e : counts.entrySet()) {
				stats.add(obj("code", e.getKey(), "count", e.getValue()));
			}
			stats.sort((a, b) -> Long.compare(lng(asMap(b), "count"), lng(asMap(a), "count"))); // most reported first
			return success(obj("areaId", str(q, "areaId"), "total", inArea(q).size(), "stats", stats));
		case "stats/detail.do":
			List<Object> detail = new ArrayList<>();
			for (Map<String, Object> c : inArea(q)) {
				if (str(c, "code").equals(str(q, "code"))) {
					detail.add(c);
				}
			}
			return success(slice(detail, lng(q, "start"), lng(q, "limit")));
		}
		return null;
	}

	/** The reports of the area (its id, or ids under it) from the last offset hours (all when offset is 0 or absent). */
	private List<Map<String, Object>> inArea(Map<String, Object> q) {
		List<Map<String, Object>> list = new ArrayList<>();
		double hours = q.get("offset") instanceof Number ? ((Number) q.get("offset")).doubleValue() : 0;
		for (Map<String, Object> c : crowd) {
			if (str(c, "areaId").startsWith(str(q, "areaId"))
					&& (hours <= 0 || System.currentTimeMillis() - lng(c, "millis") <= hours * 3600 * 1000)) {
				list.add(c);
			}
		}
		return list;
	}

	// ---- scenes ----

	private Map<String, Object> sceneNamed(String imageName) {
		for (Map<String, Object> s : scenes) {
			if (s.get("imageName").equals(imageName)) {
				return s;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Object scene(String p, Map<String, Object> q) {
		switch (p) {
		case "/scene/upload":
			if (!(q.get("image") instanceof byte[]) || str(q, "imageSuffix").isEmpty()) {
				return obj("result", "0", "message", "image and imageSuffix are required");
			}
			String name = "scene/" + nextId++;
			files.put("/" + name + "." + str(q, "imageSuffix"), (byte[]) q.get("image"));
			Map<String, Object> extra = asMap(parse(str(q, "extra")));
			Map<String, Object> s = obj("imageName", name, "imageSuffix", str(q, "imageSuffix"), "uid", str(q, "uid"), "extra", str(q, "extra"),
					"provinceId", str(extra, "provinceId"), "cityId", str(extra, "cityId"), "time", now(),
					"comments", new ArrayList<Object>(), "lauds", new LinkedHashSet<Object>());
			if (q.get("voice") instanceof byte[]) {
				s.put("voiceName", name);
				s.put("voiceSuffix", str(q, "voiceSuffix"));
				files.put("/voice/" + name + "." + str(q, "voiceSuffix"), (byte[]) q.get("voice"));
			}
			scenes.add(0, s);
			return obj("result", "1", "imageName", name);
		case "/scene/query":
			List<Object> found = new ArrayList<>();
			for (Map<String, Object> sc : scenes) {
				if ((str(q, "uid").isEmpty() || str(q, "uid").equals(sc.get("uid")))
						&& (str(q, "provinceId").isEmpty() || str(q, "provinceId").equals(sc.get("provinceId")))
						&& (str(q, "cityId").isEmpty() || str(q, "cityId").equals(sc.get("cityId")))) {
					Map<String, Object> out = new LinkedHashMap<>(sc);
					out.remove("comments");
					out.remove("lauds");
					out.put("laudCount", ((Set<?>) sc.get("lauds")).size());
					out.put("commentCount", ((List<?>) sc.get("comments")).size());
					Map<String, Object> portrait = portraits.get(sc.get("uid"));
					Map<String, Object> member = users.get(sc.get("uid"));
					if (member != null) {
						out.put("memberInfo", obj("nickName", member.get("nickName"), "icon", portrait == null || !"upload".equals(portrait.get("mode"))
								? "" : json(obj("imageName", portrait.get("imageName"), "imageSuffix", portrait.get("imageSuffix")))));
					}
					found.add(out);
				}
			}
			return obj("result", "1", "scenes", slice(found, lng(q, "offset"), lng(q, "limit")));
		case "/comment/upload":
			s = sceneNamed(str(q, "imageName"));
			if (s == null) {
				return obj("result", "0", "message", "no scene " + str(q, "imageName"));
			}
			Map<String, Object> c = obj("id", nextId++, "uid", str(q, "uid"), "commentType", str(q, "commentType"), "content", str(q, "content"),
					"extra", str(q, "extra"), "time", now());
			if (q.get("voice") instanceof byte[]) {
				c.put("voiceName", "http://myspace01.dallanor.com.cn/voice/comment-" + c.get("id") + "." + str(q, "voiceSuffix"));
				files.put("/voice/comment-" + c.get("id") + "." + str(q, "voiceSuffix"), (byte[]) q.get("voice"));
			}
			((List<Object>) s.get("comments")).add(0, c);
			return obj("result", "1", "id", c.get("id"));
		case "/comment/query":
			s = sceneNamed(str(q, "imageName"));
			return s == null ? obj("result", "0", "message", "no scene " + str(q, "imageName"))
					: obj("result", "1", "comments", slice((List<Object>) s.get("comments"), lng(q, "offset"), lng(q, "limit")));
		case "/scene/opinionStatistics":
		case "/laud/inspectLauded":
			List<Object> stats = new ArrayList<>();
			for (Object n : list(q, "imageNames")) {
				s = sceneNamed(String.valueOf(n));
				if (s != null) {
					stats.add(p.startsWith("/laud") ? obj("imageName", n, "lauded", ((Set<?>) s.get("lauds")).contains(str(q, "uid")))
							: obj("imageName", n, "laudCount", ((Set<?>) s.get("lauds")).size(), "commentCount", ((List<?>) s.get("comments")).size()));
				}
			}
			return obj("result", "1", "statistics", stats);
		case "/laud/upload":
			s = sceneNamed(str(q, "imageName"));
			if (s == null || str(q, "uid").isEmpty()) {
				return obj("result", "0", "message", "no scene or no uid");
			}
			boolean added = ((Set<Object>) s.get("lauds")).add(str(q, "uid"));
			return obj("result", added ? "1" : "0", "laudCount", ((Set<?>) s.get("lauds")).size());
		}
		return null;
	}

	// ---- live shows ----

	private Object show(String p, Map<String, Object> q) {
		Map<String, Object> data = asMap(q.get("data"));
		List<Object> out = new ArrayList<>();
		switch (p) {
		case "get-types.do":
			Set<String> seen = new LinkedHashSet<>();
			for (String[] s : SHOWS) {
				if (seen.add(s[1])) {
					out.add(obj("type", s[1], "name", s[2]));
				}
			}
			return success(out);
		case "get-list.do":
			List<String> types = new ArrayList<>();
			for (Object t : list(data, "type")) {
				types.add(String.valueOf(t));
			}
			for (String[] s : SHOWS) {
				if ((types.isEmpty() || types.contains(s[1])) && (!data.containsKey("gender") || str(data, "gender").equals(s[3]))) {
					out.add(showItem(s));
				}
			}
			return success(out);
		case "get-detail.do":
			for (String[] s : SHOWS) {
				if (s[0].equals(str(data, "id"))) {
					return success(showItem(s));
				}
			}
			return fail("no show " + str(data, "id"));
		case "get-updatemsg.do":
			// each entry names a type and the id of the newest show the caller has of it
			for (Object o : list(q, "data")) {
				for (String[] s : SHOWS) {
					if (s[1].equals(str(asMap(o), "type")) && Long.parseLong(s[0]) > lng(asMap(o), "id")) {
						out.add(showItem(s));
					}
				}
			}
			return success(out);
		}
		return null;
	}

	private static Map<String, Object> showItem(String[] s) {
		return obj("id", s[0], "type", s[1], "typeName", s[2], "gender", Long.valueOf(s[3]), "title", s[4],
				"image", "http://app.dallanor.com.cn/show/" + s[0] + ".jpg");
	}

	// ---- video ----

	private Object video(String p, Map<String, Object> q) {
		List<Object> out = new ArrayList<>();
		switch (p) {
		case "video/upload.do":
			if (str(q, "userId").isEmpty() || str(q, "title").isEmpty()) {
				return fail("userId and title are required");
			}
			Map<String, Object> v = obj("id", nextId++, "kind", "normal", "category", lng(q, "category"), "userId", str(q, "userId"),
					"type", str(q, "type"), "title", str(q, "title"), "time", now());
			if (q.get("video") instanceof byte[]) {
				v.put("size", ((byte[]) q.get("video")).length);
			}
			videos.add(0, v);
			return success(obj("id", v.get("id")));
		case "video/news.do":
		case "video/anchor.do":
		case "video/normal.do":
			String kind = p.substring(6, p.length() - 3);
			for (Map<String, Object> vi : videos) {
				if (kind.equals(vi.get("kind")) && (kind.equals("news") || lng(vi, "category") == lng(q, "category"))
						&& (!kind.equals("normal") || str(q, "userId").equals(vi.get("userId")))) {
					out.add(vi);
				}
			}
			return success(slice(out, lng(q, "start"), lng(q, "limit")));
		case "wish/anchors.do":
			for (String[] a : ANCHORS) {
				int count = 0;
				for (Map<String, Object> w : wishes) {
					count += a[0].equals(str(w, "anchorId")) ? 1 : 0;
				}
				out.add(obj("id", Long.valueOf(a[0]), "name", a[1], "wishes", count));
			}
			return success(out);
		case "wish/order.do":
			for (String[] a : ANCHORS) {
				if (a[0].equals(str(q, "anchorId")) && !str(q, "wish").isEmpty()) {
					q.put("anchorName", a[1]);
					wishes.add(q);
					return success(obj("id", q.get("id"), "anchorName", a[1], "queue", wishes.size()));
				}
			}
			return fail("no anchor " + str(q, "anchorId") + " or no wish");
		case "wish/lottery.do":
			if (str(q, "userId").isEmpty()) {
				return fail("userId is empty");
			}
			List<String> mine = draws.computeIfAbsent(str(q, "userId"), k -> new ArrayList<>());
			String prize = PRIZES[random.nextInt(PRIZES.length)];
			mine.add(prize);
			return success(obj("prize", prize, "draws", mine.size()));
		}
		return null;
	}

	// ---- helpers ----

	private static Map<String, Object> success(Object data) {
		return obj("status", "SUCCESS", "data", data);
	}

	private static Map<String, Object> fail(String message) {
		return obj("status", "FAIL", "message", message);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int num(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : 0;
	}

	private static List<Object> slice(List<?> list, long start, long limit) {
		List<Object> out = new ArrayList<>();
		for (long i = Math.max(0, start); i < list.size() && (limit <= 0 || i < start + limit); i++) {
			out.add(list.get((int) i));
		}
		return out;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static List<Object> arr(Object... values) {
		return new ArrayList<>(java.util.Arrays.asList(values));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Map<String, Object> m, String key) {
		return m.get(key) instanceof List ? (List<Object>) m.get(key) : new ArrayList<>();
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null || v instanceof byte[] ? "" : v.toString();
	}

	private static long lng(Map<String, Object> m, String key) {
		Object v = m.get(key);
		try {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A url-encoded or multipart/form-data body as a map: text fields as strings, files as bytes. */
	private static Map<String, Object> form(StandInServer.Request r) throws IOException {
		Map<String, Object> m = new LinkedHashMap<>();
		String type = String.valueOf(r.header("Content-Type"));
		if (!type.contains("boundary=")) {
			for (String pair : r.bodyText().split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					m.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			return m;
		}
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || !part.endsWith("\r\n")) {
				continue;
			}
			String headers = part.substring(0, head);
			byte[] content = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (name.find()) {
				m.put(name.group(1), headers.contains("filename=") ? content : new String(content, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	// ---- lenient JSON (single or double quotes, as org.json reads it), as maps, lists, strings, numbers, booleans ----

	static Object parse(String s) {
		try {
			return plain(new JSONTokener(s).nextValue());
		} catch (JSONException e) {
			return null;
		}
	}

	private static Object plain(Object v) throws JSONException {
		if (v instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Iterator<String> keys = ((JSONObject) v).keys(); keys.hasNext();) {
				String key = keys.next();
				m.put(key, plain(((JSONObject) v).get(key)));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < ((JSONArray) v).length(); i++) {
				l.add(plain(((JSONArray) v).get(i)));
			}
			return l;
		}
		return v == JSONObject.NULL ? null : v;
	}

	static String json(Object v) {
		return String.valueOf(JSONObject.wrap(v));
	}
}
