/*
 * Drives AudioCacheService under Robolectric against a local HTTP server on a free loopback port.
 * Each test starts the service with action intents and pumps the main looper through Host. It then
 * checks the files on disk, the service's item state and the broadcasts the application recorded.
 * setUp builds a new server and service before every test, and tearDown frees any held response
 * and stops the server. The server sends HTML for paths starting with /page. For /slow it sends
 * half of a promised body and then waits on the release latch, so a test can catch a download
 * mid-transfer.
 */
package med.chebawarda.mix2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 12-14: download, delete, save and load the audio cache through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by the service's extra keys; both start and the broadcast readers append the
     * key name to it.
     */
    private static final String EXTRA = "med.chebawarda.mix2018.extra.";
    /**
     * Body of every audio response, compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = "ID3 tone".getBytes();

    /**
     * Holds /slow responses after their first half; the test counts it down to let the body
     * finish, and tearDown does too so no server thread stays waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url reads it back, so no port is
        // hard-coded.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The service sees only this header, so /page.mp3 looks like a web page despite its
            // .mp3 ending.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length is twice what is written before the wait, so the
            // client cannot reach the end of the body until release frees the second write.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 2 * AUDIO.length : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                if (path.startsWith("/slow")) {
                    out.flush();
                    // The wait is bounded, so an exchange still finishes within ten seconds if a
                    // test never counts down.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // Wrapped because the handler lambda may not throw the checked
                // InterruptedException.
                throw new RuntimeException(e);
            }
        });
        server.start();
        // The instance the tests then query directly for status, paths and flags.
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        // An explicit intent whose action is the service's action prefix plus a name such as
        // "DOWNLOAD"; the pump lets the start be handled before the caller checks anything.
        Intent intent = new Intent("med.chebawarda.mix2018.AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        RuntimeEnvironment.getApplication().startService(intent);
        Host.pump();
    }

    /** The given extra of every broadcast sent so far whose action ends in the given name. */
    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The action must match the prefix plus the name exactly, unlike statuses, which takes
            // any action ending in STATUS_CHANGE.
            if (intent.getAction().equals("med.chebawarda.mix2018." + action)) values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    /**
     * Status strings broadcast for one URI, in the order they were sent; calling equals on uri
     * copes with intents that lack the FILE extra.
     */
    private List<String> statuses(String uri) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                values.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return values;
    }

    @Test
    public void downloadWritesTheFileIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
        String uri = url("/music/tone.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        Host.await(() -> service.getStatus(uri) == ItemStatus.DOWNLOADED);

        File file = new File(service.getLocalPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // The exact sequence shows that no status was skipped or repeated for this URI.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(Arrays.asList(uri), sent("AudioCache.broadcast.DOWNLOADING", "FROM_URI"));
        assertEquals(Arrays.asList(file.getPath()), sent("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));

        // A second download of a URI that is already cached is answered from the cache, with the
        // same path.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList(file.getPath()), sent("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(ItemStatus.READY, service.getStatus(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorAndCancelledDownloadLeavesNoFile() {
        String page = url("/page.mp3");
        start("DOWNLOAD", "FROM_URI", page);
        Host.await(() -> service.getStatus(page) == ItemStatus.ERROR);
        // The ERROR broadcast's FILE extra carries a message that names the content type the
        // server sent.
        assertTrue(sent("AudioCache.broadcast.ERROR", "FILE").get(0).contains("text/html"));
        assertFalse(new File(service.getLocalPath(page)).exists());

        String slow = url("/slow.mp3");
        assertTrue(service.startDownload(slow, false, false));
        // At this point the first half has arrived and the server thread is blocked on release.
        Host.await(() -> service.getStatus(slow) == ItemStatus.DOWNLOADING);
        service.cancelDownload(slow);
        // The cancel is pumped before the rest of the body is let through, so the service sees it
        // while the transfer is stalled.
        Host.pump();
        release.countDown();
        Host.await(() -> service.getStatus(slow) == ItemStatus.CANCELLED);
        assertFalse(new File(service.getLocalPath(slow)).exists());
        // Neither the final file nor the partial one may remain after a cancel.
        assertFalse(new File(service.getPartialPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileAndSendsDeleted() throws Exception {
        String uri = url("/old.mp3");
        // Seeds the item by hand as if a download had finished, and writes the file directly, so
        // deletion is tested without the network.
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, ItemStatus.DOWNLOADED);
        File file = new File(service.getLocalPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);

        start("DELETE", "FROM_URI", uri);
        Host.await(() -> !sent("AudioCache.broadcast.DELETED", "TO_PATH").isEmpty());
        assertFalse(file.exists());
        assertEquals(Arrays.asList(file.getPath()), sent("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(service.isCached(uri));
        assertEquals(ItemStatus.READY, service.getStatus(uri));
    }

    @Test
    public void savedCacheLoadsBackAndRequestFileSwitchesFiles() {
        // Never fetched; the URI only serves as a key in the cache map.
        String uri = "http://example.com/a.mp3";
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, ItemStatus.DOWNLOADED);
        service.setBookmark(uri, 1500);
        start("SAVE_CACHE", "FILENAME", "one.dat");
        // saving and loading are read straight from the service; waiting on them ensures the file
        // work is done.
        Host.await(() -> !service.saving);
        assertEquals(Arrays.asList("one.dat"), sent("AudioCache.broadcast.SAVED", "FILENAME"));

        // Changed after the save so that the load can be seen to restore DOWNLOADED.
        service.setItemStatus(uri, ItemStatus.ERROR);
        start("LOAD_CACHE", "FILENAME", "one.dat");
        Host.await(() -> !service.loading);
        assertEquals("one.dat", service.currentFile);
        assertEquals(ItemStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals(1500, service.getItem(uri).bookmark);

        // The loaded map still reports its changes; requestFile saves them before switching.
        service.setItemStatus(uri, ItemStatus.READY);
        // The last STATUS_CHANGE for the URI is READY, which shows that the loaded map still
        // broadcasts.
        assertEquals("READY", statuses(uri).get(statuses(uri).size() - 1));
        service.requestFile("two.dat");
        Host.await(() -> "two.dat".equals(service.currentFile));
        // two.dat was never saved, so after switching to it the URI is unknown.
        assertFalse(service.containsItem(uri));
        service.requestFile("one.dat");
        Host.await(() -> "one.dat".equals(service.currentFile));
        // READY was set only after loading one.dat, so finding it here shows requestFile saved
        // one.dat before switching away.
        assertEquals(ItemStatus.READY, service.getStatus(uri));
    }
}
