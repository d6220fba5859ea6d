package com.eltenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ElteNixTest {

    @Test
    public void customEventReachesTheServer() throws Exception {
        StandInServer server = Sdk.init();
        ElteNix.customEvent("opened_shop");
        Sdk.sendAndWait(Sdk.DEVICE, 1);
        JSONObject event = (JSONObject) Sdk.events(Sdk.DEVICE, "ce").get(0);
        assertEquals("opened_shop", event.getString("name"));
    }
}
