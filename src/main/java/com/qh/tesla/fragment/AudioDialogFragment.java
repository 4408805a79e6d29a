package com.qh.tesla.fragment;

import android.support.v4.app.DialogFragment;

/**
 * Audio dialog; its host learns the play state through AudioDialogListener.
 */
public class AudioDialogFragment extends DialogFragment {

    public interface AudioDialogListener {
        void onPlayStateChanged(int state);
    }
}
