/*
 * Stores the activity passed to onAttach in a public field for code that uses this dialog
 * fragment.
 */
package com.qh.tesla.fragment;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

public class AttachDialogFragment extends DialogFragment {

    public Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=activity;
    }
}
