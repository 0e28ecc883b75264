/*
 * Holds ad and pool settings: it is built from a remote JSON config, written to default
 * SharedPreferences, and rebuilt from there. fromJSON reads ad objects nested under "ads", while
 * save writes every setting as a flat preference key, storing each Ad as its own JSON string.
 * fromSP reads those same keys back and fills in placeholder defaults for any that are missing.
 * Setters change only this object; a later save is needed to persist them.
 */
package com.ixvoro.mp3.video.play.free.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    private static final String ADS = "ads";
    private static final String APP_ID = "app_id";
    private static final String AD_BANNER = "ads_banner";
    private static final String AD_INTERSTITIAL = "ads_interstitial";
    private static final String AD_NATIVE = "ads_native";
    private static final String USER_TYPE = "userType";
    private static final String IS_POOL_ACTIVE = "isPoolActive";
    private static final String POOL_DELAY = "poolDelay";
    private static final String VIEW_COUNT = "view_item";
    private static final String UNIT_ID = "unit_id";
    private static final String IS_ACTIVE = "isActive";
    private static final String IS_RAHIM = "isRahim";
    private static final String AD_SPLASH = "ads_splash";
    private static final String AD_TYPE = "ad_type";
    private static final String START_APP_ID = "app_id_st";
    private static final String APP_POOL_URL = "appPoolUrl";
    private static final String APP_POOL_DELAY = "appPoolDelay";
    private static final String APP_POOL_ACTIVE = "isAppPoolActive";
    private static final String AD_INTERSTITIAL_CLICK = "ads_dl_interstitial";
    /**
     * The two adType values that isStartAppAd and isAdmob match.
     */
    public static final String STARTAPP ="startapp";
    public static final String ADMOB ="admob";
    private boolean isRahim;
    private boolean isPoolActive;
    private long poolDelay;
    private long appPoolDelay;
    private Ad interstitialAd;
    private Ad interstitialAdClick;
    private Ad bannerAd;
    private Ad nativeAd;
    private String appID;
    private String startAppID;
    private Ad splashAd;
    private String adType;
    private boolean isAppPoolActive;
    private String appPoolUrl;

    /**
     * The integers save writes under USER_TYPE: 1 when isRahim is true, 2 otherwise; nothing here
     * reads USER_TYPE back.
     */
    private static final int SHAKAL =1;
    private static final int USER =2;

    public Config(boolean isRahim, boolean poolActive, long poolDelay,
                  Ad interstitialAd, Ad bannerAd, Ad nativeAd, Ad splashAd, String appID,String startAppID,String adType,
                  String appPoolUrl,long appPoolDelay,boolean isAppPoolActive, Ad interstitialAdClick) {
        this.isRahim = isRahim;
        isPoolActive = poolActive;
        this.poolDelay = poolDelay;
        this.interstitialAd = interstitialAd;
        this.interstitialAdClick = interstitialAdClick;
        this.bannerAd = bannerAd;
        this.nativeAd = nativeAd;
        this.appID = appID;
        this.splashAd = splashAd;
        this.startAppID = startAppID;
        this.adType = adType;
        this.appPoolDelay = appPoolDelay;
        this.appPoolUrl = appPoolUrl;
        this.isAppPoolActive = isAppPoolActive;
    }

    /**
     * Every Ad field must be non-null, because toJson is called on each one while the edit chain
     * is built. A null Ad throws before commit runs, so none of the keys are written. commit
     * writes synchronously and returns whether the write succeeded.
     */
    public boolean save(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(IS_POOL_ACTIVE, isPoolActive)
                .putBoolean(APP_POOL_ACTIVE, isAppPoolActive)
                .putString(APP_POOL_URL, appPoolUrl)
                .putLong(APP_POOL_DELAY, appPoolDelay)
                .putBoolean(IS_RAHIM, isRahim)
                .putLong(POOL_DELAY, poolDelay)
                .putInt(USER_TYPE, isRahim ? SHAKAL:USER)
                .putString(APP_ID, appID)
                .putString(AD_BANNER, bannerAd.toJson().toString())
                .putString(AD_INTERSTITIAL, interstitialAd.toJson().toString())
                .putString(AD_INTERSTITIAL_CLICK, interstitialAdClick.toJson().toString())
                .putString(AD_NATIVE, nativeAd.toJson().toString())
                .putString(AD_SPLASH, splashAd.toJson().toString())
                .putString(AD_TYPE, adType)
                .putString(START_APP_ID, startAppID)
                .commit();
    }

    /**
     * Returns null when any required key is missing or has the wrong type, because every
     * JSONException is caught here.
     */
    public static Config fromJSON(String configData) {
        Config config = null;
        try {
            JSONObject configJSON = new JSONObject(configData);
            boolean isRahim = configJSON.getBoolean(IS_RAHIM);
            boolean isPoolActive = configJSON.getBoolean(IS_POOL_ACTIVE);
            long poolDelay = configJSON.getLong(POOL_DELAY);
            // Defaults when the app pool block is absent: inactive, delay 0 and an empty URL.
            // These differ from fromSP's defaults of active and 300000.
            boolean isAppPoolActive=false;
            long appPoolDelay=0;
            String appPoolUrl="";
            // Only isAppPoolActive's presence is checked; once it is present, a missing delay or
            // URL nulls the whole config.
            if (configJSON.has(APP_POOL_ACTIVE)){
                isAppPoolActive = configJSON.getBoolean(APP_POOL_ACTIVE);
                appPoolDelay = configJSON.getLong(APP_POOL_DELAY);
                appPoolUrl = configJSON.getString(APP_POOL_URL);
            }

            // A missing "ads" object, or any missing ad key below, throws and yields a null
            // config.
            JSONObject ads = configJSON.getJSONObject(ADS);
            String appID = ads.getString(APP_ID);
            // Ad.fromJSON catches its own errors, so an ad object lacking isActive or unit_id
            // gives a null Ad inside a non-null Config. save would then throw.
            Ad bannerAd = Ad.fromJSON(ads.getJSONObject(AD_BANNER));
            Ad nativeAd = Ad.fromJSON(ads.getJSONObject(AD_NATIVE));
            Ad interstitialAd = Ad.fromJSON(ads.getJSONObject(AD_INTERSTITIAL));
            Ad interstitialAdClick = Ad.fromJSON(ads.getJSONObject(AD_INTERSTITIAL_CLICK));
            Ad splashAd = Ad.fromJSON(ads.getJSONObject(AD_SPLASH));
            String startAppID = ads.getString(START_APP_ID);
            String adType = ads.getString(AD_TYPE);
            config = new Config(isRahim, isPoolActive, poolDelay, interstitialAd, bannerAd, nativeAd, splashAd,appID,startAppID,adType,appPoolUrl,appPoolDelay,isAppPoolActive,interstitialAdClick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Putting the constant first means a null adType gives false instead of throwing. Any other
     * value is false for both checks.
     */
    public boolean isStartAppAd() {
        return STARTAPP.equals(adType);
    }

    public boolean isAdmob() {
        return ADMOB.equals(adType);
    }

    /**
     * Never returns null, since each read has a default. A stored string that fails to parse still
     * leaves that Ad null.
     */
    public static Config fromSP(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isRahim = sp.getBoolean(IS_RAHIM, false);
        // Both pools default to active, and both delays default to 300000.
        boolean isPoolActive = sp.getBoolean(IS_POOL_ACTIVE, true);
        long poolDelay = sp.getLong(POOL_DELAY, 300000);
        boolean isAppPoolActive = sp.getBoolean(APP_POOL_ACTIVE, true);
        long appPoolDelay = sp.getLong(APP_POOL_DELAY, 300000);
        String appPoolUrl = sp.getString(APP_POOL_URL, "http://pool.example/pool.php");

        // In the default ad JSON, the interstitials carry view_item 2 and native carries 3. Banner
        // has no view_item, so its viewCount stays -1.
        Ad interstitialAd = Ad.fromJSON(sp.getString(AD_INTERSTITIAL, "{\n" +
                "      \"isActive\": true,\n" +
                "      \"unit_id\": \"YOUR_ADMOB_INTERSTITIAL_UNIT_ID\",\n" +
                "      \"view_item\": 2\n" +
                "    }"));
        Ad interstitialAdClick = Ad.fromJSON(sp.getString(AD_INTERSTITIAL_CLICK, "{\n" +
                "      \"isActive\": true,\n" +
                "      \"unit_id\": \"YOUR_ADMOB_DOWNLOAD_INTERSTITIAL_UNIT_ID\",\n" +
                "      \"view_item\": 2\n" +
                "    }"));
        Ad bannerAd = Ad.fromJSON(sp.getString(AD_BANNER, "{\n" +
                "      \"isActive\": true,\n" +
                "      \"unit_id\": \"YOUR_ADMOB_BANNER_UNIT_ID\"\n" +
                "    }"));
        Ad nativeAd = Ad.fromJSON(sp.getString(AD_NATIVE, "{\n" +
                "      \"isActive\": true,\n" +
                "      \"unit_id\": \"YOUR_ADMOB_NATIVE_UNIT_ID\",\n" +
                "      \"view_item\": 3\n" +
                "    }"));
        // Splash is off by default, with an empty unit id.
        Ad splashAd = Ad.fromJSON(sp.getString(AD_SPLASH, "{\n" +
                "      \"isActive\": false,\n" +
                "      \"unit_id\": \"\"\n" +
                "    }"));
        String appID = sp.getString(APP_ID, "YOUR_ADMOB_APP_ID");

        String startAppID = sp.getString(START_APP_ID, "YOUR_STARTAPP_APP_ID");
        // With nothing stored, adType is "admob", so isAdmob is true and isStartAppAd is false.
        String adType = sp.getString(AD_TYPE, "admob");
        return new Config(isRahim, isPoolActive, poolDelay, interstitialAd, bannerAd, nativeAd, splashAd,appID,startAppID,adType,appPoolUrl,appPoolDelay,isAppPoolActive,interstitialAdClick);
    }


    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getStartAppID() {
        return startAppID;
    }

    public Ad getSplashAd() {
        return splashAd;
    }

    public String getAdType() {
        return adType;
    }

    public long getAppPoolDelay() {
        return appPoolDelay;
    }

    public void setAppPoolDelay(long appPoolDelay) {
        this.appPoolDelay = appPoolDelay;
    }

    public boolean isAppPoolActive() {
        return isAppPoolActive;
    }

    public void setAppPoolActive(boolean appPoolActive) {
        isAppPoolActive = appPoolActive;
    }

    public String getAppPoolUrl() {
        return appPoolUrl;
    }

    public void setAppPoolUrl(String appPoolUrl) {
        this.appPoolUrl = appPoolUrl;
    }

    public String getAppID() {
        return appID;
    }

    public Ad getInterstitialAd() {
        return interstitialAd;
    }

    public Ad getInterstitialAdClick() {
        return interstitialAdClick;
    }

    public Ad getBannerAd() {
        return bannerAd;
    }

    public Ad getNativeAd() {
        return nativeAd;
    }

    public boolean isRahim() {
        return isRahim;
    }

    public void setRahim(boolean rahim) {
        isRahim = rahim;
    }

    public boolean isPoolActive() {
        return isPoolActive;
    }

    public void setPoolActive(boolean poolActive) {
        isPoolActive = poolActive;
    }

    public long getPoolDelay() {
        return poolDelay;
    }

    public void setPoolDelay(long poolDelay) {
        this.poolDelay = poolDelay;
    }

    /**
     * Only some fields are listed. toString is called on four Ads, so a null one throws.
     */
    @Override
    public String toString() {
        return IS_RAHIM + ": " + isRahim +
                " " + "\n" + IS_POOL_ACTIVE + ": " + isPoolActive() +
                " " + "\n" + POOL_DELAY + ": " + poolDelay +
                " " + "\n" + APP_ID + ": " + appID +
                " " + "\n" + AD_BANNER + ": " + bannerAd.toString() +
                " " + "\n" + AD_NATIVE + ": " + nativeAd.toString() +
                " " + "\n" + AD_INTERSTITIAL + ": " + interstitialAd.toString() +
                " " + "\n" + AD_INTERSTITIAL_CLICK + ": " + interstitialAdClick.toString() +
                " " + "\n";
    }

    /**
     * One ad slot: an on/off flag, a unit id, and an optional view count.
     */
    public static class Ad {
        boolean isActive;
        String unitId;
        /**
         * -1 means the JSON had no view_item. toJson then omits the key, so the value survives a
         * save and fromSP round trip.
         */
        int viewCount =-1;

        public Ad(boolean isActive, String unitId) {
            this.isActive = isActive;
            this.unitId = unitId;
        }

        public Ad(boolean isActive, String unitId, int viewCount) {
            this.isActive = isActive;
            this.unitId = unitId;
            this.viewCount = viewCount;
        }

        /**
         * isActive and unit_id are required; view_item is optional and picks the three-argument
         * constructor. Any failure returns null.
         */
        public static Ad fromJSON(JSONObject jsonObject) {
            Ad ad = null;
            try {
                boolean isActive = jsonObject.getBoolean(IS_ACTIVE);
                String unitId = jsonObject.getString(UNIT_ID);
                if (jsonObject.has(VIEW_COUNT)) {
                    int viewCount = jsonObject.getInt(VIEW_COUNT);
                    ad = new Ad(isActive, unitId, viewCount);
                } else {
                    ad = new Ad(isActive, unitId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ad;
        }

        /**
         * A null or empty string returns null without parsing, and unparsable text also gives
         * null.
         */
        public static Ad fromJSON(String data) {
            Ad ad = null;
            if (data != null && !data.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(data);
                    ad = Ad.fromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ad;
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(IS_ACTIVE, isActive);
                jsonObject.put(UNIT_ID, unitId);
                // E.g. an Ad parsed from {"isActive":true,"unit_id":"x"} serialises back without
                // view_item.
                if (viewCount !=-1)
                jsonObject.put(VIEW_COUNT, viewCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return "Ad{" +
                    "isActive=" + isActive +
                    ", unitId='" + unitId + '\'' +
                    ", viewCount=" + viewCount +
                    '}';
        }

        public boolean isActive() {
            return isActive;
        }

        public String getUnitId() {
            return unitId;
        }

        public int getViewCount() {
            return viewCount;
        }
    }


}
