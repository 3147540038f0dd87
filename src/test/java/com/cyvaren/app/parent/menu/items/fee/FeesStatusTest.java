/*
 * Drives the fee screen end to end under Robolectric. A local HttpServer serves files from stubs/
 * by request path, counts fee-list loads and lets a test change the status of PDF responses. Each
 * test starts with six rows loaded, then checks row contents and badges, the receipt download with
 * its progress and reload, the failure paths, and opening a saved receipt.
 */
package com.cyvaren.app.parent.menu.items.fee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvaren.app.MainActivity;
import com.cyvaren.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts MainActivity against stubs/, served on the port of the fees_url setting. */
@RunWith(RobolectricTestRunner.class)
public class FeesStatusTest {

    /**
     * Where the app saves the receipt; the content URI in assertViewerStarted names the same file.
     */
    private final File receipt = new File(Environment.getExternalStorageDirectory(), "Sample School/FeeReceipt/receipt1.pdf");
    private HttpServer server;
    /**
     * receiptStatus applies only to .pdf responses; feeLoads counts .json requests, one per
     * fee-list load.
     */
    private int receiptStatus = 200, feeLoads;
    private ActivityController<MainActivity> controller;
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        // FileProvider keeps its roots across tests, but each test has its own external storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null).
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = HttpServer.create(new InetSocketAddress(8000), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = Files.readAllBytes(Path.of("stubs", path));
            feeLoads += path.endsWith(".json") ? 1 : 0;
            // A 500 still sends the body, so only the status makes the download fail.
            exchange.sendResponseHeaders(path.endsWith(".pdf") ? receiptStatus : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setup() runs the activity through create, start and resume, which adds the fragment and
        // starts the first load.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // The stub data gives six rows, and waiting for all of them ensures the row views exist
        // before any test uses them.
        waitFor(() -> list.getChildCount() == 6);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void showsOneRowPerFeeRecordWithItsBadge() {
        assertRow(0, "First Term|2025/2026| - |Paid", R.drawable.green_background);
        assertRow(1, "Second Term|2025/2026|NGN 12,500|", R.drawable.party_paid);
        assertRow(2, "Third Term|2025/2026|NGN 45,000|Processing", R.drawable.bg_blue);
        assertRow(3, "First Term|2026/2027| - |Paid", R.drawable.green_background);
        assertRow(4, "Second Term|2026/2027|NGN 30,000|Not Paid", R.drawable.red_background);
        assertRow(5, "Third Term|2026/2027|NGN 40,000|Paid", R.drawable.green_background);
    }

    @Test
    public void downloadsReceiptOpensItAndReloadsOnResume() throws Exception {
        registerViewer();
        view(R.id.imageView25).performClick();
        assertTrue(shown(R.id.progressBar2));
        waitFor(() -> shown(R.id.textView106));
        // Files.mismatch returns -1 only when the two files are equal byte for byte.
        assertEquals(-1, Files.mismatch(Path.of("stubs/receipt1.pdf"), receipt.toPath()));
        assertFalse(shown(R.id.progressBar2));
        assertFalse(shown(R.id.imageView25));
        assertEquals("Path to file - " + receipt.getPath(), ShadowToast.getTextOfLatestToast());
        assertViewerStarted();

        assertTrue(FeesStatusFragment.flagRefreshStatus);
        // Pausing and resuming calls onResume, which clears the flag and fetches the list a second
        // time.
        controller.pause().resume();
        assertFalse(FeesStatusFragment.flagRefreshStatus);
        waitFor(() -> feeLoads == 2);
    }

    @Test
    public void downloadThatFailsOrCannotHappenLeavesTheIcon() throws Exception {
        receiptStatus = 500;
        assertDownloadFails();
        // With the server gone, the connection itself fails, which is the second failure path.
        server.stop(0);
        assertDownloadFails();

        // A null active network makes isConnected false; the toast comes straight from the click,
        // so there is no waiting.
        shadowOf(controller.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        view(R.id.imageView25).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.progressBar2));
    }

    @Test
    public void opensDownloadedReceipt() throws Exception {
        view(R.id.textView106).performClick();
        // No receipt exists yet, so the click shows nothing.
        assertNull(ShadowToast.getLatestToast());

        // A one-byte file is enough for the receipt to count as present.
        Files.write(receipt.toPath(), new byte[] {1});
        view(R.id.textView106).performClick();
        assertEquals("No Application found to open this file.", ShadowToast.getTextOfLatestToast());

        registerViewer();
        view(R.id.textView106).performClick();
        assertViewerStarted();
    }

    private void assertRow(int position, String texts, int badge) {
        assertEquals(texts, texts(position));
        // getCreatedFromResId names the drawable resource that the badge background was built
        // from.
        assertEquals(badge, shadowOf(list.getChildAt(position).findViewById(R.id.status_icon).getBackground()).getCreatedFromResId());
    }

    private String texts(int position) {
        String texts = "";
        for (int id : new int[] {R.id.textView44, R.id.textView7, R.id.textView42, R.id.status_icon})
            texts += "|" + ((TextView) list.getChildAt(position).findViewById(id)).getText();
        // Drops the leading separator.
        return texts.substring(1);
    }

    private void assertDownloadFails() throws Exception {
        // Without the reset, the toast from an earlier attempt would end waitFor at once.
        ShadowToast.reset();
        view(R.id.imageView25).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Fail to download File", ShadowToast.getTextOfLatestToast());
        assertFalse(receipt.exists());
        assertFalse(shown(R.id.progressBar2));
        assertTrue(shown(R.id.imageView25));
    }

    private void registerViewer() throws Exception {
        // Registers an activity that accepts ACTION_VIEW on content URIs with CATEGORY_DEFAULT,
        // which implicit startActivity intents need in order to match.
        ComponentName viewer = new ComponentName("viewer", "viewer.Pdf");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(controller.get().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(controller.get().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private void assertViewerStarted() {
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The space in the folder name appears encoded as %20.
        assertEquals("content://com.cyvaren.fctgssdeidei.provider/external/Sample%20School/FeeReceipt/receipt1.pdf", started.getDataString());
    }

    /** A view of the first row. */
    private View view(int id) {
        return list.getChildAt(0).findViewById(id);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 25 ms pauses, about 5 s in all, and idles the main looper
        // each round so runnables posted from worker threads run; the final assert fails the test
        // on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
