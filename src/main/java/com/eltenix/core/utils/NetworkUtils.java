package com.eltenix.core.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkUtils {

	/**
	 * Returns the MAC address of the current Wi-Fi connection.
	 *
	 * @param context Application's context.
	 */
    public static String getMacAddress(Context context) {
        String macAddress = "";

        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            macAddress = wimanager.getConnectionInfo().getMacAddress();

            if(macAddress == null) {
                macAddress = "";
            }
        }
        return macAddress;
    }

    /**
	 * Returns the unique device ID, for example, the IMEI for GSM and the MEID or ESN for CDMA phones.
	 *
	 * @param context Application's context.
	 */
    public static String getIMEI(Context context) {
        String deviceId = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
	 * Returns the operator name in the registered network.
	 *
	 * @param context Application's context.
	 */
    public static String getCarrierName(Context context) {
        String strCarrier = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            strCarrier = manager.getNetworkOperatorName();
        }
        return strCarrier;
    }

    /**
     * Returns the MCC and MNC of the registered operator as a number.
     *
     * @param context Application's context.
     */
    public static int getNetworkOperator(Context context) {
        int networkOperator = 0;
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                networkOperator = Integer.parseInt(manager.getNetworkOperator());
            } catch (Exception ex) {}
        }
        return networkOperator;
    }
}
