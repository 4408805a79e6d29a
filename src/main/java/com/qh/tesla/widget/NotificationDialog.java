/*
 * Dialog fragment showing an animated GIF and two buttons; each button first dismisses the dialog
 * and then reports the choice to an optional listener, onOpen for the open button and onClose for
 * the close button.
 */
package com.qh.tesla.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.qh.tesla.R;

public class NotificationDialog extends DialogFragment implements View.OnClickListener{

    private Button openButton;
    private ImageView closeButton;
    private ImageView gifImage;
    private DialogActionListener listener;

    public interface DialogActionListener{
        void onOpen();
        void onClose();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View valueView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_notification_tis, null);
        openButton = valueView.findViewById(R.id.btn_open);
        closeButton = valueView.findViewById(R.id.btn_close);
        gifImage = valueView.findViewById(R.id.image_gif);
        // Glide loads the drawable resource as an animated GIF into the image view.
        com.bumptech.glide.Glide.with(getActivity()).load(Integer.valueOf(R.drawable.android_gif)).asGif().into(gifImage);
        openButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // A fully transparent window background lets the layout's own shape show without the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        return valueView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_open://开启通知
                dismiss();
                if(listener!= null) listener.onOpen();
                break;
            case R.id.btn_close://取消
                dismiss();
                if(listener!= null) listener.onClose();
                break;
            default:
                break;
        }
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
    }

    /**
     * Without a listener both buttons still dismiss the dialog, but no callback is made.
     */
    public void setOnClickListener(DialogActionListener listener){
        this.listener = listener;
    }
}
