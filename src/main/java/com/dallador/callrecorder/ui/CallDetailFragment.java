/*
 * Shows the details of one recording in a panel. onCreateView inflates the layout and caches its
 * views through bindViews, and setCallInfo later fills those cached views from a Recording.
 * setCallInfo therefore has to run after onCreateView, because until bindViews has run every view
 * field is still null.
 */
package com.dallador.callrecorder.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.callrecorder.util.ColorGenerator;
import com.dallador.callrecorder.util.Recording;
import com.devabdell.callrecorder.automaticrecorder.R;

public class CallDetailFragment extends Fragment {

    private TextView numberView, callTypeView, dateView, timeView, sizeView, pathView;
    private ImageView mPhotoView;

    public CallDetailFragment() {

    }

    /**
     * The arguments bundle is left empty, since the fragment takes all of its data later through
     * setCallInfo.
     */
    public static CallDetailFragment newInstance() {
        CallDetailFragment fragment = new CallDetailFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_item_bottom, container, false);

        // Look up the detail views.
        bindViews(view);

        return view;
    }

    public void setCallInfo(Recording recording) {


        // Builds the color key as name, two spaces, then number, the same format PlayerFragment
        // and RecordingsAdapter build. For name "Ann" and number "555" the key is "Ann  555", and
        // with no name it is "  555".
        StringBuilder detail = new StringBuilder();

        if (!TextUtils.isEmpty(recording.name)) {

            detail.append(recording.name);
        }

        detail.append("  ");

        if (!TextUtils.isEmpty(recording.number)) {
            detail.append(recording.number);
        }


        // setBackground only exists from API 16, so older devices fall back to
        // setBackgroundDrawable with the same ColorDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPhotoView.setBackground(new ColorDrawable(ColorGenerator.DEFAULT.getColor(detail.toString())));
        } else {
            mPhotoView.setBackgroundDrawable(new ColorDrawable(ColorGenerator.DEFAULT.getColor(detail.toString())));
        }
        mPhotoView.setAlpha(0.9f);

        numberView.setText(":   " + recording.number);
        callTypeView.setText(":   " + (recording.incoming ? "Incoming" : "Outgoing"));
        dateView.setText(":   " + recording.dateText);
        timeView.setText(":   " + recording.time);
        sizeView.setText(":   " + recording.size);

        // The file path goes into the tv_name view, after the localized path label and "->".
        pathView.setText(getResources().getString(R.string.recording_path) + "->" + recording.file);

    }

    private void bindViews(View rootView) {
        numberView = (TextView) rootView.findViewById(R.id.tv_number);
        callTypeView = (TextView) rootView.findViewById(R.id.tv_call_type);
        dateView = (TextView) rootView.findViewById(R.id.tv_date);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        sizeView = (TextView) rootView.findViewById(R.id.tv_size);
        pathView = (TextView) rootView.findViewById(R.id.tv_name);
        mPhotoView = (ImageView) rootView.findViewById(R.id.iv_view);

    }


}
