package standin;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the warning documents under the weather service's content2/ path
 * (data.skycast.example/alarm/content2/<area>-<yyyyMMddHHmmss>-<type><color>.html): for a warning in force in
 * weather-data.json it writes the announcement from the city, the warning and the time in the path; any
 * other document is 404.
 */
public class WarningContentService implements StandInServer.Service {

	private static final Pattern DOCUMENT = Pattern.compile("/alarm/content2/(\\d{6})-(\\d{4})(\\d{2})(\\d{2})(\\d{2})\\d{4}-(\\w{5})(\\d{2})\\.html");

	@Override
	public boolean handle(StandInServer.Request r) throws IOException {
		Matcher m = DOCUMENT.matcher(r.path);
		if (!r.host.equals("data.skycast.example") || !m.matches()) {
			return false;
		}
		try {
			JSONArray cities = WeatherService.DATA.getJSONArray("cities");
			for (int i = 0; i < cities.length(); i++) {
				JSONObject city = cities.getJSONObject(i);
				if (!city.getString("area").equals(m.group(1))) {
					continue;
				}
				JSONArray warnings = city.getJSONArray("warnings");
				for (int j = 0; j < warnings.length(); j++) {
					JSONObject w = warnings.getJSONObject(j);
					if (w.getString("type").equals(m.group(6)) && w.getString("color").equals(m.group(7))) {
						String office = WeatherService.areaName(city) + "气象台";
						String signal = w.getString("w5") + w.getString("w7") + "预警信号";
						JSONObject today = city.getJSONArray("days").getJSONObject(0);
						r.responseHeaders.put("Content-Type", "text/html; charset=utf-8");
						r.respond(200, "<html><body><h3>" + office + "发布" + signal + "</h3><p>" + office
								+ Integer.parseInt(m.group(2)) + "年" + Integer.parseInt(m.group(3)) + "月" + Integer.parseInt(m.group(4)) + "日"
								+ Integer.parseInt(m.group(5)) + "时发布" + signal + "，预计今天最高气温" + today.getString("fc") + "℃，最低气温"
								+ today.getString("fd") + "℃，请注意防范。</p></body></html>");
						return true;
					}
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		r.respond(404, "not found");
		return true;
	}
}
