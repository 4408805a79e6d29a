/*
 * Shows a small borderless dialog with two choice rows and a cancel row, and forwards the choices
 * to a listener supplied by the host. onCreateView drops the title bar and wires the rows, while
 * onStart restyles and resizes the window each time the dialog becomes visible.
 */
package com.qh.tesla.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qh.tesla.R;

public class NoSpaceDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView personCoreText;
    private TextView locVideoText;
    private TextView cancelText;
    private PopItemClickListener popItemListener;


    public interface PopItemClickListener {
        void onPersonCoreClicked();
        void onLocVideoClicked();
    }


    /**
     * Runs once the dialog window exists. It applies the background, turns off dimming, moves the
     * window 100 pixels on y from its gravity position and sizes it to 70% of the screen width and
     * 40% of its height, for example 756 by 768 on a 1080 by 1920 display.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(getResources().getDrawable(R.drawable.no_space_background));
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.0f;
        params.y = 100;
        window.setAttributes(params);

        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout((int) (0.7 *dm.widthPixels), (int) (0.4 * dm.heightPixels));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestFeature must be called before the dialog's content is set, which is why it runs
        // before the view is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.sd_no_space_layout, container);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        personCoreText = (TextView) view.findViewById(R.id.tv_person_core);
        personCoreText.setOnClickListener(this);
        locVideoText = (TextView) view.findViewById(R.id.tv_loc_video);
        locVideoText.setOnClickListener(this);
        cancelText = (TextView) view.findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(this);
    }

    /**
     * The two choice rows call the listener without dismissing, leaving that to the host, and only
     * cancel dismisses. setOnPopItemClickListener must be called before either choice is tapped,
     * or popItemListener is null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_person_core:
                popItemListener.onPersonCoreClicked();
                break;
            case R.id.tv_loc_video:
                popItemListener.onLocVideoClicked();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
        }
    }

    public void setOnPopItemClickListener(PopItemClickListener popItemClickListener) {
        this.popItemListener = popItemClickListener;
    }
}
