/*
 * Drives the track-info dialog of Audio73851 under Robolectric against faked tag metadata and a
 * local HTTP server that serves a stream's status page. Each test starts from a freshly built
 * activity with the app's services run through TestHost, edits one row of the list, then selects
 * the row's track-info menu entry and inspects the resulting dialog, toast or server hit count.
 * Async work runs inline and its results are delivered only when the main looper is idled, so
 * every fetch is followed by TestHost.idle().
 */
package com.garvevik.bird.sounds;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line dialog texts are joined with this separator.
     */
    private static final String NL = System.lineSeparator();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests to the status page, so a test can prove that a failing server is not asked
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /** The body of the stream server's 7.html; null answers 503. */
    private volatile String page;
    private HttpServer server;
    private ActivityController<Audio73851> controller;

    @Before
    public void setUp() throws IOException {
        // Must come first: it drops the previous test's service instances and broadcast receivers
        // before the new activity binds and registers.
        TestHost.reset();
        // Clears the current playlist so that none carries over from an earlier test.
        Audio73851_PlaylistManager.setCurrentPlaylist(null);
        // The tasks run where they are executed; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset's data source is named by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 lets the system choose a free port; stream() reads the real one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            String body = page;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no response body, so a 503 is sent empty.
            exchange.sendResponseHeaders(body == null ? 503 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Offline, the list is built from the arrays: Robin, Blackbird, Wren, Cuckoo
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Bindings must be served before setup(), because the activity binds to the services while
        // it is created.
        TestHost.serveBindings();
        controller = Robolectric.buildActivity(Audio73851.class).setup();
        // Runs the intents the activity started, so the list is filled before any test reads a
        // row.
        TestHost.runStartedServices();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DataSource asset(String name) throws IOException {
        // The descriptor can be closed at once: the DataSource keeps only the "asset@offset" name
        // from setUp's transform, which is the same key the app's retriever resolves for that
        // asset.
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private AudioItem item(int position) {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The returned item is the adapter's own, so setting its uri or type changes what the next
        // fetch uses.
        return ((AudioItemAdapter) list.getAdapter()).getItem(position);
    }

    /** Picks "Track info" on a row as its context menu does, and lets the fetch finish. */
    private void trackInfo(int position) {
        // Robolectric's showDialog prepares a dialog only when it creates it, where Activity
        // prepares it on every show: forget the info dialog so that it is prepared again.
        controller.get().removeDialog(2);
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        // The item id is the row position.
        assertTrue(controller.get().onContextItemSelected(menuItem));
        // Delivers the fetch's result, which arrives through the main looper.
        TestHost.idle();
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        // The progress dialog is removed (Robolectric's removeDialog forgets it without dismissing)
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    private View view(int id) {
        Dialog info = shadowOf(controller.get()).getDialogById(2);
        // Fails when the info dialog is not showing, so tests that expect no dialog check
        // getDialogById for null instead.
        assertTrue(info.isShowing());
        return info.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetTagsFillTheDialogAndMissingOnesHide() throws IOException {
        DataSource robin = asset("robin.wav");
        // The title tag is empty, yet the dialog shows the row's title "Robin", so an empty tag
        // falls back to the item.
        ShadowMediaMetadataRetriever.addMetadata(robin, METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(robin, METADATA_KEY_ARTIST, "Anna Lind");
        ShadowMediaMetadataRetriever.addMetadata(robin, METADATA_KEY_ALBUM, "Garden birds");
        ShadowMediaMetadataRetriever.addMetadata(robin, METADATA_KEY_GENRE, "Field recording");
        trackInfo(0);
        assertEquals("Robin", text(R.id.title_text));
        assertEquals("Anna Lind", text(R.id.artist_text));
        assertEquals("Garden birds", text(R.id.album_text));
        assertEquals("Field recording", text(R.id.description_text));
        // No year tag was given and the row is not a live stream, so the year and stream-status
        // parts stay hidden.
        for (int id : new int[] {R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading}) {
            assertFalse(shown(id));
        }
    }

    @Test
    public void missingAssetClosesTheProgressWithAToast() {
        item(1).uri = "ghost.wav";
        trackInfo(1);
        // Row 1 is Blackbird; its uri names an asset that does not exist, so the toast carries the
        // row title and the info dialog is never created.
        assertEquals(app.getString(R.string.unable_to_get_track_information, "Blackbird"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(2));
    }

    @Test
    public void remoteFileTagsFillTheDialog() {
        String uri = "http://127.0.0.1/wren.mp3";
        item(2).uri = uri;
        // Remote metadata is keyed by the uri string itself.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Wren at dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "2021");
        trackInfo(2);
        assertEquals("Wren at dusk", text(R.id.title_text));
        assertEquals("2021", text(R.id.year_text));
        assertFalse(shown(R.id.artist_heading));
    }

    @Test
    public void unreadableRemoteFileOnlyClosesTheProgress() {
        String uri = "http://127.0.0.1/broken.mp3";
        item(2).uri = uri;
        // The retriever fails on this uri; the assertions only check that no info dialog remains.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
        trackInfo(2);
        assertNull(shadowOf(controller.get()).getDialogById(2));
    }

    private AudioItem stream() {
        AudioItem radio = item(3);
        // The status page is fetched from the same host and port as the stream, which is why the
        // server's /7.html is hit.
        radio.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        radio.type = AudioItem.Type.LIVE_STREAM;
        return radio;
    }

    @Test
    public void liveStreamShowsServerStatusAndAFailingServerIsNotAskedAgain() {
        stream();
        page = "<html><body>3,1,9,50,4,128,Dawn chorus, live</body></html>";
        trackInfo(3);
        // The expected texts map the page's comma fields: 3 is listeners, 9 the peak, 50 the
        // maximum, 128 the bitrate, and everything after the sixth comma ("Dawn chorus, live") is
        // the song shown under the row title.
        assertEquals("Cuckoo" + NL + NL + "Dawn chorus, live", text(R.id.title_text));
        assertEquals("Server is online" + NL + "Listeners: 3 of 50" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 50" + NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("The cuckoo's two notes.", text(R.id.description_text));
        assertFalse(shown(R.id.artist_heading));

        page = null;
        // The first fetch after page becomes null gets a 503 (hit 2); the second fetch must not
        // call the server, so hits stays at 2.
        trackInfo(3);
        trackInfo(3);
        assertEquals(2, hits.get());
        assertEquals("Cuckoo", text(R.id.title_text));
        assertFalse(shown(R.id.shoutcast_heading));
        assertTrue(shown(R.id.description_text));
    }

    @Test
    public void statusPageThatDoesNotParseShowsTheItemAlone() {
        stream();
        page = "<html><body>Server is down</body></html>";
        trackInfo(3);
        // One request was made, and a page with no comma fields leaves only the item's own title.
        assertEquals(1, hits.get());
        assertEquals("Cuckoo", text(R.id.title_text));
        assertFalse(shown(R.id.shoutcast_text));
    }

    @Test
    public void recreatingKeepsTheDialogTextAndScroll() throws IOException {
        DataSource robin = asset("robin.wav");
        ShadowMediaMetadataRetriever.addMetadata(robin, METADATA_KEY_TITLE, "Robin at dawn");
        ShadowMediaMetadataRetriever.addMetadata(robin, METADATA_KEY_GENRE, "Song" + NL.repeat(80) + "end");
        trackInfo(0);
        ScrollView scroll = (ScrollView) view(R.id.scrollview);
        scroll.scrollTo(0, 150);
        assertEquals(150, scroll.getScrollY());

        controller.recreate();
        // Robolectric keeps its own list of an activity's dialogs and restores none: show the info
        // dialog again as Activity.restoreManagedDialogs does.
        controller.get().showDialog(2);
        TestHost.idle();
        // A new ScrollView proves the dialog was rebuilt, so the kept scroll position at 380 comes
        // from restored state.
        assertNotSame(scroll, view(R.id.scrollview));
        assertEquals("Robin at dawn", text(R.id.title_text));
        assertEquals(150, view(R.id.scrollview).getScrollY());
    }
}
