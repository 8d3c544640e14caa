/*
 * Builds a confirmation screen in code rather than from a layout. It shows the title passed in, a
 * question looked up by the type passed in, and two buttons. It reports the user's choice as its
 * activity result: 1 for confirm, 0 for cancel or back.
 */
package com.jalnoren.feature.event;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnoren.utils.ActivityUtil;

/**
 * The confirmation screen behind StatsEvent.launch: the title in its bar, the question of its type
 * (string confirm_type_&lt;type&gt;) and two buttons. Confirm returns result 1, cancel (or back) 0.
 */
public class ConfirmActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys, package-private so that StatsEvent.launch can fill them.
     */
    static final String EXTRA_TITLE = "TITLE";
    static final String EXTRA_TYPE = "TYPE";

    Button confirmButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        TextView question = new TextView(this);
        // A missing type reads as 0, so the lookup uses confirm_type_0; type 4 uses
        // confirm_type_4.
        question.setText(ActivityUtil.getStringByName("confirm_type_" + getIntent().getIntExtra(EXTRA_TYPE, 0)));
        question.setTextColor(Color.BLACK);
        question.setTextSize(24);
        root.addView(question);

        LinearLayout buttons = new LinearLayout(this);
        // The first button is confirm and the second cancel; onClick tells them apart by
        // reference.
        confirmButton = addButton(buttons, "确定");
        cancelButton = addButton(buttons, "取消");
        root.addView(buttons);
        setContentView(root);
        // Set in advance so that leaving by back returns 0, the same as cancel.
        setResult(0);
    }

    private Button addButton(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(this);
        parent.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        // Any click other than on the confirm button gives 0.
        setResult(v == confirmButton ? 1 : 0);
        finish();
    }
}
