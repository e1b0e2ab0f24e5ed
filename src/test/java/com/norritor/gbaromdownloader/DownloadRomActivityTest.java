/*
 * Drives DownloadRomActivity under Robolectric against a loopback HTTP server and a per-test copy
 * of the ROM data, covering listing, filters, search, download, delete and folder choice. setUp
 * starts the server, copies roms.json with {server} replaced by the server's address, points the
 * firestore.data property at that copy and grants storage and network permissions; tearDown stops
 * the server and clears the property. launch idles the main looper so loaded data reaches the
 * screen, and rows are read after a forced layout pass. Downloads are awaited by polling the
 * progress dialog, and counts are read back from the copied file.
 */
package com.norritor.gbaromdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadRomActivityTest {

    /**
     * These bytes are what the server sends, what a finished download must contain, and what tests
     * write to mark a ROM as already on disk.
     */
    private static final byte[] ROM = "served rom bytes".getBytes(StandardCharsets.UTF_8);

    /**
     * A fresh folder for each test, so every test starts from an unchanged copy of the fixture
     * data.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The copy the activity reads and updates through the Firestore stub; totalDownloads reads it
     * back to see the stored counts.
     */
    private File data;
    /**
     * The default download folder; a file placed here before launch makes that ROM's row show the
     * delete icon.
     */
    private File romFolder;
    /**
     * Kept so tests can recreate the activity and reach the current instance.
     */
    private ActivityController<DownloadRomActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Serves the ROM only at the path with the space sent as %20.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context for every path; anything other than the encoded Banana Kart path gets a 404.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getRawPath().equals("/Banana%20Kart.gba");
            // A length of -1 tells the JDK server there is no body, so the 404 is sent empty; a
            // 200 announces exactly ROM.length bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? ROM.length : -1);
            if (found) {
                exchange.getResponseBody().write(ROM);
            }
            exchange.close();
        });
        server.start();
        String link = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        data = temp.newFile("firestore.json");
        String json = new String(Files.readAllBytes(Paths.get("src/test/resources/roms.json")), StandardCharsets.UTF_8);
        // The placeholder swap makes every ROM link in the data point at this server.
        Files.write(data.toPath(), json.replace("{server}", link).getBytes(StandardCharsets.UTF_8));
        // The Firestore stub reads this property at each query, so it must be set before the
        // activity loads anything.
        System.setProperty("firestore.data", data.getPath());
        romFolder = new File(Environment.getExternalStorageDirectory(), "roms/gba");
        // The permission stub checks these real grants; tests revoke one afterwards to reach the
        // refusal paths.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        // Cleared so a later test class falls back to the stub's default data file.
        System.clearProperty("firestore.data");
    }

    private DownloadRomActivity launch() {
        // setup() runs the activity through create, start and resume; idling afterwards runs the
        // main-looper work queued meanwhile, so the list is filled before the test looks.
        controller = Robolectric.buildActivity(DownloadRomActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = controller.get().findViewById(R.id.list);
        // Without a measure and layout pass the RecyclerView attaches no rows; the 2000-pixel-tall
        // frame leaves room for every row of the fixture.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        // Child order is screen order here because the list is never scrolled, so the returned
        // names follow the adapter's order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((RomViewholder) list.getChildViewHolder(list.getChildAt(i))).getRomName().getText().toString());
        }
        return names;
    }

    /**
     * The position is a child index, which matches the adapter position only while all rows fit
     * and the list is unscrolled, as the layout in list() arranges.
     */
    private RomViewholder row(int position) {
        RecyclerView list = list();
        return (RomViewholder) list.getChildViewHolder(list.getChildAt(position));
    }

    private static int icon(RomViewholder row) {
        // The resource the button's drawable was made from tells whether the row offers download
        // or delete.
        return shadowOf(row.getDownloadButton().getDrawable()).getCreatedFromResId();
    }

    private Toolbar toolbar() {
        return controller.get().findViewById(R.id.toolbar);
    }

    /** Picks the item at position in the filter dialog that the toolbar item opens, and presses OK. */
    private void filter(int menuItem, int position) {
        toolbar().getMenu().performIdentifierAction(menuItem, 0);
        // The latest dialog is the one the menu action just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(position, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the list update posted by the OK handler run before rows are read.
        idle();
    }

    /** Waits until the download's progress dialog closes, then gives the notification's text. */
    private String awaitDownload() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls every 20 ms for at most 10 seconds, idling the main looper on each pass so
        // progress and completion posted from the download reach the dialog.
        for (long end = System.currentTimeMillis() + 10_000; progress.isShowing(); Thread.sleep(20)) {
            assertTrue("the download did not end", System.currentTimeMillis() < end);
            idle();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification is read; after a download that failed it still says
        // "Started", as the missing-file case shows.
        return shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private double totalDownloads(String id) throws Exception {
        String json = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Read from the file because the Firestore stub writes each transaction back to it.
        return new JSONObject(json).getJSONObject("Roms").getJSONObject(id).getDouble("total downloads");
    }

    @Test
    public void launchListsRomsByNameWithTheirLanguageAndState() throws Exception {
        assertTrue(romFolder.isDirectory() || romFolder.mkdirs());
        // Written before launch so Dune Pilot shows as already downloaded.
        Files.write(new File(romFolder, "Dune Pilot.gba").toPath(), ROM);
        launch();
        // Without a filter the order is plain string comparison, so lowercase "apple Quest" comes
        // after the capitalised names; Cloud Ninja shows no language suffix.
        assertEquals(List.of("Banana Kart En", "Cloud Ninja", "Dune Pilot Ja", "apple Quest En,Fr,De"), rows());
        assertFalse(controller.get().findViewById(R.id.progressBar).isShown());
        assertEquals(R.drawable.ic_file_download_white_24dp, icon(row(0)));
        // Row 2 is Dune Pilot, the file written above; row 0 has no file and offers download.
        assertEquals(R.drawable.ic_delete_white_24dp, icon(row(2)));
    }

    @Test
    public void launchWithoutStoragePermissionClosesTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied the activity finishes itself and the denied message shows as a
        // toast.
        assertTrue(launch().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("If you reject permission"));
    }

    @Test
    public void launchWithUnreadableDataShowsTheFailure() {
        // The file does not exist, so the stub's read fails, the query task fails and the list
        // stays empty.
        System.setProperty("firestore.data", new File(temp.getRoot(), "missing.json").getPath());
        launch();
        assertTrue(rows().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Something went Wrong"));
    }

    @Test
    public void regionFilterListsTheRegionSortedIgnoringCase() {
        launch();
        filter(R.id.filterRegion, 1);
        // Within a region the order ignores case, so "apple Quest" now comes before "Banana Kart".
        assertEquals(List.of("apple Quest En,Fr,De", "Banana Kart En"), rows());
        filter(R.id.filterRegion, 3);
        assertEquals(List.of("Cloud Ninja"), rows());
        // Position 0 in the dialog brings back all four rows.
        filter(R.id.filterRegion, 0);
        assertEquals(4, rows().size());
    }

    @Test
    public void languageFilterListsTheRomsWithTheLanguage() {
        launch();
        filter(R.id.filterLanguage, 3);
        assertEquals(List.of("apple Quest En,Fr,De"), rows());
        // Choosing a language also toasts its code.
        assertEquals("Fr", ShadowToast.getTextOfLatestToast());
        filter(R.id.filterLanguage, 0);
        assertEquals(4, rows().size());
    }

    @Test
    public void searchFiltersByNameAndSurvivesRecreation() {
        launch();
        MenuItem search = toolbar().getMenu().findItem(R.id.menuItem_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("KART", false);
        assertEquals(List.of("Banana Kart En"), rows());
        // Collapsing the search view drops the name filter.
        search.collapseActionView();
        assertEquals(4, rows().size());

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("quest", false);
        // Recreation must restore both the query text and the filtered list.
        controller.recreate();
        idle();
        // The menu item is fetched again because the old one belonged to the destroyed instance.
        search = toolbar().getMenu().findItem(R.id.menuItem_search);
        assertEquals("quest", ((SearchView) search.getActionView()).getQuery().toString());
        assertEquals(List.of("apple Quest En,Fr,De"), rows());
    }

    @Test
    public void downloadWritesTheRomAndCountsIt() throws Exception {
        launch();
        // Row 0 is Banana Kart, the one link the server answers.
        row(0).getDownloadButton().performClick();
        assertEquals("Banana Kart is Completed", awaitDownload());
        assertArrayEquals(ROM, Files.readAllBytes(new File(romFolder, "Banana Kart.gba").toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Banana Kart downloaded successfully"));
        assertEquals(R.drawable.ic_delete_white_24dp, icon(row(0)));
        // t2 is checked too, so an update landing on the wrong document would show.
        assertEquals(6.0, totalDownloads("t1"), 0);
        assertEquals(1.0, totalDownloads("t2"), 0);
    }

    @Test
    public void downloadRefusedOfflineWithoutPermissionOrOutsideTheFolder() throws Exception {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the activity treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        row(0).getDownloadButton().performClick();
        assertEquals("Check you Internet Connection. Try later again.", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With write permission revoked the click only toasts and no file appears.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(0).getDownloadButton().performClick();
        assertEquals("Permission denied to read your External storage", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(romFolder, "Banana Kart.gba").exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(1).getDownloadButton().performClick();
        awaitDownload();
        // The Cloud Ninja download must leave no file in the folder above romFolder.
        assertFalse(new File(romFolder.getParentFile(), "Cloud Ninja.gba").exists());

        // The server has no file at this link.
        row(3).getDownloadButton().performClick();
        // The failed download leaves the notification at "Started" and toasts the error.
        assertEquals("Started", awaitDownload());
        assertEquals("Something went wrong! Try later again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenFolderIsStoredAndReceivesTheNextDownload() throws Exception {
        launch();
        toolbar().getMenu().performIdentifierAction(R.id.directory, 0);
        idle();
        View chooser = null;
        // The directory chooser is found among the fragments by type, since the test holds no
        // reference to it.
        for (Fragment fragment : controller.get().getFragmentManager().getFragments()) {
            chooser = fragment instanceof DirectoryChooserFragment ? fragment.getView() : chooser;
        }
        // Confirming at once accepts the chooser's starting directory, the external storage root.
        chooser.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        idle();
        String chosen = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(chosen, ShadowToast.getTextOfLatestToast());
        // The choice is stored with a trailing separator under "path" in the "romLocation"
        // preferences.
        assertEquals(chosen + File.separator,
                app.getSharedPreferences("romLocation", Context.MODE_PRIVATE).getString("path", null));

        // After recreation the folder comes back from the preferences, so the next download lands
        // there.
        controller.recreate();
        idle();
        row(0).getDownloadButton().performClick();
        awaitDownload();
        assertArrayEquals(ROM, Files.readAllBytes(new File(chosen, "Banana Kart.gba").toPath()));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Saved at " + chosen + File.separator));
    }

    @Test
    public void deleteRemovesTheDownloadedRom() throws Exception {
        assertTrue(romFolder.isDirectory() || romFolder.mkdirs());
        // Present before launch, so row 0 offers delete instead of download.
        File rom = new File(romFolder, "Banana Kart.gba");
        Files.write(rom.toPath(), ROM);
        launch();
        row(0).getDownloadButton().performClick();
        assertFalse(rom.exists());
        assertEquals("Banana Kart deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_file_download_white_24dp, icon(row(0)));
    }
}
