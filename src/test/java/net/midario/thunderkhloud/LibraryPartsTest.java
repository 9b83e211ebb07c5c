/*
 * Robolectric tests for three library pieces: the OkHttp client factories that send a language
 * header, the bottom navigation button's view tree, and the image cache after a failed download.
 * The header test starts a real local HTTP server and checks what each request actually carried.
 */
package net.midario.thunderkhloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import net.midario.khtoolbox.utility.KHImageCache;
import net.midario.khtoolbox.view.KHMaterialViews.KHBottomNavigationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFactorySendsItsOwnHeadersOverTheSharedClient() throws Exception {
        List<String> languages = new ArrayList<>();
        // Port 0 picks any free port. The handler records each request's language header and
        // answers 204 with no body, so each execute returns as soon as the header is stored.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            languages.add(exchange.getRequestHeaders().getFirst("tm-kha-language"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            KHOkHttpClientFactory first = new KHOkHttpClientFactory(context, false);
            first.setLanguages("first");
            KHOkHttpClientFactory second = new KHOkHttpClientFactory(context, false);
            second.setLanguages("second");
            first.getClient().newCall(new Request.Builder().url(url).build()).execute().close();
            second.getClient().newCall(new Request.Builder().url(url).build()).execute().close();
            // The third request must carry the new value, so the header has to be read when a
            // request goes out, not fixed when the client was built.
            second.setLanguages("changed");
            second.getClient().newCall(new Request.Builder().url(url).build()).execute().close();
        } finally {
            server.stop(0);
        }
        // Each execute waits for the response, which the handler sends only after storing the
        // header, so all three entries are in place by now.
        assertEquals(List.of("first", "second", "changed"), languages);
    }

    @Test
    public void aBottomNavigationButtonHoldsOneImageAndLabel() {
        KHBottomNavigationButton button = new KHBottomNavigationButton(context, Color.GRAY, Color.BLUE);
        assertEquals(1, button.getChildCount());
        // The button has one child, yet the label id is still found, so the label lies within that
        // single child.
        assertNotNull(button.findViewById(net.midario.khtoolbox.R.id.bottom_navigation_button_label));
    }

    @Test
    public void aFailedImageDownloadGivesNull() {
        // The request to this local port fails, and the cache must give null rather than throw.
        assertNull(KHImageCache.retrieveDrawableForUrl("http://127.0.0.1:9/none.png"));
    }
}
