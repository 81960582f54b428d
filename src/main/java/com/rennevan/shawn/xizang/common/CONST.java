/*
 * Holds app-wide constants: handler message codes, preference and broadcast keys, a centre
 * coordinate, warning colour codes paired with icon suffixes, and four Chinese–Tibetan lookup
 * tables. The static initializer fills the tables through add once, when the class is first
 * loaded. Each table is a list of ZangyuDto entries that callers search by id or by Chinese text.
 */
package com.rennevan.shawn.xizang.common;

import com.rennevan.shawn.xizang.dto.ZangyuDto;

import java.util.ArrayList;
import java.util.List;

public class CONST {

	public static final int MSG_101 = 101;//曲线滚动
	public static final int MSG_102 = 102;

	public static final String APPID = "66";//意见反馈appid
	public static final String SAVED_CITYS = "SAVED_CITYS";//关注城市
	public static final String BROADCAST_SWITCH_LANGUAGE = "com.rennevan.shawn.xizang.BROADCAST_SWITCH_LANGUAGE";//切换语言

	//西藏中心点
	public static final double centerLat = 31.5;
	public static final double centerLng = 88.5;

	//预警颜色：颜色代码，图标后缀
	public static final String[] blue = {"01", "_blue"};
	/**
	 * In each array, index 0 is the colour code and index 1 is the suffix for an icon name.
	 * Callers read the values by position, so the order inside each pair must not change.
	 */
	public static final String[] yellow = {"02", "_yellow"};
	public static final String[] orange = {"03", "_orange"};
	public static final String[] red = {"04", "_red"};

	//藏语：天气现象，id为两位编码
	public static final List<ZangyuDto> zangyuPhenomena = new ArrayList<>();
	//藏语：按汉语查
	public static final List<ZangyuDto> zangyuTimeLabels = new ArrayList<>();
	/**
	 * Chinese UI labels with their Tibetan text. Every entry has a null id, so an entry can be
	 * found only by its Chinese text.
	 */
	public static final List<ZangyuDto> zangyuLabels = new ArrayList<>();
	//藏语：风向，id为风向编码
	public static final List<ZangyuDto> zangyuWindDirections = new ArrayList<>();

	static {
		// Ids 00 to 33 run without gaps, followed only by 49, 53 to 58 and 99. Any other code has
		// no entry in this table.
		add(zangyuPhenomena, "00", "晴", "ཉི་གསལ།");
		add(zangyuPhenomena, "01", "多云", "སྤྲིན་མང་།");
		add(zangyuPhenomena, "02", "阴", "སྤྲིན་ནག");
		add(zangyuPhenomena, "03", "阵雨", "ཐོལ་ཆར།");
		add(zangyuPhenomena, "04", "雷阵雨", "འབྲུག་ཐོལ་ཆར།");
		add(zangyuPhenomena, "05", "雷阵雨伴有冰雹", "འབྲུག་ཐོལ་ཆར་དང་སེར་བ།");
		add(zangyuPhenomena, "06", "雨夹雪", "ཆར་ཁ་འདྲེས་མ།");
		add(zangyuPhenomena, "07", "小雨", "ཆར་པ་ཆུང་ངུ།");
		add(zangyuPhenomena, "08", "中雨", "ཆར་པ་འབྲིང་པོ།");
		add(zangyuPhenomena, "09", "大雨", "ཆར་པ་ཆེན་པོ།");
		add(zangyuPhenomena, "10", "暴雨", "ཆར་དྲག");
		add(zangyuPhenomena, "11", "大暴雨", "ཆར་དྲག་ཆེན་པོ།");
		add(zangyuPhenomena, "12", "特大暴雨", "ཆར་དྲག་ཧ་ཅང་ཆེན་པོ།");
		add(zangyuPhenomena, "13", "阵雪", "ཐོལ་ཁ།");
		add(zangyuPhenomena, "14", "小雪", "ཁ་བ་ཆུང་ངུ།");
		add(zangyuPhenomena, "15", "中雪", "ཁ་བ་འབྲིང་པོ།");
		add(zangyuPhenomena, "16", "大雪", "ཁ་བ་ཆེན་པོ།");
		add(zangyuPhenomena, "17", "暴雪", "ཁ་དྲག");
		add(zangyuPhenomena, "18", "雾", "སྨུག་པ།");
		add(zangyuPhenomena, "19", "冻雨", "འཁྱག་ཆར།");
		add(zangyuPhenomena, "20", "沙尘暴", "བྱེ་རླུང་དྲག་པོ།");
		add(zangyuPhenomena, "21", "小到中雨", "ཆར་པ་ཆུང་ངུ་ནས་འབྲིང་པོ།");
		add(zangyuPhenomena, "22", "中到大雨", "ཆར་པ་འབྲིང་པོ་ནས་ཆེན་པོ།");
		add(zangyuPhenomena, "23", "大到暴雨", "ཆར་པ་ཆེན་པོ་ནས་ཆར་དྲག");
		add(zangyuPhenomena, "24", "暴雨到大暴雨", "ཆར་དྲག་ནས་ཆར་དྲག་ཆེན་པོ།");
		add(zangyuPhenomena, "25", "大暴雨到特大暴雨", "ཆར་དྲག་ཆེན་པོ་ནས་ཧ་ཅང་ཆེན་པོ།");
		add(zangyuPhenomena, "26", "小到中雪", "ཁ་བ་ཆུང་ངུ་ནས་འབྲིང་པོ།");
		add(zangyuPhenomena, "27", "中到大雪", "ཁ་བ་འབྲིང་པོ་ནས་ཆེན་པོ།");
		add(zangyuPhenomena, "28", "大到暴雪", "ཁ་བ་ཆེན་པོ་ནས་ཁ་དྲག");
		add(zangyuPhenomena, "29", "浮尘", "ཐལ་རྡུལ།");
		add(zangyuPhenomena, "30", "扬沙", "བྱེ་ཐལ་ལྡང་བ།");
		add(zangyuPhenomena, "31", "强沙尘暴", "བྱེ་རླུང་ཧ་ཅང་དྲག་པོ།");
		add(zangyuPhenomena, "32", "浓雾", "སྨུག་པ་འཐུག་པོ།");
		add(zangyuPhenomena, "33", "雪", "ཁ་བ།");
		add(zangyuPhenomena, "49", "强浓雾", "སྨུག་པ་ཧ་ཅང་འཐུག་པོ།");
		add(zangyuPhenomena, "53", "霾", "ཐལ་སྨུག");
		add(zangyuPhenomena, "54", "中度霾", "ཐལ་སྨུག་འབྲིང་པོ།");
		add(zangyuPhenomena, "55", "重度霾", "ཐལ་སྨུག་ཚབས་ཆེན།");
		add(zangyuPhenomena, "56", "严重霾", "ཐལ་སྨུག་ཧ་ཅང་ཚབས་ཆེ།");
		add(zangyuPhenomena, "57", "大雾", "སྨུག་པ་ཆེན་པོ།");
		add(zangyuPhenomena, "58", "特强浓雾", "སྨུག་པ་འཐུག་པོ་ཧ་ཅང་དྲག་པོ།");
		add(zangyuPhenomena, "99", "无", "མེད།");

		add(zangyuTimeLabels, null, "发布时间", "ཁྱབ་བསྒྲགས་དུས་ཚོད།");

		add(zangyuLabels, null, "逐小时天气预报", "ཆུ་ཚོད་རེ་རེའི་གནམ་གཤིས་སྔོན་བརྡ།");
		add(zangyuLabels, null, "7天预报", "ཉིན་བདུན་གྱི་སྔོན་བརྡ།");
		add(zangyuLabels, null, "我的", "ངའི།");
		add(zangyuLabels, null, "城市管理", "གྲོང་ཁྱེར་དོ་དམ།");
		add(zangyuLabels, null, "设置", "སྒྲིག་འགོད།");
		add(zangyuLabels, null, "意见反馈", "བསམ་འཆར་ཕྱིར་ལྡོག");
		add(zangyuLabels, null, "清除缓存", "གསོག་ཉར་གཙང་སེལ།");
		add(zangyuLabels, null, "版本号", "པར་གཞིའི་ཨང་།");
		add(zangyuLabels, null, "汉语", "རྒྱ་ཡིག");
		add(zangyuLabels, null, "藏语", "བོད་ཡིག");
		add(zangyuLabels, null, "版本切换", "པར་གཞི་བརྗེ་སྒྱུར།");
		add(zangyuLabels, null, "天气", "གནམ་གཤིས།");
		add(zangyuLabels, null, "旅游", "ཡུལ་སྐོར།");
		add(zangyuLabels, null, "服务", "ཞབས་ཞུ།");

		// Wind direction ids are single digits from 0 to 9 with no padding, unlike the two-digit
		// phenomenon ids.
		add(zangyuWindDirections, "0", "无持续风向", "རླུང་ཁ་གཏན་མེད།");
		add(zangyuWindDirections, "1", "东北风", "བྱང་ཤར་རླུང་།");
		add(zangyuWindDirections, "2", "东风", "ཤར་རླུང་།");
		add(zangyuWindDirections, "3", "东南风", "ལྷོ་ཤར་རླུང་།");
		add(zangyuWindDirections, "4", "南风", "ལྷོ་རླུང་།");
		add(zangyuWindDirections, "5", "西南风", "ལྷོ་ནུབ་རླུང་།");
		add(zangyuWindDirections, "6", "西风", "ནུབ་རླུང་།");
		add(zangyuWindDirections, "7", "西北风", "ནུབ་བྱང་རླུང་།");
		add(zangyuWindDirections, "8", "北风", "བྱང་རླུང་།");
		add(zangyuWindDirections, "9", "旋转风", "འཁྱིལ་རླུང་།");
	}

	/**
	 * Builds one ZangyuDto and appends it, so each list keeps insertion order. Nothing checks for
	 * repeats, so a repeated id would give two entries.
	 */
	private static void add(List<ZangyuDto> list, String id, String zh, String zang) {
		ZangyuDto dto = new ZangyuDto();
		dto.id = id;
		dto.zh = zh;
		dto.zang = zang;
		list.add(dto);
	}

}
