/*
 * Builds shared services at start-up and then holds session state for the rest of the app.
 * onCreate must run first: it stores the instance and application context and creates the
 * requestor, form manager, file and drawable managers and the activity-result map, so the static
 * getters return null before it. It then reads the version name, starts ACRA with an email sender
 * and build metadata, and registers a connectivity receiver. Afterwards the object stores config,
 * user, location, cart, cache and request-code bundles, and as a LocationListener it feeds
 * accepted fixes into PreferencesDelegate.
 */
package com.solrafen.snappii;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.solrafen.snappii.broadcastreceiver.ConnectivityChangeReceiver;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.SnappiiEmailIntentSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.lang3.StringUtils;

/**
 * Crash reports show a dialog with crashReportMessage before sending, and the last 1000 logcat
 * lines at info level or above are attached; unsent reports from an earlier run are deleted at
 * start-up.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@app.example",
        mode = ReportingInteractionMode.DIALOG,
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.IS_SILENT,
                ReportField.STACK_TRACE,
                ReportField.CRASH_CONFIGURATION,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,
                ReportField.INSTALLATION_ID,
                ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,
                ReportField.SHARED_PREFERENCES,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_GLOBAL,
                ReportField.CUSTOM_DATA
        },
        resDialogText = R.string.crashReportMessage,
        deleteOldUnsentReportsOnApplicationStart = true,
        logcatArguments = {"-t", "1000", "-v", "time", "*:I"}
)
public class SnappiiApplication extends Application implements LocationListener {

	// Sentinel user returned by getUserInfo when no one is logged in: id -1, member id "-1", type
	// "anonymous", empty name and email.
	public static final UserLoginInfo EMPTY_USER;

	static {
		EMPTY_USER = new UserLoginInfo();
		EMPTY_USER.setId(-1);
		EMPTY_USER.setMemberId("-1");
		EMPTY_USER.setUserType("anonymous");
		EMPTY_USER.setName("");
		EMPTY_USER.setEmail("");
	}

	private static final String TAG = SnappiiApplication.class.getName();
	private static SnappiiApplication instance;

	// context, requestor, formManager and config are static and reached through the static
	// getters; they stay null until onCreate or setConfig assigns them.
	private static Context context;
	private Map<String, String> localizationStrings;
	private static NewSnappiiRequestor requestor;
	private static FormManager formManager;
	private static Config config;
	private Location location;
	private Address address;
	private UserLoginInfo userInfo;
	private com.solrafen.snappii.config.Application currentApp;
	private PayPal mPayPal;
	private FileManager fileManager;
	private DrawableManager drawableManager;
	public boolean shoppingCartExist = false;
	private List<ShoppingCartItem> shoppingCart = new ArrayList<ShoppingCartItem>();
	// Generic key-value store filled by addLocalCashData and emptied by clearAppData.
	private Map<String, Object> localCash = new HashMap<String, Object>();
	private boolean isReloadAfterConfigApply = false;
	private String distanceUnits = "Kilometers";

	// Maps generated request codes to their bundles; a bundle counts as ready once its result code
	// is non-null.
	private HashMap<Integer, SBundle> activityResultDataMap;
	private static String versionName;
	private String currentItemId = "";
	private HashMap<String, Typeface> fontsMap = new HashMap<String, Typeface>();
    // These three Boolean flags stay null until their setters run, so unboxing one before then
    // throws NullPointerException.
    private Boolean loginSuccess;
    private Boolean waitLogin;
    private Boolean needAppRestart;
	private int adBoundsCount;
	// First request code handed out by generateActivityRequestCode, and also the step added to the
	// highest code for each later one.
	public static final int ACTIVITY_FOR_RESULT_MIN_ID = 10000;
	public static final int PREVIEW_RATE_DIALOG_LAUNCH_COUNT = 25;

    // True while a single-fix request is active; onLocationChanged then stops updates after the
    // first accepted fix.
    private boolean runLocationRequestOnce;

	private PurchasesInfo purchasesInfo;

	public static String getVersionName() {
		return versionName;
	}

	public static SnappiiApplication getInstance() {
		return instance;
	}

	public static void setInstance(SnappiiApplication instance) {
		SnappiiApplication.instance = instance;
	}

	public static NewSnappiiRequestor getRequestor() {
		return requestor;
	}

	public static FormManager getFormManager() {
		return formManager;
	}

	public static Config getConfig() {
		return config;
	}

	public static void setConfig(Config _config) {
		config = _config;
	}

	@Override
	public void onCreate() {
		// instance is assigned before anything else, so getInstance is non-null for the rest of
		// onCreate and for the objects it builds.
		instance = this;
		super.onCreate();
        Log.i("SnappiiApplication", "onCreate");
        context = getApplicationContext();
        requestor = new NewSnappiiRequestor(context);
		formManager = new FormManager();
        fileManager = new FileManager(context);
        // DrawableManager is given the fileManager, so fileManager must be built first.
        drawableManager = new DrawableManager(context, fileManager);
		activityResultDataMap = new HashMap<Integer, SBundle>();

    try {
      // A missing package entry leaves versionName as "" rather than null.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "";
      Log.e(TAG, e.getMessage(), e);
    }

    //Checking ACRA off
    boolean enableACRA = getResources().getBoolean(R.bool.enableACRA);
    ACRA.init(this);
	  ACRA.getErrorReporter().setReportSender(new SnappiiEmailIntentSender());
    try {
      // Build version and date from manifest meta-data are attached to reports only when their
      // keys exist; if the bundle is absent the resulting exception is logged and start-up goes
      // on.
      ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = appInfo.metaData;
      if (metaData.containsKey("com.solrafen.version")) {
        ACRA.getErrorReporter().putCustomData("build_version", metaData.getString("com.solrafen.version"));
      }
      if (metaData.containsKey("com.solrafen.build_date")) {
        ACRA.getErrorReporter().putCustomData("build_date", metaData.getString("com.solrafen.build_date"));
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
    if (!enableACRA){
        ACRA.getErrorReporter().setEnabled(false);
    }
    // Android 7+ delivers CONNECTIVITY_ACTION only to receivers registered at run time.
    registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

    // Existing updates are removed first; enabling then clears the one-shot flag so continuous
    // updates are not stopped by the first fix.
    public void setLocationUpdateEnabled(boolean enable) {
        Log.i(TAG, "Set location update: " + enable);
        LocationUtils.removeLocationUpdate(this);
        if (enable) {
            runLocationRequestOnce = false;
            LocationUtils.requestLocationUpdate(this, false);
        }
    }

    // The flag is set before requesting so a fix arriving from this request is treated as
    // one-shot.
    public void requestLocationOnce() {
        runLocationRequestOnce = true;
        LocationUtils.requestLocationUpdate(this, true);
    }

    @Override
    public void onLocationChanged(Location location) {
        PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
        // Only fixes that isBetterLocation accepts over the stored preference are kept; a worse
        // fix changes nothing and does not end a one-shot request.
        if (LocationUtils.isBetterLocation(location, preferencesDelegate.getCurrentLocation())) {
            preferencesDelegate.setCurrentLocation(location);
            setLocation(location);

            // The address is looked up from the new fix and stored in both the preferences and
            // this object before the broadcast, so receivers reading either see matching values.
            Address address = LocationUtils.getAddressByLocation(location);
            preferencesDelegate.setCurrentAddress(address);
            setAddress(address);
            LocationUtils.sendLocationChangeBroadcastMessage(this, location, address);

            if (runLocationRequestOnce) {
                LocationUtils.removeLocationUpdate(this);
                runLocationRequestOnce = false;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

  public void cleanPayPal(){
    mPayPal=null;
  }

	// Returns a cached PayPal instance, rebuilding it when none exists or its shipping flag
	// differs from the one asked for. With no config or no PayPal settings the previous instance,
	// possibly null, is returned unchanged; an init exception is logged and whatever mPayPal then
	// holds is returned.
	public PayPal getPayPal(boolean shipping) {
		if (config != null) {
			if (mPayPal == null || mPayPal.getShippingEnabled() != shipping) {
				try {
					PaypalSettings ppr = config.getPaypalSettings();
					if (ppr != null) {
						String payPalAppId = "";
						// Sandbox mode uses a fixed app id written in the code; live mode takes it
						// from the settings.
						if (ppr.isSandbox()) {
                            mPayPal = PayPal.initWithAppID(getContext(), "YOUR_PAYPAL_SANDBOX_APP_ID", PayPal.ENV_SANDBOX);
						} else {
							payPalAppId = ppr.getLiveAppId();
							mPayPal = PayPal.initWithAppID(getContext(), payPalAppId, PayPal.ENV_LIVE);
						}
						mPayPal.setLanguage("en_US");
						mPayPal.setShippingEnabled(shipping);
						mPayPal.setDynamicAmountCalculationEnabled(false);
					}
				} catch (Exception exc) {
					Log.e(TAG, "PayPal init:", exc);
				}
			}

		}
		return mPayPal;

	}

    public static Context getContext() {
        return context;
    }

  public boolean isPreview() {
    return getResources().getBoolean(R.bool.isPreviewApp);
  }

  public boolean isSuperUser() {
    return getResources().getBoolean(R.bool.isSuperUser);
  }

  // Preview builds, and any call before a config is loaded, use the processorUrl string resource;
  // otherwise the config's URL is required and an empty or null one throws IllegalStateException.
  public String getProcessorUrl() {
    String res;

    if (isPreview() || getConfig() == null ) {
      res = getResources().getString(R.string.processorUrl);
    } else {
      res = getConfig().getRequestProcessorUrl();
      if (StringUtils.isEmpty(res)) {
        throw new IllegalStateException("Empty processor url from config");
      }
    }
    return res;
  }

    // Never returns null: with no user set, callers get the shared EMPTY_USER.
    public UserLoginInfo getUserInfo() {
        return userInfo == null ? EMPTY_USER : userInfo;
    }

    public void setUserInfo(UserLoginInfo info) {
        userInfo = info;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public void addLocalCashData(String key, Object data) {
        localCash.put(key, data);
    }

    public Object getLocalCashDataByKey(String key) {
        return localCash.get(key);
    }

	public Object removeLocalCashByKey(String key) {
		return localCash.remove(key);
	}

    public com.solrafen.snappii.config.Application getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(com.solrafen.snappii.config.Application currentApp) {
        this.currentApp = currentApp;
    }

    public boolean isReloadAfterConfigApply() {
        return isReloadAfterConfigApply;
    }

    public void setReloadAfterConfigApply(boolean isReloadAfterConfigApply) {
        this.isReloadAfterConfigApply = isReloadAfterConfigApply;
    }

    public String getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(String distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    public Map<String, String> getLocalizationStrings() {
        return localizationStrings;
    }

    public void setLocalizationStrings(Map<String, String> localizationStrings) {
        this.localizationStrings = localizationStrings;
    }

    // Returns the live list, so callers' changes alter the stored cart, and clearAppData empties
    // this same list unless setShoppingCart has replaced it.
    public List<ShoppingCartItem> getShoppingCart() {
        return shoppingCart;
    }

    public void setShoppingCart(List<ShoppingCartItem> shoppingCart) {
        this.shoppingCart = shoppingCart;
    }

    public String getCurrentItemId() {
        return currentItemId;
    }

    public void setCurrentItemId(String currentItemId) {
        this.currentItemId = currentItemId;
    }

    public HashMap<String, Typeface> getFontsMap() {
        return fontsMap;
    }

    public void setFontsMap(HashMap<String, Typeface> fontsMap) {
        this.fontsMap = fontsMap;
    }

	public boolean isShoppingCartExist() {
		return shoppingCartExist;
	}

	public void setShoppingCartExist(boolean shoppingCartExist) {
		this.shoppingCartExist = shoppingCartExist;
	}

	public DrawableManager getDrawableManager() {
		return drawableManager;
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	// Clears cart, cache, fonts and drawables only; user info, config, location and pending
	// activity-result bundles are kept.
	public void clearAppData() {
        shoppingCart.clear();
        localCash.clear();
        fontsMap.clear();
        drawableManager.clear();
    }

	// Assigns the code to the bundle and stores it. The first code is 10000; after that each code
	// is the current maximum plus 10001, so the sequence runs 10000, 20001, 30002. Removing the
	// highest entry lowers the maximum, so a code can be handed out again once its bundle is gone.
	public int generateActivityRequestCode(SBundle bundle){
		Integer key = SnappiiApplication.ACTIVITY_FOR_RESULT_MIN_ID;
		if (!activityResultDataMap.isEmpty()) {
			key = Collections.max(activityResultDataMap.keySet()) + SnappiiApplication.ACTIVITY_FOR_RESULT_MIN_ID + 1;
		}
		bundle.setActionId(key);
		activityResultDataMap.put(key, bundle);
		return key;
	}

	// Returns null for unknown codes.
	public SBundle getDataByActivityRequestCode(int requestCode) {
		SBundle result = null;
		if (activityResultDataMap.containsKey(requestCode)) {
			result =  activityResultDataMap.get(requestCode);
		}
		return result;
	}


	public void removeDataByActivityRequestCode(int requestCode) {
		if (activityResultDataMap.containsKey(requestCode)) {
			activityResultDataMap.remove(requestCode);
		}
	}

	// Builds a new map holding only bundles whose result code is set; the bundles are the same
	// objects stored here, so changes to them show in both.
	public Map<Integer,SBundle> getReadyActivityResultDataMapCopy() {
		Map<Integer, SBundle> result = new HashMap<Integer, SBundle>();

		for (Map.Entry<Integer,SBundle> entry : activityResultDataMap.entrySet()) {
			Integer key = entry.getKey();
			SBundle bundle = entry.getValue();
			if (bundle.getResultCode() != null) {
				result.put(key,bundle);
			}
		}
		return result;
	}

	// Removes ready bundles through the iterator, which avoids the ConcurrentModificationException
	// a direct map remove would cause inside the loop; pending bundles stay.
	public void clearReadyActivityResults() {
		Iterator<Map.Entry<Integer,SBundle>> it = activityResultDataMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer,SBundle> entry = it.next();
			SBundle bundle = entry.getValue();
			if (bundle.getResultCode() != null) {
                it.remove();
            }
		}
	}

    public int getAdBoundsCount() {
        return adBoundsCount;
    }

    public void setAdBoundsCount(int adBoundsCount) {
        this.adBoundsCount = adBoundsCount;
    }

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public Boolean getLoginSuccess() {
        return loginSuccess;
    }

    public void setLoginSuccess(Boolean loginSuccess) {
        this.loginSuccess = loginSuccess;
    }

    // Reads the waitLogin field.
    public Boolean getSubmitAfterLogin() {
        return waitLogin;
    }

    public void setSubmitAfterLogin(Boolean waitLogin) {
        this.waitLogin = waitLogin;
    }

    public Boolean getNeedAppRestart() {
        return needAppRestart;
    }

    public void setNeedAppRestart(Boolean needAppRestart) {
        this.needAppRestart = needAppRestart;
    }
}
