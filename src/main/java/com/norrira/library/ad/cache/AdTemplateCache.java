/*
 * Keeps one shared map from template keys to layout strings, filled at construction with built-in
 * layouts under fixed "default_" keys. loadTemplate answers from the map when it already holds a
 * usable template for the key. Otherwise it asks a DataLoader for bytes, stores the decoded text
 * under the key and reports it. When nothing usable arrives, it reports the built-in layout for
 * the given ad type instead. All writes go through putTemplate, which drops empty keys and values,
 * and callers reach the single instance through getInstance.
 */
package com.norrira.library.ad.cache;

import com.norrira.library.ad.loader.DataLoader;
import com.norrira.library.util.StringUtil;

import java.util.HashMap;

/**
 * Its constructor is private, so getInstance is the only way to obtain a cache, and every caller
 * shares the same map and loader.
 */
public class AdTemplateCache {
    /**
     * Called by loadTemplate either directly on a cache hit or from the loader's onResult on a
     * miss; the string may be null when no cached, loaded or default template exists.
     */
    public interface TemplateCallback {
        void onLoaded(String template);
    }

    /**
     * Only picks which built-in layout getDefaultTemplate returns; lookups by key ignore it.
     */
    public enum AdType {
        Banner, InterstitialFull, Interstitial, Native, Focus
    }

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AdTemplateCache instance = null;

    /**
     * Being synchronized makes the null check and the assignment one step, so concurrent first
     * calls still build one cache and run registerDefaults once.
     */
    public static synchronized AdTemplateCache getInstance() {
        if (instance == null) {
            instance = new AdTemplateCache();
        }
        return instance;
    }

    /**
     * Returns its argument unchanged, so loadTemplate and getTemplate match keys exactly as given.
     */
    public static String normalizeKey(String key) {
        return key;
    }

    /**
     * The result comes back through the callback, not a return value. Example: a first call with
     * key "k" misses, the loader returns bytes, and the text is stored under "k". A later call
     * with "k" and any ad type then gets that text before returning.
     */
    public void loadTemplate(String rawKey, final AdType adType, final TemplateCallback callback) {
        // With no callback there is nowhere to deliver a result, so the method neither reads the
        // map nor starts a load.
        if (callback == null) {
            return;
        }
        final String key = normalizeKey(rawKey);
        // adType is passed along but getTemplate does not use it, so a cached entry is found by
        // key alone.
        String existing = getTemplate(key, adType);
        // A hit delivers synchronously on the caller's thread, before loadTemplate returns; a
        // value StringUtil.isEmpty rejects counts as a miss.
        if (!StringUtil.isEmpty(existing)) {
            callback.onLoaded(existing);
            return;
        }
        // Pending keys are not recorded, so two misses for the same key both start a load, and the
        // later result overwrites the earlier one in the map.
        loader.load(key, new DataLoader.Callback() {
            @Override
            public void onResult(byte[] bytes) {
                // The default is chosen first so that a null or empty result from the loader still
                // reports the built-in layout for this ad type, which may itself be null.
                String finalValue = getDefaultTemplate(adType);
                // A null or zero-length result stores nothing and leaves the map as it was.
                if (bytes != null && bytes.length > 0) {
                    // Decodes with the platform default charset.
                    String value = new String(bytes);
                    // Arguments are value then key; swapping them would store the key under the
                    // template text.
                    putTemplate(value, key);
                    // Read back through the map rather than using value directly.
                    finalValue = getTemplate(key, adType);
                }
                // Example: if the loader returns null for a Native request, the built-in native
                // layout is reported. For Interstitial, null is reported, because that default was
                // never stored.
                callback.onLoaded(finalValue);
            }
        });
    }

    /**
     * Only the map is consulted, so a key that is not present yields null, not the default layout
     * for adType.
     */
    public String getTemplate(String rawKey, AdType adType) {
        String key = normalizeKey(rawKey);
        return templates.get(key);
    }

    /**
     * Defaults and loaded templates share one key space. For example, loading the key
     * default_interstitial stores text that getDefaultTemplate(Interstitial) then returns.
     */
    private HashMap<String, String> templates = new HashMap<String, String>();

    /**
     * Reads the defaults from the map, not from the layout fields, so it returns null for any
     * default that putTemplate dropped. A null adType throws NullPointerException at the switch.
     */
    public String getDefaultTemplate(AdType adType) {
        switch (adType) {
            case Banner:
                return templates.get("default_banner");
            case InterstitialFull:
                return templates.get("default_interstitialfull");
            case Interstitial:
                return templates.get("default_interstitial");
            case Native:
                return templates.get("default_native");
            case Focus:
                return templates.get("default_focus");
        }
        // All five constants return above, but the compiler does not treat a switch statement over
        // an enum as exhaustive, so this return is still required.
        return null;
    }

    /**
     * Field initializers, including templates and the layout strings, run before this body, so
     * registerDefaults can already store into the map.
     */
    private AdTemplateCache() {
        registerDefaults();
    }

    /**
     * JSON view tree with a reference size of 640 by 100; children are placed by relative rules
     * such as to_right and align_top, which name the ids of sibling views.
     */
    private final String bannerLayout =
            "{\"version\":1,\"build\":1,\"refer_width\":640,\"refer_height\":100,\"content\":{\"type\":\"View\",\"description\":\"最外层视图\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"Image\",\"description\":\"右侧背景\",\"width\":212,\"height\":100,\"center_vertical\":true,\"align_parent_right\":true,\"bind\":\"AD_DEFAULT_BG\",\"scale\":\"scale_fill\",\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"Logo图标\",\"id\":1001,\"width\":60,\"height\":60,\"center_vertical\":true,\"margin_left\":10,\"bind\":\"AD_LOGO_IMG\"},{\"type\":\"View\",\"description\":\"右侧下载图标\",\"id\":1002,\"width\":100,\"height\":36,\"align_parent_right\":true,\"align_parent_bottom\":true,\"margin_right\":15,\"margin_bottom\":14,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#BDBDBD\",\"radius\":18,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"下载icon\",\"id\":1003,\"width\":20,\"height\":20,\"center_vertical\":true,\"margin_left\":12,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"立即查看\",\"id\":1004,\"text\":\"立即查看\",\"text_color\":\"#000000\",\"text_size\":14,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"to_right\":1003,\"margin_left\":0,\"margin_right\":0,\"align_parent_right\":true,\"center_vertical\":true,\"width\":0,\"height\":0,\"text_color\":\"#FFFFFF\"}]},{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1005,\"text_color\":\"#000000\",\"text_size\":22,\"text_single_line\":false,\"bind\":\"AD_CONTENT\",\"align_top\":1001,\"to_right\":1001,\"to_left\":1002,\"margin_left\":12,\"margin_right\":0,\"margin_top\":0},{\"type\":\"Label\",\"description\":\"广告标题\",\"id\":1006,\"text_color\":\"#000000\",\"text_size\":21,\"text_single_line\":true,\"bind\":\"AD_TITLE\",\"to_right\":1001,\"to_left\":1002,\"below\":1005,\"margin_left\":12,\"margin_right\":0,\"margin_top\":7},{\"type\":\"View\",\"description\":\"广告标识\",\"background_color\":\"#C3C3C3\",\"id\":1006,\"width\":92,\"height\":40,\"align_parent_right\":true,\"align_parent_top\":true,\"margin_right\":-46,\"margin_top\":-20,\"bounds\":{\"color\":\"#FFFFFF\",\"radius\":20,\"width\":0},\"sub_views\":[{\"type\":\"Label\",\"description\":\"广告标识文字\",\"id\":1007,\"text_color\":\"#FFFFFF\",\"text_center_vertical\":true,\"text_center_horizontal\":true,\"text\":\"广告\",\"text_size\":14,\"width\":46,\"height\":20,\"align_parent_left\":true,\"align_parent_bottom\":true}]}]}}";
    /**
     * Empty, so putTemplate skips it and no default_interstitial entry exists unless one is later
     * stored under that key.
     */
    private final String interstitialLayout = "";
    /**
     * Empty as well, so getDefaultTemplate(InterstitialFull) yields null unless
     * default_interstitialfull is stored later.
     */
    private final String interstitialFullLayout = "";
    /**
     * JSON view tree with a reference size of 750 by 320, split into an upper region and a lower
     * region that is 106 high.
     */
    private final String focusLayout =
            "{\"version\":1,\"build\":2,\"refer_width\":750,\"refer_height\":320,\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"默认背景\",\"bind\":\"AD_DEFAULT_BG\",\"margin_left\":0,\"margin_bottom\":0,\"margin_right\":0,\"margin_top\":0,\"sub_views\":[{\"type\":\"Image\",\"description\":\"默认左侧背景图\",\"width\":120,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"margin_top\":0,\"margin_left\":0,\"src\":\"DEFAULT_RIGHT_TRIANGLE_ICON\"},{\"type\":\"Image\",\"description\":\"默认右侧背景图\",\"width\":120,\"height\":0,\"align_parent_bottom\":true,\"align_parent_right\":true,\"margin_bottom\":0,\"margin_right\":0,\"src\":\"DEFAULT_LEFT_TRIANGLE_ICON\"}]},{\"type\":\"View\",\"description\":\"下部分区域-1/3\",\"id\":1001,\"height\":106,\"margin_left\":0,\"margin_right\":0,\"align_parent_bottom\":true,\"sub_views\":[{\"type\":\"View\",\"description\":\"立即查看\",\"id\":1002,\"width\":125,\"height\":36,\"align_parent_top\":true,\"align_parent_right\":true,\"margin_right\":25,\"background_color\":\"#4B8BE5\",\"bounds\":{\"color\":\"#4B8BE5\",\"radius\":18,\"width\":0},\"sub_views\":[{\"type\":\"Image\",\"description\":\"立即查看-图标\",\"id\":1003,\"width\":25,\"height\":25,\"center_vertical\":true,\"margin_left\":7,\"src\":\"DEFAULT_DOWNLOAD_ARROWS_ICON\"},{\"type\":\"Label\",\"description\":\"立即查看-文字\",\"id\":1004,\"width\":0,\"height\":0,\"center_vertical\":true,\"to_right\":1003,\"margin_left\":0,\"margin_right\":0,\"text_single_line\":true,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"align_parent_right\":true,\"text\":\"立即查看\",\"text_size\":16,\"text_color\":\"#FFFFFF\"}]},{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1005,\"width\":0,\"height\":0,\"align_parent_top\":true,\"align_parent_left\":true,\"to_left\":1002,\"margin_left\":30,\"margin_right\":10,\"text_single_line\":false,\"text_size\":26,\"text_color\":\"#666666\",\"bind\":\"AD_CONTENT\"}]},{\"type\":\"View\",\"description\":\"上部分区域-2/3\",\"id\":1006,\"above\":1001,\"align_parent_top\":true,\"width\":0,\"height\":0,\"margin_left\":0,\"margin_right\":0,\"margin_top\":0,\"margin_bottom\":0,\"sub_views\":[{\"type\":\"Image\",\"description\":\"创意图\",\"id\":1007,\"width\":266,\"height\":150,\"center_vertical\":true,\"margin_left\":30,\"bind\":\"AD_EXT_IMG\"},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1008,\"height\":68,\"to_right\":1007,\"align_top\":1007,\"margin_right\":0,\"margin_left\":25,\"margin_top\":0,\"text_single_line\":true,\"text_center_vertical\":true,\"text_size\":30,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\"},{\"type\":\"Label\",\"description\":\"副标题\",\"id\":1009,\"to_right\":1007,\"align_bottom\":1007,\"margin_right\":0,\"margin_left\":25,\"margin_bottom\":10,\"text_single_line\":false,\"text_size\":28,\"text_color\":\"#000000\",\"bind\":\"AD_SUBTITLE\"}]}]}}";
    /**
     * JSON view tree with a reference size of 750 by 240.
     */
    private final String nativeLayout =
            "{\"version\":1,\"build\":1,\"refer_width\":750,\"refer_height\":240,\"content\":{\"type\":\"View\",\"description\":\"最外层\",\"id\":1000,\"background_color\":\"#FFFFFF\",\"sub_views\":[{\"type\":\"View\",\"description\":\"上部分\",\"id\":1001,\"width\":710,\"height\":0,\"margin_left\":20,\"margin_right\":20,\"margin_top\":0,\"sub_views\":[{\"type\":\"Label\",\"description\":\"广告语\",\"id\":1002,\"text_size\":32,\"text_color\":\"#000000\",\"width\":710,\"height\":0,\"margin_left\":0,\"margin_top\":15,\"margin_right\":0,\"margin_bottom\":5,\"bind\":\"AD_CONTENT\"}]},{\"type\":\"View\",\"description\":\"下部分\",\"id\":1003,\"width\":710,\"height\":0,\"margin_left\":20,\"margin_right\":20,\"margin_bottom\":0,\"margin_top\":0,\"below\":1001,\"sub_views\":[{\"type\":\"View\",\"description\":\"下部分内容区域\",\"width\":710,\"height\":0,\"margin_left\":0,\"margin_right\":0,\"center_vertical\":true,\"margin_top\":15,\"margin_bottom\":15,\"sub_views\":[{\"type\":\"Image\",\"description\":\"创意图\",\"id\":1004,\"width\":220,\"height\":123,\"margin_left\":0,\"margin_top\":0,\"margin_bottom\":0,\"bind\":\"AD_EXT_IMG\"},{\"type\":\"Label\",\"description\":\"副标题\",\"id\":1005,\"text_size\":28,\"text_color\":\"#4D4D4D\",\"bind\":\"AD_SUBTITLE\",\"text_single_line\":false,\"to_right\":1004,\"align_parent_top\":true,\"align_parent_right\":true,\"margin_left\":30,\"margin_right\":10,\"margin_top\":0},{\"type\":\"Label\",\"id\":1007,\"text\":\"广告\",\"text_color\":\"#666666\",\"background_color\":\"#00000000\",\"text_size\":20,\"text_center_vertical\":true,\"text_center_horizontal\":true,\"width\":56,\"height\":32,\"align_parent_bottom\":true,\"align_parent_right\":true,\"margin_right\":0,\"margin_bottom\":0,\"bounds\":{\"color\":\"#B4B4B4\",\"radius\":8,\"width\":1}},{\"type\":\"Label\",\"description\":\"标题\",\"id\":1006,\"text_size\":26,\"text_color\":\"#000000\",\"bind\":\"AD_TITLE\",\"text_single_line\":true,\"to_right\":1004,\"to_left\":1007,\"align_parent_bottom\":true,\"margin_left\":30,\"margin_right\":10,\"margin_bottom\":0}]}]}]}}";

    /**
     * Runs once, from the constructor; these fixed keys do not pass through normalizeKey.
     */
    private void registerDefaults() {
        // 默认样式提前缓存（banner，原生广告，聚集广告）
        this.putTemplate(bannerLayout, "default_banner");
        // Stores nothing, because interstitialLayout is empty.
        this.putTemplate(interstitialLayout, "default_interstitial");
        this.putTemplate(interstitialFullLayout, "default_interstitialfull");
        this.putTemplate(nativeLayout, "default_native");
        this.putTemplate(focusLayout, "default_focus");

    }

    /**
     * Takes the value before the key, the reverse of HashMap.put; a key already present is
     * overwritten.
     */
    private void putTemplate(String value, String key) {
        // A value or key that StringUtil.isEmpty rejects is dropped silently, so a missing layout
        // reads back as null instead of being stored.
        if (StringUtil.isEmpty(value) || StringUtil.isEmpty(key)) {
            return;
        }
        templates.put(key, value);
    }

    /**
     * One loader per cache, and through the singleton it is shared by every loadTemplate call.
     */
    private DataLoader loader = new DataLoader();
}
