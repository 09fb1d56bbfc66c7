/*
 * Gathers device, network, location and app-manifest facts for the SDK, and each getter catches
 * its own failures and returns null instead of throwing. Four static fields, filled through the
 * setters by MobileProbe.init, hold caller-supplied tags and identifiers that getPhoneProfile and
 * ConfigStore read later. getPhoneProfile packs build, telephony, Wi-Fi and screen data into a
 * fixed-position JSON array, passing identifiers, the phone number and the MAC address through
 * rsaEncrypt first. Several methods read SdkState.context instead of their argument, so that
 * context must be set before they run.
 */
package com.talrezo.mobile.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Cipher;

import org.json.JSONArray;

final class DeviceInfo {

    /**
     * Shared static state with no locking; each field stays null until its setter runs.
     */
    private static String userTag;
    private static String channelTag;
    private static String deviceIdentifier;
    private static String accountIdentifier;

    /**
     * Returns null when READ_PHONE_STATE is denied or any step throws; otherwise returns the text
     * of a JSON array whose meaning is by position, so inserting or reordering entries shifts
     * every later field for whoever decodes it.
     */
    public static String getPhoneProfile(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.checkPermission(
                    Manifest.permission.READ_PHONE_STATE,
                    context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                Log.e("CNZZ", "Don't have permission to read phone state!");
                return null;
            }

            JSONArray columns = new JSONArray();
            columns.put(android.os.Build.BOARD);
            // The tags are put as supplied through the setters and may be null.
            columns.put(userTag);
            columns.put(android.os.Build.DEVICE);
            columns.put(android.os.Build.DISPLAY);
            columns.put(android.os.Build.MANUFACTURER);
            columns.put(channelTag);
            columns.put(android.os.Build.PRODUCT);
            columns.put(android.os.Build.VERSION.SDK);
            columns.put(android.os.Build.VERSION.RELEASE);

            // The permission was checked above, and the telephony getters below rely on it.
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Each rsaEncrypt slot holds Base64 text, or null when the input is null or encryption
            // fails.
            columns.put(rsaEncrypt(deviceIdentifier));
            columns.put(rsaEncrypt(accountIdentifier));

            String phoneNumber = telephonyManager.getLine1Number();
            columns.put(rsaEncrypt(phoneNumber));

            String phonePrefix = null;
            // Keeps the first seven characters in plain text, so an eleven-character number yields
            // characters 0 to 6; shorter or null numbers give null.
            if ((phoneNumber != null) && (phoneNumber.length() >= 7)) {
                phonePrefix = phoneNumber.substring(0, 7);
            }
            columns.put(phonePrefix);
            // Network and phone types go in as the integer constants TelephonyManager returns, not
            // as names.
            columns.put(telephonyManager.getNetworkType());
            columns.put(telephonyManager.getPhoneType());
            columns.put(telephonyManager.getNetworkOperatorName());
            columns.put(telephonyManager.getDeviceSoftwareVersion());
            columns.put(telephonyManager.getSimOperatorName());
            columns.put(telephonyManager.getSimSerialNumber());
            // A fixed null placeholder keeps every later position where readers expect it.
            columns.put(null);
            columns.put(rsaEncrypt(getMacAddress(context)));

            // Screen size and the constant platform label follow, and the array ends with an empty
            // nested array.
            columns.put(getScreenSize(context));

            columns.put("Android");
            columns.put(new JSONArray());

            return columns.toString();
        } catch (Exception e) {
            Log.d("CNZZ", "Fail to get phone profile!");
        }
        return null;
    }

    /**
     * Unlike getPhoneProfile, this does not check the permission; a refusal or any other failure
     * is caught and returns null.
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts with an embedded RSA public key in X.509 form and returns Base64 without line
     * breaks. Null input, or any failure, gives null. With PKCS#1 padding the input can be at most
     * the key length in bytes minus 11, so longer text throws and also yields null.
     */
    private static String rsaEncrypt(String source) {
        if (source == null) {
            return null;
        }

        try {
            String encodedKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCIi0pJ0xVuOODeRZ8pmGT3KdVB34b8mfgCY6UbjdmY88o+D+X+8H2Sr8r0g+uWFJKi0w5kc8nOfkYK4ku0N78blTGZeaXtivel3+77+EOWn6Uf7yhhrUESQ0zRDBapk0cgkO0BwbgS/f7ghfzNkm0wR9IsgNCnW7Y+kGhHq05gkwIDAQAB";

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(
                    Base64.decode(encodedKey, Base64.NO_WRAP));
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            // "RSA" alone takes the provider's default padding, which is none on some platforms, so
            // PKCS#1 padding is named.
            String transformation = keyFactory.getAlgorithm() + "/ECB/PKCS1Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // getBytes uses the platform default charset, so the encrypted bytes depend on it.
            return Base64.encodeToString(
                    cipher.doFinal(source.getBytes()) , Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns only the value passed to setDeviceIdentifier, not anything read from the device; it
     * is null until set.
     */
    public static String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public static String getAccountIdentifier() {
        return accountIdentifier;
    }
    
    public static void setUserTag(String userTag) {
        DeviceInfo.userTag = userTag;
    }
    
    public static void setChannelTag(String channelTag) {
        DeviceInfo.channelTag = channelTag;
    }

    /**
     * Setters only store the value; nothing is validated or persisted here.
     */
    public static void setDeviceIdentifier(String deviceIdentifier) {
        DeviceInfo.deviceIdentifier = deviceIdentifier;
    }

    public static void setAccountIdentifier(String accountIdentifier) {
        DeviceInfo.accountIdentifier = accountIdentifier;
    }

    /**
     * Builds width then height joined by an X, for example 1080X1920, taken in the current
     * orientation; any failure gives null.
     */
    private static String getScreenSize(Context context) {
        try {

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager winManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            winManager.getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels + "X" + dm.heightPixels;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getScreenOrientation(Context context) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager winMan = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            winMan.getDefaultDisplay().getMetrics(dm);

            // The test is >=, so a square display counts as landscape "L"; a failure falls through
            // to null.
            if (dm.widthPixels >= dm.heightPixels) {
                return "L";
            } else {
                return "P";
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Checks ACCESS_NETWORK_STATE against SdkState.context but queries the passed context. Returns
     * the type names of connected networks joined by commas, for example WIFI,MOBILE. Returns null
     * when permission is missing, none are connected or anything throws.
     */
    public static String getConnectedNetworks(Context context) {
        try {
            int permission = SdkState.context.getPackageManager().checkPermission(
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    SdkState.context.getPackageName());

            if (permission == PackageManager.PERMISSION_DENIED) {
                Log.d("CNZZ", "Don't have permission to access network state!");
                return null;
            }

            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo[] info = manager.getAllNetworkInfo();

            StringBuilder stringBuilder = new StringBuilder();
            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    stringBuilder.append(networkInfo.getTypeName()).append(",");
                }
            }

            if (stringBuilder.length() == 0) {
                return null;
            }

            // Removes the trailing comma the loop leaves after the last name.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            return stringBuilder.toString();

        } catch (Exception e) {
        }

        return null;
    }

    public static String getTrafficBytes() {
        try {
            // Bytes received and sent under this app's uid, joined as "rx,tx"; TrafficStats gives
            // -1 (UNSUPPORTED) where per-uid counting is unavailable.
            long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            return rx + "," + tx;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getLastLocation() {
        try {
            Context context = SdkState.context;
            PackageManager packageManager = context.getPackageManager();

            // Gives up only when both coarse and fine location are denied; either permission is
            // enough to continue.
            if ((packageManager.checkPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    context.getPackageName()) == PackageManager.PERMISSION_DENIED)
                    && (packageManager.checkPermission(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            context.getPackageName()) == PackageManager.PERMISSION_DENIED)) {
                Log.e("CNZZ", "Don't have permission to read location!");

                return null;
            }

            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);

            // Passing true limits the choice to enabled providers; no such provider, or no cached
            // fix, returns null without requesting a new location.
            String provider = locationManager.getBestProvider(criteria, true);
            if (provider == null) {
                return null;
            }
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                return null;
            }

            // Latitude and longitude in decimal degrees, joined by a comma.
            return location.getLatitude() + "," + location.getLongitude();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the app key from the application's manifest meta-data; a missing key gives null, and a
     * missing meta-data bundle throws, is logged and also ends in null.
     */
    public static String getAppKey() {
        try {
            PackageManager packageManager = SdkState.context
                    .getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    SdkState.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("HUAN_APP_KEY");
        } catch (Exception e) {
            Log.d("CNZZ", "Fail to get app key!");
        }
        return null;
    }

    public static String getAppVersion() {
        String version = null;
        try {
            PackageManager packageManager = SdkState.context
                    .getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    SdkState.context.getPackageName(), 0);
            // May be null if the manifest sets no versionName, and it also stays null when the
            // package lookup fails.
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("CNZZ", "Fail to get app version!");
        }
        return version;
    }

    public static String getChannelId() {
        try {
            PackageManager packageManager = SdkState.context
                    .getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    SdkState.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // toString lets a numeric meta-data value come back as text; a missing key throws and
            // is caught, returning null.
            return appInfo.metaData.get("HUAN_CHANNEL_ID").toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns whatever the Wi-Fi connection info reports, or null if the service or the call
     * fails.
     */
    private static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the default time zone's raw offset in whole hours, ignoring daylight saving. Integer
     * division truncates toward zero, so +5:30 gives 5 and -3:30 gives -3. Any failure gives null.
     */
    public static Integer getTimeZoneOffset(Context context) {
        try {
            Configuration configuration = new Configuration();
            Settings.System.getConfiguration(context.getContentResolver(),
                    configuration);
            Calendar calendar = Calendar.getInstance(configuration.locale);
            if (calendar == null)
                return null;

            TimeZone timeZone = calendar.getTimeZone();
            if (timeZone == null) {
                return null;
            }
            return timeZone.getRawOffset() / 3600000;
        } catch (Exception e) {
        }

        return null;
    }
}
