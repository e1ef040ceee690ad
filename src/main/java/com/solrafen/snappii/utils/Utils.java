/*
 * Static helpers shared across the app. They cover device identity values computed once in the
 * static initializer, localized string lookup, currency text, tax and shipping lookups, and
 * assorted view, package and camera helpers. They also convert dates and times between
 * device-locale text, Date objects and the server's ISO-like strings. The device fields set at
 * class load feed replaceDeviceTags, which swaps case-insensitive <device...> placeholders in
 * text; replaceSubscriptionTags does the same for the subscription status. Device-locale date text
 * is read with the patterns from getDateFormat, getTimeFormat and getDateTimeFormat and written in
 * server form by formatLocalDateTimeToUTC; server strings come back through parseUTCStringDate and
 * parceDateTime. Many helpers reach global state through SnappiiApplication, so the application
 * context must exist before this class is first used.
 */
package com.solrafen.snappii.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.paypal.PaypalSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {

	private static final String TAG = Utils.class.getName();
	/**
	 * Placeholder that checkStringForNull returns for a null argument.
	 */
	public static final String N_A_STRING = "N/A";
	/**
	 * replaceDeviceTags checks for this prefix with containsIgnoreCase, so the five regex
	 * replacements run only when some device tag could be present.
	 */
	public static final String DEVICE_TAG_BEGIN = "<device";
	/**
	 * Each device pattern starts with (?i), so <DEVICE.ID> and <device.id> both match; the dot is
	 * a regex wildcard and matches any one character between the two words.
	 */
	public static final String DEVICE_ID_PATTERN = "(?i)<device.id>";
	public static final String DEVICE_MODEL_PATTERN = "(?i)<device.model>";
	public static final String DEVICE_PLATFORM_PATTERN = "(?i)<device.platform>";
	public static final String DEVICE_LANGUAGE_PATTERN = "(?i)<device.language>";
	public static final String DEVICE_VERSION_PATTERN = "(?i)<device.version>";
    /**
     * Replaced by replaceSubscriptionTags with the value from getSubscriptionstatus, for example
     * purchased or notPurchased.
     */
    public static final String SUBSCRIPTION_STATUS_PATTERN = "(?i)<currentSubscription.status>";
	/**
	 * The five device placeholder patterns in one array, in the order language, model, version,
	 * platform, id.
	 */
	public static final String[] DEVICE_VALUES = new String[] {
	    DEVICE_LANGUAGE_PATTERN,
	    DEVICE_MODEL_PATTERN,
	    DEVICE_VERSION_PATTERN,
	    DEVICE_PLATFORM_PATTERN,
	    DEVICE_ID_PATTERN };

	/**
	 * Assigned once in the static initializer and never reassigned; read by getDeviceId and
	 * replaceDeviceTags.
	 */
	private static String deviceId = "";
	private static String deviceLanguage = "";
	private static String deviceAndroidVersion = "";
	private static String deviceModel = "";

	public static final String ANDROID_PLATFROM_VALUE = "android";
	public final static String ERROR_TAG_LOCALIZE = "ERROR_LOCALIZE";

	/**
	 * Fallback patterns used when the device's locale date or time format is not a
	 * SimpleDateFormat; hh and a give a 12-hour clock with an AM/PM marker.
	 */
	public final static String DATE_FORMAT = "MM/dd/yyyy";
	public final static String TIME_FORMAT = "hh:mm a";
	/**
	 * Constant patterns with seconds, returned by getTimeFormatForFormulas and
	 * getDateTimeFormatForFormulas.
	 */
	public final static String TIME_FORMAT_FOR_FORMULAS = "hh:mm:ss a";
	public final static String DATE_TIME_FORMAT = "MM/dd/yyyy, hh:mm a";
	public final static String DATE_TIME_FORMAT_FOR_FORMULAS = "MM/dd/yyyy, hh:mm:ss a";
	/**
	 * Server date-time shape: the .0000000 characters are literals because digits and dots are not
	 * SimpleDateFormat letters, and Z reads or writes a numeric offset such as +0000 or -0500.
	 */
	public final static String DATE_TIME_FORMAT_FROM_DATA_SOURCE = "yyyy-MM-dd'T'HH:mm:ss.0000000Z";
	/**
	 * Shape with millisecond precision and no offset, so parsing depends on whichever zone the
	 * caller sets on the format.
	 */
	public final static String DATE_TIME_FORMAT_FROM_GLOBAL_DATA_SOURCE = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	/**
	 * Every occurrence of this token is swapped for the replacement argument of the three-argument
	 * getLocalString.
	 */
	public static final String LOCALIZARION_REPLACEMENT_PLACEHOLDER = "%@";

	public final static int DEFAULT_RAW_HEIGHT = 60;
	
	static {
		{ // init device id
			// The initializer runs on the first use of Utils, so SnappiiApplication.getContext()
			// must already return a context then; a NullPointerException here would make class
			// initialization fail.
			TelephonyManager tManager = (TelephonyManager) SnappiiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String id = null;
			try {
				id = tManager.getDeviceId();
			} catch (SecurityException e) {
				// Android 10 and later refuse the telephony device ID to ordinary apps.
			}
			// Fallback order is telephony device ID, then Settings.Secure.ANDROID_ID, then a
			// stored random UUID; isEmpty treats both null and an empty string as missing.
			if (StringUtils.isEmpty(id)) {
				id = Settings.Secure.getString(SnappiiApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			if (StringUtils.isEmpty(id)) {
				// Without an ANDROID_ID either, an id made once for this installation is kept.
				id = PreferencesDelegate.getSharedPreferences("appconfig").getString("installationId", Guid());
				PreferencesDelegate.getSharedPreferences("appconfig").edit().putString("installationId", id).apply();
			}
			deviceId = id;
		}

		{// init language
			// Lowercase ISO language code of the default locale at class load, such as en; a later
			// locale change is not reflected because this runs once.
			deviceLanguage = Locale.getDefault().getLanguage();
		}

		{ // init android version
			deviceAndroidVersion = android.os.Build.VERSION.RELEASE;
		}

		{ // init model
			// The manufacturer is prefixed only when the model does not already contain it,
			// compared case-sensitively: manufacturer Foo with model Bar 5 gives Foo Bar 5, while
			// model Foo Bar 5 stays unchanged.
			if (android.os.Build.MODEL.indexOf(android.os.Build.MANUFACTURER) == -1) {
				deviceModel = String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
			} else {
				deviceModel = android.os.Build.MODEL;
			}
		}
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1. Neither stream is closed, so the
	 * caller keeps ownership of both; any exception ends the copy silently, leaving the output
	 * with whatever was already written.
	 */
	public static void copyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1) {
					break;
				}
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

    /**
     * Renders each byte as two lowercase hex digits, high nibble first, so the output is exactly
     * twice the input length; a null or empty array yields null, not an empty string.
     */
    public static final String convertToHex(byte[] data) {

        int byteIndex = 0;
        StringBuffer buffer = null;
        int halfbyte = 0;
        int two_halfs = 0;
        String result = null;

        if (data != null && data.length != 0) {
            buffer = new StringBuffer();

            for (byteIndex = 0; byteIndex < data.length; ++byteIndex) {
                two_halfs = 0;
                // Sign extension does not matter once masked: byte -81 (0xAF) widens to
                // 0xFFFFFFAF, the unsigned shift gives 0x0FFFFFFA, and & 0x0F leaves 10, written
                // as a; the low nibble 0xF then gives f, so the byte prints as af.
                halfbyte = (data[byteIndex] >>> 4) & 0x0F;

                do {
                    if ((0 <= halfbyte) && (halfbyte <= 9))
                        buffer.append((char) ('0' + halfbyte));
                    else
                        buffer.append((char) ('a' + (halfbyte - 10)));

                    halfbyte = data[byteIndex] & 0x0F;
                } while (two_halfs++ < 1);
            }
            result = buffer.toString();
        }
        return result;
    }

	/**
	 * Hashes the UTF-8 bytes of value and returns 32 lowercase hex characters via convertToHex.
	 * Null, empty or whitespace-only input returns null without hashing, and any exception is
	 * logged and also yields null.
	 */
	public static String md5(String value) {
		String str = null;
        try {
            if (!StringUtils.isBlank(value)) {
                MessageDigest hashEngine = MessageDigest.getInstance("MD5");
                hashEngine.update(value.getBytes("UTF-8"));
                str = convertToHex(hashEngine.digest());
            }
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage(), exc);
        }
		return str;
	}

	/**
	 * Random UUID in its 36-character hyphenated text form; also supplies the stored installation
	 * id in the static initializer.
	 */
	public static String Guid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the label the package manager shows for packageName, or the literal (unknown) when
	 * no such package is installed.
	 */
	public static String GetApplicationName(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	}

	/**
	 * Reads versionName of this app's own package; any failure is logged and the string 1 is
	 * returned instead.
	 */
	public static String getBuildVersion(Context context) {
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionName;
        } catch (Exception exc) {
            Log.e(TAG, "On get build version", exc);
            return "1";
        }
	}

	/**
	 * Value fixed at class load by the static initializer's fallback chain.
	 */
	public static String getDeviceId() {
		return deviceId;
	}

    /**
     * The non-greedy match removes each <...> separately; &quot; is the only entity decoded.
     * "<b>Say &quot;hi&quot;</b>" becomes Say "hi".
     */
    public static String removeTags(String htmlString) {
        String result = htmlString.replaceAll("\\<.*?\\>", "");
        result = result.replace("&quot;", "\"");
        return result;
    }

    /**
     * Uses -- as the fallback, so a missing key shows as two dashes rather than null.
     */
    public static String getLocalString(String id) {
        return getLocalString(id, "--");
    }

    /**
     * Looks up stringId in the application's localization map; when the map is absent or has no
     * entry, a warning is logged and defaultValue is returned, which may itself be null.
     */
    public static String getLocalString(String stringId, String defaultValue) {
        String result = null;
        final Map<String, String> localizationStrings = SnappiiApplication.getInstance().getLocalizationStrings();
        if (localizationStrings != null) {
            result = localizationStrings.get(stringId);
        }
        if (result == null) {
            Log.w(TAG, "Local string not found: " + stringId);
            result = defaultValue;
        }
        return result;
    }

    /**
     * Substitutes every %@ in the looked-up text: Found %@ items with replacement 5 gives Found 5
     * items. A blank result is returned without substitution.
     */
    public static String getLocalString(String localizationStringId, String defaultValue, String replacement) {
        String localString = getLocalString(localizationStringId, defaultValue);
        if (StringUtils.isNotBlank(localString)) {
            localString = localString.replace(LOCALIZARION_REPLACEMENT_PLACEHOLDER, replacement);
        }
        return localString;
    }
	
	/**
	 * Builds a name-to-text map from every public field of R.string by reading each field's int
	 * resource id reflectively and resolving it through the context; a field that fails is logged
	 * and skipped, so the map can have fewer entries than R.string has fields.
	 */
	public static HashMap<String, String> getLocalizationMap(Context context) {
	    HashMap<String, String> map = new HashMap<String, String>();
	    Field[] stringFields = R.string.class.getFields();
        for (Field f : stringFields) {
            try {
                map.put(f.getName(), escapeUnicodeString(context.getString(f.getInt(null))));
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return map;
	}
	
	public static String escapeUnicodeString(String str) {
		return StringEscapeUtils.unescapeJava(str.replace("\\U", "\\u"));
	}
	/**
	 * Returns the configured shipping amount for the country and order amount. Zero maps to
	 * BigDecimal.ZERO; other values go through new BigDecimal(double), which keeps the double's
	 * exact binary value rather than its shortest decimal form.
	 */
	public static BigDecimal getShipingTax(String countryCode,String amount){
	    double shipingTax = SnappiiApplication.getConfig().getPaypalSettings().getShippingByCountryCode(countryCode, amount);
	    if(shipingTax == 0){
	    	return BigDecimal.ZERO;
	    }	
	    return new BigDecimal(shipingTax);
	}
	/**
	 * Same conversion as getShipingTax, applied to the tax configured for the country and province
	 * at the given subtotal.
	 */
	public static BigDecimal getTax(String countryCode, String provinceCode, String subTotal){
	    double taxTax = SnappiiApplication.getConfig().getPaypalSettings().getTaxByCountryCode(countryCode, provinceCode, subTotal);
	    if(taxTax == 0){
	    	return BigDecimal.ZERO;
	    }
	    return new BigDecimal(taxTax);
	}
	
	public static Address getCurrentAddress(){
	    return PreferencesDelegate.getInstance().getCurrentAddress();
	}

	/**
	 * Uses the application's stored address and converts its admin area to a two-letter code
	 * before the tax lookup. Returns {shipping, tax}, or null when there is no address or any step
	 * throws, which includes a null admin area; an unlisted admin area passes a null province code
	 * on.
	 */
	public static double[] getShippingTaxArray(String subTotal) {
		try {
			Address userAddress = SnappiiApplication.getInstance().getAddress();
			if (userAddress != null) {
				String countryCode = userAddress.getCountryCode();
				String provinceCode = getCodeByStateName(userAddress.getAdminArea());
				PaypalSettings paypalSettings = SnappiiApplication.getConfig().getPaypalSettings();
				double shipTax = paypalSettings.getShippingByCountryCode(countryCode, subTotal);
				double tax = paypalSettings.getTaxByCountryCode(countryCode, provinceCode, subTotal);
				return new double[] { shipTax, tax };
			}
		} catch (Exception exc) {
			Log.e(TAG, "On coordinates to address convert", exc);
		}
		return null;
	}
	
	/**
	 * Tries the admin area text as given first and, only when that gives zero tax, converts it
	 * with getCodeByStateName and asks again. Example: admin area Texas returning 0 is retried as
	 * TX. Returns {shipping, tax}, or null for a null address or any exception.
	 */
	public static double[] getShippingTaxArray(String subTotal, Address address) {
		if (address != null) {
			try {
				String countryCode = address.getCountryCode();
				String provinceCode = address.getAdminArea();
				PaypalSettings paypalSettings = SnappiiApplication.getConfig().getPaypalSettings();
				double shippingTax = paypalSettings.getShippingByCountryCode(countryCode, subTotal);
				double tax = paypalSettings.getTaxByCountryCode(countryCode, provinceCode, subTotal);

				if (tax == 0) {
					// A null admin area throws inside getCodeByStateName and is caught below, so
					// the whole call then returns null; an unlisted name gives a null code and the
					// tax stays 0.
					provinceCode = getCodeByStateName(provinceCode);
					if (provinceCode != null) {
						tax = paypalSettings.getTaxByCountryCode(countryCode, provinceCode, subTotal);
					}
				}
				return new double[] { shippingTax, tax };
			} catch (Exception exc) {
				Log.e(TAG, "On coordinates to address convert", exc);
			}
		}
		return null;
	}

	/**
	 * Maps an exact, case-sensitive full name of one of 59 US states and territories to its postal
	 * code, for example New York to NY; any other name returns null and a null argument throws
	 * NullPointerException.
	 */
	public static String getCodeByStateName(String stateName) {
		String code = stateName.equals("Alabama") ? "AL" : 
	        (stateName.equals("Alaska") ? "AK" :
	         (stateName.equals("Arizona") ? "AZ" :
	          (stateName.equals("Arkansas") ? "AR" : 
	           (stateName.equals("California") ? "CA" : 
	            (stateName.equals("Colorado") ? "CO" :
	             (stateName.equals("Connecticut") ? "CT" :
	              (stateName.equals("Delaware") ? "DE" :
	               (stateName.equals("Florida") ? "FL" :
	                (stateName.equals("Georgia") ? "GA" : 
	                 (stateName.equals("Hawaii") ? "HI" :
	                  (stateName.equals("Idaho") ? "ID" :
	                   (stateName.equals("Illinois") ? "IL" :
	                    (stateName.equals("Indiana") ? "IN" :
	                     (stateName.equals("Iowa") ? "IA" :
	                      (stateName.equals("Kansas") ? "KS" :
	                       (stateName.equals("Kentucky") ? "KY" : 
	                        (stateName.equals("Louisiana") ? "LA" :
	                         (stateName.equals("Maine") ? "ME" : 
	                          (stateName.equals("Maryland") ? "MD" : 
	                           (stateName.equals("Massachusetts") ? "MA" : 
	                            (stateName.equals("Michigan") ? "MI" : 
	                             (stateName.equals("Minnesota") ? "MN" : 
	                              (stateName.equals("Mississippi") ? "MS" :
	                               (stateName.equals("Missouri") ? "MO" : 
	                                (stateName.equals("Montana") ? "MT" : 
	                                 (stateName.equals("Nebraska") ? "NE" :
	                                  (stateName.equals("Nevada") ? "NV" :
	                                   (stateName.equals("New Hampshire") ? "NH" : 
	                                    (stateName.equals("New Jersey") ? "NJ" :
	                                     (stateName.equals("New Mexico") ? "NM" : 
	                                      (stateName.equals("New York") ? "NY" : 
	                                       (stateName.equals("North Carolina") ? "NC" :
	                                        (stateName.equals("North Dakota") ? "ND" :
	                                         (stateName.equals("Ohio") ? "OH" :
	                                          (stateName.equals("Oklahoma") ? "OK" : 
	                                           (stateName.equals("Oregon") ? "OR" :
	                                            (stateName.equals("Pennsylvania") ? "PA" : 
	                                             (stateName.equals("Rhode Island") ? "RI" :
	                                              (stateName.equals("South Carolina") ? "SC" :
	                                               (stateName.equals("South Dakota") ? "SD" :
	                                                (stateName.equals("Tennessee") ? "TN" :
	                                                 (stateName.equals("Texas") ? "TX" :
	                                                  (stateName.equals("Utah") ? "UT" :
	                                                   (stateName.equals("Vermont") ? "VT" :
	                                                    (stateName.equals("Virginia") ? "VA" :
	                                                     (stateName.equals("Washington") ? "WA" :
	                                                      (stateName.equals("West Virginia") ? "WV" :
	                                                       (stateName.equals("Wisconsin") ? "WI" :
	                                                        (stateName.equals("Wyoming") ? "WY" :
	                                                         (stateName.equals("American Samoa") ? "AS" :
	                                                          (stateName.equals("District of Columbia") ? "DC" :
	                                                           (stateName.equals("Federated States of Micronesia") ? "FM" :
	                                                            (stateName.equals("Guam") ? "GU" :
	                                                             (stateName.equals("Marshall Islands") ? "MH" :
	                                                              (stateName.equals("Northern Mariana Islands") ? "MP" :
	                                                               (stateName.equals("Palau") ? "PW" :
	                                                                (stateName.equals("Puerto Rico") ? "PR" :
	                                                                 (stateName.equals("Virgin Islands") ? "VI" : null
	                                                                 ))))))))))
	                                                                 ))))))))))
	                                                                 ))))))))))
	                                                                 ))))))))))
	                                                                 ))))))))))
	                                                                 ))))))));
		return code;
	}

    public static boolean isUrl(String content) {
        return content.toLowerCase().indexOf("http://") == 0;
    }
    /**
     * True only when the text starts with tel: in any letter case.
     */
    public static boolean isPhoneNumber(String content) {
        return content.toLowerCase().indexOf("tel:") == 0;
    }

    /**
     * Recognises a link to the app's processor URL whose request parameter decrypts to text
     * containing scanCoupon. The value is what follows the first request=, cut at the first &
     * after it, URL-decoded with the platform default charset and passed to
     * Encryptor.decryptToString.
     */
    public static boolean isCoupon(String content) {
        boolean result = false;
        
        // The processor URL must sit at index 0, so the link has to begin with it exactly.
        if (content.indexOf(SnappiiApplication.getInstance().getProcessorUrl()) == 0){
            if (content.indexOf("request=") > 0){
                String[] splits = content.split("request=");
                
                if (splits.length > 1){
                    String paramStr = splits[1];
                    
                    // Only an & after position 0 splits, dropping any query parameters that follow
                    // the value.
                    if (paramStr.indexOf("&") > 0) {
                        paramStr = paramStr.split("&")[0];
                    }
                    String decryptString = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                    // indexOf > 0 requires scanCoupon to appear after the first character of the
                    // decrypted text; text that begins with it does not count.
                    if (decryptString != null && decryptString.length() != 0 && decryptString.indexOf("scanCoupon") > 0) {
                        result = true;
                    }
                }
                
            }
        }

        return result;
    }
    
    /**
     * Shows a cancelable dialog with one button labelled from the okButton localization key; the
     * context must be able to host a dialog window, such as an activity.
     */
    public static void showAlertMessage(String message,Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message) 
               .setCancelable(true)
               .setPositiveButton(getLocalString("okButton"), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    public static boolean isEmailCorrect(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = p.matcher(email);
        return m.matches();
    }
    
    /**
     * Needs an active network that reports both connected and available; with no active network
     * the result is false.
     */
    public static boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) SnappiiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable());
    }
    
    /**
     * Pattern of the device's locale date format, falling back to MM/dd/yyyy if that format is not
     * a SimpleDateFormat.
     */
    public static String getDateFormat() {
        String dateFormatStr = DATE_FORMAT;
        try {
            SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(SnappiiApplication.getContext());
            dateFormatStr = dateFormat.toPattern();
        }
        catch (Exception ignore) {
        }
        return dateFormatStr;
    }
    public static String getTimeFormatForFormulas() {
        return TIME_FORMAT_FOR_FORMULAS;
    }

    /**
     * Pattern of the device's locale time format, which follows the device's 24-hour setting;
     * falls back to hh:mm a when the format is not a SimpleDateFormat.
     */
    public static String getTimeFormat() {
        String timeFormatStr = TIME_FORMAT;
        try {
            SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(SnappiiApplication.getContext());
            timeFormatStr = timeFormat.toPattern();
        }
        catch (Exception ignore) {
        }
        return timeFormatStr;
    }
    
    public static String getDateTimeFormatForFormulas() {
        return DATE_TIME_FORMAT_FOR_FORMULAS;
    }

    /**
     * Joins the device date and time patterns with one space; the constant fallback, used when
     * either is not a SimpleDateFormat, separates them with a comma and a space instead.
     */
    public static String getDateTimeFormat() {
        String dateTimeFormatStr = DATE_TIME_FORMAT;
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(SnappiiApplication.getContext());
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(SnappiiApplication.getContext());
        
        if(dateFormat instanceof SimpleDateFormat && timeFormat instanceof SimpleDateFormat){
            String datePattern = ((SimpleDateFormat)dateFormat).toPattern();
            String timePattern = ((SimpleDateFormat)timeFormat).toPattern();
            dateTimeFormatStr = datePattern + " " + timePattern;
        }
        
        return dateTimeFormatStr;
    }
    
    /**
     * Maps the enum to its date, time or datetime string via getDataFieldType before formatting.
     */
    public static String formatDateToLocalString(Date date, DataType dataFieldType) {
        return formatDateToLocalString(date, Utils.getDataFieldType(dataFieldType));
    }
    
    /**
     * Formats in the default zone with the device pattern picked by type: datetime and date get
     * their own patterns, and any other string, time included, uses the time pattern. The
     * constructor's pattern is always replaced by applyPattern.
     */
    public static String formatDateToLocalString(Date date, String dataFieldType) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        String value;
        
        if(dataFieldType.equals("datetime")){
            sdf.applyPattern(getDateTimeFormat());
            value = sdf.format(date);
        }
        else if(dataFieldType.equals("date")){
            sdf.applyPattern(getDateFormat());
            value = sdf.format(date);
        }
        else {
            sdf.applyPattern(getTimeFormat());
            value = sdf.format(date);
        }
        
        return value;
    }
    
    public static String formatDateToLocalStringForFormulas(Date date, DataType dataFieldType) {
        return formatDateToLocalStringForFormulas(date, Utils.getDataFieldType(dataFieldType));
    }
    
    /**
     * Chooses patterns the same way as formatDateToLocalString, from the device's date, time and
     * date-time formats.
     */
    public static String formatDateToLocalStringForFormulas(Date date, String dataFieldType) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        String value;
        
        if(dataFieldType.equals("datetime")){
            sdf.applyPattern(getDateTimeFormat());
            value = sdf.format(date);
        }
        else if(dataFieldType.equals("date")){
            sdf.applyPattern(getDateFormat());
            value = sdf.format(date);
        }
        else {
            sdf.applyPattern(getTimeFormat());
            value = sdf.format(date);
        }
        
        return value;
    }
    
    /**
     * Parses trimmed text with the caller's pattern in the default zone; text that is empty after
     * trimming gives null, as does unparseable text after an error is logged. A null dateString
     * throws.
     */
    public static Date localStringToDateWithFormat(String dateString, String format) {
        Date result = null;
        String trimmedDateString = dateString.trim();
        if (StringUtils.isNotEmpty(trimmedDateString)) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            sdf.applyPattern(format);
            try {
                result = sdf.parse(trimmedDateString);
            }
            catch (ParseException e) {
                Log.e(TAG, "localStringToDateWithFormat", e);
            }
        }
        return result;
    }
    /**
     * Parses device-locale text with the pattern matching the type, any type other than datetime
     * or date falling to the time pattern. Blank input logs a warning and returns null; a parse
     * failure logs and returns null. The parser is lenient by default and reads only as much text
     * as the pattern needs.
     */
    public static Date localStringToDate(String date, String dataFieldType) {
        Date value = null;
        
        if(StringUtils.isNotBlank(date)){
            SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            try {
                if(dataFieldType.equals("datetime")){
                    sdf.applyPattern(getDateTimeFormat());
                }
                else if(dataFieldType.equals("date")){
                    sdf.applyPattern(getDateFormat());
                }
                else {
                    sdf.applyPattern(getTimeFormat());
                }
                
                value = sdf.parse(date);
            }
            catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        else {
            Log.w(TAG, "Empty string date to parsing");
        }
        
        return value;
    }
    
    /**
     * Formats with the default locale's currency layout but an empty currency symbol and with
     * non-breaking spaces removed from the pattern, so in a US English locale 1234.5 becomes
     * 1,234.50.
     */
    public static String getCurrencyFromBigDecimal(BigDecimal bigDecimal) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols formatSymbols = formatter.getDecimalFormatSymbols();
        formatSymbols.setCurrencySymbol("");
        formatter.setDecimalFormatSymbols(formatSymbols);
        String pattern = formatter.toPattern().replaceAll("\u00A0", "");
        formatter.applyPattern(pattern);
        formatter.setParseBigDecimal(true);
        return formatter.format(bigDecimal);
    }
    
    /**
     * Reverses getCurrencyFromBigDecimal: symbol-free locale currency text is parsed as a
     * BigDecimal and returned in plain form, so 1,234.50 gives 1234.50 in a US English locale.
     * Unparseable text logs an error and returns an empty string.
     */
    public static String getBigDecimalFromCurrency(String currency) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols formatSymbols = formatter.getDecimalFormatSymbols();
        formatSymbols.setCurrencySymbol("");
        formatter.setDecimalFormatSymbols(formatSymbols);
        String pattern = formatter.toPattern().replaceAll("\u00A0", "");
        formatter.applyPattern(pattern);
        formatter.setParseBigDecimal(true);
        
        BigDecimal bigDecimal = null;
        try {
            bigDecimal = (BigDecimal) formatter.parse(currency);
        }
        catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        
        return bigDecimal == null ? "" : bigDecimal.toString();
    }
    
    /**
     * Rounds a decimal string to two places with HALF_UP and formats it as currency: 12.345
     * becomes 12.35. Text that is not a valid number, or null, logs and yields an empty string.
     */
    public static String convertBigDecimalToCurrency(String value) {
        BigDecimal bigDecimal = null;
        try {
            bigDecimal = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return bigDecimal == null ? "" : Utils.getCurrencyFromBigDecimal(bigDecimal);
    }
    
    /**
     * Parses in the default zone with the device pattern chosen by type, as localStringToDate
     * does; blank input and parse failures give null.
     */
    public static Date parseFormulaResult(String date, String dataFieldType) {
        Date value = null;

        if (StringUtils.isNotBlank(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            try {
                if (dataFieldType.equals("datetime")) {
                    sdf.applyPattern(getDateTimeFormat());
                }
                else if (dataFieldType.equals("date")) {
                    sdf.applyPattern(getDateFormat());
                }
                else {
                    sdf.applyPattern(getTimeFormat());
                }
                
                value = sdf.parse(date);
            }
            catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        else {
            Log.w(TAG, "Empty string date to parsing");
        }
        
        return value;
    }
	
	/**
	 * Parses device-locale text with the pattern for the type, then hands the Date to the Date
	 * overload for server formatting. A parse failure is logged and returns an empty string; a
	 * type other than date or datetime uses the time pattern.
	 */
	public static String formatLocalDateTimeToUTC(String fieldType, String txtValue) {

		String out = "";
		try {

			SimpleDateFormat sdf;
			if (fieldType.equals("date")) {
				sdf = new SimpleDateFormat(getDateFormat());
			} else if (fieldType.equals("datetime")) {
				sdf = new SimpleDateFormat(getDateTimeFormat());
			} else {
				sdf = new SimpleDateFormat(getTimeFormat());
			}

			Date date = sdf.parse(txtValue);
			out = formatLocalDateTimeToUTC(fieldType, date);

		} catch (ParseException exc) {
			Log.e(TAG, "Failed datetime parsing: " + txtValue, exc);
		}

		return out;
	}

	/**
	 * The enum overloads map DATE, TIME and anything else to date, time and datetime before
	 * delegating.
	 */
	public static String formatLocalDateTimeToUTC(DataType fieldType, Date date) {
		String type = getDataFieldType(fieldType);
		return formatLocalDateTimeToUTC(type, date);
	}

	public static String formatLocalDateTimeToUTC(DataType fieldType, String date) {
		String type = getDataFieldType(fieldType);
		return formatLocalDateTimeToUTC(type, date);
	}

	/**
	 * DATE maps to date, TIME to time and every other value to datetime; a null argument throws
	 * NullPointerException from the switch.
	 */
	public static String getDataFieldType(DataType fieldType) {
		String type;
		switch (fieldType){
			case DATE:
				type = "date";
				break;
			case TIME:
				type = "time";
				break;
			default:
				type = "datetime";
				break;
		}
		return type;
	}

	/**
	 * Writes the server form yyyy-MM-dd'T'HH:mm:ss.0000000Z. For datetime or any unlisted type the
	 * value keeps the device zone: 14:30:15 at offset -0500 gives a string ending
	 * T14:30:15.0000000-0500. Time and date take the branches below.
	 */
	public static String formatLocalDateTimeToUTC(String fieldType, Date date) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0000000Z");

		if ("time".equals(fieldType)) {

			// Today's date is set first so that the offset written by Z is the one in force today;
			// the output date is still the literal 0001-01-01, giving
			// 0001-01-01T14:30:15.0000000-0500 for the example above.
			Calendar now = Calendar.getInstance();
			cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
			cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

			outFormat = new SimpleDateFormat("0001-01-01'T'HH:mm:ss.0000000Z");

		} else if ("date".equals(fieldType)) {

			// The time of day is cleared, then both the calendar and the output format switch to
			// the first zone ID whose raw offset is zero, so the offset written is that zone's;
			// milliseconds are not cleared but never appear because the pattern prints literal
			// zeros.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			cal.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));

			outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
		}

		return outFormat.format(cal.getTime());
	}

	/**
	 * Parses the millisecond-precision server form in the default zone. A value on the placeholder
	 * day 0001-01-01 is first moved to today's date for parsing, then its year, month and day are
	 * set to 1970, January and 1, keeping the parsed time of day; other values are parsed
	 * unchanged. Failures propagate as ParseException.
	 */
	public static Date parseUTCStringDateForFormulas(String utcDateString) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern(Utils.DATE_TIME_FORMAT_FROM_GLOBAL_DATA_SOURCE);
		sdf.setTimeZone(TimeZone.getDefault());

		Date date;

		if (utcDateString.contains("0001-01-01")) {

			SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = shortDateFormat.format(Calendar.getInstance().getTime());
			String dTxtValue = utcDateString.replace("0001-01-01", dateString);

			Date newDate = sdf.parse(dTxtValue);

			Calendar cal = Calendar.getInstance();
			cal.setTime(newDate);

			cal.set(Calendar.YEAR, 1970);
			cal.set(Calendar.MONTH, Calendar.JANUARY);
			cal.set(Calendar.DAY_OF_MONTH, 1);

			date = cal.getTime();
		} else {
			date = sdf.parse(utcDateString);
		}

		return date;
	}

	/**
	 * Parses a server string with the seven-zero offset form and, if that fails, with the
	 * millisecond form. Any 0001-01-01 in the text first becomes today's date in the device zone.
	 * When both patterns fail, the error is logged and a new ParseException carrying the original
	 * text at offset 0 is thrown.
	 */
	public static Date parseUTCStringDate(String utcDateString, String dateType) throws ParseException {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
		simpleDateFormat.applyPattern(Utils.DATE_TIME_FORMAT_FROM_DATA_SOURCE);
		// Types other than date parse in the first zone ID with a zero raw offset, while date
		// values parse in the device zone; this matters for text without an offset, as under the
		// fallback pattern, because an offset parsed by Z takes precedence.
		if (!"date".equals(dateType)) {
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
		}

		SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = shortDateFormat.format(Calendar.getInstance().getTime());
		String dTxtValue = utcDateString.replace("0001-01-01", dateString);

		Date date;
		try {
			date = simpleDateFormat.parse(dTxtValue);
		} catch (ParseException exc) {
			simpleDateFormat.applyPattern(Utils.DATE_TIME_FORMAT_FROM_GLOBAL_DATA_SOURCE);
			try {
				date = simpleDateFormat.parse(dTxtValue);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
				throw new ParseException(utcDateString,0);
			}
		}

		return date;
	}

    /**
     * Parses the server form and returns a calendar set to UTC, so its fields read as UTC values.
     */
    public static Calendar parceUTCDateTime(String fieldType, String txtValue) {
		return parceDateTime(fieldType, txtValue, TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Same parsing as parceUTCDateTime, returning a calendar in the device's default zone.
	 */
	public static Calendar parceLocalDateTime(String fieldType, String txtValue) {
		return parceDateTime(fieldType, txtValue, null);
	}

	/**
	 * The formatter parses in its own default zone; timeZone only sets the zone of the returned
	 * calendar. For time, the part after a single T is parsed as HH:mm:ss.SSS, so
	 * 0001-01-01T14:30:15.000 reads as 14:30:15.000 on the epoch day. Returns null on a parse
	 * failure.
	 */
	private static Calendar parceDateTime(String fieldType, String txtValue, TimeZone timeZone) {
		try {

			Calendar instance;
			if (timeZone != null) {
				instance = Calendar.getInstance(timeZone);
			} else {
				instance = Calendar.getInstance();
			}

			SimpleDateFormat sdf = new SimpleDateFormat();
			if(!fieldType.equals("time")){
				sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.0000000Z");
			} else {
				sdf.applyPattern("HH:mm:ss.SSS");
				String[] strArr = txtValue.split("T");
				// Text with no T, or with more than one, is parsed whole.
				if (strArr.length == 2)
				{
					txtValue = strArr[1];
				}
			}

			instance.setTime(sdf.parse(txtValue));

			return instance;
		} catch (ParseException exc) {
			Log.e(TAG, "Failed datetime parsing: " + txtValue, exc);
		}
		return null;
    }

	/**
	 * Method allow to localize view's text using Java reflection
	 * @param item - base view
	 * @param controlId - ID of control to localize ( must have method setText(CharSequence text) )
	 * @param key - localized string ID
	 */
	public static View localizeView(View item, int controlId, String key) {
		View control = item.findViewById(controlId);
		try {
			// Looking setText up at runtime lets any view class with a public
			// setText(CharSequence) be localized; a missing id leaves control null, whose
			// NullPointerException is caught and logged, and null is returned.
			Class concreteClass = control.getClass();
			Method method = concreteClass.getMethod("setText", CharSequence.class);
			method.invoke(control, Utils.getLocalString(key));
		} catch (Exception exc) {
			Log.e(Utils.ERROR_TAG_LOCALIZE, exc.getMessage(), exc);
		}
		return control;
	}

    public static String replaceDeviceTags(String rawString) {
        return replaceDeviceTags(rawString, false);
    }

    public static String replaceDeviceTags(String rawString, boolean placeIntoQuotes) {
		// Every literal, case-sensitive TIMESTAMP becomes the current date and time in the default
		// locale's medium style; this happens even when no device tag is present.
		String result = rawString.replace("TIMESTAMP", SimpleDateFormat.getDateTimeInstance().format(new Date()));
		if (StringUtils.containsIgnoreCase(result, DEVICE_TAG_BEGIN)) {
			// Example: os=<DEVICE.PLATFORM> becomes os=android, or os="android" when
			// placeIntoQuotes is true.
			result = replaceAll(result, Utils.DEVICE_VERSION_PATTERN, Utils.deviceAndroidVersion, placeIntoQuotes);
			result = replaceAll(result, Utils.DEVICE_MODEL_PATTERN, Utils.deviceModel, placeIntoQuotes);
			result = replaceAll(result, Utils.DEVICE_LANGUAGE_PATTERN, Utils.deviceLanguage, placeIntoQuotes);
			result = replaceAll(result, Utils.DEVICE_ID_PATTERN, Utils.deviceId, placeIntoQuotes);
			result = replaceAll(result, Utils.DEVICE_PLATFORM_PATTERN, ANDROID_PLATFROM_VALUE, placeIntoQuotes);
		}
		return result;
	}

    public static String replaceSubscriptionTags(String rawString) {
        return replaceSubscriptionTags(rawString, false);
    }

    /**
     * Substitutes the current status string from getSubscriptionstatus, optionally wrapped in
     * double quotes.
     */
    public static String replaceSubscriptionTags(String rawString, boolean placeInQuotes) {
		return replaceAll(rawString, Utils.SUBSCRIPTION_STATUS_PATTERN, getSubscriptionstatus(), placeInQuotes);
	}

	/**
	 * Generates JSON string with current user information
	 * @return json string
	 */
	public static String getUserInfoInJSON() {
		UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
		// A missing user is replaced by an empty UserLoginInfo so the same keys are still written.
		if (userLoginInfo == null) {
			userLoginInfo = new UserLoginInfo();
		}
		// Produces a JavaScript-style object literal: keys are unquoted, and values sit in double
		// quotes and are inserted as they are.
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append(String.format("userId:\"%s\",", userLoginInfo.getId()));
		builder.append(String.format("userName:\"%s\",", userLoginInfo.getName()));
		builder.append(String.format("emailAddress:\"%s\",", userLoginInfo.getEmail()));
		// Decimal commas in coordinates become dots so the comma between them stays the only
		// separator: latitude 1,5 and longitude 2,25 give location:"1.5,2.25".
		builder.append(String.format("location:\"%s\",", String.format("%s,%s", userLoginInfo.getLatitude() .replace(",", "."),
				userLoginInfo.getLongitude().replace(",", "."))));
		builder.append(String.format("userType:\"%s\",", userLoginInfo.getUserType()));
		builder.append(String.format("memberId:\"%s\"}", userLoginInfo.getMemberId()));
		return builder.toString();
	}

	/**
	 * True when the package manager finds targetPackage; only NameNotFoundException is read as
	 * absence.
	 */
	public static boolean isPackageExists(String targetPackage) {
		PackageManager pm = SnappiiApplication.getContext().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * Returns 4 for tablets (diagonal of at least 6.5 inches), otherwise 3
	 */
	public static int getDeviceType() {
		DisplayMetrics metrics = SnappiiApplication.getContext().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;
		// Physical size is pixels divided by reported dots per inch: 1080x1920 at 440 dpi is about
		// 2.45 by 4.36 inches, a diagonal near 5.0, giving 3, while 1600x2560 at 320 dpi gives 5
		// by 8 inches, about 9.4, giving 4.
		float widthInches = width / widthDpi;
		float heightInches = height / heightDpi;
		double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		// Each measurement is stored as ACRA custom data so it accompanies later crash reports.
		ACRA.getErrorReporter().putCustomData("widthPixels", Integer.toString(width));
		ACRA.getErrorReporter().putCustomData("heightPixels", Integer.toString(height));
		ACRA.getErrorReporter().putCustomData("widthDpi", Float.toString(widthDpi));
		ACRA.getErrorReporter().putCustomData("heightDpi", Float.toString(heightDpi));
		ACRA.getErrorReporter().putCustomData("widthInches", Float.toString(widthInches));
		ACRA.getErrorReporter().putCustomData("heightInches", Float.toString(heightInches));
		ACRA.getErrorReporter().putCustomData("diagonalInches", Double.toString(diagonalInches));
		return diagonalInches >= 6.5 ? 4 : 3;
	}

	/**
	 * Tablet means a diagonal of 6.5 inches or more, as measured by getDeviceType.
	 */
	public static boolean isTablet() {
		return getDeviceType() == 4;
	}

	/**
	 * Saves bitmap as PNG into the given directory
	 */
	public static File saveBitmapToFile(String pathDir, String name, Bitmap bitmap) throws IOException {
		File imageFile = new File(pathDir, name);

		// An existing file of the same name is overwritten.
		FileOutputStream out = new FileOutputStream(imageFile);
		try {
			// PNG is lossless, so the quality value 90 has no effect; the boolean result of
			// compress is not checked.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.flush();
		} finally {
			// close runs in finally so the stream is released even when compress or flush throws;
			// that exception still reaches the caller.
			out.close();
		}

		return imageFile;
	}

	/**
	 * Converts dp to pixels depending on screen density
	 *
	 * @param context Context
	 * @param dp  dp
	 * @return pixels
	 */
	public static int getPixelsFromDp(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel: 3 dp at
		// density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * scale + 0.5f);
	}

	/**
	* Avoid NullPointerException
	* Return: string on non-null values, 'N/A' string for nulls
	* */
	public static String checkStringForNull(String arg) {
		// An empty string is returned unchanged; only null becomes N/A.
		return StringUtils.defaultString(arg, N_A_STRING);
	}

	public static void hideKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The input method is told to hide through the window token of v, so v must belong to the
		// window whose keyboard is shown.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		v.clearFocus();
	}

	public static void showKeyboard(View v) {
		// Focus is requested first because the input method is shown for the view that holds
		// focus.
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	public static Uri resIdToUri(Context context, int resId) {
		return Uri.parse("drawable://" + resId);
	}

	/**
	 * Returns {@code true} if given string is correct json
	 */
	public static boolean maybeJson(String text) {
		boolean result = true;
		try {
			// Gson parses leniently here, so besides objects and arrays some bare values pass too;
			// only a JsonSyntaxException counts as not JSON.
			new JsonParser().parse(text);
		} catch (JsonSyntaxException exc) {
			result = false;
		}
		return result;
	}

	/** Gets subscription status */
	public static String getSubscriptionstatus() {
		String status = "";

		// Maps each known status to the token used for <currentSubscription.status>; any other
		// value leaves an empty string.
		switch (PurchaseHelper.getSubscriptionStatus()) {
			case PURCHASED:
				status = "purchased";
				break;
			case CANCELED:
				status = "canceled";
				break;
			case REFUNDED:
				status = "refunded";
				break;
			case EXPIRED:
				status = "expired";
				break;
			case NOT_PURCHASED:
				status = "notPurchased";
				break;
		}

		return status;
	}

    /** Clears server filter values of all controls nested in the given control */
    public static void resetAllInnerServerFilters(String controlId) {
        Config config = SnappiiApplication.getConfig();
        // Does nothing when no config is loaded; otherwise the id must name an existing control,
        // because the helper below reads its children directly.
        if (config != null) {
            SnappiiButton control = config.getControlById(controlId);
            Utils.resetAllInnerServerFilters(control);
        }
    }

    /**
     * Walks the tree depth-first below control without touching control itself. Each child that is
     * a ServerFilteredControl has its filters cleared; a form child also has the children of every
     * control on each of its pages searched, and every child's own children are searched too.
     */
    private static void resetAllInnerServerFilters(SnappiiButton control) {
        List<SnappiiButton> controls = control.getControls();
        if (controls != null && !controls.isEmpty()) {
            for (SnappiiButton innerControl : controls) {
                if (innerControl instanceof ServerFilteredControl) {
                    ((ServerFilteredControl) innerControl).clearFilterValues();
                }
                if (innerControl instanceof UniversalFormControl) {
                    for (List<SnappiiButton> controlsInPage : innerControl.getPages()) {
                        for (SnappiiButton inner : controlsInPage) {
                            resetAllInnerServerFilters(inner);
                        }
                    }
                }
                resetAllInnerServerFilters(innerControl);
            }
        }
    }

    /**
     * The pattern is a regular expression, and String.replaceAll also reads $ and \ in the
     * replacement text as special characters.
     */
    private static String replaceAll(String string, String pattern, String replacement, boolean placeIntoQuotes) {
        if (placeIntoQuotes) {
            return string.replaceAll(pattern, "\"" + replacement + "\"");
        } else {
            return string.replaceAll(pattern, replacement);
        }
	}

	/**
	 * Runs external app, otherwise opens its settings or market page
	 *
	 * @param context      Context
	 * @param appName      Name of External App
	 * @param startAppIntent Application's Intent
	 */
	public static void runExternalApp(Context context, String appName, Intent startAppIntent) {
		String packageName = startAppIntent.getPackage();
		PackageManager pm = context.getPackageManager();
		try {
			boolean isAppEnabled = pm.getApplicationInfo(packageName, 0).enabled;
			if (isAppEnabled) {
				context.startActivity(startAppIntent);
			} else {
				Toast.makeText(context, "You must enable \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
				Uri applicationPackageUri = Uri.parse("package:" + packageName);
				Intent appInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, applicationPackageUri);
				if (appInfoIntent.resolveActivity(pm) != null) {
					context.startActivity(appInfoIntent);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(context, "You must install \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
			Uri marketUri = Uri.parse("market://details?id=" + packageName);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			if (marketIntent.resolveActivity(pm) != null) {
				context.startActivity(marketIntent);
			}
		}
	}

	/**
	 * Uses camera2 and returns the id of the first camera reporting LENS_FACING_FRONT, or null
	 * when none does or the camera service throws CameraAccessException.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String findFrontFacingCameraLollopop(Context context) {
		String frontFacingCameraId = null;
		CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			String[] cameraIds = cm.getCameraIdList();
			for (String camId : cameraIds) {
				CameraCharacteristics characteristics = cm.getCameraCharacteristics(camId);
				int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
					frontFacingCameraId = camId;
					break;
				}
			}
		} catch (CameraAccessException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return frontFacingCameraId;
	}

	/**
	 * Legacy Camera API: returns the index of the first front-facing camera as a string, such as
	 * 1, or null when there is none.
	 */
	private static String findFrontFacingCameraJB(Context context) {
		String id = null;
		int camerasCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < camerasCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				id = String.valueOf(i);
				break;
			}
		}
		return id;
	}

	public static String findFrontFacingCamera(Context context) {
        // Picks camera2 on Lollipop and later and the legacy API below it; the first yields
        // camera2 ids, the second legacy camera indices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return findFrontFacingCameraLollopop(context);
		} else {
			return findFrontFacingCameraJB(context);
		}
	}

	public static boolean hasFrontCamera(Context context) {
        // True when the chosen lookup found a front camera.
        String id = Utils.findFrontFacingCamera(context);
        return (id != null);
	}

	/**
	 * Counter: next returns the current value and then increments it, so a seed of 5 yields 5, 6,
	 * 7; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public static class Sequence {
		private int current;

		public Sequence(int seed) {
			this.current = seed;
		}

		public int next() {
			return (this.current++);
		}
	}
}
