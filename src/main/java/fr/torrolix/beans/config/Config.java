/*
 * Holds the app's remote configuration and loads it: fetch makes a GET request for "config",
 * builds a Config from the response's "config" object, assigns it to App.config and saves it
 * through StorageHelper before it notifies the callback. The JSON constructor reads flat values
 * first and then builds one nested bean for each key that is present. Most sub-configurations
 * start as default instances and are replaced only when their key exists. imagesProfiles, service,
 * newspaperConfiguration and links stay null when their key is absent. startConfigurations and
 * longLaunch take a Context and are used after parsing, not during it.
 */
package fr.torrolix.beans.config;

import android.content.Context;

import fr.torrolix.beans.App;
import fr.torrolix.beans.BeansCallback;
import fr.torrolix.beans.Item;
import fr.torrolix.beans.config.ads.DFPConfiguration;
import fr.torrolix.beans.config.ads.LRRConfiguration;
import fr.torrolix.beans.config.ads.SelvalorConfiguration;
import fr.torrolix.beans.config.ads.MopubConfiguration;
import fr.torrolix.beans.config.ads.NuggadConfiguration;
import fr.torrolix.beans.config.ads.OutBrainConfiguration;
import fr.torrolix.beans.config.ads.SinglespotConfiguration;
import fr.torrolix.beans.config.ads.SlimCutConfiguration;
import fr.torrolix.beans.config.ads.TeadsConfiguration;
import fr.torrolix.beans.config.ads.ViewPayConfiguration;
import fr.torrolix.beans.faq.FAQ;
import fr.torrolix.helpers.JSONHelper;
import fr.torrolix.helpers.StorageHelper;
import fr.torrolix.helpers.UrlHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config implements Serializable {

  /**
   * This value is also the initial value of secondsBeforeLastInter and the fallback when
   * "interstitial_cap" is present but not numeric.
   */
  public static int SECONDS_BEFORE_INTER = 1800; // 30 min

  /**
   * toString returns the unit path, not the constant name, so string concatenation such as
   * "prefix" + HOME_BANNER gives "prefix/app/home/carre".
   */
  public enum DFPAdUnit {
    INTERSTICIAL("/app/interstitiel"),
    HOME_BANNER("/app/home/carre"),
    THEMATIC_BANNER("/app/topic/carre"),
    ARTICLE_HEADER_BANNER("/app/article/banniere");

    private String name;

    DFPAdUnit(String value) {
      this.name = value;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * toString returns the slot key, for example BANNER_FEED prints as "mob_carre".
   */
  public enum AdSlotType {
    BANNER("mob_banniere"),
    BANNER_FEED("mob_carre"),
    INTERSTICIAL("mob_inter");

    private String name;

    AdSlotType(String value) {
      this.name = value;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * The string values are the same ones that fromString accepts, so toString followed by
   * fromString gives back the same constant.
   */
  public enum AdSlotContext {
    LIST("list"),
    DETAIL("detail");

    private String name = "";

    AdSlotContext(String value) {
      this.name = value;
    }

    /**
     * "detail" maps to DETAIL, and every other string, including unknown ones and "list", maps to
     * LIST. A null argument throws NullPointerException from the switch.
     */
    public static AdSlotContext fromString(String str) {
      switch (str) {
        case "detail": return AdSlotContext.DETAIL;
        case "list": return AdSlotContext.LIST;
        default: return AdSlotContext.LIST;
      }
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public String version;
  public int cacheTtl;
  public String appID;
  public String appName;
  public int themeColor;
  public ImagesProfiles imagesProfiles;
  /**
   * Base URLs from "images_base_urls", kept in array order. The list is empty when the key is
   * absent.
   */
  public List<String> imageUrls = new LinkedList<>();
  public Service service;
  /**
   * Each entry is an Item built from one object of the "thematics" array.
   */
  public List<Item> thematics = new LinkedList<>();
  public List<City> cities = new LinkedList<>();
  /**
   * This default of 5 survives only if the constructor throws before it reaches
   * "articles_per_page". Otherwise the value from getInt overwrites it, because that read has no
   * presence check.
   */
  public int articlesPerPage = 5;
  /**
   * Null unless the JSON has a "newspaper" key, so callers must check it before calling coverUrl.
   */
  public NewspaperConfiguration newspaperConfiguration;
  /**
   * Empty rule sets by default, so callers can iterate positions without a null check when
   * "pinned" or "native_ad" is absent.
   */
  public DisplayRules pinned = new DisplayRules();
  public DisplayRules nativeAd = new DisplayRules();
  public NuggadConfiguration nuggadConfiguration = new NuggadConfiguration();
  public TeadsConfiguration teadsConfiguration = new TeadsConfiguration();
  public SinglespotConfiguration singlespotConfiguration = new SinglespotConfiguration();
  public VideosConfiguration videosConfiguration = new VideosConfiguration();
  public XitiConfiguration xitiConfiguration = new XitiConfiguration();
  public ARConfig arConfig = new ARConfig();
  public SelvalorConfiguration selvalorConfiguration = new SelvalorConfiguration();
  public OutBrainConfiguration outBrainConfiguration = new OutBrainConfiguration();
  public DFPConfiguration dfpConfiguration = new DFPConfiguration();
  public MopubConfiguration mopubConfiguration = new MopubConfiguration();
  public FacebookConfiguration fbConfiguration = new FacebookConfiguration();
  public OneSignalConfiguration oneSignalConfiguration = new OneSignalConfiguration();
  public ViewPayConfiguration viewPayConfiguration = new ViewPayConfiguration();
  public SlimCutConfiguration slimCutConfiguration = new SlimCutConfiguration();
  public FileRobotConfiguration fileRobotConfiguration = new FileRobotConfiguration();
  public LRRConfiguration lrrConfiguration = new LRRConfiguration();
  /**
   * Null unless the JSON has a "links" key.
   */
  public Links links;

  /**
   * A per-instance cap that starts at SECONDS_BEFORE_INTER and can be overridden by
   * "interstitial_cap".
   */
  public int secondsBeforeLastInter = SECONDS_BEFORE_INTER;

  public String cguUrl;
  public String cgvUrl;
  public String contactUrl;
  public String lostPasswordUrl;

  public List<FAQ> faq = new ArrayList<>();
  public List<ContactService> contactServices = new ArrayList<>();

  /**
   * Strings from "subscription_link_patterns", in array order.
   */
  public List<String> subLinkPatterns = new ArrayList<>();

  public Config() { }

  /**
   * Every read shares one try block. The first JSONException stops parsing and leaves each later
   * field at its initializer. For example, a non-object entry in "cities" leaves articlesPerPage
   * at 5 and every later ad configuration at its default. The exception is only printed, so the
   * caller still gets a partly filled object.
   */
  public Config(JSONObject object) {
    try {
      this.version = JSONHelper.getString(object, "version");
      this.cacheTtl = JSONHelper.getInt(object, "cache_ttl");
      this.appID = JSONHelper.getString(object, "application_id");
      this.appName = JSONHelper.getString(object, "application_name");
      this.themeColor = JSONHelper.getColor(object, "theme_color");
      // Each optional key is checked with controlItem first. Without that check, getJSONObject or
      // getJSONArray would throw on an absent key and abort the rest of the parse.
      if (JSONHelper.controlItem(object, "images_profiles")) {
        this.imagesProfiles = new ImagesProfiles(object.getJSONObject("images_profiles"));
      }
      if (JSONHelper.controlItem(object, "images_base_urls")) {
        JSONArray array = object.getJSONArray("images_base_urls");
        for (int i = 0; i < array.length(); i++) {
          this.imageUrls.add(array.getString(i));
        }
      }
      if (JSONHelper.controlItem(object, "service")) {
        this.service = new Service(object.getJSONObject("service"));
      }
      // The default ARConfig (disabled, empty title) is replaced only when "ar_plugin" is present.
      if (JSONHelper.controlItem(object, "ar_plugin")) {
        this.arConfig = new ARConfig(object.getJSONObject("ar_plugin"));
      }
      if (JSONHelper.controlItem(object, "thematics")) {
        JSONArray array = object.getJSONArray("thematics");
        for (int i = 0; i < array.length(); i++) {
          this.thematics.add(new Item(array.getJSONObject(i)));
        }
      }
      if (JSONHelper.controlItem(object, "cities")) {
        JSONArray array = object.getJSONArray("cities");
        for (int i = 0; i < array.length(); i++) {
          this.cities.add(new City(array.getJSONObject(i)));
        }
      }
      // This read has no controlItem guard, unlike the nested sections around it.
      this.articlesPerPage = JSONHelper.getInt(object, "articles_per_page");
      if (JSONHelper.controlItem(object, "newspaper")) {
        this.newspaperConfiguration = new NewspaperConfiguration(object.getJSONObject("newspaper"));
      }
      if (JSONHelper.controlItem(object, "pinned")) {
        this.pinned = new DisplayRules(object.getJSONObject("pinned"));
      }
      if (JSONHelper.controlItem(object, "native_ad")) {
        this.nativeAd = new DisplayRules(object.getJSONObject("native_ad"));
      }
      if (JSONHelper.controlItem(object, "selvalor")) {
        this.selvalorConfiguration = new SelvalorConfiguration(object.getJSONObject("selvalor"));
      }
      if (JSONHelper.controlItem(object, "outbrain")) {
        this.outBrainConfiguration = new OutBrainConfiguration(object.getJSONObject("outbrain"));
      }
      if (JSONHelper.controlItem(object, "dfp")) {
        this.dfpConfiguration = new DFPConfiguration(object.getJSONObject("dfp"));
      }
      if (JSONHelper.controlItem(object, "mopub")) {
        this.mopubConfiguration = new MopubConfiguration(object.getJSONObject("mopub"));
      }
      if (JSONHelper.controlItem(object, "facebook")) {
        this.fbConfiguration = new FacebookConfiguration(object.getJSONObject("facebook"));
      }
      if (JSONHelper.controlItem(object, "onesignal")) {
        this.oneSignalConfiguration = new OneSignalConfiguration(object.getJSONObject("onesignal"));
      }
      if (JSONHelper.controlItem(object, "teads")) {
        this.teadsConfiguration = new TeadsConfiguration(object.getJSONObject("teads"));
      }
      if (JSONHelper.controlItem(object, "singlespot")) {
        this.singlespotConfiguration = new SinglespotConfiguration(object.getJSONObject("singlespot"));
      }
      if (JSONHelper.controlItem(object, "links")) {
        this.links = new Links(object.getJSONObject("links"));
      }
      if (JSONHelper.controlItem(object, "xiti")) {
        this.xitiConfiguration = new XitiConfiguration(object.getJSONObject("xiti"));
      }
      if (JSONHelper.controlItem(object, "videos")) {
        this.videosConfiguration = new VideosConfiguration(object.getJSONObject("videos"));
      }
      if (JSONHelper.controlItem(object, "nuggad")) {
        this.nuggadConfiguration = new NuggadConfiguration(object.getJSONObject("nuggad"));
      }
      if (JSONHelper.controlItem(object, "viewpay")) {
        this.viewPayConfiguration = new ViewPayConfiguration(object.getJSONObject("viewpay"));
      }
      if (JSONHelper.controlItem(object, "slimcut")) {
        this.slimCutConfiguration = new SlimCutConfiguration(object.getJSONObject("slimcut"));
      }
      if (JSONHelper.controlItem(object, "filerobot")) {
        this.fileRobotConfiguration = new FileRobotConfiguration((object.getJSONObject("filerobot")));
      }
      // optInt falls back to SECONDS_BEFORE_INTER when the value cannot be read as an int. For
      // example, "abc" gives 1800, while 600 gives 600.
      if (JSONHelper.controlItem(object, "interstitial_cap")) {
        this.secondsBeforeLastInter = object.optInt("interstitial_cap", SECONDS_BEFORE_INTER);
      }
      if (JSONHelper.controlItem(object, "lrr")) {
        this.lrrConfiguration = new LRRConfiguration(object.getJSONObject("lrr"));
      }

      if (JSONHelper.controlItem(object, "cgu_url")) {
        this.cguUrl = JSONHelper.getString(object, "cgu_url");
      }
      if (JSONHelper.controlItem(object, "cgv_url")) {
        this.cgvUrl = JSONHelper.getString(object, "cgv_url");
      }
      if (JSONHelper.controlItem(object, "contact_url")) {
        this.contactUrl = JSONHelper.getString(object, "contact_url");
      }
      if (JSONHelper.controlItem(object, "lostpwd_url")) {
        this.lostPasswordUrl = JSONHelper.getString(object, "lostpwd_url");
      }
      // This key is upper case, unlike the other keys in the configuration.
      if (JSONHelper.controlItem(object, "FAQ")) {
        JSONArray array = object.getJSONArray("FAQ");
        for (int i = 0; i < array.length(); i++) {
          this.faq.add(new FAQ(array.getJSONObject(i)));
        }
      }
      if (JSONHelper.controlItem(object, "contact_services")) {
        JSONArray array = object.getJSONArray("contact_services");
        for (int i = 0; i < array.length(); i++) {
          this.contactServices.add(new ContactService(array.getJSONObject(i)));
        }
      }
      if (JSONHelper.controlItem(object, "subscription_link_patterns")) {
        JSONArray array = object.getJSONArray("subscription_link_patterns");
        for (int i = 0; i < array.length(); i++) {
          this.subLinkPatterns.add(array.getString(i));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the OutBrain and Xiti configurations are started, OutBrain first. The constructors never
   * leave these two fields null, so the checks only matter if other code has set them to null.
   */
  public void startConfigurations(Context c) {
    if (this.outBrainConfiguration != null) {
      this.outBrainConfiguration.start(c);
    }
    if (this.xitiConfiguration != null) {
      this.xitiConfiguration.start(c);
    }
  }

  /**
   * The new timestamp is stored before the comparison, so every call resets the reference point.
   * Example: a previous call 4 hours ago gives 14,400,000 ms, which is not more than 18,000,000 (5
   * h × 3,600,000), so the result is false. The stored time still moves to now, so calls made at
   * least every 4 hours never return true.
   */
  public boolean longLaunch(Context c) {
    long now = System.currentTimeMillis();
    long lastLongLaunch = StorageHelper.with(c).getLastLongLaunch();
    StorageHelper.with(c).storeLastLongLaunch(now);
    // more than 5 hours since the last long launch
    return now - lastLongLaunch > 18000000L;
  }

  /**
   * Returns a new list on each call with the cities whose menu flag is true, in the order of
   * cities. The list is empty when none are flagged.
   */
  public List<City> getMenuCities() {
    List<City> result = new LinkedList<>();
    for (City city : this.cities) {
      if (city.menu) {
        result.add(city);
      }
    }
    return result;
  }

  /**
   * Asynchronous. The callback is optional, and exactly one of onSuccess or onFailure runs on it
   * per response.
   */
  public static void fetch(final Context c, final BeansCallback callback) {
    UrlHelper.with(c).handleGetRequest("config", null, new UrlHelper.UrlHelperListener() {
      @Override
      public void onSuccess(JSONObject responseObject) {
        // A missing "config" key or a JSONException is reported as a failure.
        if (JSONHelper.controlItem(responseObject, "config")) {
          try {
            // App.config is replaced before storeConfig runs, so the store step happens after the
            // new configuration is in place. The Config constructor catches its own JSONException,
            // so a partly parsed configuration still leads to onSuccess.
            App.config = new Config(responseObject.getJSONObject("config"));
            StorageHelper.with(c).storeConfig();

            if (callback != null) {
              callback.onSuccess();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
              callback.onFailure();
            }
          }
        } else if (callback != null) {
          callback.onFailure();
        }
      }

      @Override
      public void onFailure(int code, String message, IOException e) {
        // The IOException may be null, for example on a failure reported only by code and message,
        // so it is printed only when present.
        if (e != null) {
          e.printStackTrace();
        }
        if (callback != null) {
          callback.onFailure();
        }
      }
    });
  }
}
