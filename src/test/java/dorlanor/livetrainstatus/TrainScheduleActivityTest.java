/*
 * Drives the search screen and the schedule screen in Robolectric. A number typed into the search
 * field plus a click yields the Intent that opens TrainScheduleActivity; the tests then call
 * StandIn.run() and check the views the screen filled. History lives in the "TSA" shared
 * preferences, where the "ATTR_ID" value names an entry and that name plus "_data" holds its
 * route.
 */
package dorlanor.livetrainstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Train schedule search, its history and the route screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrainScheduleActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    /**
     * Returns the Intent the click started, or null when none was started, which is how a refused
     * number shows up.
     */
    private static Intent search(SchaduleActivity s, String trainNo) {
        ((TextView) s.findViewById(R.id.edt_time_schedule_trainn)).setText(trainNo);
        s.findViewById(R.id.btn_get_schedule).performClick();
        return shadowOf(s).getNextStartedActivity();
    }

    /**
     * Checks train 12951's header and its six-stop route; each expected string holds one
     * |-separated field per id passed, in the same order, and position 2 is the third stop.
     */
    private static void assertSchedule(TrainScheduleActivity t) {
        View v = t.getWindow().getDecorView();
        assertEquals("12951|Mumbai Rajdhani|Mumbai Central- MMCT|New Delhi- NDLS|RAJ|Mon Tu Wen Th Fri Sat Sun",
                StandIn.text(v, R.id.txt_ts_train_no, R.id.txt_ts_train_name, R.id.txt_ts_from_st, R.id.txt_ts_to_st,
                        R.id.txt_ts_train_type, R.id.txt_ts_days));
        ListView list = t.findViewById(R.id.list_train_schedule);
        assertEquals(6, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("3|Vadodara Jn|BRC|21:06|21:16|1|392", StandIn.text(row, R.id.txt_ts_Sr, R.id.txt__ts_st_name,
                R.id.txt_ts_st_code, R.id.txt_ts_arr, R.id.txt_ts_dep, R.id.txt_ts_day, R.id.txt_ts_dist));
    }

    @Test
    public void searchShowsTheRouteAndTheHistoryReopensItWithoutTheNetwork() {
        ActivityController<SchaduleActivity> controller = Robolectric.buildActivity(SchaduleActivity.class).setup();
        SchaduleActivity s = controller.get();
        Intent started = search(s, "12951");
        assertEquals("12951", started.getStringExtra("mess"));
        TrainScheduleActivity t = Robolectric.buildActivity(TrainScheduleActivity.class, started).setup().get();
        // The first opening of the train expects StandIn.run() to report 1.
        assertEquals(1, StandIn.run());
        assertSchedule(t);

        // The entry saved by the schedule screen is expected in the history list only after the
        // search screen is paused and resumed.
        controller.pause().resume();
        assertEquals("Search History", StandIn.text(s.getWindow().getDecorView(), R.id.fHead));
        ListView history = s.findViewById(R.id.list_history);
        assertEquals(1, history.getAdapter().getCount());
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        Intent saved = shadowOf(s).getNextStartedActivity();
        // A history entry carries number and name joined by "- ", not the bare number typed into
        // the search.
        assertEquals("12951- Mumbai Rajdhani", saved.getStringExtra("mess"));
        TrainScheduleActivity copy = Robolectric.buildActivity(TrainScheduleActivity.class, saved).setup().get();
        // Reopening from history expects StandIn.run() to report 0 while still showing the same
        // route.
        assertEquals(0, StandIn.run());
        assertSchedule(copy);
    }

    @Test
    public void aShortNumberIsRefusedAndClearAllEmptiesTheHistory() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TSA", Context.MODE_PRIVATE);
        // Seeds one history entry whose stored route is an empty JSON object; the list still
        // counts it.
        prefs.edit().putString("ATTR_ID", "12002- Bhopal Shatabdi").putString("12002- Bhopal Shatabdi_data", "{}").commit();
        SchaduleActivity s = Robolectric.buildActivity(SchaduleActivity.class).setup().get();
        // Four digits are refused: no activity starts and the field shows an error.
        assertNull(search(s, "1295"));
        assertEquals("Invalid Train no", ((TextView) s.findViewById(R.id.edt_time_schedule_trainn)).getError().toString());

        ListView history = s.findViewById(R.id.list_history);
        assertEquals(1, history.getAdapter().getCount());
        s.findViewById(R.id.rel_clear_all).performClick();
        assertTrue(prefs.getAll().isEmpty());
        // Clearing removes every "TSA" preference, drops the adapter, hides the clear button and
        // blanks the heading.
        assertNull(history.getAdapter());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.rel_clear_all).getVisibility());
        assertEquals("", StandIn.text(s.getWindow().getDecorView(), R.id.fHead));
    }

    @Test
    public void aRouteThatFailsPartWayIsNotListedTwiceAfterRetry() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainScheduleActivity.class).putExtra("mess", "12951");
        TrainScheduleActivity t = Robolectric.buildActivity(TrainScheduleActivity.class, intent).setup().get();
        StandIn.run();
        String route = t.getSharedPreferences("TSA", Context.MODE_PRIVATE).getString("12951- Mumbai Rajdhani_data", null);
        // Feeding back the stored route with one distance turned into the string "-" makes
        // fillData fail part way and show a dialog; after retry the list must hold six rows, not
        // the partial rows plus a full copy.
        t.fillData(route.replace("\"distance\":1384", "\"distance\":\"-\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, StandIn.run());
        assertSchedule(t);
    }

    @Test
    public void anUnknownTrainOffersRetryWhichFetchesAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainScheduleActivity.class).putExtra("mess", "11111");
        Robolectric.buildActivity(TrainScheduleActivity.class, intent).setup();
        StandIn.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Train 11111 gets this server-busy message, not an unknown-train one.
        assertEquals("Server Busy. Please retry after some time",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, StandIn.run());
        // Retrying fetches once more and, on failing again, opens a new dialog rather than reusing
        // the first.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
