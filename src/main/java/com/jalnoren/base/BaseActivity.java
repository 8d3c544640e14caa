package com.jalnoren.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoren.utils.ActivityUtil;

/**
 * A plug-in screen: builds its content from inflateContentView() and runs the hooks in order.
 * The layout helpers take lengths in the 1920x1080 design space; a size of 0 is left as it is.
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(inflateContentView());
        initData();
        initViews();
        adjustLayout();
        initListeners();
        setListeners();
        startPlayback();
        onContentReady();
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onLayoutReady();
            }
        });
    }

    protected abstract View inflateContentView();

    protected void initData() {
    }

    protected void initViews() {
    }

    protected void adjustLayout() {
    }

    protected void initListeners() {
    }

    protected void setListeners() {
    }

    protected void startPlayback() {
    }

    protected void onContentReady() {
    }

    /**
     * Runs once the content has had its first layout pass.
     */
    protected void onLayoutReady() {
    }

    public View findView(int id) {
        return findViewById(id);
    }

    /**
     * Sets the size and puts the view at its parent's top left corner, without margins.
     */
    public void adjustSize(View view, float width, float height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != 0) params.width = ActivityUtil.scale(width);
        if (height != 0) params.height = ActivityUtil.scale(height);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
        }
        view.setLayoutParams(params);
    }

    public void adjustLayoutSize(View view, float width, float height, float left, float top) {
        adjustLayoutParams(view, width, height, left, top, -1, -1);
    }

    public void adjustLayoutWithRightMargin(View view, float width, float height, float left, float top, float right) {
        adjustLayoutParams(view, width, height, left, top, right, -1);
    }

    /**
     * Sets size and margins; a negative right or bottom margin is left as it is.
     */
    public void adjustLayoutParams(View view, float width, float height, float left, float top, float right, float bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (width != 0) params.width = ActivityUtil.scale(width);
        if (height != 0) params.height = ActivityUtil.scale(height);
        params.leftMargin = ActivityUtil.scale(left);
        params.topMargin = ActivityUtil.scale(top);
        if (right >= 0) params.rightMargin = ActivityUtil.scale(right);
        if (bottom >= 0) params.bottomMargin = ActivityUtil.scale(bottom);
        view.setLayoutParams(params);
    }

    /**
     * Text sizes are sp of the design, which is drawn at three pixels per sp.
     */
    public void adjustTextViewSize(TextView view, float size) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ActivityUtil.scale(size * 3));
    }
}
