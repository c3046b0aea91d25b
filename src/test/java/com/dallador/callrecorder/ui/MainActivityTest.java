/*
 * Robolectric tests that drive MainActivity, and SettingsActivity, through their lifecycle and
 * check what the user sees. Each test writes empty files into the recordings folder, registers
 * them with the shadow media player as one minute long, and only then starts the activity.
 * Background AsyncTask work goes to a paused executor, so nothing scanned reaches the list until
 * settle runs those tasks and then idles the main looper; tests use this to choose when a scan
 * lands. Helpers read rows, panes, dialogs, the selection bar and started intents, and the tests
 * cover permissions, listing, playback, selection, settings, language, the rate dialog, ads and
 * back navigation.
 */
package com.dallador.callrecorder.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.callrecorder.util.AppUtils;
import com.dallador.callrecorder.util.PreferenceStore;
import com.devabdell.callrecorder.automaticrecorder.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: index 3 is READ_CONTACTS, which is denied alone below, and the permission
     * request is expected to carry this exact array.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The application id that the settings, share and store intents are expected to carry.
     */
    private static final String PKG = "com.devabdell.callrecorder.automaticrecorder";

    /**
     * Queued tasks run only on runAll, so a test decides when a scan's background work finishes.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File dir;

    @Before
    public void setUp() {
        // Installed before any activity is built, so the first scan's task queues here too.
        ShadowPausedAsyncTask.overrideExecutor(background);
        dir = new File(AppUtils.recordingsPath);
        dir.mkdirs();
        // Empties the folder so that each test sees only the files it records itself.
        for (File file : dir.listFiles())
            file.delete();
    }

    /** A recording of this many bytes that the player can play for a minute. */
    private File record(String name, int bytes) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[bytes]);
        // Registers the path with the shadow player as 60000 ms long with no preparation delay;
        // the player's "1 min, 0 sec" comes from this duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    private void start(boolean granted) {
        // Granting before the build lets the permission check in create pass; without it the
        // activity asks for the permissions instead.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // setup runs create, start, postCreate, resume and visible in one go.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets background tasks finish and the main thread catch up. */
    private void settle() {
        // Background first, then the main looper, so results the tasks post to the UI are
        // delivered in the same call.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a second of frames, so that the drawer's and the panel's slides run. */
    private void frames() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms move the clock about 960 ms; drawing after each step lets the views
        // advance their slides by that time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private List<View> rows() {
        // Idles first so that a pending layout binds rows; only the children laid out now are
        // returned, not the adapter's full count.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_places);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View pane(Class<? extends Fragment> type) {
        // The view of the first attached fragment of the given type, or null if none is attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment.getView();
        return null;
    }

    /**
     * Runs the item's action as if it were chosen, without opening the drawer.
     */
    private void drawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Settles so that any scan the chosen entry starts lands before the caller checks.
        settle();
    }

    private Intent started() {
        // Each call removes and returns the next started intent, so a second call sees only later
        // starts, and null means none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ActionBarContextView selectionBar() {
        // The appcompat action mode bar, which exists only once selection has begun.
        return (ActionBarContextView) activity.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
    }

    private void selectionAction(int id) {
        ViewGroup bar = selectionBar();
        // The bar's items live on its ActionMenuView child, so the action is run from that menu.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ActionMenuView)
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(int button) {
        // Idling lets the dialog's click handler, and anything it posts, run before the test
        // checks.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rateCount() {
        // 0 while the key has never been stored.
        return PreferenceStore.getInt(RuntimeEnvironment.getApplication(), "RATE_COUNT");
    }

    /** Answers a phone lookup of 5551234 with the contact Ann. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns a cursor with the requested columns; the last path segment is the number that
         * getContactName appended, so only that one number gets a row, and any other yields an
         * empty cursor, which getContactName turns into null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("5551234"))
                cursor.addRow(new Object[]{"Ann"});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void launchShowsHomeInSavedLanguageAndRequestsAllPermissions() {
        // Position 1 picks index 1 of languageCodes, so the screen is expected in that language
        // from its first frame.
        PreferenceStore.putInt(RuntimeEnvironment.getApplication(), "LANGUAGE_POS", 1);
        start(false);
        assertEquals("No hay grabaciones", text(activity.getWindow().getDecorView(), R.id.tv_nodata));
        assertTrue(activity.getSupportActionBar() != null);
        assertTrue(((ViewGroup) activity.findViewById(R.id.ll_adView)).getChildAt(0) instanceof AdView);
        // The player panel stays hidden until a row is tapped.
        assertEquals(View.GONE, activity.draggablePanel.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 100, which the tests below reuse when they answer the request directly.
        assertEquals(100, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    private static int[] results(int result) {
        // One result per permission, all of them the same.
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, result);
        return results;
    }

    @Test
    public void grantedPermissionsLoadAndDenialOffersSettingsOrCloses() throws IOException {
        record("in_5551234_20261201093000.amr", 10);
        start(false);
        // No permissions yet, so no scan has filled the list.
        assertEquals(0, rows().size());
        // The system answers the request: the first permission granted, contacts denied for good.
        int[] contactsDenied = results(PackageManager.PERMISSION_GRANTED);
        // Index 3 is READ_CONTACTS in PERMISSIONS.
        contactsDenied[3] = PackageManager.PERMISSION_DENIED;
        // Answers through the activity the request started, so the result reaches
        // onRequestPermissionsResult by the normal route; one denial is enough for the Require
        // permissions dialog.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, contactsDenied));
        assertEquals("Require permissions", shadowOf(dialog()).getTitle());
        // Cleared so that the next started() sees only intents from here on.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // With every permission granted the activity scans and lists the one recording.
        activity.onRequestPermissionsResult(100, PERMISSIONS, results(PackageManager.PERMISSION_GRANTED));
        settle();
        assertEquals(1, rows().size());

        activity.onRequestPermissionsResult(100, PERMISSIONS, results(PackageManager.PERMISSION_DENIED));
        assertEquals("Require permissions", shadowOf(dialog()).getTitle());
        // The positive button opens this app's details page in system settings.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());

        activity.onRequestPermissionsResult(100, PERMISSIONS, results(PackageManager.PERMISSION_DENIED));
        // Cancelling the dialog instead finishes the activity.
        dialog().cancel();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreCheckedAgainOnlyAfterTheSettingsPage() throws IOException {
        record("in_5551234_20261201093000.amr", 10);
        start(false);
        activity.onRequestPermissionsResult(100, PERMISSIONS, results(PackageManager.PERMISSION_DENIED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Granting and resuming alone changes nothing: the list stays empty until the dialog's
        // positive button has sent the user to settings.
        controller.pause().resume();
        settle();
        assertEquals(0, rows().size());
        press(DialogInterface.BUTTON_POSITIVE);
        // The resume after the settings page checks again, finds every permission granted and
        // scans.
        controller.pause().resume();
        settle();
        assertEquals(1, rows().size());
    }

    @Test
    public void listsReadableRecordingsNewestFirstAndScansAgain() throws IOException {
        // Registered under the contacts authority, so getContactName's phone lookups reach the
        // Contacts provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        record("in_5551234_20261201093000.amr", 2560);
        record("out_777_20261214181500.amr", 1024);
        // Fails the file name pattern, so it is not listed and two rows remain.
        record("notes.txt", 10);
        start(true);
        List<View> rows = rows();
        assertEquals(2, rows.size());
        // Newest first: the out file's stamp is later, so it takes row 0; with no contact it shows
        // the bare number and the person icon.
        assertEquals("777", text(rows.get(0), R.id.item_name));
        assertEquals("14/12/2026", text(rows.get(0), R.id.data_time));
        assertEquals("18:15:00", text(rows.get(0), R.id.call_time));
        // 1024 bytes / 1024 = 1.0Kb; the in file's 2560 bytes give 2.5Kb below.
        assertEquals("1.0Kb", text(rows.get(0), R.id.item_detail));
        assertEquals(R.drawable.ic_call_out, shadowOf(((TextView) rows.get(0).findViewById(R.id.item_detail)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.person_icon).getVisibility());
        // A number that has a contact shows the name above the number and hides the person icon.
        assertEquals("Ann\n5551234", text(rows.get(1), R.id.item_name));
        assertEquals("2.5Kb", text(rows.get(1), R.id.item_detail));
        assertEquals(R.drawable.ic_call_in, shadowOf(((TextView) rows.get(1).findViewById(R.id.item_detail)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.person_icon).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_nodata).getVisibility());

        record("in_888_20261215080000.amr", 10);
        activity.onRefresh();
        // The new scan's background work is done, but its result still waits on the main looper,
        // so the list still shows the old rows.
        background.runAll();
        // A tap while the new scan is on its way to the list plays the row that is shown.
        rows.get(0).performClick();
        settle();
        // Row 0 still held the 777 recording when it was tapped, so the player got that recording
        // rather than the new newest file.
        assertEquals("777", text(pane(PlayerFragment.class), R.id.tv_number));
        // Once settled, the new scan is in and the newer file leads.
        assertEquals("888", text(rows().get(0), R.id.item_name));
        new File(dir, "in_888_20261215080000.amr").delete();
        // Choosing the recordings entry scans again and drops the deleted file.
        drawer(R.id.nav_recording);
        assertEquals(2, rows().size());
    }

    @Test
    public void namesThatDoNotFollowThePatternAreSkipped() throws IOException {
        // Fits the pattern, but month 13 fails strict parsing.
        record("in_5551234_20261340093000.amr", 10);
        // The prefix is neither in nor out.
        record("missed_5551234_20261201093000.amr", 10);
        // No extension.
        record("in_5551234_20261201093000", 10);
        // No second underscore after the digits, so the pattern cannot split number and stamp.
        record("in_20261201093000.amr", 10);
        start(true);
        assertEquals(0, rows().size());
        // With no rows, the empty-state text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_nodata).getVisibility());
    }

    @Test
    public void tappingARowPlaysItInThePanel() throws IOException {
        record("in_5551234_20261201093000.amr", 10);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Volume is set to 5 before start, so the end of the test can check that playing and
        // closing leave it unchanged.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        start(true);
        rows().get(0).performClick();
        settle();
        View player = pane(PlayerFragment.class);
        assertEquals(View.VISIBLE, activity.draggablePanel.getVisibility());
        assertTrue(activity.draggablePanel.isMaximized());
        // The dial button hides while the panel is open and comes back once the panel is closed.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals("5551234", text(player, R.id.tv_number));
        // The 60000 ms from record(), shown as minutes and seconds.
        assertEquals("1 min, 0 sec", text(player, R.id.songTotalDurationLabel));

        View play = player.findViewById(R.id.btnPlay);
        play.performClick();
        // Selected while playing; a second click pauses.
        assertTrue(play.isSelected());
        play.performClick();
        assertFalse(play.isSelected());
        player.findViewById(R.id.btnForward).performClick();
        // Forward moves 5 seconds on; the 100 ms idle lets the label update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("0 min, 5 sec", text(player, R.id.songCurrentDurationLabel));
        player.findViewById(R.id.btnBackward).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Backward moves 5 seconds back, to the start.
        assertEquals("0 min, 0 sec", text(player, R.id.songCurrentDurationLabel));

        // A minute on the clock, then a second of frames; by then the panel is expected to be
        // minimized.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        frames();
        assertTrue(activity.draggablePanel.isMinimized());
        assertTrue(play.isSelected());
        // Closing the panel sideways brings the dial button back.
        activity.draggablePanel.closeToLeft();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aFileThatFailsClosesThePanel() throws IOException {
        File file = record("in_5551234_20261201093000.amr", 10);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The shadow player raises an error 1000 ms into playback; registering the path again
        // replaces the one-minute info that record() gave it.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        start(true);
        rows().get(0).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // Two seconds of frames let the error arrive and the panel slide away, after which the
        // dial button shows again.
        frames();
        frames();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void detailsPaneShowsTheTappedRecordingInItsRowsColour() throws IOException {
        File file = record("out_777_20261214181500.amr", 2560);
        start(true);
        View row = rows().get(0);
        row.performClick();
        settle();
        View details = pane(CallDetailFragment.class);
        // Each detail is prefixed with a colon and three spaces; 2560 bytes read as 2.5Kb.
        assertEquals(":   777", text(details, R.id.tv_number));
        assertEquals(":   Outgoing", text(details, R.id.tv_call_type));
        assertEquals(":   14/12/2026", text(details, R.id.tv_date));
        assertEquals(":   18:15:00", text(details, R.id.tv_time));
        assertEquals(":   2.5Kb", text(details, R.id.tv_size));
        assertEquals("Recording path->" + file.getPath(), text(details, R.id.tv_name));
        // The details header, the row photo and the player photo share one colour, as CallCache
        // hands out one ColorDrawable per key and ColorGenerator gives each key one colour.
        int color = ((ColorDrawable) details.findViewById(R.id.iv_view).getBackground()).getColor();
        assertEquals(color, ((ColorDrawable) ((ImageView) row.findViewById(R.id.iv_photo)).getDrawable()).getColor());
        assertEquals(color, ((ColorDrawable) ((ImageView) pane(PlayerFragment.class).findViewById(R.id.iv_photo)).getDrawable()).getColor());
    }

    @Test
    public void longPressStartsSelectionAndTapsToggle() throws IOException {
        record("in_1_20261201093000.amr", 10);
        record("in_2_20261202093000.amr", 10);
        record("in_3_20261203093000.amr", 10);
        start(true);
        // A long press starts selection with that row picked; from then on, taps toggle rows
        // instead of playing them.
        rows().get(0).performLongClick();
        assertEquals("1 selected", selectionBar().getTitle().toString());
        rows().get(1).performClick();
        assertEquals("2 selected", selectionBar().getTitle().toString());
        assertEquals(View.VISIBLE, rows().get(1).findViewById(R.id.v_selector).getVisibility());
        rows().get(1).performClick();
        assertEquals("1 selected", selectionBar().getTitle().toString());
        // With one of three picked, select all picks all three; pressed again with all picked, it
        // clears them and leaves the bar open at 0.
        selectionAction(R.id.select_all_item);
        assertEquals("3 selected", selectionBar().getTitle().toString());
        selectionAction(R.id.select_all_item);
        assertEquals("0 selected", selectionBar().getTitle().toString());
    }

    @Test
    public void deleteRemovesTheSelectedFiles() throws IOException {
        File older = record("in_1_20261201093000.amr", 10);
        File newer = record("in_2_20261202093000.amr", 10);
        start(true);
        // Row 0 is in_2, the newer file, so only that file is picked and deleted.
        rows().get(0).performLongClick();
        selectionAction(R.id.delete_item);
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, rows().size());
        assertEquals("Recordings deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAndShareWithNothingSelectedAskForASelection() throws IOException {
        File file = record("in_1_20261201093000.amr", 10);
        start(true);
        rows().get(0).performLongClick();
        // Tapping the one picked row unpicks it, leaving nothing selected while the bar stays
        // open.
        rows().get(0).performClick();
        selectionAction(R.id.delete_item);
        assertEquals("Select an item first", ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
        // Reset so that the second check cannot pass on the first toast.
        ShadowToast.reset();
        selectionAction(R.id.share_item);
        assertEquals("Select an item first", ShadowToast.getTextOfLatestToast());
        // Nothing was started, so the share chooser never opened.
        assertNull(started());
    }

    @Test
    public void shareSendsTheSelectedFiles() throws IOException {
        File older = record("in_1_20261201093000.amr", 10);
        File newer = record("in_2_20261202093000.amr", 10);
        start(true);
        rows().get(0).performLongClick();
        rows().get(1).performClick();
        selectionAction(R.id.share_item);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        // Both files go as file URIs, newest first, which is both the list order and the order
        // they were picked.
        assertEquals(Arrays.asList(Uri.fromFile(newer), Uri.fromFile(older)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void recordingSwitchIsStoredAndReadBackOnResume() {
        start(true);
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        SwitchCompat recordingSwitch = (SwitchCompat) header.findViewById(R.id.sw_enable);
        // The switch is on when RECORDING_ENABLE was never stored.
        assertTrue(recordingSwitch.isChecked());
        assertEquals("Recording enabled", text(header, R.id.tv_enabled));
        recordingSwitch.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("RECORDING_ENABLE", true));
        assertEquals("Recording disabled", text(header, R.id.tv_enabled));
        // Written directly to preferences; the resume reads the value back into the switch.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("RECORDING_ENABLE", true).commit();
        controller.pause().resume();
        assertTrue(recordingSwitch.isChecked());
    }

    @Test
    public void settingsOpenFromMenuAndDrawerAndShowTheChosenSource() {
        start(true);
        // The toolbar menu and two drawer entries all open SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        drawer(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
        drawer(R.id.nav_change_call);
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
        ListPreference source = (ListPreference) fragment.findPreference("RECORDING_TYPE");
        // The summary shows the entry for the stored source; value 1 shows Microphone, and 9,
        // which matches no entry, leaves no summary.
        assertEquals("Voice call", source.getSummary());
        assertTrue(source.callChangeListener("1"));
        assertEquals("Microphone", source.getSummary());
        source.callChangeListener("9");
        assertNull(source.getSummary());
        // Home in SettingsActivity finishes it.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void choosingALanguageRestartsTheScreensInIt() {
        start(true);
        drawer(R.id.nav_Language);
        // The dialog lists languageNames, English first.
        assertEquals("English", dialog().getListView().getAdapter().getItem(0));
        dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.action_language);
        // Choosing index 1 stores it as LANGUAGE_POS and finishes this screen so it can restart.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(1, PreferenceStore.getInt(activity, "LANGUAGE_POS"));
        assertTrue(activity.isFinishing());
        // The restart intent builds a new MainActivity whose texts come from the chosen language,
        // and a fresh SettingsActivity follows it too.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, started()).setup().get();
        assertEquals("No hay grabaciones", text(again.getWindow().getDecorView(), R.id.tv_nodata));
        assertEquals("Ajustes", Robolectric.buildActivity(SettingsActivity.class).setup().get().getTitle().toString());
    }

    @Test
    public void rateDialogOnTheSeventhStartOpensTheStore() {
        // Six earlier starts are stored, so this start is the seventh and the dialog shows.
        PreferenceStore.putInt(RuntimeEnvironment.getApplication(), "RATE_COUNT", 6);
        // With activity checks on, an intent that no activity resolves cannot start; only the web
        // page is made resolvable, so the store link falls back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + PKG));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        start(true);
        assertEquals("Rate Call Recorder", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button sets the count to -5, twelve counts short of the next dialog.
        assertEquals(-5, rateCount());
        assertEquals(web.getData(), started().getData());

        // With checks off, the store URI starts directly from the menu and from the drawer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Uri store = Uri.parse("market://details?id=" + PKG);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(store, started().getData());
        drawer(R.id.nav_rate_us);
        assertEquals(store, started().getData());
    }

    @Test
    public void rateDialogComesEverySeventhCountAndTwelfthAfterAnAnswer() {
        // The start counts once, reaching 1.
        start(true);
        Dialog shown = dialog();
        // Counts 2 to 6 bring no new dialog.
        for (int i = 0; i < 5; i++)
            MainActivity.showRateDialog(activity, true);
        assertSame(shown, dialog());
        // Count 7 brings a new dialog.
        MainActivity.showRateDialog(activity, true);
        assertNotSame(shown, dialog());
        // The neutral button resets the count to 0, so seven more counts bring the next dialog.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rateCount());
        for (int i = 0; i < 7; i++)
            MainActivity.showRateDialog(activity, true);
        // The negative button sets the count to -5, the same as the positive one.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-5, rateCount());
        shown = dialog();
        // From -5, eleven counts reach 6 with no dialog; the twelfth reaches 7 and shows one.
        for (int i = 0; i < 11; i++)
            MainActivity.showRateDialog(activity, true);
        assertSame(shown, dialog());
        MainActivity.showRateDialog(activity, true);
        assertNotSame(shown, dialog());
    }

    @Test
    public void drawerLinksShareMailAndShowPrivacy() {
        start(true);
        drawer(R.id.nav_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with the store page query for this app.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + PKG));
        drawer(R.id.nav_mail);
        // The mail intent comes wrapped in a chooser, so the send intent is read from its
        // EXTRA_INTENT.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body starts with the version line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App Version : 1.0\n"));
        drawer(R.id.nav_privacy);
        Intent privacy = started();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.privacy-policy.example/privacy-policy.html", privacy.getDataString());
    }

    @Test
    public void dialButtonOpensTheDialer() {
        start(true);
        // The dial button opens the dialer.
        activity.findViewById(R.id.fab).performClick();
        assertEquals(Intent.ACTION_DIAL, started().getAction());
    }

    @Test
    public void backClosesTheDrawerThenMinimizesThePanelThenLeavesOnASecondPress() throws IOException {
        record("in_1_20261201093000.amr", 10);
        start(true);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the first back press has an open drawer to close.
        drawerLayout.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        frames();
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
        rows().get(0).performClick();
        settle();
        // With the panel maximized, back minimizes it and shows no toast.
        activity.onBackPressed();
        frames();
        assertTrue(activity.draggablePanel.isMinimized());
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        // The first back press with nothing open only warns; a second press within the window
        // finishes.
        assertEquals("Click back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPressesMoreThanTwoSecondsApartDoNotLeave() {
        start(true);
        activity.onBackPressed();
        // 2001 ms is just past two seconds, so the second press warns again instead of leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void interstitialFollowsTheBannerAndShowsOnFirstLoadThenPaced() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Only create runs, so the effect of the first main looper task can be seen apart from
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        // One main looper task creates the first interstitial.
        shadowOf(Looper.getMainLooper()).runOneTask();
        InterstitialAd first = ReflectionHelpers.getField(activity, "interstitialAd");
        controller.start().resume().visible();
        settle();
        InterstitialAd ad = ReflectionHelpers.getField(activity, "interstitialAd");
        // Start and resume replace it with a new, loaded one.
        assertNotSame(first, ad);
        assertTrue(ad.isLoaded());
        // In the first round the 5th settings click replaces the ad, and in the second round the
        // 6th; earlier clicks keep the same instance.
        for (int actions : new int[]{5, 6}) {
            for (int i = 1; i < actions; i++) {
                shadowOf(activity).clickMenuItem(R.id.action_settings);
                assertSame(ad, ReflectionHelpers.getField(activity, "interstitialAd"));
            }
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            assertNotSame(ad, ReflectionHelpers.getField(activity, "interstitialAd"));
            settle();
            // The replacement loads after settling and becomes the one that the next round
            // watches.
            ad = ReflectionHelpers.getField(activity, "interstitialAd");
        }
    }
}
