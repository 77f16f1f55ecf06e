/*
 * Answers questions about the device's active network through the system ConnectivityManager:
 * whether it is connected, whether it is Wi-Fi, and whether it is fast. Wi-Fi always counts as
 * fast, and mobile links are judged by their subtype. Each public check fetches the active
 * NetworkInfo afresh and treats a null one as no connection. isConnectedFast and isWifiConnection
 * classify the link only once it reports connected. isConnected can also open the system settings
 * screen when no connection is found.
 */
package zallatia.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class Connectivity
{
    /**
     * Subtype values used as case labels in isMobileConnectionFast alongside the TelephonyManager
     * constants.
     */
    public static final int NETWORK_TYPE_EVDO_B = 12;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_EHRPD = 14;
    public static final int NETWORK_TYPE_HSPAP = 15;

    public static boolean isConnected(Context context)
    {
        return isConnected(context, false);
    }

    public static boolean isConnected(Context context, boolean showConnectionSystemDialog)
    {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        // Null means there is no active network; every check below then returns false.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null)
        {
            // A non-null NetworkInfo can still report false here, so the result depends on
            // isConnected rather than on the null check alone.
            result = ni.isConnected();
            Logger.logMessage(Logger.LogType.Debug, "Połączenie z siecią aktywne.");
        }
        else
        {
            Logger.logMessage(Logger.LogType.Debug, "Połączenie z siecią nieaktywne.");
        }

        // The settings screen is opened only when the caller asked for it and the check failed, so
        // a connected device never sees it.
        if (!result && showConnectionSystemDialog)
        {
            showSystemConnectionDialog(context);
        }

        return result;
    }

    public static boolean isConnectedFast(Context context)
    {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null)
        {
            boolean isConnected = ni.isConnected();
            if (isConnected)
            {
                result = isConnectionFast(ni);
            }
        }

        return result;
    }

    /**
     * Only Wi-Fi and mobile types can yield true; any other type, such as Ethernet, falls through
     * the switch and stays false.
     */
    private static boolean isConnectionFast(NetworkInfo ni)
    {
        boolean result = false;
        int type = ni.getType();
        int subType = ni.getSubtype();

        switch (type)
        {
            case ConnectivityManager.TYPE_WIFI:
                result = true;
                Logger.logMessage(Logger.LogType.Debug, "Połączenie z siecią wifi.");
                break;
            case ConnectivityManager.TYPE_MOBILE:
                result = isMobileConnectionFast(subType);
                Logger.logMessage(Logger.LogType.Debug, "Połączenie z siecią mobilną: " + ni.getSubtypeName());
                break;
        }

        return result;
    }

    /**
     * Maps a mobile subtype to a speed verdict, e.g. EDGE gives false and LTE gives true; any
     * subtype not listed, including unknown ones, keeps the initial false.
     */
    private static boolean isMobileConnectionFast(int subType)
    {
        boolean result = false;

        switch (subType)
        {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = true;
                break;
            case NETWORK_TYPE_EVDO_B:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = false;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = true;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = false;
                break;
            case NETWORK_TYPE_EHRPD:
                result = true;
                break;
            case NETWORK_TYPE_LTE:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Unlike isConnectionFast, this accepts Wi-Fi only; a fast mobile link still returns false.
     */
    private static boolean isWifi(NetworkInfo ni)
    {
        boolean result = false;
        int type = ni.getType();

        switch (type)
        {
            case ConnectivityManager.TYPE_WIFI:
                result = true;
                Logger.logMessage(Logger.LogType.Debug, "Połączenie z siecią wifi.");
                break;
        }

        return result;
    }

    /**
     * Returns true only for an active, connected Wi-Fi network; false when there is no network, it
     * is not connected, or it is not Wi-Fi.
     */
    public static boolean isWifiConnection(Context context)
    {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null)
        {
            boolean isConnected = ni.isConnected();
            if (isConnected)
            {
                result = isWifi(ni);
            }
        }

        return result;
    }

    /**
     * Opens the general system settings screen, not a dedicated network page, leaving the user to
     * pick the connection setting.
     */
    private static void showSystemConnectionDialog(Context context)
    {
        context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }
}
