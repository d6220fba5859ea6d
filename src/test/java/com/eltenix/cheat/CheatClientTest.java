/*
 * Robolectric tests of CheatClient against the server object that Sdk.init or Sdk.fresh returns.
 * They cover payment receipts signed with a freshly generated RSA key, the mapping of the server's
 * status codes, clock checks against the server's time and a saved time, the install source and
 * the kept device id. Asynchronous calls report into an AtomicReference that Sdk.idleUntil waits
 * on. Where a test must set up files, the installer or the server clock before the SDK starts, it
 * calls Sdk.fresh, does the setup, then calls Sdk.start.
 */
package com.eltenix.cheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.eltenix.cheat.consts.TimeStatus;
import com.eltenix.cheat.consts.VerifyStatus;
import com.eltenix.cheat.utils.ElteNixUdidC;
import com.eltenix.cheat.utils.TimeManager;
import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CheatClientTest {

    private static final String RECEIPT = "{\"orderId\":\"GPA.1234\",\"productId\":\"gems\"}";

    @Test
    public void receiptsAreVerifiedByTheServer() throws Exception {
        StandInServer server = Sdk.init();
        // The test signs the receipt itself with SHA1withRSA and passes the public key as Base64
        // of its X.509 encoding, so verifyPayment checks against a key made for this run only.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(RECEIPT.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        CheatClient cheat = CheatClient.getInstance();

        assertEquals(VerifyStatus.Valid, cheat.verifyPayment(RECEIPT, signature, publicKey));
        // The order id is changed after signing, so the signature no longer matches and the
        // receipt must be Invalid.
        assertEquals(VerifyStatus.Invalid, cheat.verifyPayment(RECEIPT.replace("1234", "9999"), signature, publicKey));
        AtomicReference<VerifyStatus> heard = new AtomicReference<>();
        // The callback form of verifyPayment, awaited by idleUntil until a status arrives.
        cheat.verifyPayment(RECEIPT, signature, publicKey, heard::set);
        Sdk.idleUntil(() -> heard.get() != null);
        assertEquals(VerifyStatus.Valid, heard.get());

        server.stop();
        // With the server stopped, the same valid receipt yields InternalError, so verification
        // needs the server.
        assertEquals(VerifyStatus.InternalError, cheat.verifyPayment(RECEIPT, signature, publicKey));
    }

    @Test
    public void verifyStatusFollowsTheServersCode() throws Exception {
        VerifyStatus[] expected = {VerifyStatus.Valid, VerifyStatus.Invalid, VerifyStatus.ServerError, VerifyStatus.InternalError};
        // Statuses 0 to 3 map in order to Valid, Invalid, ServerError and InternalError; a reply
        // with no status falls back to InternalError.
        for (int status = 0; status < 4; status++) {
            assertEquals(expected[status], CheatClient.getInstance().getVerifyByStatus(new JSONObject().put("status", status)));
        }
        assertEquals(VerifyStatus.InternalError, CheatClient.getInstance().getVerifyByStatus(new JSONObject()));
    }

    /**
     * Starts verifyTime and waits for its callback, returning the status it reported.
     */
    private static TimeStatus verifyTime() {
        AtomicReference<TimeStatus> heard = new AtomicReference<>();
        CheatClient.getInstance().verifyTime(heard::set);
        Sdk.idleUntil(() -> heard.get() != null);
        return heard.get();
    }

    @Test
    public void clockNearTheServersIsValid() throws Exception {
        Sdk.init();
        assertEquals(TimeStatus.Valid, verifyTime());
        // TimeManager keeps the last status, so it matches what the callback got.
        assertEquals(TimeStatus.Valid, TimeManager.getInstance().getTimeStatus());
        // Two hours on, the time fetched then is two hours old, and the clock is still right.
        java.lang.reflect.Field fetched = TimeManager.class.getDeclaredField("serverTimestamp");
        fetched.setAccessible(true);
        // Reflection is needed because the field is private; the value is in seconds, the same
        // unit as the 7200 in the cases below.
        fetched.setLong(TimeManager.getInstance(), fetched.getLong(TimeManager.getInstance()) - 7200);
        assertEquals(TimeStatus.Valid, verifyTime());
    }

    @Test
    public void clockAheadOfOrBehindTheServerOrTheSavedTimeIsCaught() throws Exception {
        // Each case holds a server clock offset in seconds, a saved time or null, and the expected
        // status. An offset of -7200 gives Forward and +7200 gives Rewind. At offset 0, a saved
        // "timed" value two hours ahead of now still gives Rewind.
        Object[][] cases = {{-7200L, null, TimeStatus.Forward}, {7200L, null, TimeStatus.Rewind},
                {0L, String.valueOf(System.currentTimeMillis() / 1000 + 7200), TimeStatus.Rewind}};
        for (Object[] each : cases) {
            // A fresh SDK per case, so the offset and the saved file are in place before start
            // reads them.
            StandInServer server = Sdk.fresh();
            server.clockOffset = (Long) each[0];
            if (each[1] != null) IOUtils.saveString(Sdk.app(), "timed", (String) each[1]);
            Sdk.start();
            assertEquals(each[2], verifyTime());
        }
    }

    @Test
    public void installSourceNeedsTheSdk() throws Exception {
        Sdk.fresh();
        // Before start, getInstallSource returns null and logs CoreLog's not-initialized message
        // under the ElteNix tag.
        assertNull(CheatClient.getInstance().getInstallSource());
        assertTrue(ShadowLog.getLogsForTag("ElteNix").get(0).msg.contains("not initialized"));
        // Robolectric's package manager lets the test set the installer, which getInstallSource
        // reports once the SDK is started.
        Sdk.app().getPackageManager().setInstallerPackageName(Sdk.app().getPackageName(), "com.android.vending");
        Sdk.start();
        assertEquals("com.android.vending", CheatClient.getInstance().getInstallSource());
        assertTrue(CheatClient.getInstance().isCoreExist());
    }

    @Test
    public void deviceIdIsKeptAndTakenFromAnotherAppWhereReadable() throws Exception {
        File local = Sdk.app().getFileStreamPath("store_for_udid");
        String dataDir = Sdk.app().getApplicationInfo().dataDir;
        File otherData = Files.createTempDirectory("other").toFile();
        // Copies the path of this app's store_for_udid file, relative to its data dir, under the
        // other app's data dir, where a read through that app's dataDir finds it.
        File other = new File(otherData, local.getCanonicalPath().substring(dataDir.length()));
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), "shared-id".getBytes());
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.other.game";
        otherApp.applicationInfo = new ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        otherApp.applicationInfo.dataDir = otherData.getPath();
        // Registering the other app in the package manager makes its dataDir visible to
        // getCustomUDID.
        shadowOf(Sdk.app().getPackageManager()).installPackage(otherApp);

        // With no local file yet, the id comes from the other app's copy.
        assertEquals("shared-id", ElteNixUdidC.getCustomUDID(Sdk.app()));
        other.delete();
        // The same id comes back after the other app's file is deleted, and store_for_udid now
        // exists locally, so the first call kept the id here.
        assertEquals("shared-id", ElteNixUdidC.getCustomUDID(Sdk.app()));
        assertTrue(local.exists());
    }
}
