/*
 * One test with its own plant "plant-mon", closed by try-with-resources after the server shuts
 * down in finally. It publishes a single feed refresh carrying two feeds as parallel lists. It
 * then expects one Feeds tuple per feed, in list order, with the market status given by its
 * constant name.
 */
package com.melnodor.sb.adapter.exegy;

import static org.junit.Assert.assertEquals;

import com.exegy.xcapi.TickerPlant;
import com.exegy.xcapi.XCEventTickerPlantFeedRefresh;
import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeTickerPlantFeeds;
import com.exegy.xcapi.XCMarketStatus;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.SBServerManager;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The Exegy monitoring adapter reports the ticker plant's feeds as the plant refreshes them.
 */
public class ExegyMonitoringAdapterTest {
    @Test
    public void feedRefreshesAreReported() throws Exception {
        try (TickerPlant plant = new TickerPlant("plant-mon")) {
            plant.addUser("trader", "pw");
            SBServerManager server = TestApp.start(ExegyMonitoringAdapterTest.class, "Monitoring.sbapp", "plant-mon");
            try {
                // The field set is a nested class of ExegyMonitoringManager; its constructor is
                // found by reflection and made accessible with setAccessible.
                Constructor<?> c = Class.forName("com.melnodor.sb.adapter.exegy.ExegyMonitoringManager$TickerPlantFeedRefreshFieldSet")
                        .getDeclaredConstructor(XCRealtimeTickerPlantFeeds.class, int.class);
                c.setAccessible(true);
                XCFieldSet fs = (XCFieldSet) c.newInstance(null, 10);
                Map<Object, Object> v = new HashMap<>();
                // count matches the length of every list below; element i of each list describes
                // feed i.
                v.put(fs.idOf("count"), 2);
                v.put(fs.idOf("feed_identifier"), Arrays.asList("NYSE-A", "NASDAQ-A"));
                v.put(fs.idOf("exchange"), Arrays.asList("N", "Q"));
                v.put(fs.idOf("country"), Arrays.asList("US", "US"));
                v.put(fs.idOf("market_status"), Arrays.asList(XCMarketStatus.XC_MARKET_STATUS_OPEN, XCMarketStatus.XC_MARKET_STATUS_CLOSED));
                v.put(fs.idOf("userbbo_member"), Arrays.asList(true, false));
                // The adapter connects at startup, so only a wait is needed before publishing.
                Thread.sleep(1000); // connected on startup, following the feeds
                plant.publish(XCEventTickerPlantFeedRefresh.class, "", v);
                // The first tuple carries index 0 of each list, the second index 1.
                Tuple first = server.getDequeuer("Feeds").dequeue(1).get(0);
                assertEquals("NYSE-A", first.getString("FEED_IDENTIFIER"));
                assertEquals(true, first.getBoolean("USERBBO_MEMBER"));
                Tuple second = server.getDequeuer("Feeds").dequeue(1).get(0);
                assertEquals("Q", second.getString("EXCHANGE"));
                // The market status enum comes out as its constant name.
                assertEquals("XC_MARKET_STATUS_CLOSED", second.getString("MARKET_STATUS"));
            } finally {
                server.shutdownServer();
            }
        }
    }
}
