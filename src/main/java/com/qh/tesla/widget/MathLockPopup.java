/*
 * Shows a full-screen popup over an activity that asks a random multiplication question and
 * reports success only when the digits tapped on its keypad equal the product. show() inflates the
 * layout, sends every key to this object's onClick, writes the question into the text field, dims
 * the activity window and centers the popup on the anchor view. onClick appends digits, clears
 * them, checks the answer or closes the popup. Any dismissal restores the window alpha and calls
 * onDismiss; a correct answer also calls onCorrect, while a wrong one shows a toast and replaces
 * the question. Callbacks are skipped while the listener is null.
 */
package com.qh.tesla.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.qh.tesla.R;
import com.qh.tesla.util.ToastUtils;

import java.util.Random;

public class MathLockPopup implements View.OnClickListener {

    /**
     * 回调接口
     */
    public interface MathLockListener {

        /**
         * Runs from the popup's dismiss listener, so it fires for every way the popup closes: the
         * close button, a tap on the background, and a correct answer.
         */
        void onDismiss();

        /**
         * Called only from checkAnswer when the typed digits match the product, after dismiss()
         * has been requested.
         */
        void onCorrect();
    }

    private MathLockListener listener;
    private Activity activity;
    private View parentView;
    private PopupWindow popupWindow;

    private Button buttonOne;
    private Button buttonTwo;
    private Button buttonThree;
    private Button buttonFour;
    private Button buttonFive;
    private Button buttonSix;
    private Button buttonSeven;
    private Button buttonEight;
    private Button buttonNine;
    private Button buttonZero;
    private Button buttonOk;
    private Button buttonClean;//清除
    private ImageView closeButton;

    private EditText inputField;
    private String question;    //题目
    /**
     * Product of the two operands of the current question; checkAnswer compares it as a decimal
     * string against input.
     */
    private int expectedAnswer;
    private LinearLayout lockLayout;

    /**
     * Filled by measureScreen in the constructor and used as the popup's width and height, so the
     * popup covers the whole display.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Digits typed so far, kept apart from the field text, which also starts with the question;
     * every new question and the clear key reset it to empty.
     */
    private String input = "";


    /**
     * v only serves as the anchor whose window shows the popup; the screen size is measured once
     * here and keeps those values afterwards.
     */
    public MathLockPopup(View v, Activity activity) {
        this.activity = activity;
        this.parentView = v;
        measureScreen(activity);
    }

    //显示家长锁弹窗
    public MathLockPopup show() {
        // A fresh view is inflated on each call; bindViews must run before generateQuestion,
        // because generateQuestion writes into inputField, which bindViews looks up.
        View viewLock = LayoutInflater.from(activity).inflate(R.layout.lock_view, null);
        bindViews(viewLock);//binding viewlock
        generateQuestion();//初始化数字题目值
        popupWindow = new PopupWindow(viewLock, screenWidth, screenHeight);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Dims the whole activity window while the popup is up; the dismiss listener sets alpha
        // back to 1.
        lp.alpha = 0.6f;
        activity.getWindow().setAttributes(lp);
        popupWindow.setOutsideTouchable(false);//点击其它区域，弹窗不消失
        popupWindow.setFocusable(true);//取得焦点
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popupWindow.setBackgroundDrawable(dw);//背景的颜色
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() { //popupwindow消失监听
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.alpha = 1f;
                activity.getWindow().setAttributes(lp);
                if(listener != null) listener.onDismiss();
            }

        });
        // Gravity.CENTER with zero offsets centers the full-screen popup in the window that holds
        // parentView.
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
        // Returning this allows chaining, e.g. new MathLockPopup(v, a).setListener(l).show().
        return this;
    }



    /**
     * Stores the default display's size in pixels for the popup dimensions.
     */
    private void measureScreen(Context context) {
        WindowManager scm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        scm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
    }

    /**
     * 主要功能就是拿一个随机数生成器来随机生成两个数作为数学题目，
     * 然后此函数也是一个初始化代码，让editText显示数学题目
     */
    private void generateQuestion() {
        input = "";
        Random rnd = new Random();
        // nextInt(8) yields 0 to 7, so each operand is 2 to 9 and the product is 4 to 81.
        int num1 = rnd.nextInt(8) + 2;
        int num2 = rnd.nextInt(8) + 2;
        // Both operands are single digits, so the question text is always 8 characters, e.g. "3 X
        // 7 = "; the zero-key check in onClick depends on that length.
        question = String.valueOf(num1) + " X " + String.valueOf(num2) + " = ";
        inputField.setText(question);
        expectedAnswer = num1 * num2;
    }


    private void bindViews(View view) {
        buttonOne = (Button) view.findViewById(R.id.one);
        buttonOne.setOnClickListener(this);
        buttonTwo = (Button) view.findViewById(R.id.two);
        buttonTwo.setOnClickListener(this);
        buttonThree = (Button) view.findViewById(R.id.three);
        buttonThree.setOnClickListener(this);
        buttonFour = (Button) view.findViewById(R.id.four);
        buttonFour.setOnClickListener(this);
        buttonFive = (Button) view.findViewById(R.id.five);
        buttonFive.setOnClickListener(this);
        buttonSix = (Button) view.findViewById(R.id.six);
        buttonSix.setOnClickListener(this);
        buttonSeven = (Button) view.findViewById(R.id.seven);
        buttonSeven.setOnClickListener(this);
        buttonEight = (Button) view.findViewById(R.id.eight);
        buttonEight.setOnClickListener(this);
        buttonNine = (Button) view.findViewById(R.id.nine);
        buttonNine.setOnClickListener(this);
        buttonZero = (Button) view.findViewById(R.id.zero);
        buttonZero.setOnClickListener(this);

        inputField = (EditText) view.findViewById(R.id.edittext);

        buttonOk = (Button) view.findViewById(R.id.btn_parentlock_ok);
        buttonOk.setOnClickListener(this);

        buttonClean = (Button) view.findViewById(R.id.parentlock_clean);
        buttonClean.setOnClickListener(this);

        closeButton = view.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(this);

        //屏蔽lockLayout点击事件
        lockLayout = (LinearLayout) view.findViewById(R.id.activity_lock);
        // The empty listener makes the panel clickable, so taps on it are consumed there and never
        // reach the background view, whose listener dismisses the popup.
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Tapping the background outside the panel closes the popup, which in turn fires
        // onDismiss.
        view.findViewById(R.id.rl_popup_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.one: {
                appendDigit(1);
                break;
            }
            case R.id.two: {
                appendDigit(2);
                break;
            }
            case R.id.three: {
                appendDigit(3);
                break;
            }
            case R.id.four: {
                appendDigit(4);
                break;
            }
            case R.id.five: {
                appendDigit(5);
                break;
            }
            case R.id.six: {
                appendDigit(6);
                break;
            }
            case R.id.seven: {
                appendDigit(7);
                break;
            }
            case R.id.eight: {
                appendDigit(8);
                break;
            }
            case R.id.nine: {
                appendDigit(9);
                break;
            }
            case R.id.zero: {
                // Length 8 means the field holds only the question, so nothing is typed yet and a
                // leading zero is refused; e.g. "4 X 5 = " plus 0 is ignored, but "4 X 5 = 2" plus
                // 0 gives 20.
                if (inputField.getText().toString().length() == 8) { //答案首位不能输入0
                    return;
                }
                appendDigit(0);
                break;
            }

            case R.id.btn_parentlock_ok: {
                checkAnswer();
                break;
            }
            case R.id.parentlock_clean: {
                // Restores the bare question and drops the typed digits without drawing a new
                // question.
                inputField.setText(question);
                input = "";
                break;
            }
            case R.id.btn_close:
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }

    private void checkAnswer() {
        // A plain string match works because no leading zero can be typed; for 6 X 8 the input
        // must be exactly "48", and an empty input never matches since the product is at least 4.
        if (input.equals(String.valueOf(expectedAnswer))) {
            popupWindow.dismiss();
            if(listener != null) listener.onCorrect();
        } else {
            ToastUtils.showToast(activity, "回答错误，请重新输入");
            // A wrong answer draws new operands, clears input and rewrites the field, so the same
            // question cannot be retried.
            generateQuestion();
        }
    }

    private void appendDigit(int val) {//enter value 0,1,2...
        // Field and input are updated together so the field always reads the question followed by
        // input.
        inputField.append(String.valueOf(val));
        input += String.valueOf(val);
    }



    /**
     * The dismiss listener and checkAnswer read this field when they run, so a listener set after
     * show() still gets the callbacks.
     */
    public MathLockPopup setListener(MathLockListener listener){
        this.listener = listener;
        return this;
    }
}
