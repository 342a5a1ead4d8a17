/*
 * Checks the events MonitorAdTracker and SimpleAdTracker record through Tracker for each action
 * type. Each test resets shared state with TestSupport, reports an action, waits in
 * TestSupport.settle for background work, then reads the events recorded under the tracker's name.
 */
package com.miui.zeus.mimo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.miui.zeus.mimo.sdk.TestSupport;
import com.miui.zeus.mimo.sdk.dispatch.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.GsonHolder;
import com.miui.zeus.mimo.sdk.utils.analytics.AdActionType;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdReportTest {
    /**
     * One parsed ad with two view monitors and one click monitor, so each action's event shows
     * which list, if any, it took.
     */
    private final AdInfo ad = GsonHolder.getGson().fromJson("{\"id\":7,\"extra\":\"ext-7\","
            + "\"viewMonitorUrls\":[\"http://m.example/v1\",\"http://m.example/v2\"],"
            + "\"clickMonitorUrls\":[\"http://m.example/c\"]}", AdInfo.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Reports one action, expects exactly one event, then clears Tracker.EVENTS so a second call
     * in the same test again finds just its own event.
     */
    private AdAction track(AdActionType type) throws Exception {
        new MonitorAdTracker<AdInfo>(RuntimeEnvironment.getApplication(), "reports").reportAction(type, ad);
        TestSupport.settle();
        List<Tracker.Event> events = TestSupport.events("reports");
        assertEquals(1, events.size());
        Tracker.EVENTS.clear();
        return (AdAction) events.get(0).action;
    }

    @Test
    public void viewAndClickCarryTheirMonitorUrls() throws Exception {
        AdAction view = track(AdActionType.VIEW);
        assertEquals("VIEW", view.action);
        assertEquals("VIEW", view.params.get("e"));
        assertEquals("ext-7", view.params.get("ex"));
        assertEquals("org.cocos2dx.javascript", view.params.get("pn"));
        assertEquals(1, view.params.get("avc"));
        assertEquals("1.0", view.params.get("avn"));
        assertTrue(view.params.containsKey("n"));
        assertTrue(view.params.get("ts") instanceof Long);
        // The view event carries both view monitors in their original order.
        assertEquals(Arrays.asList("http://m.example/v1", "http://m.example/v2"), view.monitors);

        assertEquals(Arrays.asList("http://m.example/c"), track(AdActionType.CLICK).monitors);
        // A close carries no monitors even though the ad has some.
        assertTrue(track(AdActionType.CLOSE).monitors.isEmpty());
    }

    @Test
    public void anEventWithNoAdIsStillTracked() throws Exception {
        // A null ad still yields an event carrying the action name.
        new MonitorAdTracker<AdInfo>(RuntimeEnvironment.getApplication(), "reports").reportAction(AdActionType.CLOSE, null);
        TestSupport.settle();
        assertEquals("CLOSE", TestSupport.events("reports").get(0).action.params.get("e"));
    }

    @Test
    public void simpleTrackerSendsExtOnlyWhenGiven() throws Exception {
        SimpleAdTracker tracker = new SimpleAdTracker(RuntimeEnvironment.getApplication(), "plain");
        tracker.trackAction(AdActionType.REWARD_SUCCESS, "bonus");
        TestSupport.settle();
        // An empty ext is left out of the params altogether, not sent as an empty value.
        tracker.trackAction(AdActionType.OTHER, "");
        TestSupport.settle();

        List<Tracker.Event> events = TestSupport.events("plain");
        assertEquals(2, events.size());
        assertEquals("REWARD_SUCCESS", events.get(0).action.params.get("e"));
        assertEquals("bonus", events.get(0).action.params.get("ex"));
        assertFalse(events.get(1).action.params.containsKey("ex"));
        assertTrue(((AdAction) events.get(1).action).monitors.isEmpty());
    }
}
