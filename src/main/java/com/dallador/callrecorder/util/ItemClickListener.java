/*
 * Callbacks to which a list passes row taps and long presses, with position and view.
 */
package com.dallador.callrecorder.util;

import android.view.View;

/**
 * Receives taps and long presses on list rows, with the row's position and its selector view.
 */
public interface ItemClickListener {

    void onItemClick(int pos, View view);

    void onItemLongClick(int pos, View view);
}
