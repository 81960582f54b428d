package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the app's own data hosts: the radar list and its images (api.tianqi.cn:8070), warnings by
 * warning area and the follow list stored per device uuid (decision-admin.tianqi.cn), the hot tour spots
 * and their pictures (travel-api.example), the signed national AQI rank (scapi.dallanor.com.cn) and the
 * service tab's pages (news.xizang-weather.example). Cities, their warnings, AQI, weather and the news come
 * from weather-data.json (the weather stand-in's data); tour spots from app-data.json; pictures and pages
 * are made from that data on request.
 */
public class AppHosts implements StandInServer.Service {

	/** Apps known to the AQI rank service: full app id and its signing secret. */
	private static final String[][] AQI_APPS = { { "YOUR_APP_ID", "YOUR_PRIVATE_KEY" } };
	/** Radar picture: lat/lng box covering Xizang, 10 pixels per degree. */
	private static final double NORTH = 36.5, WEST = 78, SOUTH = 26.5, EAST = 100;

	private final List<JSONObject> cities = new ArrayList<>();
	private final List<JSONObject> tours = new ArrayList<>();
	private final JSONArray news;
	/** follow lists posted to xz_source_get, by uuid */
	private final Map<String, JSONObject> follows = new LinkedHashMap<>();

	public AppHosts() {
		try {
			news = WeatherService.DATA.getJSONArray("news");
			JSONArray c = WeatherService.DATA.getJSONArray("cities");
			for (int i = 0; i < c.length(); i++) {
				cities.add(c.getJSONObject(i));
			}
			JSONArray t = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/app-data.json")), StandardCharsets.UTF_8))
					.getJSONArray("tours");
			for (int i = 0; i < t.length(); i++) {
				tours.add(t.getJSONObject(i));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stand-in data", e);
		}
	}

	@Override
	public boolean handle(StandInServer.Request r) throws IOException {
		try {
			switch (r.host) {
			case "api.tianqi.cn":
				if (r.path.equals("/v1/img.py")) {
					return json(r, 200, radarList());
				}
				if (r.path.startsWith("/v1/radar/") && r.path.endsWith(".png")) {
					return radarImage(r, r.path.substring(10, r.path.length() - 4));
				}
				return false;
			case "decision-admin.tianqi.cn":
				if (r.path.equals("/Home/extra/getwarns")) {
					return json(r, 200, warnings(param(r.rawQuery, "areaid"), "1".equals(param(r.rawQuery, "order"))));
				}
				if (r.path.equals("/home/extra/xz_source_get")) {
					return json(r, 200, follow(r));
				}
				return false;
			case "travel-api.example":
				if (r.path.equals("/home/api/xz_lyjd_data")) {
					return json(r, 200, tourList());
				}
				if (r.path.startsWith("/pic/") && r.path.endsWith(".png")) {
					return tourPicture(r, r.path.substring(5, r.path.length() - 4));
				}
				return false;
			case "scapi.dallanor.com.cn":
				return r.path.equals("/weather/onareaids") && aqiRank(r);
			case "news.xizang-weather.example":
				return page(r);
			default:
				return false;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Radar frames of the last hour, every 6 minutes, newest first: [url, time, [north, west, south, east]]. */
	private String radarList() throws JSONException {
		Calendar t = WeatherService.now();
		t.set(Calendar.MINUTE, t.get(Calendar.MINUTE) / 6 * 6);
		JSONArray frames = new JSONArray();
		for (int i = 0; i < 10; i++) {
			String time = WeatherService.format("yyyyMMddHHmm", t);
			frames.put(new JSONArray().put("http://api.tianqi.cn:8070/v1/radar/" + time + ".png").put(Long.parseLong(time))
					.put(new JSONArray().put(NORTH).put(WEST).put(SOUTH).put(EAST)));
			t.add(Calendar.MINUTE, -6);
		}
		return new JSONObject().put("status", "ok").put("radar_img", frames).toString();
	}

	/** Echo over each city whose weather at that hour is rain, snow or sleet. */
	private boolean radarImage(StandInServer.Request r, String time) throws IOException, JSONException {
		if (!time.matches("\\d{12}")) {
			return false;
		}
		int hour = Integer.parseInt(time.substring(8, 10));
		BufferedImage image = new BufferedImage((int) ((EAST - WEST) * 10), (int) ((NORTH - SOUTH) * 10), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0, 160, 255, 160));
		for (JSONObject city : cities) {
			int code = Integer.parseInt(city.getJSONArray("hours").getJSONObject(hour).getString("ja"));
			if ((code >= 3 && code <= 17) || code == 19 || (code >= 21 && code <= 28) || code == 33) {
				int x = (int) ((city.getDouble("lng") - WEST) * 10), y = (int) ((NORTH - city.getDouble("lat")) * 10);
				g.fillOval(x - 15, y - 15, 30, 30);
			}
		}
		g.dispose();
		return png(r, image);
	}

	/**
	 * Warnings in force, and those lifted ("解除"), in the areas whose code starts with areaid:
	 * [name, html, lng, lat]; order=1 newest first.
	 */
	private String warnings(String areaid, boolean newestFirst) throws JSONException {
		Calendar issued = WeatherService.now();
		issued.add(Calendar.HOUR_OF_DAY, -2);
		List<JSONArray> list = new ArrayList<>();
		for (JSONObject city : cities) {
			String area = city.getString("area");
			if (areaid == null || areaid.isEmpty() || !area.startsWith(areaid)) {
				continue;
			}
			for (String key : new String[] { "warnings", "lifted" }) {
				JSONArray w = city.optJSONArray(key);
				for (int i = 0; w != null && i < w.length(); i++) {
					JSONObject item = w.getJSONObject(i);
					String name = "西藏自治区" + WeatherService.areaName(city) + (key.equals("lifted") ? "解除" : "发布")
							+ item.getString("w5") + item.getString("w7") + "预警";
					String html = WeatherService.warningFile(city, item, issued);
					list.add(new JSONArray().put(name).put(html).put(city.getString("lng")).put(city.getString("lat")));
				}
			}
		}
		list.sort((a, b) -> a.optString(1).compareTo(b.optString(1)) * (newestFirst ? -1 : 1));
		return new JSONObject().put("count", String.valueOf(list.size())).put("data", new JSONArray(list)).toString();
	}

	/**
	 * The service tab's pages as plain HTML: the news held in weather-data.json, each city's forecast for
	 * today (agriculture), the warnings in force (disaster) and each city's altitude with its
	 * standard-atmosphere pressure (science).
	 */
	private boolean page(StandInServer.Request r) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		String title;
		switch (r.path) {
		case "/news.html":
			title = "天气新闻";
			for (int i = 0; i < news.length(); i++) {
				body.append("<h3>").append(news.getJSONObject(i).getString("title")).append("</h3><p>")
						.append(news.getJSONObject(i).getString("content")).append("</p>");
			}
			break;
		case "/agriculture.html":
			title = "农牧气象";
			for (JSONObject city : cities) {
				JSONObject today = city.getJSONArray("days").getJSONObject(0);
				body.append("<p>").append(city.getString("zh")).append("：今天").append(today.getString("fd")).append("～")
						.append(today.getString("fc")).append("℃，").append(today.getInt("fd") < 0 ? "夜间有霜冻，牲畜注意防寒保暖。" : "适宜农牧活动。").append("</p>");
			}
			break;
		case "/disaster.html":
			title = "防灾减灾";
			for (JSONObject city : cities) {
				JSONArray w = city.getJSONArray("warnings");
				for (int i = 0; i < w.length(); i++) {
					body.append("<p>").append(city.getString("zh")).append("：").append(w.getJSONObject(i).getString("w5"))
							.append(w.getJSONObject(i).getString("w7")).append("预警生效中，请做好防范。</p>");
				}
			}
			if (body.length() == 0) {
				body.append("<p>目前没有生效的预警。</p>");
			}
			break;
		case "/science.html":
			title = "气象科普";
			for (JSONObject city : cities) {
				double pressure = RoadWeatherService.pressure(city.getInt("alt"));
				body.append("<p>").append(city.getString("zh")).append("海拔").append(city.getInt("alt")).append("米，气压约")
						.append(Math.round(pressure)).append("百帕，为海平面的").append(Math.round(pressure / 10.1325)).append("%。</p>");
			}
			break;
		default:
			return false;
		}
		r.responseHeaders.put("Content-Type", "text/html; charset=UTF-8");
		r.respond(200, "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h2>" + title
				+ "</h2>" + body + "</body></html>");
		return true;
	}

	/** A posted form replaces the device's follow list; the stored list is answered. */
	private String follow(StandInServer.Request r) throws JSONException {
		String form = r.bodyText();
		String uuid = param(form, "uuid");
		if (uuid == null) {
			uuid = param(r.rawQuery, "uuid");
		}
		if (uuid == null) {
			return new JSONObject().put("status", "fail").toString();
		}
		synchronized (follows) {
			if ("POST".equals(r.method)) {
				follows.put(uuid, new JSONObject().put("uuid", uuid).put("cityCode", list(param(form, "cityCode")))
						.put("travelId", list(param(form, "travelId"))));
			}
			JSONObject saved = follows.get(uuid);
			return (saved == null ? new JSONObject().put("uuid", uuid) : new JSONObject(saved.toString())).put("status", "ok").toString();
		}
	}

	private static JSONArray list(String commaList) {
		JSONArray a = new JSONArray();
		if (commaList != null) {
			for (String s : commaList.split(",")) {
				if (!s.isEmpty()) {
					a.put(s);
				}
			}
		}
		return a;
	}

	private String tourList() throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject t : tours) {
			JSONObject o = new JSONObject(t.toString());
			o.remove("color");
			o.put("picUrl", "http://travel-api.example/pic/" + t.getString("id") + ".png");
			a.put(o);
		}
		return a.toString();
	}

	/** The spot's picture: its colour, with a lighter band whose height follows the spot's latitude. */
	private boolean tourPicture(StandInServer.Request r, String id) throws IOException, JSONException {
		for (JSONObject t : tours) {
			if (t.getString("id").equals(id)) {
				BufferedImage image = new BufferedImage(500, 300, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				Color c = Color.decode(t.getString("color"));
				g.setColor(c);
				g.fillRect(0, 0, 500, 300);
				g.setColor(c.brighter());
				int top = 300 - (int) ((t.getDouble("lat") - 26) * 30);
				g.fillRect(0, top, 500, 300 - top);
				g.dispose();
				return png(r, image);
			}
		}
		r.respond(404, "no such picture");
		return true;
	}

	/**
	 * National AQI rank of the asked city among the cities held here (1 = cleanest). The key must be the
	 * URL-encoded Base64 HMAC-SHA1, with the app's secret, of the URL carrying the full app id, as the app
	 * signs it (its last three characters cut off).
	 */
	private boolean aqiRank(StandInServer.Request r) throws IOException, JSONException {
		String q = r.rawQuery == null ? "" : r.rawQuery;
		String appid = param(q, "appid"), key = param(q, "key"), areaids = param(q, "areaids");
		int cut = q.indexOf("&appid=");
		String[] app = null;
		for (String[] a : AQI_APPS) {
			if (appid != null && appid.length() == 6 && a[0].startsWith(appid)) {
				app = a;
			}
		}
		if (app == null || key == null || areaids == null || cut < 0
				|| !key.equals(sign(app[1], "http://" + r.host + r.path + "?" + q.substring(0, cut) + "&appid=" + app[0]))) {
			r.respond(403, "invalid key");
			return true;
		}
		JSONArray answer = new JSONArray();
		for (String id : areaids.split(",")) {
			for (JSONObject city : cities) {
				if (city.getString("id").equals(id)) {
					int aqi = city.getJSONObject("aq").getInt("k3"), rank = 1;
					for (JSONObject other : cities) {
						if (other.getJSONObject("aq").getInt("k3") < aqi) {
							rank++;
						}
					}
					answer.put(new JSONObject().put("areaid", id).put("aqi", aqi).put("rank", rank).put("total", cities.size()));
				}
			}
		}
		return json(r, 200, answer.toString());
	}

	private static String sign(String secret, String data) throws IOException {
		return URLEncoder.encode(StandInServer.hmacSha1(secret.getBytes(StandardCharsets.UTF_8), data), "UTF-8");
	}

	/** Value of a parameter in a query string or form body, decoded; null when absent. */
	static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				String v = pair.substring(eq + 1);
				return name.equals("key") ? v : URLDecoder.decode(v, StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static boolean json(StandInServer.Request r, int status, String body) throws IOException {
		r.responseHeaders.put("Content-Type", "application/json; charset=UTF-8");
		r.respond(status, body);
		return true;
	}

	private static boolean png(StandInServer.Request r, BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		r.responseHeaders.put("Content-Type", "image/png");
		r.respond(200, out.toByteArray());
		return true;
	}
}
