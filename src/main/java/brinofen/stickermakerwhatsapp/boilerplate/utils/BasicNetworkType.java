/*
 * Reads the active connection through ConnectivityManager and maps it to a coarse category. WiFi
 * maps to WIFI, and mobile networks map to a generation based on the subtype. Only GSM_4 and WIFI
 * count as high speed. isConnectedToInternet checks the mobile and WiFi networks separately and
 * records its answer in a static flag.
 */
package brinofen.stickermakerwhatsapp.boilerplate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

public enum BasicNetworkType {

    GSM_2,
    GSM_3, GSM_4, WIFI, OTHER, NONE;

    /**
     * Holds the result of the last isConnectedToInternet call. It is false before any call, and
     * nothing else updates it.
     */
    public static boolean _isConnectedToInternet = false;

    @Override
    public String toString() {
        // Constant names are already upper case, so this returns name() unchanged. Locale.ENGLISH
        // keeps the conversion from depending on the device locale.
        return name().toUpperCase(Locale.ENGLISH);
    }


    public static boolean isConnectedToHighSpeedInternet(Context con) {

        BasicNetworkType type = getCurrentNetworkType(con);
        if (type == GSM_4 || type == WIFI)
            return true;
        return false;
    }

    public static BasicNetworkType getCurrentNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // NONE means there is no usable connection. OTHER, returned below, means connected but not
        // recognised, for example a non-mobile, non-WiFi type or a mobile subtype not listed here.
        if (activeNetInfo == null || !activeNetInfo.isConnected()) {
            return BasicNetworkType.NONE;
        }
        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return WIFI;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (activeNetInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return BasicNetworkType.GSM_2;


                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return BasicNetworkType.GSM_3;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return BasicNetworkType.GSM_4;

                default:
                    return OTHER;
            }
        }
        return OTHER;
    }

    // CHECKING INTERNET AVAILABLE
    public static boolean isConnectedToInternet(Context context) {

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getNetworkInfo can return null on a device without that kind of network, so both results
        // are null-checked.
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // isConnectedOrConnecting also counts a connection still being set up.
        // getCurrentNetworkType requires isConnected, so the two methods can disagree during that
        // time.
        boolean dataAvaliable = (mMobile != null && mMobile.isConnectedOrConnecting());

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean wifiAvaliable = (mWifi != null && mWifi.isConnectedOrConnecting());

        if (!(dataAvaliable || wifiAvaliable)) {
            _isConnectedToInternet = false;
            return false;
        }
        _isConnectedToInternet = true;
        return true;
    }

}
