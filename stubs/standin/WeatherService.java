package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the weather service the SDK's WeatherAPI calls (weather documents, several cities at once,
 * location to city, device user id, media, climate, hot cities, almanac, news, geo by IP, city search).
 * Answers come from stubs/standin/weather-data.json (the seven prefecture cities of Xizang) and the
 * current time; bodies are XOR-encrypted and gzipped as the SDK's handler flags for each path say.
 */
public class WeatherService implements StandInServer.Service {

	/** Shared with the SDK: XOR key of the bodies and HMAC key of the geoload signature. */
	private static final byte[] XOR_KEY = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
	private static final byte[] SIGNATURE_KEY = "SIGNATURE_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
	/** Geo app ids this service knows; a request carries the first six characters only. */
	private static final String[] GEO_APP_IDS = { "YOUR_GEO_APP_ID" };
	private static final TimeZone TZ = TimeZone.getTimeZone("Asia/Shanghai");
	private static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/** weather-data.json, read once: the warning documents and the app's data hosts serve from it too. */
	static final JSONObject DATA = load();

	private final Map<String, JSONObject> cities = new LinkedHashMap<>();
	/** user ids handed out, by app key */
	private final Map<String, List<String>> userIds = new LinkedHashMap<>();

	public WeatherService() {
		try {
			JSONArray list = DATA.getJSONArray("cities");
			for (int i = 0; i < list.length(); i++) {
				cities.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("weather-data.json", e);
		}
	}

	private static JSONObject load() {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/weather-data.json")), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("weather-data.json", e);
		}
	}

	/** The issuing area: Ngari (101140701) is a 地区, the other prefectures are cities. */
	static String areaName(JSONObject city) throws JSONException {
		return city.getString("zh") + (city.getString("id").endsWith("0701") ? "地区" : "市");
	}

	/** A warning's document under content2/: area code, time of issue, type and colour. */
	static String warningFile(JSONObject city, JSONObject warning, Calendar issued) throws JSONException {
		return city.getString("area") + "-" + format("yyyyMMddHH0000", issued) + "-" + warning.getString("type") + warning.getString("color") + ".html";
	}

	@Override
	public boolean handle(StandInServer.Request r) throws IOException {
		try {
			switch (r.host) {
			case "data.skycast.example":
				return dataHost(r);
			case "data.forecastnet.example":
				return forecastnetHost(r);
			case "geoload.skycast.example":
				return r.path.equals("/ag9/") && geo(r);
			case "geoip.forecastnet.example":
				if (!r.path.equals("/g/ChinaWeather.php")) {
					return false;
				}
				JSONObject city = cities.values().iterator().next();
				// no address data here: local and unknown addresses go to the province capital
				send(r, 200, new JSONObject().put("ip", r.exchange.getRemoteAddress().getAddress().getHostAddress())
						.put("cityId", city.getString("id")).put("cityName", city.getString("zh")).toString(), true, false);
				return true;
			case "app.forecastnet.example":
				return appHost(r);
			default:
				return false;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** A county (1011401xx) is answered from its prefecture's station (1011401 + "01"). */
	private JSONObject city(String id) {
		JSONObject city = cities.get(id);
		return city != null || id.length() != 9 ? city : cities.get(id.substring(0, 7) + "01");
	}

	private boolean dataHost(StandInServer.Request r) throws IOException, JSONException {
		String[] p = r.path.split("/");
		if ((p.length == 2 || p.length == 4) && (p[1].equals("cwapidata") || p[1].equals("cwapidatanew"))) {
			if (p.length == 2 && r.rawQuery != null && r.rawQuery.startsWith("?")) {
				// several cities: each part gzipped and encrypted on its own, lengths in request order
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				StringBuilder lengthn = new StringBuilder();
				for (String part : r.rawQuery.substring(1).split(",")) {
					JSONObject city = city(fileId(part.substring(part.lastIndexOf('/') + 1)));
					if (city == null) {
						byte[] b = encode("not found " + part, true, true);
						r.responseHeaders.put("lengthn", String.valueOf(b.length));
						r.respond(404, b);
						return true;
					}
					byte[] b = encode(weather(city).toString(), true, true);
					out.write(b);
					lengthn.append(lengthn.length() > 0 ? "," : "").append(b.length);
				}
				r.responseHeaders.put("lengthn", lengthn.toString());
				r.respond(200, out.toByteArray());
				return true;
			}
			if (p.length == 4) {
				JSONObject city = city(fileId(p[3]));
				sendCity(r, city, city == null ? null : weather(city));
				return true;
			}
			return false;
		}
		if (p.length == 4 && p[1].equals("adisubdata")) {
			JSONObject city = cities.get(fileId(p[3]));
			sendCity(r, city, city == null ? null : media(city));
			return true;
		}
		if (p.length == 4 && p[1].equals("cityclimate")) {
			JSONObject city = cities.get(fileId(p[3]));
			sendCity(r, city, city == null ? null : climate(city));
			return true;
		}
		if (r.path.equals("/adidata/hotcity.html")) {
			JSONArray hot = new JSONArray();
			int hour = now().get(Calendar.HOUR_OF_DAY);
			for (JSONObject city : cities.values()) {
				JSONObject h = city.getJSONArray("hours").getJSONObject(hour);
				hot.put(new JSONObject().put("id", city.getString("id")).put("name", city.getString("zh"))
						.put("temp", h.getString("jb")).put("weather", h.getString("ja")));
			}
			send(r, 200, hot.toString(), true, true);
			return true;
		}
		return false;
	}

	private boolean forecastnetHost(StandInServer.Request r) throws IOException, JSONException {
		String[] p = r.path.split("/");
		if (p.length == 5 && p[1].equals("calendar") && p[4].endsWith(".htm")) {
			JSONObject city = cities.get(p[2]);
			JSONObject almanac = null;
			try {
				int year = Integer.parseInt(p[3]);
				int month = Integer.parseInt(p[4].substring(0, p[4].length() - 4));
				almanac = city == null ? null : almanac(city, year, month);
			} catch (RuntimeException e) {
				// not a year and month: not found
			}
			sendCity(r, almanac, almanac);
			return true;
		}
		if (p.length == 4 && p[1].equals("adinews")) {
			String id = fileId(p[3]);
			JSONArray news = DATA.getJSONArray("news");
			if (cities.containsKey(id)) {
				JSONArray list = new JSONArray();
				for (int i = 0; i < news.length(); i++) {
					JSONObject n = news.getJSONObject(i);
					if (n.getString("city").isEmpty() || n.getString("city").equals(id)) {
						list.put(new JSONObject().put("id", n.getString("id")).put("title", n.getString("title")));
					}
				}
				send(r, 200, new JSONObject().put("cityId", id).put("list", list).toString(), true, true);
				return true;
			}
			for (int i = 0; i < news.length(); i++) {
				if (news.getJSONObject(i).getString("id").equals(id)) {
					send(r, 200, news.getJSONObject(i).toString(), true, true);
					return true;
				}
			}
			send(r, 404, "not found", true, true);
			return true;
		}
		return false;
	}

	private boolean appHost(StandInServer.Request r) throws IOException, JSONException {
		boolean search = r.path.equals("/area/search") || r.path.equals("/second/area/town/search.do");
		if (!search && !r.path.equals("/smartWeather")) {
			return false;
		}
		JSONObject body;
		try {
			body = new JSONObject(new String(xor(r.body.clone()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(r, 400, "error", true, false);
			return true;
		}
		if (!search) {
			String appKey = body.optString("appKey");
			if (!"uuid".equals(body.optString("method")) || appKey.isEmpty()) {
				send(r, 200, "error", true, false);
				return true;
			}
			String userId = UUID.randomUUID().toString().replace("-", "");
			synchronized (userIds) {
				userIds.computeIfAbsent(appKey, k -> new ArrayList<>()).add(userId);
			}
			send(r, 200, userId, true, false);
			return true;
		}
		JSONObject cond = body.optJSONObject("condition");
		JSONObject page = body.optJSONObject("pagination");
		int start = page == null ? 0 : page.optInt("start", 0), limit = page == null ? 10 : page.optInt("limit", 10);
		JSONArray found = new JSONArray();
		int total = 0;
		for (JSONObject city : cities.values()) {
			if (cond != null && !(matches(cond, "nameZh", city.getString("zh")) && matches(cond, "nameEn", city.getString("en"))
					&& matches(cond, "areaId", city.getString("id")) && matches(cond, "postCode", city.getString("post"))
					&& matches(cond, "telCode", city.getString("tel"))
					&& (matches(cond, "keyWord", city.getString("zh")) || matches(cond, "keyWord", city.getString("en"))))) {
				continue;
			}
			if (total >= start && found.length() < limit) {
				found.put(new JSONObject().put("areaId", city.getString("id")).put("nameZh", city.getString("zh"))
						.put("nameEn", city.getString("en")).put("province", DATA.getString("province"))
						.put("postCode", city.getString("post")).put("telCode", city.getString("tel"))
						.put("lng", city.getDouble("lng")).put("lat", city.getDouble("lat")));
			}
			total++;
		}
		send(r, 200, new JSONObject().put("status", "SUCCESS").put("total", total).put("data", found).toString(), true, false);
		return true;
	}

	/** An empty or missing condition matches; names match by part, ignoring case. */
	private static boolean matches(JSONObject cond, String key, String value) {
		String c = cond.optString(key, "").trim();
		return c.isEmpty() || "null".equals(c) || value.toLowerCase(Locale.ROOT).contains(c.toLowerCase(Locale.ROOT));
	}

	/** geoload: checks the HMAC key over the client's URL (with the full app id) and answers the nearest city. */
	private boolean geo(StandInServer.Request r) throws IOException, JSONException {
		String q = r.rawQuery == null ? "" : r.rawQuery;
		int k = q.indexOf("&key=");
		String signed = k < 0 ? q : q.substring(0, k);
		String appId = null;
		for (String id : GEO_APP_IDS) {
			if (id.substring(0, 6).equals(AppHosts.param(signed, "appid"))) {
				appId = id;
			}
		}
		boolean valid = false;
		if (k >= 0 && appId != null) {
			String base = "http://" + r.host + r.path + "?" + signed.replace("appid=" + appId.substring(0, 6), "appid=" + appId);
			valid = StandInServer.hmacSha1(SIGNATURE_KEY, base).equals(q.substring(k + 5));
		}
		if (!valid) {
			send(r, 403, new JSONObject().put("status", "1").put("msg", "invalid key").toString(), false, false);
			return true;
		}
		double lon, lat;
		try {
			lon = Double.parseDouble(AppHosts.param(signed, "lon"));
			lat = Double.parseDouble(AppHosts.param(signed, "lat"));
		} catch (RuntimeException e) {
			send(r, 200, new JSONObject().put("status", "2").put("msg", "bad coordinates").toString(), false, false);
			return true;
		}
		JSONObject best = null;
		double bestKm = Double.MAX_VALUE;
		for (JSONObject city : cities.values()) {
			double km = distanceKm(lat, lon, city.getDouble("lat"), city.getDouble("lng"));
			if (km < bestKm) {
				bestKm = km;
				best = city;
			}
		}
		send(r, 200, new JSONObject().put("status", "0").put("geo", new JSONObject().put("id", best.getString("id"))
				.put("name", best.getString("zh")).put("province", DATA.getString("province"))
				.put("distance", Math.round(bestKm))).toString(), false, false);
		return true;
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** One city's weather document, its times computed from now. */
	JSONObject weather(JSONObject city) throws JSONException {
		Calendar now = now();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		JSONArray hours = city.getJSONArray("hours");
		String id = city.getString("id"), zh = city.getString("zh");

		JSONObject c = new JSONObject().put("c1", id).put("c2", city.getString("en")).put("c3", zh).put("c5", zh)
				.put("c7", DATA.getString("province")).put("c9", "中国").put("c11", city.getString("tel"))
				.put("c12", city.getString("post")).put("c13", city.getDouble("lng")).put("c14", city.getDouble("lat"))
				.put("c15", String.valueOf(city.getInt("alt"))).put("c17", "+8");

		JSONObject l = new JSONObject(city.getJSONObject("fact").toString());
		l.put("l1", hours.getJSONObject(hour).getString("jb")).put("l5", hours.getJSONObject(hour).getString("ja"))
				.put("l7", String.format(Locale.ROOT, "%02d:00", hour));

		// the forecast is published at 08:00 and 18:00
		Calendar published = (Calendar) now.clone();
		published.set(Calendar.MINUTE, 0);
		if (hour < 8) {
			published.add(Calendar.DAY_OF_MONTH, -1);
			published.set(Calendar.HOUR_OF_DAY, 18);
		} else {
			published.set(Calendar.HOUR_OF_DAY, hour < 18 ? 8 : 18);
		}
		JSONArray f1 = new JSONArray(city.getJSONArray("days").toString());
		f1.getJSONObject(0).put("fi", city.getString("sun"));
		JSONArray t = new JSONArray();
		Calendar day = (Calendar) now.clone();
		for (int i = 0; i < f1.length(); i++) {
			t.put(new JSONObject().put("t1", format("yyyyMMdd", day)).put("t2", format("M月d日", day))
					.put("t4", WEEK[day.get(Calendar.DAY_OF_WEEK) - 1]));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}

		JSONObject k = new JSONObject(city.getJSONObject("aq").toString()).put("k4", format("yyyyMMddHH00", now));

		JSONArray w = new JSONArray();
		Calendar issued = (Calendar) now.clone();
		issued.add(Calendar.HOUR_OF_DAY, -2);
		JSONArray warnings = city.getJSONArray("warnings");
		for (int i = 0; i < warnings.length(); i++) {
			JSONObject warning = warnings.getJSONObject(i);
			w.put(new JSONObject().put("w1", "西藏自治区").put("w2", "").put("w3", areaName(city))
					.put("w4", warning.getString("type")).put("w5", warning.getString("w5"))
					.put("w6", warning.getString("color")).put("w7", warning.getString("w7"))
					.put("w8", format("yyyy-MM-dd HH:00", issued))
					.put("w11", "http://data.skycast.example/alarm/content2/" + warningFile(city, warning, issued)));
		}

		JSONArray jh = new JSONArray();
		Calendar at = (Calendar) now.clone();
		for (int i = 1; i <= 24; i++) {
			at.add(Calendar.HOUR_OF_DAY, 1);
			jh.put(new JSONObject(hours.getJSONObject(at.get(Calendar.HOUR_OF_DAY)).toString()).put("jf", format("yyyyMMddHH00", at)));
		}

		return new JSONObject().put("c", c).put("l", l).put("f", new JSONObject().put("f0", format("yyyyMMddHHmm", published)).put("f1", f1))
				.put("t", t).put("k", k).put("w", w).put("jh", jh).put("i", new JSONObject(city.getJSONObject("i").toString()));
	}

	private JSONObject media(JSONObject city) throws JSONException {
		String area = city.getString("area"), time = format("yyyyMMddHH00", now());
		String base = "http://data.skycast.example/media/";
		return new JSONObject().put("c", new JSONObject().put("c1", city.getString("id")).put("c3", city.getString("zh")))
				.put("r", new JSONObject().put("r1", base + "radar/" + area + ".png").put("r2", time))
				.put("s", new JSONObject().put("s1", base + "satellite/" + area + ".png").put("s2", time))
				.put("v", new JSONObject().put("v1", base + "video/" + area + ".mp4").put("v2", time));
	}

	private JSONObject climate(JSONObject city) throws JSONException {
		JSONArray months = new JSONArray();
		JSONArray clim = city.getJSONArray("climate");
		for (int m = 0; m < clim.length(); m++) {
			months.put(new JSONObject().put("month", m + 1).put("max", clim.getJSONArray(m).getInt(0)).put("min", clim.getJSONArray(m).getInt(1)));
		}
		return new JSONObject().put("c", new JSONObject().put("c1", city.getString("id")).put("c3", city.getString("zh"))).put("m", months);
	}

	/** The month's days with their sexagenary day names (1949-10-01 was a 甲子 day). */
	private JSONObject almanac(JSONObject city, int year, int month) throws JSONException {
		String stems = "甲乙丙丁戊己庚辛壬癸", branches = "子丑寅卯辰巳午未申酉戌亥";
		String[] yi = { "祭祀 祈福", "出行 会友", "开市 交易", "修造 动土", "嫁娶 纳采", "入宅 安床" };
		String[] ji = { "动土 破土", "远行 搬迁", "开仓 出货", "嫁娶 开市", "诉讼 安葬", "出行 伐木" };
		LocalDate first = LocalDate.of(year, month, 1);
		long base = LocalDate.of(1949, 10, 1).toEpochDay();
		JSONArray days = new JSONArray();
		for (LocalDate d = first; d.getMonthValue() == month; d = d.plusDays(1)) {
			int gz = (int) Math.floorMod(d.toEpochDay() - base, 60L);
			days.put(new JSONObject().put("date", d.toString()).put("week", WEEK[d.getDayOfWeek().getValue() % 7])
					.put("ganzhi", "" + stems.charAt(gz % 10) + branches.charAt(gz % 12))
					.put("yi", yi[gz % 12 % 6]).put("ji", ji[(gz % 12 + 3) % 6]));
		}
		return new JSONObject().put("cityId", city.getString("id")).put("year", year).put("month", month).put("days", days);
	}

	private void sendCity(StandInServer.Request r, JSONObject city, JSONObject doc) throws IOException {
		if (city == null || doc == null) {
			send(r, 404, "not found", true, true);
		} else {
			send(r, 200, doc.toString(), true, true);
		}
	}

	/** Answers the text, gzipped (ZipStr) and then XOR-encrypted (DecStr) when the SDK's handler flags say so. */
	private static void send(StandInServer.Request r, int status, String text, boolean encrypt, boolean compress) throws IOException {
		r.responseHeaders.put("Content-Type", "text/plain; charset=UTF-8");
		r.respond(status, encode(text, encrypt, compress));
	}

	static byte[] encode(String text, boolean encrypt, boolean compress) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		if (compress) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(b);
			}
			b = out.toByteArray();
		}
		return encrypt ? xor(b) : b;
	}

	static byte[] xor(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] ^= XOR_KEY[i % XOR_KEY.length];
		}
		return b;
	}

	/** "101140101.html" -> "101140101" */
	private static String fileId(String file) {
		int dot = file.indexOf('.');
		return dot < 0 ? file : file.substring(0, dot);
	}

	static Calendar now() {
		return Calendar.getInstance(TZ, Locale.CHINA);
	}

	static String format(String pattern, Calendar c) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
		f.setTimeZone(TZ);
		return f.format(c.getTime());
	}
}
