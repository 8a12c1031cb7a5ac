/*
 * Checks the SLocalM parameter store on a Robolectric application. Values set through one instance
 * are read by a fresh one. getParams fills a general map, with a default publisher id when none is
 * stored. getAdsParams copies only ad parameters and leaves a caller's entry in place once the
 * stored value is cleared.
 */
package com.obletia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obletia.connection.cconst.CParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SLocalMTest {

    @Test
    public void storesClearsAndFillsMaps() {
        // A store built on a new application has no publisher id yet.
        SLocalM store = new SLocalM(RuntimeEnvironment.getApplication());
        assertTrue(store.isEmpty(CParams.PUB_ID));

        // An empty PUB_ID falls back to the default publisher id
        Map<Object, String> params = store.getParams(new HashMap<Object, String>());
        assertEquals(SConst.DP.toString(), params.get(CParams.PUB_ID));
        assertFalse(params.containsKey(CParams.AD_ID));

        store.setParam(CParams.PUB_ID, "pub-7");
        store.setParam(CParams.AD_ID, "ad-3");
        // A second instance reads the value, so setParam keeps it beyond the instance that wrote
        // it.
        assertEquals("pub-7", new SLocalM(RuntimeEnvironment.getApplication()).getParam(CParams.PUB_ID));
        assertEquals("pub-7", store.getParams(new HashMap<Object, String>()).get(CParams.PUB_ID));
        Map<CParams, String> ads = store.getAdsParams(new HashMap<CParams, String>());
        assertEquals("ad-3", ads.get(CParams.AD_ID));
        // The ad map leaves out PUB_ID even though it is set.
        assertFalse(ads.containsKey(CParams.PUB_ID));

        // A cleared ad parameter is left out of the map and keeps the caller's entry
        store.clearMem(CParams.AD_ID);
        assertTrue(store.isEmpty(CParams.AD_ID));
        Map<CParams, String> kept = new HashMap<CParams, String>();
        kept.put(CParams.AD_ID, "caller");
        assertEquals("caller", store.getAdsParams(kept).get(CParams.AD_ID));
        // An unknown key returns the supplied default.
        assertEquals("fallback", store.getParam("missing", "fallback"));
    }
}
