package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the XiangJi 24-hour AQI forecast (api.xiangji.example/aqi/hourfore, built by the app's
 * XiangJiManager): the nearest of its stations to the asked point, its mean AQI shaped by an hour-of-day
 * profile, one value per hour from start up to end.
 */
public class AqiForecastService implements StandInServer.Service {

	/** Stations: name -> {lng, lat, mean AQI}. */
	private static final Map<String, double[]> STATIONS = new LinkedHashMap<>();
	/** Percent of the mean AQI at each hour of the day (morning and evening peaks). */
	private static final int[] PROFILE = {90, 85, 80, 78, 78, 82, 95, 110, 120, 115, 105, 98,
			92, 88, 86, 88, 95, 108, 120, 125, 118, 108, 100, 95};

	static {
		STATIONS.put("拉萨", new double[] {91.13, 29.66, 48});
		STATIONS.put("日喀则", new double[] {88.88, 29.27, 42});
		STATIONS.put("山南", new double[] {91.77, 29.24, 36});
		STATIONS.put("林芝", new double[] {94.36, 29.65, 25});
		STATIONS.put("昌都", new double[] {97.18, 31.14, 55});
		STATIONS.put("那曲", new double[] {92.05, 31.48, 30});
		STATIONS.put("阿里", new double[] {80.11, 32.50, 22});
	}

	@Override
	public boolean handle(StandInServer.Request request) throws IOException {
		if (!request.host.equals("api.xiangji.example") || !request.path.equals("/aqi/hourfore")) {
			return false;
		}
		String q = request.rawQuery;
		try {
			double lng = Double.parseDouble(AppHosts.param(q, "lng")), lat = Double.parseDouble(AppHosts.param(q, "lat"));
			SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH");
			long start = hour.parse(AppHosts.param(q, "start")).getTime(), end = hour.parse(AppHosts.param(q, "end")).getTime();
			double[] nearest = null;
			for (double[] s : STATIONS.values()) {
				if (nearest == null || dist(s, lng, lat) < dist(nearest, lng, lat)) {
					nearest = s;
				}
			}
			StringBuilder series = new StringBuilder();
			for (long t = start; t < end; t += 3600 * 1000L) {
				int h = Integer.parseInt(new SimpleDateFormat("HH").format(new Date(t)));
				series.append(series.length() == 0 ? "" : ",").append(Math.round(nearest[2] * PROFILE[h] / 100));
			}
			String reqTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(AppHosts.param(q, "timestamp"))));
			request.responseHeaders.put("Content-Type", "application/json; charset=utf-8");
			request.respond(200, "{\"reqTime\":\"" + reqTime + "\",\"series\":[" + series + "]}");
		} catch (Exception e) {
			request.respond(400, "{\"error\":\"bad request\"}");
		}
		return true;
	}

	private static double dist(double[] s, double lng, double lat) {
		return (s[0] - lng) * (s[0] - lng) + (s[1] - lat) * (s[1] - lat);
	}
}
