/*
 * Drives the trains-between-stations search and its result list. The stations are typed into the
 * two fields and the date is set through the date picker; a click on lin_get_train then queues a
 * background fetch. StandIn.run returns the number of background tasks it ran, and the intent it
 * leaves builds TbsResultActivity. A second test covers the "auto" extras and three kinds of
 * rejected input.
 */
package dorlanor.livetrainstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

/** Trains between two stations and the list of them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrainBetweenTwoStationActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    /**
     * Joins the eleven texts of one row with '|': number, name, type, days, from station and time,
     * to station, the two to_time fields, source and destination.
     */
    private static String row(ListView list, int position) {
        return StandIn.text(list.getAdapter().getView(position, null, list), R.id.txt_train_number, R.id.txt_train_name,
                R.id.txt_train_type, R.id.txt_train_day, R.id.txt_train_from, R.id.txt_train_from_time, R.id.txt_train_to,
                R.id.txt_train_to_time1, R.id.txt_train_to_time2, R.id.txt_train_source, R.id.txt_train_destination);
    }


    /**
     * Clicks a train row, picks one option in the dialog that opens, and returns the started
     * screen's short class name and "mess" extra, such as ".TrainScheduleActivity 12951" for row 1
     * and option 0.
     */
    private static String choose(TbsResultActivity t, int position, int option) {
        ListView list = t.findViewById(R.id.TBS_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, 0);
        Intent started = shadowOf(t).getNextStartedActivity();
        return started.getComponent().getShortClassName() + " " + started.getStringExtra("mess");
    }

    @Test
    public void listsTheTrainsByDepartureAndOpensEachOne() {
        TrainBetweenTwoStationActivity a = Robolectric.buildActivity(TrainBetweenTwoStationActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.edt_st_from)).setText("Vadodara Jn - BRC");
        ((TextView) a.findViewById(R.id.edt_st_to)).setText("Kota Jn - KOTA");
        a.findViewById(R.id.img_calender).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from zero, so 0 is January; the intent then carries
        // "20/1/2027", day/month/year with no zero padding.
        picker.updateDate(2027, 0, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.lin_get_train).performClick();
        assertEquals(1, StandIn.run());

        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals("20/1/2027", started.getStringExtra("date"));
        TbsResultActivity t = Robolectric.buildActivity(TbsResultActivity.class, started).setup().get();
        assertEquals("Trains Between Station Vadodara Jn- BRC to Kota Jn- KOTA", StandIn.text(t.getWindow().getDecorView(), R.id.header));
        ListView list = t.findViewById(R.id.TBS_list);
        assertEquals(3, list.getAdapter().getCount());
        // The rows are expected in order of departure from the first station: 02:45, then 21:16,
        // then 21:53.
        assertEquals("12903|Golden Temple Mail- 1A 2A 3A SL |MAIL|Run Daily|Vadodara Jn- BRC|02:45|Kota Jn- KOTA|12:55|10.10"
                + "|Mumbai Central- MMCT|New Delhi- NDLS", row(list, 0));
        assertEquals("12951|Mumbai Rajdhani- 1A 2A 3A |RAJ|Run Daily|Vadodara Jn- BRC|21:16|Kota Jn- KOTA|03:15|05.59"
                + "|Mumbai Central- MMCT|New Delhi- NDLS", row(list, 1));
        assertEquals("12909|Bandra Garib Rath- 3A 3E|GARIB RATH|Tue Thu Sun|Vadodara Jn- BRC|21:53|Kota Jn- KOTA|04:35|06.42"
                + "|Bandra Terminus- BDTS|Hazrat Nizamuddin- NZM", row(list, 2));

        // Option 0 opens the schedule and option 1 the running status, each with the row's train
        // number.
        assertEquals(".TrainScheduleActivity 12951", choose(t, 1, 0));
        assertEquals(".TrainRunningStatusActivity 12909", choose(t, 2, 1));
    }

    @Test
    public void noTrainsAnUnknownStationAndAShortEntryEachSaySo() {
        // With "auto" set, the screen searches from the F and T extras on its own, so one task
        // runs without a click.
        Intent auto = new Intent(RuntimeEnvironment.getApplication(), TrainBetweenTwoStationActivity.class)
                .putExtra("auto", "1").putExtra("F", "New Delhi - NDLS").putExtra("T", "Mumbai Central - MMCT");
        TrainBetweenTwoStationActivity a = Robolectric.buildActivity(TrainBetweenTwoStationActivity.class, auto).setup().get();
        assertEquals(1, StandIn.run());
        assertEquals("No direct trains found", StandIn.message());

        ((TextView) a.findViewById(R.id.edt_st_from)).setText("XYZ");
        a.findViewById(R.id.lin_get_train).performClick();
        StandIn.run();
        assertEquals("XYZ station not found", StandIn.message());

        ((TextView) a.findViewById(R.id.edt_st_to)).setText("K");
        a.findViewById(R.id.lin_get_train).performClick();
        // A one-letter station fails before any fetch: no task runs, the field shows an error and
        // no screen starts.
        assertEquals(0, StandIn.run());
        assertEquals("Enter valid Station", ((TextView) a.findViewById(R.id.edt_st_to)).getError().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
