/*
 * Tests the file helpers in IOUtils, the permission checks in NetworkUtils and SHA.calculate256,
 * all against the Robolectric application.
 */
package com.eltenix.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.utils.security.SHA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storagesAndStringsRoundTripThroughPrivateFiles() throws Exception {
        // The saved reply's version and tr exclusion survive a save and load with the flag true.
        JSONObject reply = new JSONObject().put("configVersion", "3").put("excludeMetrics", new JSONArray().put("tr"));
        IOUtils.saveStorage(app, new NetworkStorage(reply), NetworkStorage.NAME, true);
        NetworkStorage loaded = IOUtils.loadStorage(app, NetworkStorage.class, NetworkStorage.NAME, true);
        assertEquals("3", loaded.getConfigVersion());
        assertFalse(loaded.maySendMetric(new Metric("Tutorial", "tr")));

        // A save with the flag false leaves unchanged what a load with it true reads.
        IOUtils.saveStorage(app, new NetworkStorage(), NetworkStorage.NAME, false);
        assertEquals("3", IOUtils.loadStorage(app, NetworkStorage.class, NetworkStorage.NAME, true).getConfigVersion());
        IOUtils.deleteStorage(app, NetworkStorage.NAME);
        assertFalse(IOUtils.isStorageExist(app, NetworkStorage.NAME));
        // With no file, a load returns null when the flag is false and a default NetworkStorage
        // with send count 10 when it is true.
        assertNull(IOUtils.loadStorage(app, NetworkStorage.class, NetworkStorage.NAME, false));
        assertEquals(10, IOUtils.loadStorage(app, NetworkStorage.class, NetworkStorage.NAME, true).getSendCount());

        IOUtils.saveString(app, "note", "kept");
        // saveString writes into the app's private files directory, where getFileStreamPath finds
        // it.
        assertEquals("kept", IOUtils.loadString(app.getFileStreamPath("note")));
    }

    @Test
    public void networkInfoNeedsItsPermissions() {
        // Values are set on the shadows first, so an empty result below comes from the missing
        // permissions, not from missing data.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setNetworkOperator("25001");
        shadowOf(telephony).setDeviceId("imei-1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // Without ACCESS_WIFI_STATE and READ_PHONE_STATE each getter falls back to an empty
        // string, or to 0 for the operator.
        assertEquals("", NetworkUtils.getMacAddress(app));
        assertEquals("", NetworkUtils.getIMEI(app));
        assertEquals("", NetworkUtils.getCarrierName(app));
        assertEquals(0, NetworkUtils.getNetworkOperator(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
        assertEquals("02:00:00:00:00:01", NetworkUtils.getMacAddress(app));
        assertEquals("imei-1", NetworkUtils.getIMEI(app));
        assertEquals("Carrier", NetworkUtils.getCarrierName(app));
        // The operator string 25001 comes back parsed to an int.
        assertEquals(25001, NetworkUtils.getNetworkOperator(app));
    }

    @Test
    public void sha256IsLowerCaseHex() {
        // The expected value is the lower-case hex SHA-256 digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SHA.calculate256("abc"));
    }
}
