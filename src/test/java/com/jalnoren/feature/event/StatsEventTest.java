package com.jalnoren.feature.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StatsEventTest {

    @Test
    public void theScreenAnswersTheResumedActivityWithOneOrZero() {
        assertEquals(1, answer(9003, true));
        assertEquals(0, answer(9004, false));
    }

    private int answer(int requestCode, boolean confirm) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StatsEvent.launch(4, requestCode, false, "在线视频");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);

        ConfirmActivity screen = Robolectric.buildActivity(ConfirmActivity.class, started.intent).setup().get();
        (confirm ? screen.confirmButton : screen.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getResultCode();
    }
}
