/*
 * Robolectric test that resolves the app's launch intent, checks that it names MainActivity, and
 * builds that screen from it. Each home button is then clicked in turn. The shadow records the
 * intent each click started, the test checks its target class, and it builds that activity from
 * the same intent to check that its main control is visible.
 */
package dorlanor.livetrainstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher the manifest declares, and each screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent clickAndGetStarted(MainActivity main, int buttonId, Class<?> expected) {
        main.findViewById(buttonId).performClick();
        // getNextStartedActivity takes the oldest recorded intent off the queue, so each click's
        // intent must be read before the next click; with none recorded it returns null and the
        // next line throws.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The screen's main control is laid out inside the window, not pushed out by the ad banner. */
    private void assertOnScreen(Activity screen, int id) {
        // Idling the main looper runs the pending layout first; an unmeasured view would report no
        // visible rect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.findViewById(id).getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void launcherStartsAndOpensEveryScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("dorlanor.livetrainstatus");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ((EditText) main.findViewById(R.id.edt_pnr)).setText("4521896730");
        Intent pnr = clickAndGetStarted(main, R.id.btn_pnr, PnrResultActivity1.class);
        // The number typed into the field must arrive unchanged as the "mess" extra.
        assertEquals("4521896730", pnr.getStringExtra("mess"));

        Activity a = Robolectric.buildActivity(SchaduleActivity.class,
                clickAndGetStarted(main, R.id.btn_schedule, SchaduleActivity.class)).setup().get();
        assertOnScreen(a, R.id.edt_time_schedule_trainn);
        a = Robolectric.buildActivity(TrainBetweenTwoStationActivity.class,
                clickAndGetStarted(main, R.id.btn_between, TrainBetweenTwoStationActivity.class)).setup().get();
        assertOnScreen(a, R.id.lin_get_train);
        a = Robolectric.buildActivity(TrainRunningStatusActivity.class,
                clickAndGetStarted(main, R.id.btn_running, TrainRunningStatusActivity.class)).setup().get();
        assertOnScreen(a, R.id.lin_running_status);
        a = Robolectric.buildActivity(Privacy_Policy_activity.class,
                clickAndGetStarted(main, R.id.btn_privacy, Privacy_Policy_activity.class)).setup().get();
        // Only the web view's presence is checked here; TrainRunningStatusActivityTest checks the
        // URL it loads.
        assertNotNull(a.findViewById(R.id.webview));
    }
}
