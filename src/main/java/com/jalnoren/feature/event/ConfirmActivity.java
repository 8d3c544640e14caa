package com.jalnoren.feature.event;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The confirmation screen behind StatsEvent.launch: the title and two buttons. Confirm returns
 * result 1, cancel (or back) 0.
 */
public class ConfirmActivity extends Activity implements View.OnClickListener {

    static final String EXTRA_TITLE = "TITLE";

    Button confirmButton;
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra(EXTRA_TITLE));
        title.setTextColor(Color.BLACK);
        title.setTextSize(24);
        root.addView(title);

        LinearLayout buttons = new LinearLayout(this);
        confirmButton = addButton(buttons, "确定");
        cancelButton = addButton(buttons, "取消");
        root.addView(buttons);
        setContentView(root);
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
        setResult(v == confirmButton ? 1 : 0);
        finish();
    }
}
