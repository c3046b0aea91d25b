/*
 * Runs MainActivity against a real folder of recordings and prints what its list shows, one line
 * per row. The order of steps matters. The files must be in AppUtils.recordingsPath before the
 * activity starts. The AsyncTask executor must be replaced before setup() so that the background
 * work is queued rather than run at once. The main looper is idled only after that queue is
 * drained, so the results the work posts back reach the list.
 */
package com.dallador.callrecorder.ui;

import android.Manifest;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dallador.callrecorder.util.AppUtils;
import com.devabdell.callrecorder.automaticrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: grants the permissions, copies the files of the
 * folder named by -Drecordings into AppUtils.recordingsPath, brings MainActivity up, lets the
 * background scan finish and prints the rows that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File dir = new File(AppUtils.recordingsPath);
        dir.mkdirs();
        // An unset recordings property makes new File(null) throw NullPointerException, and a name
        // that is not a readable folder makes listFiles return null. A relative name is resolved
        // against the working directory.
        for (File file : new File(System.getProperty("recordings")).getAbsoluteFile().listFiles())
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // runAll executes the work queued during setup. Its completion is posted to the main
        // looper, which the idle call then drains so the adapter is filled and the rows are laid
        // out.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_places);
        // getChildCount counts only the rows the RecyclerView has laid out, so a long list prints
        // those that fit on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Line breaks in the name are flattened so each row stays on one output line.
            System.out.println(text(row, R.id.item_name).replace('\n', ' ') + " | " + text(row, R.id.data_time)
                    + " | " + text(row, R.id.call_time) + " | " + text(row, R.id.item_detail));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
