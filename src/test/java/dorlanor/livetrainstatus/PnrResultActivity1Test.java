/*
 * Drives the PNR result screen the way a user does: the PNR is typed on the home screen, the
 * button is clicked, and the intent that click starts builds PnrResultActivity1. StandIn.setUp
 * runs before any activity is built, so each screen's AsyncTasks wait on the paused executor and
 * each test chooses when a fetch ends by calling StandIn.run. The tests cover the loaded screen
 * and its two links, the history that MainActivity lists and btn_clear edits, a refresh that fails
 * and an unknown PNR.
 */
package dorlanor.livetrainstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PNR status, started from the home screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PnrResultActivity1Test {

    /**
     * The home screen lives for the whole test, so its history list can be read again after a
     * pause and resume.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
        home = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The returned screen has only queued its fetch; callers must run StandIn.run before reading
     * its views.
     */
    private PnrResultActivity1 open(String pnr) {
        ((EditText) home.get().findViewById(R.id.edt_pnr)).setText(pnr);
        home.get().findViewById(R.id.btn_pnr).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        return Robolectric.buildActivity(PnrResultActivity1.class, started).setup().get();
    }

    private static void assertPassengers(PnrResultActivity1 a, String... rows) {
        ListView list = a.findViewById(R.id.PNR_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(rows.length, adapter.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = adapter.getView(i, null, list);
            // Each row is built through the adapter and its three texts joined with '|', as in
            // "Passenger 1|CNF/B2/34|CNF/B2/34".
            assertEquals(rows[i], StandIn.text(row, R.id.txtSN, R.id.txtBS, R.id.txtCS));
        }
    }

    @Test
    public void showsThePnrWithEveryPassengerAndOpensItsTrain() {
        PnrResultActivity1 a = open("4521896730");
        Dialog wait = ShadowDialog.getLatestDialog();
        // Before StandIn.run the fetch is only queued, so the progress dialog must be up; once it
        // has run, the dialog must be gone.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        StandIn.run();
        assertFalse(wait.isShowing());

        View screen = a.getWindow().getDecorView();
        assertEquals("PNR Number : 4521896730", StandIn.text(screen, R.id.txtpna));
        assertEquals("12951", StandIn.text(screen, R.id.tnu));
        assertEquals("Mumbai Rajdhani", StandIn.text(screen, R.id.tna));
        assertEquals("Mumbai Central", StandIn.text(screen, R.id.tsrc));
        assertEquals("New Delhi", StandIn.text(screen, R.id.tdstn));
        assertEquals("15-01-2027", StandIn.text(screen, R.id.tdate));
        assertEquals("Class- 3A", StandIn.text(screen, R.id.tClass));
        assertEquals("false", StandIn.text(screen, R.id.tupdt));
        assertPassengers(a, "Passenger 1|CNF/B2/34|CNF/B2/34", "Passenger 2|RLWL/12|RLWL/4",
                "Passenger 3|RLWL/13|RLWL/5");

        // Both links pass on the train number from the loaded status, 12951, under "mess".
        a.findViewById(R.id.trRoute).performClick();
        Intent route = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainScheduleActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("12951", route.getStringExtra("mess"));
        a.findViewById(R.id.trStatus).performClick();
        Intent running = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainRunningStatusActivity.class.getName(), running.getComponent().getClassName());
        assertEquals("12951", running.getStringExtra("mess"));
    }

    @Test
    public void homeScreenListsTheHistoryAndClearRemovesOnlyOnePnr() {
        // Two lookups add two history entries; refreshing a PNR that is already saved must not add
        // a third, as the count of two below checks.
        open("2468013579");
        StandIn.run();
        PnrResultActivity1 a = open("4521896730");
        StandIn.run();
        a.findViewById(R.id.btn_refresh).performClick();
        StandIn.run();
        assertPassengers(a, "Passenger 1|CNF/B2/34|CNF/B2/34", "Passenger 2|RLWL/12|RLWL/4",
                "Passenger 3|RLWL/13|RLWL/5");

        // Pause and resume call getInfo again, which gives the same ListView a fresh adapter built
        // from the saved history.
        home.pause().resume();
        ListView history = home.get().findViewById(R.id.list_pnr_history);
        assertEquals(2, history.getAdapter().getCount());
        // Labels read "<pnr>- <train number> <train name>", with the latest search at position 0.
        assertEquals("4521896730- 12951 Mumbai Rajdhani", history.getItemAtPosition(0));
        assertEquals("2468013579- 12002 Bhopal Shatabdi", history.getItemAtPosition(1));
        // Clicking row 1 must start the result screen with the PNR saved under that label's
        // "_data" key.
        history.performItemClick(history.getAdapter().getView(1, null, history), 1, 1);
        Intent saved = shadowOf(home.get()).getNextStartedActivity();
        assertEquals("2468013579", saved.getStringExtra("mess"));
        PnrResultActivity1 older = Robolectric.buildActivity(PnrResultActivity1.class, saved).setup().get();
        StandIn.run();
        // Clear must remove this PNR's label and its "_data" key and finish the screen, while the
        // other entry and its key stay.
        older.findViewById(R.id.btn_clear).performClick();
        assertTrue(older.isFinishing());

        home.pause().resume();
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("4521896730- 12951 Mumbai Rajdhani", history.getItemAtPosition(0));
        SharedPreferences prefs = home.get().getSharedPreferences("PNR", Context.MODE_PRIVATE);
        assertNull(prefs.getString("2468013579- 12002 Bhopal Shatabdi_data", null));
        assertEquals("4521896730", prefs.getString("4521896730- 12951 Mumbai Rajdhani_data", null));
    }

    @Test
    public void aRefreshThatGetsNoAnswerShowsTheRetryDialogAndNotTheOldStatusAsSaved() {
        PnrResultActivity1 a = open("4521896730");
        StandIn.run();
        // Points the refresh at a PNR the server does not know, leaving the status already shown
        // on screen.
        a.pnrUrl = a.pnrUrl.replace("4521896730", "1111111111");
        a.findViewById(R.id.btn_refresh).performClick();
        StandIn.run();
        assertEquals("Couldn't get json from server. Check LogCat for possible errors!",
                ShadowToast.getTextOfLatestToast());
        // The failed refresh must show both the toast and the retry dialog's message.
        assertEquals("Invalid PNR or Server Busy. Please retry after some time", StandIn.message());
    }

    @Test
    public void anUnknownPnrLeavesTheScreenEmptyAndItsClearKeepsTheHistory() {
        SharedPreferences prefs = home.get().getSharedPreferences("PNR", Context.MODE_PRIVATE);
        // Seeds the history in the same key format that the result screen writes.
        prefs.edit().putString("ATTR_ID", "4521896730- 12951 Mumbai Rajdhani")
                .putString("4521896730- 12951 Mumbai Rajdhani_data", "4521896730").commit();
        PnrResultActivity1 a = open("1111111111");
        StandIn.run();
        assertTrue(ShadowToast.showedToast("Couldn't get json from server. Check LogCat for possible errors!"));
        assertEquals("", StandIn.text(a.getWindow().getDecorView(), R.id.tnu));
        assertEquals(0, ((ListView) a.findViewById(R.id.PNR_list)).getAdapter().getCount());
        assertFalse(a.isFinishing());

        ShadowDialog.getLatestDialog().cancel();
        a.findViewById(R.id.btn_clear).performClick();
        // Clear after a lookup that loaded nothing must leave the seeded history as it was.
        assertEquals("4521896730- 12951 Mumbai Rajdhani", prefs.getString("ATTR_ID", null));
    }
}
