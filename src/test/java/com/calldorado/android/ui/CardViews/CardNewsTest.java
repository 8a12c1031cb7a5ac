package com.calldorado.android.ui.CardViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.R;
import com.calldorado.android.search_dialog.BadgeOverlay;
import com.calldorado.android.search_dialog.BadgeView;
import com.calldorado.android.ui.CallerIdActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardNewsTest {

    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Loop News</title>"
            + "<item><title>First story</title><link>http://127.0.0.1/1</link><description>One</description><pubDate>Mon, 01 Jan 2024</pubDate></item>"
            + "<item><title>Second story</title><link>http://127.0.0.1/2</link><description>Two</description></item>"
            + "</channel></rss>";

    @Test
    public void feedItemsParsedFromLoopbackAreShownOnTheAfterCallNewsCard() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        List<CardData> items;
        try {
            items = new RssFeedParser().parseFeed("http://127.0.0.1:" + server.getAddress().getPort() + "/feed");
        } finally {
            server.stop(0);
        }
        assertEquals(2, items.size());
        assertEquals("First story", items.get(0).title);
        assertEquals("http://127.0.0.1/1", items.get(0).subtitle);

        // Cached a moment ago: the after-call screen shows the next cached item as a card
        NewsDbHelper.getInstance(RuntimeEnvironment.getApplication()).saveNews(items);
        ClientConfig config = CalldoradoApplication.getInstance(RuntimeEnvironment.getApplication()).getClientConfig();
        config.setNewsFeedUrl("http://127.0.0.1:1/feed");
        config.setNewsTimestamp(System.currentTimeMillis());
        config.setNewsIndex(1);
        CallerIdActivity activity = Robolectric.buildActivity(CallerIdActivity.class).setup().get();
        assertEquals(2, config.getNewsIndex());
        android.view.View decor = activity.getWindow().getDecorView();
        decor.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        TextView header = (TextView) activity.findViewById(R.id.header_view);
        assertEquals("Second story", header.getText().toString());

        // Opening the item shows it in the browser and the floating badge over it
        ShadowSettings.setCanDrawOverlays(true);
        ((android.view.View) header.getParent().getParent()).performClick();
        assertEquals("http://127.0.0.1/2", shadowOf(activity).getNextStartedActivity().getDataString());
        boolean badgeShown = false;
        for (android.view.View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            badgeShown |= view instanceof BadgeView;
        }
        assertTrue(badgeShown);
        BadgeOverlay.hide();
    }
}
