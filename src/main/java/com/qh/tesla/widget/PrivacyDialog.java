/*
 * Dialog fragment showing a fixed title and a notice whose two bracketed titles are tappable
 * links, one opening PrivacyActivity and the other UserPrivacyActivity. onCreateView inflates the
 * layout, wires the two buttons and assembles the notice with a SpannableStringBuilder. The commit
 * button dismisses the dialog and then calls onCommit. The cancel button only calls onCancel and
 * leaves the dialog on screen, so closing it after a cancel is up to the listener.
 */
package com.qh.tesla.widget;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.tesla.R;
import com.qh.tesla.ui.PrivacyActivity;
import com.qh.tesla.ui.UserPrivacyActivity;

public class PrivacyDialog extends DialogFragment implements View.OnClickListener{

    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView commitButton;
    private PrivacyActionListener listener;

    public interface PrivacyActionListener{
        void onCancel();
        void onCommit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View valueView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_privacy, null);
        titleView = valueView.findViewById(R.id.dialog_privacy_title);
        contentView = valueView.findViewById(R.id.dialog_privacy_content);
        cancelButton = valueView.findViewById(R.id.btn_cancel);
        commitButton = valueView.findViewById(R.id.btn_commit);
        cancelButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        titleView.setText("服务协议和隐私政策");

        // The text is assembled piece by piece so each clickable span covers exactly its bracketed
        // title and nothing around it.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("欢迎使用星光动画屋APP\n我们将通过");
        SpannableString spannablePrivacy = new SpannableString("《隐私政策》");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Overriding updateDrawState without calling super replaces the default link look
                // with blue text, no underline and no shadow; the second span repeats this.
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }

            @Override
            public CharacterStyle getUnderlying() {
                return super.getUnderlying();
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text inserted at its edges,
        // such as the "和" appended right after.
        spannablePrivacy.setSpan(clickableSpan,0,spannablePrivacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannablePrivacy);
        builder.append("和");
        SpannableString spannableProtocol = new SpannableString("《用户协议》");
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(getActivity(), UserPrivacyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(false);
                ds.clearShadowLayer();
            }

            @Override
            public CharacterStyle getUnderlying() {
                return super.getUnderlying();
            }
        };
        spannableProtocol.setSpan(clickableSpan2,0,spannableProtocol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(spannableProtocol);
        builder.append("帮助您了解我们收集、使用、存储和个人信息的情况，以及您所享有的相关权利。");
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(builder);
        // A transparent highlight hides the background that the movement method paints behind a
        // tapped span.
        contentView.setHighlightColor(Color.TRANSPARENT);
        return valueView;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel://取消
                // Cancel does not dismiss; the dialog stays until the listener or the user closes
                // it.
                if(listener!= null) listener.onCancel();
                break;
            case R.id.btn_commit://提交
                dismiss();
                if(listener!= null) listener.onCommit();
                break;

            default:
                break;
        }
    }


    /**
     * With no listener, commit still dismisses, but cancel has no effect.
     */
    public void setOnCheckListener(PrivacyActionListener listener){
        this.listener = listener;
    }
}
