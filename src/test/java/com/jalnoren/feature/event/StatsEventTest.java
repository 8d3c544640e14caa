/*
 * Checks that StatsEvent.launch opens ConfirmActivity for a result with the given request code and
 * title, that the screen shows the question string for its type, and that confirm and cancel
 * finish it with results 1 and 0.
 */
package com.jalnoren.feature.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoren.plugin.videool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StatsEventTest {

    @Test
    public void theScreenAsksItsTypesQuestionAndAnswersTheResumedActivityWithOneOrZero() {
        assertEquals(1, answer(4, R.string.confirm_type_4, 9003, true));
        assertEquals(0, answer(6, R.string.confirm_type_6, 8413, false));
    }

    private int answer(int type, int question, int requestCode, boolean confirm) {
        // A set-up host exists before launch so the started activity can be read from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StatsEvent.launch(type, requestCode, false, "在线视频");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);

        ConfirmActivity screen = Robolectric.buildActivity(ConfirmActivity.class, started.intent).setup().get();
        assertEquals("在线视频", screen.getTitle().toString());
        // The question is expected as the first child of the screen's root view.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(question), ((TextView) root.getChildAt(0)).getText().toString());
        (confirm ? screen.confirmButton : screen.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        // The result is read from the finishing screen's shadow.
        return shadowOf(screen).getResultCode();
    }
}
