/*
 * Reads the app's stored configuration string, parses it as JSON and exposes each setting through
 * a getter. The JSON has profile, framework, content, ad and info sections, with city page and
 * province service page settings nested under content. All values are copied into fields when the
 * single shared instance is built, and update re-reads the stored string and overwrites them.
 * getInstance must be given a non-null Context before anything else runs, because the constructor,
 * update and getUserId all read the static context it stores.
 */
package cn.com.dallanor.beans;

import android.content.Context;

import cn.com.dallanor.util.CommonUtil;
import cn.com.dallanor.util.MetaDataUtil;
import cn.com.dallanor.util.UserIdUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MetaData {

    /**
     * Volatile so that the unsynchronized null test in getInstance sees a fully built instance
     * published by syncInit on another thread.
     */
    private static volatile MetaData instance;

    /**
     * Kept from the first non-null Context passed to getInstance and shared by the constructor,
     * update and getUserId; a context passed on later calls is ignored.
     */
    private static Context context;

    private JSONObject profile;
    private JSONArray tabs;
    private String title;
    private String logo;
    private JSONObject splashPage;
    private JSONObject aboutPage;
    private String frontPage;
    private JSONObject warningPage;
    private JSONArray hotLink;
    /**
     * Both spans come from optInt, so they are 0 when the key is absent, when its section is
     * missing or when no configuration could be read.
     */
    private int forecastSpan;
    private int liveSpan;
    private JSONArray defaultIndex;
    private JSONArray items;
    private JSONObject banner;
    private JSONObject tips;
    private JSONObject background;
    private JSONObject valueAddedPage;
    private JSONArray weiboPage;
    private JSONObject upgradePage;
    private JSONObject surveyPage;
    private JSONObject newsPage;
    private JSONArray recommandPage;
    private JSONArray linkPage;
    private JSONArray adSwitch;
    private JSONArray provinceServices;

    /**
     * With no stored string every field keeps its default, null or 0 for the spans. Inside the try
     * only the JSONObject parse can throw, so malformed text also leaves every field unset rather
     * than half filled.
     */
    private MetaData() {
        String metaData = MetaDataUtil.getMetaData(context);
        if (CommonUtil.isEmpty(metaData)) {
            return;
        }
        try {
            JSONObject metaDataObj = new JSONObject(metaData);

            // profile is read with optJSONObject directly rather than through section, so it stays
            // null when absent, unlike the four sections below.
            JSONObject profile = metaDataObj.optJSONObject("profile");
            JSONObject framework = section(metaDataObj, "framework");
            JSONObject content = section(metaDataObj, "content");
            JSONObject ad = section(metaDataObj, "ad");
            JSONObject info = section(metaDataObj, "info");

            this.profile = profile;

            // A missing section reads as an empty one, so the sections after it are still parsed.
            tabs = framework.optJSONArray("tabs"); // 栏目编号
            // optString yields an empty string, not null, when title, logo or frontPage is
            // missing, while the object and array fields are null.
            title = framework.optString("title"); // 软件标题
            logo = framework.optString("logo"); // 软件logo
            splashPage = framework.optJSONObject("splashPage");
            aboutPage = framework.optJSONObject("aboutPage");
            frontPage = framework.optString("frontPage");
            warningPage = framework.optJSONObject("warningPage");

            // cityPage and provinceServicePage sit one level inside content; section again turns a
            // missing one into an empty object, so their fields read as null or 0 instead of
            // throwing.
            JSONObject cityPage = section(content, "cityPage");
            hotLink = cityPage.optJSONArray("hotLink");
            forecastSpan = cityPage.optInt("forecastSpan");
            liveSpan = cityPage.optInt("liveSpan");
            defaultIndex = cityPage.optJSONArray("defaultIndex");

            JSONObject provinceServicePage = section(content,
                    "provinceServicePage");
            items = provinceServicePage.optJSONArray("item");
            banner = provinceServicePage.optJSONObject("banner");
            tips = provinceServicePage.optJSONObject("tips");
            background = provinceServicePage.optJSONObject("background");

            valueAddedPage = content.optJSONObject("valueAddedPage");
            weiboPage = content.optJSONArray("weiboPage");
            upgradePage = content.optJSONObject("upgradePage");
            surveyPage = content.optJSONObject("surveyPage");
            newsPage = content.optJSONObject("newsPage");
            recommandPage = content.optJSONArray("recommandPage");
            linkPage = content.optJSONArray("linkPage");
            adSwitch = ad.optJSONArray("adSwitch");
            provinceServices = info.optJSONArray("provinceServices");

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the named child object, or a new empty one when the key is absent or its value is
     * not an object, so callers can chain opt lookups without null checks.
     */
    private static JSONObject section(JSONObject parent, String name) {
        JSONObject section = parent.optJSONObject(name);
        return section != null ? section : new JSONObject();
    }

    /**
     * Stores the context only while none is held, then builds the instance on first use; later
     * calls return the same object whatever context they pass.
     */
    public static MetaData getInstance(Context context) {
        if (MetaData.context == null) {
            MetaData.context = context;
        }
        if (instance == null) {
            syncInit();
        }
        return instance;
    }

    /**
     * Second null check under the class lock so that concurrent first calls build only one
     * instance.
     */
    private static synchronized void syncInit() {
        if (instance == null) {
            instance = new MetaData();
        }
    }

    // 重新读取配置
    public void update() {
        // Builds a throwaway instance, which reads and parses the stored string again with the
        // static context, then copies all 25 of its fields onto this one. If the fresh read finds
        // nothing or bad JSON, every field here becomes null or 0.
        MetaData metaData = new MetaData();
        profile = metaData.getProfile();
        tabs = metaData.getTabs();
        title = metaData.getTitle();
        logo = metaData.getLogo();
        splashPage = metaData.getSplashPage();
        aboutPage = metaData.getAboutPage();
        frontPage = metaData.getFrontPage();
        warningPage = metaData.getWarningPage();
        hotLink = metaData.getHotLink();
        forecastSpan = metaData.getForecastSpan();
        liveSpan = metaData.getLiveSpan();
        defaultIndex = metaData.getDefaultIndex();
        items = metaData.getItems();
        banner = metaData.getBanner();
        tips = metaData.getTips();
        background = metaData.getBackground();
        valueAddedPage = metaData.getValueAddedPage();
        weiboPage = metaData.getWeiboPage();
        upgradePage = metaData.getUpgradePage();
        surveyPage = metaData.getSurveyPage();
        newsPage = metaData.getNewsPage();
        adSwitch = metaData.getAdSwitch();
        recommandPage = metaData.getRecommandPage();
        linkPage = metaData.getLinkPage();
        provinceServices = metaData.getProvinceServices();
    }

    // 个人信息
    public JSONObject getProfile() {
        return profile;
    }

    // 栏目编号
    public JSONArray getTabs() {
        return tabs;
    }

    // 软件标题
    public String getTitle() {
        return title;
    }

    // 软件logo
    public String getLogo() {
        return logo;
    }

    // 启动画面
    public JSONObject getSplashPage() {
        return splashPage;
    }

    // 关于我们
    public JSONObject getAboutPage() {
        return aboutPage;
    }

    // 首页
    public String getFrontPage() {
        return frontPage;
    }

    // 预警
    public JSONObject getWarningPage() {
        return warningPage;
    }

    // 热点城市
    public JSONArray getHotLink() {
        return hotLink;
    }

    // 预报时效
    public int getForecastSpan() {
        return forecastSpan;
    }

    // 实况时效
    public int getLiveSpan() {
        return liveSpan;
    }

    // 默认指数
    public JSONArray getDefaultIndex() {
        return defaultIndex;
    }

    // 省服务页条目
    public JSONArray getItems() {
        return items;
    }

    // banner
    public JSONObject getBanner() {
        return banner;
    }

    // tips
    public JSONObject getTips() {
        return tips;
    }

    // 背景
    public JSONObject getBackground() {
        return background;
    }

    // 增值服务
    public JSONObject getValueAddedPage() {
        return valueAddedPage;
    }

    // 微博
    public JSONArray getWeiboPage() {
        return weiboPage;
    }

    // 更新提示页
    public JSONObject getUpgradePage() {
        return upgradePage;
    }

    // 问卷调查页
    public JSONObject getSurveyPage() {
        return surveyPage;
    }

    // 新闻资讯页
    public JSONObject getNewsPage() {
        return newsPage;
    }

    // 广告开关
    public JSONArray getAdSwitch() {
        return adSwitch;
    }

    // 省服务信息
    public JSONArray getProvinceServices() {
        return provinceServices;
    }

    // 获取用户ID
    public String getUserId() {
        // Not cached: each call asks UserIdUtil again, using the context stored by getInstance.
        return UserIdUtil.getUserId(context);
    }

    // 推荐页
    public JSONArray getRecommandPage() {
        return recommandPage;
    }

    // 链接页面配置
    public JSONArray getLinkPage() {
        return linkPage;
    }
}
