package standin;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in of the road weather document (travel-api.example/home/api/xz_lkqx_data): for each point
 * along Xizang's main roads it computes the weather of the current hour (Beijing time) from the point's
 * altitude, position, the season and the hour. It is no forecast service.
 */
public class RoadWeatherService implements StandInServer.Service {

	/** Road points: cityId, place, lng, lat, altitude (m). */
	static final String[] POINTS = {
			"101140101,G318 拉萨,91.13,29.65,3650",
			"101140101,G318 米拉山口,92.35,29.83,5013",
			"101140401,G318 林芝,94.36,29.65,2990",
			"101140401,G318 色季拉山口,94.62,29.60,4720",
			"101140401,G318 波密,95.77,29.86,2720",
			"101140501,G318 然乌,96.77,29.50,3900",
			"101140501,G318 芒康,98.59,29.68,3870",
			"101140201,G318 日喀则,88.88,29.27,3840",
			"101140201,G318 拉孜,87.64,29.08,4010",
			"101140201,G318 嘉措拉山口,87.09,28.92,5248",
			"101140101,G109 当雄,91.10,30.47,4200",
			"101140601,G109 那曲,92.05,31.48,4500",
			"101140601,G109 安多,91.68,32.26,4700",
			"101140601,G109 唐古拉山口,91.93,32.88,5231",
			"101140201,G219 萨嘎,85.23,29.33,4500",
			"101140701,G219 狮泉河,80.10,32.50,4280",
			"101140501,G214 昌都,97.17,31.14,3240",
			"101140301,G349 泽当,91.77,29.24,3560",
	};

	@Override
	public boolean handle(StandInServer.Request request) throws IOException {
		if (!"travel-api.example".equals(request.host) || !"/home/api/xz_lkqx_data".equals(request.path)) {
			return false;
		}
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		request.responseHeaders.put("Content-Type", "application/json; charset=utf-8");
		request.respond(200, document(now));
		return true;
	}

	/** Pressure (hPa) of the standard atmosphere at an altitude in metres. */
	static double pressure(double height) {
		return 1013.25 * Math.pow(1 - 2.25577e-5 * height, 5.25588);
	}

	/** The document for the hour of {@code now}: one object per road point. */
	static String document(Calendar now) {
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int day = now.get(Calendar.DAY_OF_YEAR);
		String time = String.format(Locale.US, "%1$tY%1$tm%1$td%1$tH00", now);
		double season = -Math.cos(2 * Math.PI * (day - 15) / 365.0); // -1 mid-January, +1 mid-July
		double daily = -Math.cos(2 * Math.PI * (hour - 3) / 24.0);   // -1 at 03 h, +1 at 15 h
		StringBuilder sb = new StringBuilder("[");
		for (String line : POINTS) {
			String[] p = line.split(",");
			double lng = Double.parseDouble(p[2]), lat = Double.parseDouble(p[3]), height = Double.parseDouble(p[4]);
			// Temperature: plateau lapse rate, annual and daily cycles; colder to the north.
			double temp = 33 - 0.0065 * height - 0.4 * (lat - 29) + 10 * season + 6 * daily;
			// Humidity: the south-east gets the monsoon, summer and night are damper.
			double humidity = 20 + 2.2 * (lng - 80) + 20 * Math.max(0, season) - 10 * daily;
			humidity = Math.max(10, Math.min(95, humidity));
			double pressure = pressure(height);
			double wind = 2 + height / 1500 + 3 * Math.max(0, daily);
			int code;
			double rain = 0;
			if (humidity >= 75) {
				code = temp <= 0 ? 14 : 7; // 小雪 / 小雨
				rain = (humidity - 70) * 0.2;
			} else if (humidity >= 60) {
				code = 2; // 阴
			} else if (humidity >= 45) {
				code = 1; // 多云
			} else {
				code = 0; // 晴
			}
			double visible = rain > 0 ? 8000 - rain * 500 : 30000 - humidity * 200;
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(String.format(Locale.US, "{\"cityId\":\"%s\",\"position\":\"%s\",\"lng\":\"%s\",\"lat\":\"%s\","
							+ "\"time\":\"%s\",\"code\":\"%d\",\"temp\":\"%d\",\"visible\":\"%d\",\"humidity\":\"%d\","
							+ "\"pressure\":\"%d\",\"windSpeed\":\"%.1f\",\"rain\":\"%.1f\"}",
					p[0], p[1], p[2], p[3], time, code, Math.round(temp), Math.round(visible), Math.round(humidity),
					Math.round(pressure), wind, rain));
		}
		return sb.append(']').toString();
	}
}
