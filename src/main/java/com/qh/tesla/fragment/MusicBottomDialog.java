/*
 * Shows a full-width dialog pinned to the bottom of the screen, built from the shared download
 * layout with the flow and clarity rows hidden, and reports which cache button was tapped through
 * OnChildViewClickListener. Set the listener before the user can tap; without one, a tap only
 * closes the dialog.
 */
package com.qh.tesla.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qh.tesla.R;

/**
 * Bottom sheet for downloading audio: the current track (true) or the whole album (false). It
 * uses the video download sheet's layout without the clarity row, as audio has one quality.
 */
public class MusicBottomDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Null until the host sets it; onClick checks for null before calling it.
     */
    private OnChildViewClickListener listener;

    public interface OnChildViewClickListener {
        void onChildViewClick(boolean value);
    }

    public void setOnChiledViewClickListener(OnChildViewClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // BottomDialog is the style; gravity and width set on the window below keep the sheet at
        // the foot of the screen at full width.
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_bottom);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        dialog.findViewById(R.id.flow_tv).setVisibility(View.GONE);
        dialog.findViewById(R.id.ll_select_clarity).setVisibility(View.GONE);
        dialog.findViewById(R.id.cancel_tv).setOnClickListener(this);
        dialog.findViewById(R.id.cache_cur_tv).setOnClickListener(this);
        dialog.findViewById(R.id.cach_all_tv).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Every button closes the sheet first, so cancel needs no branch of its own and the
        // listener runs after dismissal.
        dismiss();
        if (listener == null) return;
        // Only the two cache buttons reach the listener: true for the current track, false for the
        // whole album.
        if (v.getId() == R.id.cache_cur_tv) {
            listener.onChildViewClick(true);
        } else if (v.getId() == R.id.cach_all_tv) {
            listener.onChildViewClick(false);
        }
    }
}
