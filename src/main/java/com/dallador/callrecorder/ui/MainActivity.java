/*
 * Main screen of a call recorder: it lists recording files found in the recordings folder, plays a
 * tapped one in a draggable panel, and lets a long press start a selection for batch delete or
 * share. Start-up runs onCreate, then initViews, then setupDraggablePanel, then checkPermissions,
 * which either asks for permissions or starts loadRecordings on a background task. That task's
 * onPostExecute refills the shared recordings list, and refreshList hands it to the adapter. Row
 * positions tie recordings, adapter.selected and the click callbacks together, so swipe refresh is
 * switched off while a selection is open. Many user actions pass through maybeShowInterstitial, a
 * counter that gates full-screen ads, while a stored counter makes the rate dialog appear only on
 * every seventh countRate call.
 */
package com.dallador.callrecorder.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallador.callrecorder.util.AppUtils;
import com.dallador.callrecorder.util.CallCache;
import com.dallador.callrecorder.util.ItemClickListener;
import com.dallador.callrecorder.util.PreferenceStore;
import com.dallador.callrecorder.util.Recording;
import com.crashlytics.android.Crashlytics;
import com.devabdell.callrecorder.automaticrecorder.R;
import com.drag.DraggableListener;
import com.drag.DraggablePanel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as the listener for its own drawer menu, swipe-to-refresh and list row clicks, so the
 * adapter, navigation view and refresh layout all call back into this one instance.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener, ItemClickListener {

    /**
     * Checked one by one in checkPermissions. If any single entry is missing, the whole array is
     * requested again under request code 100, and onRequestPermissionsResult matches on that code.
     */
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private TextView noDataView;
    private TextView enabledLabel;
    private SwitchCompat recordingSwitch;
    private NavigationView navigationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Public, unlike the other views, so code holding this activity can reach the player panel
     * directly.
     */
    public DraggablePanel draggablePanel;
    private RecyclerView recyclerView;
    private RecordingsAdapter adapter;

    private FloatingActionButton fab;

    private PlayerFragment topFragment;
    private CallDetailFragment bottomFragment;
    /**
     * True from onPreExecute until onPostExecute of the scan task. onRefresh and the recordings
     * drawer item both check it, so only one scan runs at a time.
     */
    private boolean loading = false;
    /**
     * The list on screen; index i here is row i in the adapter and adapter.selected[i]. Its
     * contents are replaced with clear and addAll rather than by reassignment, so this field
     * always refers to the same list object.
     */
    private List<Recording> recordings = new ArrayList<>();
    private InterstitialAd interstitialAd;
    private AdView bannerAd;
    private ActionMode actionMode;
    /**
     * Set by the interstitial listener when an ad loads, cleared when a load fails or just before
     * an ad is shown; maybeShowInterstitial shows nothing while it is false.
     */
    private boolean interstitialLoaded = false;
    /**
     * Number of maybeShowInterstitial calls since the last shown ad. It is reset to 0 only when an
     * ad is actually shown.
     */
    private int count = 0;
    /**
     * With 5, counting from 0, calls one to five only raise count to 5, and the sixth call shows
     * the ad if one is loaded, then resets count to 0.
     */
    private final int adFrequency = 5;
    /**
     * Raised at the end of onCreate so the first interstitial that finishes loading is shown at
     * once; the load listener clears it after using it.
     */
    private boolean showAdOnLoad = false;
    /**
     * True after onResume or onRestart, false after onPause.
     */
    private boolean resumed = false;
    private boolean selectionMode = false;
    /**
     * Running number of selected rows, kept by toggleSelection and selectAll. deleteSelected and
     * shareSelected do nothing but show a toast while it is 0.
     */
    private int selectedCount = 0;
    /**
     * True for 2000 ms after a back press that reaches the exit branch; a second press inside that
     * window lets the activity close.
     */
    boolean backPressedOnce = false;
    /**
     * Set when the user taps allow in the permission dialog and is sent to the app's system
     * settings page; onResume then rechecks permissions once and clears the flag.
     */
    boolean returnedFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored language position is applied before setContentView, so every view is inflated
        // after the language change.
        super.onCreate(savedInstanceState);
        int langpos = PreferenceStore.getInt(this, "LANGUAGE_POS");
        AppUtils.setLanguage(this, langpos);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        // Needs the ll_adView container from the layout, so it must follow setContentView; the
        // banner's first successful load is what creates the interstitial.
        setupBannerAd();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start Dialer
                Intent intent = new Intent(Intent.ACTION_DIAL);
                startActivity(intent);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must follow the navigationView lookup because it reads the drawer header from it. It
        // ends in setupDraggablePanel, which calls checkPermissions and may start the first scan.
        initViews();

        // Set after the interstitial could have been created, so the first ad load, whenever it
        // happens, finds the flag raised.
        showAdOnLoad = true;

        // With countRate true this usually only bumps the stored RATE_COUNT and returns without
        // showing anything.
        showRateDialog(this, true);

    }


    /**
     * Lists the language names with the stored position pre-checked. A tap stores the new
     * position, applies it and restarts the activity, so the whole screen is rebuilt in the chosen
     * language.
     */
    private void showLanguageDialog() {
        new AlertDialog.Builder(this)
                .setSingleChoiceItems(AppUtils.languageNames, PreferenceStore.getInt(this, "LANGUAGE_POS"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // The checked position is read from the dialog's own list view; in
                        // single-choice mode it is the tapped row.
                        int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        PreferenceStore.putInt(MainActivity.this, "LANGUAGE_POS", pos);
                        AppUtils.setLanguage(MainActivity.this, pos);
                        AppUtils.restartActivity(MainActivity.this);

                    }
                })
                .show();


    }


    /**
     * Builds a new ad object on each call. Because closing an ad runs reloadInterstitialAd, which
     * replaces interstitialAd with a fresh instance and loads it, an ad that has been shown is
     * never shown again.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd ad = new InterstitialAd(this);
        ad.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialLoaded = true;
                // Only the first load after onCreate finds this flag raised; later loads just mark
                // the ad as ready.
                if (showAdOnLoad) {
                    showAdOnLoad = false;
                    showInterstitial();
                    maybeShowInterstitial();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                interstitialLoaded = false;
            }

            @Override
            public void onAdClosed() {
                reloadInterstitialAd();
            }
        });
        return ad;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        resumed = true;
        maybeShowInterstitial();
        showRateDialog(this, true);
    }

    /**
     * When no loaded ad is ready, this requests a new one instead of waiting, so a later gated
     * call can show it.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Cleared before showing, so maybeShowInterstitial will not try again until the next
            // ad has loaded.
            interstitialLoaded = false;
            interstitialAd.show();
        } else
            reloadInterstitialAd();
    }

    /**
     * Does nothing while interstitialAd is still null, which is the case until the banner's first
     * load.
     */
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("Demo.Studio").build();
        if (interstitialAd != null)
            interstitialAd.loadAd(adRequest);
    }

    private void reloadInterstitialAd() {
        interstitialAd = createInterstitialAd();
        loadAdRequest();
    }

    /**
     * The banner view is built in code and appended to the ll_adView container; the emulator is
     * registered as a test device on its request.
     */
    private void setupBannerAd() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ll_adView);

        bannerAd = new AdView(this);
        bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerAd.setAdSize(AdSize.BANNER);
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        AdRequest adRequest = builder.build();
        bannerAd.loadAd(adRequest);
        bannerAd.bringToFront();
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only the banner's first load creates and loads the interstitial. Until then
                // interstitialAd is null, and showInterstitial falls back to reloadInterstitialAd.
                if (interstitialAd == null) {
                    interstitialAd = createInterstitialAd();
                    loadAdRequest();
                }
            }
        });
        adContainer.addView(bannerAd);

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (bannerAd != null) {
            bannerAd.pause();
        }

    }

    private void initViews() {
        // The adapter receives this activity both as context and as its row click listener, which
        // routes taps to onItemClick and onItemLongClick.
        adapter = new RecordingsAdapter(this, this);
        draggablePanel = (DraggablePanel) findViewById(R.id.draggable_panel);
        recyclerView = (RecyclerView) findViewById(R.id.rv_places);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        noDataView = (TextView) findViewById(R.id.tv_nodata);
        // The first header view of the drawer holds the recording switch and its status label.
        View headerView = navigationView.getHeaderView(0);
        enabledLabel = (TextView) headerView.findViewById(R.id.tv_enabled);
        recordingSwitch = (SwitchCompat) headerView.findViewById(R.id.sw_enable);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this,
                R.color.colorAccent));
        recyclerView.setAdapter(adapter);
        setupDraggablePanel();

        // Writes the switch state to RECORDING_ENABLE in the default shared preferences and sets
        // the label to match. onResume calls setChecked with the stored value, which fires this
        // listener on a change, so label and preference stay in step.
        recordingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = sp.edit();
                if (b) {
                    enabledLabel.setText(MainActivity.this.getResources().getString(R.string.enabled));
                    ed.putBoolean("RECORDING_ENABLE", true);
                } else {
                    enabledLabel.setText(MainActivity.this.getResources().getString(R.string.disabled));
                    ed.putBoolean("RECORDING_ENABLE", false);
                }
                // commit writes the preference synchronously before returning.
                ed.commit();

            }
        });

    }

    /**
     * The player fragment sits on top and the call detail fragment below. Both scale factors are
     * stored as dimension resources and read raw with TypedValue.getFloat, because they are plain
     * ratios rather than sizes in pixels.
     */
    private void setupDraggablePanel() {
        topFragment = PlayerFragment.newInstance();
        bottomFragment = CallDetailFragment.newInstance();
        draggablePanel.setFragmentManager(getSupportFragmentManager());
        draggablePanel.setTopFragment(topFragment);
        draggablePanel.setBottomFragment(bottomFragment);
        TypedValue tv = new TypedValue();
        getResources().getValue(R.dimen.x_scale_factor, tv, true);
        float xScaleFactor = tv.getFloat();
        tv = new TypedValue();
        getResources().getValue(R.dimen.y_scale_factor, tv, true);
        float yScaleFactor = tv.getFloat();
        draggablePanel.setXScaleFactor(xScaleFactor);
        draggablePanel.setYScaleFactor(yScaleFactor);
        draggablePanel.setTopViewHeight(getResources().getDimensionPixelSize(
                R.dimen.top_fragment_height));
        draggablePanel.setTopFragmentMarginRight(getResources().getDimensionPixelSize(
                R.dimen.top_fragment_margin));
        draggablePanel.setTopFragmentMarginBottom(getResources().getDimensionPixelSize(
                R.dimen.top_fragment_margin));
        draggablePanel.setClickToMaximizeEnabled(true);
        draggablePanel.setClickToMinimizeEnabled(true);

        draggablePanel.setDraggableListener(new DraggableListener() {
            @Override
            public void onMaximized() {

            }

            @Override
            public void onMinimized() {
            }

            // Swiping the panel away stops playback through destroy and brings back the dial
            // button that onItemClick hid.
            @Override
            public void onClosedToLeft() {
                if (topFragment != null) {
                    topFragment.destroy();
                    fab.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onClosedToRight() {
                if (topFragment != null) {
                    topFragment.destroy();
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });

        // Called after every setter so the panel is built with these settings; it then stays
        // hidden until a row is tapped.
        draggablePanel.initializeView();
        draggablePanel.setVisibility(View.GONE);
        // This is where start-up reaches the permission check and, if all permissions are granted,
        // the first scan.
        checkPermissions();

    }

    /**
     * Runs on THREAD_POOL_EXECUTOR rather than plain execute, so a scan is not queued behind the
     * delete or share tasks, which use the default serial executor.
     */
    private void loadRecordings() {
        new AsyncTask<String, Void, String>() {
            // Filled on the background thread and read only in onPostExecute on the UI thread,
            // after the background work has finished.
            private final List<Recording> found = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = true;
                // The spinner call is posted to the layout's message queue rather than made
                // directly.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected String doInBackground(String... strings) {
                // A new list is built from disk on every load and handed to the shown one in
                // onPostExecute, so a refresh shows the folder's current contents.
                String path = AppUtils.recordingsPath;
                File dir = new File(path);
                // Creates the folder on first use, so listFiles then finds an empty folder instead
                // of a missing one; the null check below still covers a failed listing.
                if (!dir.exists())
                    dir.mkdirs();
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        if (!TextUtils.isEmpty(name)) {

                            // Only files whose names AppUtils.getDate can turn into a date become
                            // recordings; any other file in the folder is skipped.
                            Date date = AppUtils.getDate(name);
                            if (date != null) {
                                Recording ci = new Recording();
                                ci.file = file;
                                ci.number = AppUtils.getNumber(name);
                                // Contact lookup runs per file here on the background thread, away
                                // from the UI thread.
                                ci.name = AppUtils.getContactName(MainActivity.this, ci.number);
                                ci.dateText = AppUtils.formatDate(date);
                                ci.time = AppUtils.formatTime(date);
                                ci.incoming = AppUtils.getCallType(name);
                                ci.date = date;
                                long length = file.length();
                                // The length is cast before the division, so 2560 bytes gives
                                // "2.5Kb".
                                ci.size = (float) length / 1024 + "Kb";
                                found.add(ci);


                            }
                        }

                    }
                    try {
                        // newest recordings first
                        Collections.sort(found, new Comparator<Recording>() {
                            @Override
                            public int compare(Recording o1, Recording o2) {
                                // Every entry added above has a date, so the null branch only
                                // keeps the order unchanged for entries without one.
                                if (o1.date != null && o2.date != null)
                                    return o2.date.compareTo(o1.date);

                                return 0;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading = false;
                // The shown list is refilled here on the UI thread; deleteSelected's onPostExecute
                // is the only other place that refills it.
                recordings.clear();
                recordings.addAll(found);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
                refreshList();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Pushes the list to the adapter and shows the no-data text exactly when the list is empty,
     * for example after the last recording is deleted.
     */
    private void refreshList() {
        if (recyclerView != null && adapter != null)
            adapter.setItems(recordings);
        if (noDataView != null)
            noDataView.setVisibility(recordings.size() > 0 ? View.GONE : View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    /**
     * For example, with count at 5 and an ad loaded, the call shows the ad and resets count to 0.
     * With no ad loaded it only raises count, so the next call after a load shows the ad at once.
     */
    private void maybeShowInterstitial() {
        if (interstitialLoaded && count >= adFrequency) {
            count = 0;
            showInterstitial();
        } else
            count++;
    }

    @Override
    public void onItemClick(int pos, View view) {
        // While selecting, a tap toggles that row, and the view passed in is the marker whose
        // visibility toggleSelection switches.
        if (actionMode != null && selectionMode) {
            toggleSelection(view, pos);
        } else {
            maybeShowInterstitial();
            if (draggablePanel != null) {
                // Outside selection, a tap counts as an ad action, opens the panel maximized,
                // hides the dial button and passes the recording to both fragments; the bounds
                // check ignores positions outside the list.
                draggablePanel.maximize();
                draggablePanel.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }

            if (topFragment != null && pos > -1 && pos < recordings.size())
                topFragment.setRecording(recordings.get(pos));
            if (bottomFragment != null && pos > -1 && pos < recordings.size())
                bottomFragment.setCallInfo(recordings.get(pos));
        }
    }

    @Override
    public void onItemLongClick(int pos, View view) {
        // A long press starts selection and selects the pressed row; notifyDataSetChanged then
        // redraws every row in selection mode.
        selectionMode = true;
        enterSelectionMode();
        toggleSelection(view, pos);
        adapter.notifyDataSetChanged();
    }

    private void enterSelectionMode() {
        adapter.setSelectionMode(true);
        actionMode = MainActivity.this.startActionMode(new SelectionCallback(MainActivity.this));
        // Refresh is disabled so the list cannot be refilled while selected indexes still refer to
        // it.
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Runs from onDestroyActionMode, so any way the action mode ends, whether by delete, share or
     * the close button, clears all selection state.
     */
    private void exitSelectionMode() {
        selectedCount = 0;
        adapter.setSelectionMode(false);
        adapter.selectAll(false);
        selectionMode = false;
        actionMode = null;
        swipeRefreshLayout.setEnabled(true);
    }

    /**
     * Selecting all sets the count to the adapter's row count, for example 8 rows gives 8;
     * clearing sets it to 0.
     */
    private void selectAll(boolean select) {
        if (select)
            selectedCount = adapter.getItemCount();
        else
            selectedCount = 0;
        updateSelectionTitle(selectedCount);
        adapter.selectAll(select);
    }

    /**
     * Flips the row's flag in adapter.selected and moves the count with it. For example, selecting
     * rows 2 and 4 and then tapping row 2 again leaves row 4 selected and a count of 1.
     */
    private void toggleSelection(View view, int pos) {
        boolean selected = !adapter.selected[pos];
        adapter.selected[pos] = selected;
        if (selected) {
            selectedCount++;
            view.setVisibility(View.VISIBLE);
        } else {
            selectedCount--;
            view.setVisibility(View.GONE);
        }
        updateSelectionTitle(selectedCount);
    }

    private void updateSelectionTitle(int count) {
        // The title shows the selectedCount field followed by the selected string.
        if (actionMode != null)
            actionMode.setTitle(selectedCount + " " + MainActivity.this.getResources().getString(R.string.selected));
    }

    @Override
    public void onRefresh() {
        // A pull during a running scan is ignored rather than starting a second task.
        if (!loading) {
            loadRecordings();
        }
    }

    /**
     * Reads adapter.selected on a background thread, deletes the file of each selected row and
     * keeps the unselected rows. For example, with four rows and rows 1 and 3 selected, files 1
     * and 3 are deleted and rows 0 and 2 stay. The UI step then ends the action mode, which clears
     * the selection, and refills the list.
     */
    public void deleteSelected() {
        if (selectedCount > 0) {
            new AsyncTask<String, Void, List<Recording>>() {
                @Override
                protected List<Recording> doInBackground(String... strings) {

                    List<Recording> newlist = new ArrayList<Recording>();
                    for (int i = 0; i < recordings.size(); i++) {
                        if (adapter.selected[i]) {
                            Recording ci = recordings.get(i);
                            if (ci.file != null) {
                                ci.file.delete();
                            }
                        } else
                            newlist.add(recordings.get(i));
                    }

                    return newlist;
                }

                @Override
                protected void onPostExecute(List<Recording> list) {
                    super.onPostExecute(list);
                    if (actionMode != null)
                        actionMode.finish();
                    Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                    if (recordings != null) {
                        recordings.clear();
                        recordings.addAll(list);
                    }

                    refreshList();
                }
            }.execute("");
        } else {
            Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.select_item),
                    Toast.LENGTH_SHORT).show();
        }

    }

    public void shareSelected() {
        if (selectedCount > 0) {
            new AsyncTask<String, Void, ArrayList<Uri>>() {
                @Override
                protected ArrayList<Uri> doInBackground(String... strings) {
                    // Gathers a file Uri for each selected row, in list order.
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i = 0; i < recordings.size(); i++) {
                        if (adapter.selected[i]) {
                            uris.add(Uri.fromFile(recordings.get(i).file));
                        }
                    }

                    return uris;
                }

                @Override
                protected void onPostExecute(ArrayList<Uri> uris) {
                    super.onPostExecute(uris);
                    // Ending the action mode first clears the selection; the Uri list is already
                    // built, so the share is unaffected.
                    if (actionMode != null)
                        actionMode.finish();
                    Intent shareIntent = new Intent();
                    // The chooser lets the user pick the app that receives all chosen files at
                    // once, typed as audio.
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIntent.setType("audio/*");
                    startActivity(Intent.createChooser(shareIntent, MainActivity.this.getResources().getString(R.string.share_images_to) + ".."));

                }
            }.execute("");
        } else {
            Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.select_item),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (draggablePanel.getVisibility() == View.VISIBLE && draggablePanel.isMaximized()) {
            draggablePanel.minimize();
        } else {

            if (topFragment != null)
                topFragment.destroy();
            maybeShowInterstitial();
            if (backPressedOnce)
                super.onBackPressed();
            else {
                backPressedOnce = true;
                Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.click_back), Toast.LENGTH_SHORT).show();
                // The handler is created on the UI thread, so the reset runs there 2000 ms after
                // the first press.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The stored RECORD_COUNT is set back to 0 on every resume.
        PreferenceStore.putInt(this, "RECORD_COUNT", 0);
        // Only a return from the settings page opened by the permission dialog triggers a recheck
        // here.
        if (returnedFromSettings)
            checkPermissions();
        returnedFromSettings = false;
        if (bannerAd != null) {
            bannerAd.resume();
        }
        if (recordingSwitch != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // With no stored value the switch shows as on, matching the true default read here.
            boolean enabled = sp.getBoolean("RECORDING_ENABLE", true);
            recordingSwitch.setChecked(enabled);

        }
    }

    private void checkPermissions() {
        // Stops at the first permission not granted and requests them all. When everything is
        // granted it loads only if the list is still empty, so a recheck does not rescan a loaded
        // list.
        boolean needsPermissions = false;
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                needsPermissions = true;
                break;
            }
        }
        if (needsPermissions) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 100);
        } else {
            if (recordings.size() == 0)
                loadRecordings();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in checkPermissions.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults)
                    granted &= result == PackageManager.PERMISSION_GRANTED;
                if (granted) {

                    // Every result is granted, so checkPermissions loads the list.
                    checkPermissions();

                } else {

                    // On denial, the dialog's allow button opens this app's system details page so
                    // the user can grant permissions there.
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getResources().getString(R.string.require_permissions));
                    alertDialog.setMessage(getResources().getString(R.string.require_permissions_msg));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            returnedFromSettings = true;
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });

                    // Back cancels the dialog and closes the activity, while a touch outside is
                    // ignored, so the user must either go to settings or leave.
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();

                        }
                    });

                    alertDialog.show();

                }
                return;
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the banner, clears the call cache and stops playback when the activity is
        // destroyed.
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        CallCache.clearAll();
        if (topFragment != null)
            topFragment.destroy();
    }

    /**
     * Static so it can be called with any context. With countRate the stored counter rises by one
     * per call and the dialog appears only when it reaches 7, after which it is reset to 0. Rate
     * and No thanks store -5, so the next dialog needs 12 more calls (from -5 up to 7); Later
     * leaves 0, so it needs 7.
     */
    public static void showRateDialog(final Context context, final boolean countRate) {
        if (countRate) {
            int count = PreferenceStore.getInt(context, "RATE_COUNT");
            count++;
            if (count < 7) {
                PreferenceStore.putInt(context, "RATE_COUNT", count);
                return;
            } else {
                PreferenceStore.putInt(context, "RATE_COUNT", 0);

            }
        }
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        String appname = context.getResources().getString(R.string.app_name);
        alertDialog.setTitle(context.getResources().getString(R.string.rate) + " " + appname);
        alertDialog.setMessage(context.getResources().getString(R.string.rate_msg));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.rate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (countRate)
                    PreferenceStore.putInt(context, "RATE_COUNT", -5);
                // The store app link is tried first; if no app can open it, the same page is
                // opened as a web link.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }

                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (countRate)
                    PreferenceStore.putInt(context, "RATE_COUNT", -5);
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings counts as an ad action; rate opens the store page with the same web fallback as
        // the rate dialog; language opens the picker.
        if (id == R.id.action_settings) {
            maybeShowInterstitial();
            Intent myIntent = new Intent(this, SettingsActivity.class);

            startActivity(myIntent);
            return true;
        } else if (id == R.id.action_rate) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            return true;
        } else if (id == R.id.action_language) {
            showLanguageDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // The recordings item rescans the folder unless a scan is running. The change-call and
        // settings items both open SettingsActivity, and every item closes the drawer afterwards.
        if (id == R.id.nav_recording) {
            if (!loading)
                loadRecordings();
            maybeShowInterstitial();
        } else if (id == R.id.nav_change_call) {
            Intent myIntent = new Intent(this, SettingsActivity.class);

            startActivity(myIntent);
            maybeShowInterstitial();
        } else if (id == R.id.nav_settings) {
            Intent myIntent = new Intent(this, SettingsActivity.class);

            startActivity(myIntent);
            maybeShowInterstitial();

        } else if (id == R.id.nav_share) {
            shareApp();

        } else if (id == R.id.nav_rate_us) {
            // Unlike the rate dialog, this path has no web fallback and only shows a toast when no
            // app opens the store link.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "Play Store not found", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_mail) {
            sendFeedbackEmail();
        }else if (id == R.id.nav_Language) {
            showLanguageDialog();
        }else if (id == R.id.nav_privacy) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.privacy-policy.example/privacy-policy.html")));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(this, "Web Browser not found", Toast.LENGTH_SHORT).show();
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;

    }

    /**
     * Shares a plain-text message with the app's store link, built from the package name.
     */
    private void shareApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.app_name));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, " +
                "download this app! at: "
                + "https://play.google.com/store/apps/details?id="
                + getPackageName());
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Builds a feedback mail whose body lists the app version name, device brand, model and SDK
     * level. The version name stays empty when the package lookup fails.
     */
    private void sendFeedbackEmail() {
        String version_name = "";
        try {
            version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent emailintent = new Intent(android.content.Intent.ACTION_SEND);
        emailintent.setType("text/html");
        emailintent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        emailintent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        emailintent.putExtra(android.content.Intent.EXTRA_TEXT, "App Version : " + version_name + "\n" + "Device Name:   " + Build.BRAND + "\n" + "Device Model: " + Build.MODEL + "\n" + "Device Version: " + Build.VERSION.SDK_INT);
        // NEW_TASK is set on the mail intent itself.
        emailintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(emailintent, "Send Email"));
    }

    /**
     * Static, so it holds the activity only through the explicit field. It inflates the contextual
     * menu and routes its items to the activity's select-all, delete and share methods.
     */
    private static class SelectionCallback implements ActionMode.Callback {
        MainActivity activity;

        public SelectionCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // setStatusBarColor exists only from API 21, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_contextual, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu built in onCreateActionMode is not changed
            // afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            if (item.getItemId() == R.id.select_all_item) {
                // The select-all item toggles its own check state, so the first tap selects every
                // row and the next one clears them.
                boolean checked = !item.isChecked();
                item.setChecked(checked);
                activity.selectAll(checked);
            } else if (item.getItemId() == R.id.delete_item) {
                activity.deleteSelected();
            } else if (item.getItemId() == R.id.share_item) {
                activity.shareSelected();
            } else {
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Every end of the action mode resets the activity's selection state here.
            activity.exitSelectionMode();

        }
    }

}
