/*
 * Tests the running-status screen, its result screen, the two POST helpers of cls_Main and the
 * privacy page. A typed train number starts a fetch that fills spinner_city; picking a station and
 * a day and clicking lin_running_status then starts TrainLiveRunningResultActivity with a query in
 * "mess". The "url" value in the "liveURL" preferences holds a path prefix, and two tests seed it
 * with a stale value that the screen must replace. The offered days are counted from today, so
 * firstDay chooses the day index when the test runs.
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
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Live running status, its result screen and the privacy policy, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TrainRunningStatusActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.setUp();
    }

    /**
     * The lookup starts from the text change alone, with no button; StandIn.run then finishes it
     * and every task it queues.
     */
    private static TrainRunningStatusActivity typeTrain(String trainNo) {
        TrainRunningStatusActivity a = Robolectric.buildActivity(TrainRunningStatusActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.edt_traning_number)).setText(trainNo);
        StandIn.run();
        return a;
    }

    /**
     * Both positions index the spinners' adapters; station 2 is Vadodara Jn for the trains used
     * here, and day follows OFFSETS.
     */
    private static void pick(TrainRunningStatusActivity a, int station, int day) {
        ((Spinner) a.findViewById(R.id.spinner_city)).setSelection(station);
        ((Spinner) a.findViewById(R.id.spinner_days)).setSelection(day);
        a.findViewById(R.id.lin_running_status).performClick();
    }

    private static TrainLiveRunningResultActivity result(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainLiveRunningResultActivity.class).putExtra("mess", query);
        TrainLiveRunningResultActivity r = Robolectric.buildActivity(TrainLiveRunningResultActivity.class, intent).setup().get();
        // The result screen must make exactly one background fetch when it starts.
        assertEquals(1, StandIn.run());
        return r;
    }

    /** Today, Yesterday, Tomorrow, in spinner_days' order, as days from today. */
    private static final int[] OFFSETS = {0, -1, 1};

    private static String date(int day, String pattern) {
        // Adds whole days in milliseconds to now and formats the result in English; with "EEE",
        // day 1 gives the short English name of yesterday.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L * OFFSETS[day]));
    }

    /** Vadodara Jn sees train 12909 on Tue, Thu and Sun: the first offered day that is one of them, or none. */
    private static int firstDay(boolean served) {
        int day = 0;
        // Three days in a row always hold one of Tue, Thu and Sun, since the longest gap between
        // them is Fri and Sat, and one day outside them, so the loop stops inside OFFSETS
        // whichever value is asked for.
        while (date(day, "EEE").matches("Tue|Thu|Sun") != served) {
            day++;
        }
        return day;
    }

    private static int colour(View v, int id) {
        // Reads the background colour as ARGB; the cast fails unless the background is a
        // ColorDrawable.
        return ((ColorDrawable) v.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void aStationAndTodayShowTheLiveStatus() {
        TrainRunningStatusActivity a = typeTrain("12903");
        Spinner stations = a.findViewById(R.id.spinner_city);
        assertEquals(8, stations.getAdapter().getCount());
        assertEquals("Vadodara Jn -BRC", stations.getAdapter().getItem(2));
        pick(a, 2, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(TrainLiveRunningResultActivity.class.getName(), started.getComponent().getClassName());

        View v = result(started.getStringExtra("mess")).getWindow().getDecorView();
        Date now = new Date();
        // The expected times carry today's date in the form " dd-MMM" after the clock time.
        String day = new SimpleDateFormat(" dd-MMM").format(now);
        assertEquals("12903 Golden Temple Mail|Journey Station- Vadodara Jn|" + new SimpleDateFormat("dd-MMM-yyyy").format(now)
                        + "|02:35" + day + "|03:20" + day + "|Delayed by 45 min|02:45" + day + "|03:30" + day
                        + "|Delayed by 45 min|PF. 5",
                StandIn.text(v, R.id.txt_train_name, R.id.txt_journey_city, R.id.txt_journey_date, R.id.txt_schedule,
                        R.id.txt_act_exp, R.id.txt_delay_arr, R.id.txt_scheduled_dep, R.id.txt_act_exp_1, R.id.txt_delay_dep,
                        R.id.txt_platform_no));
        // Only the form of this sentence is checked; any of the three openings is accepted.
        assertTrue(StandIn.text(v, R.id.txt_departed).matches("(Departed from|Arrived at|Yet to start from) .+"));
        // A delay colours both delay labels opaque red.
        assertEquals(0xFFFF0000, colour(v, R.id.txt_delay_arr));
        assertEquals(0xFFFF0000, colour(v, R.id.txt_delay_dep));
    }

    @Test
    public void anOnTimeTrainIsGreenRefreshFetchesAgainAndNoTableOffersRetry() {
        String date = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        // Same form as the start screen sends: train number, station code followed by an encoded
        // "#false", the arrival flag and today's date.
        TrainLiveRunningResultActivity r = result("trainNo=12951&jStation=BRC%23false&arrDepFlag=A&jDate=" + date);
        View v = r.getWindow().getDecorView();
        assertEquals("On Time", StandIn.text(v, R.id.txt_delay_arr));
        assertEquals(0xFF088A08, colour(v, R.id.txt_delay_arr));
        r.findViewById(R.id.rel_refresh).performClick();
        assertEquals(1, StandIn.run());

        result("trainNo=12951&jStation=AGC%23false&arrDepFlag=A&jDate=" + date);
        // A station with no table gets the retry dialog.
        assertEquals("Server Busy. Please retry after some time", StandIn.message());
    }

    @Test
    public void aDayTheTrainMissesAndAnUnknownTrainAreTold() {
        TrainRunningStatusActivity a = typeTrain("12909");
        // A day on which the train does not call at the station gives a dialog listing the days on
        // which it does.
        pick(a, 2, firstDay(false));
        assertEquals("Train touches given station on : Tue Thu Sun", StandIn.message());

        typeTrain("99999");
        assertEquals("Invalid Train No !!", StandIn.message());
    }

    @Test
    public void aDeviceInAnotherLanguageStillMatchesTheStationsDaysAndSendsEnglishDates() {
        Locale deviceLocale = Locale.getDefault();
        // A French default locale changes the names of days and months, while the expected date is
        // built with Locale.ENGLISH, so the screen must send English dates.
        Locale.setDefault(Locale.FRANCE);
        try {
            TrainRunningStatusActivity a = typeTrain("12909");
            int day = firstDay(true);
            pick(a, 2, day);
            View v = result(shadowOf(a).getNextStartedActivity().getStringExtra("mess")).getWindow().getDecorView();
            assertEquals(date(day, "dd-MMM-yyyy"), StandIn.text(v, R.id.txt_journey_date));
        } finally {
            // The default locale is shared by the whole process, so it is restored even when an
            // assertion fails.
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void cancellingALoadingDialogStopsTheFetchItBelongsTo() {
        SharedPreferences live = RuntimeEnvironment.getApplication().getSharedPreferences("liveURL", Context.MODE_PRIVATE);
        live.edit().putString("url", "old?opt").commit();
        // the index-page lookup that a stale prefix starts
        TrainRunningStatusActivity a = Robolectric.buildActivity(TrainRunningStatusActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.edt_traning_number)).setText("12951");
        // step runs only the first queued task, so the loading dialog is still open when the next
        // line cancels it.
        StandIn.step();
        ShadowDialog.getLatestDialog().cancel();
        StandIn.run();
        assertTrue(a.isFinishing());
        // Cancelling finishes the screen, and the cancelled lookup must leave the stale prefix in
        // place.
        assertEquals("old?opt", live.getString("url", null));

        // the station-list fetch that Retry starts
        TrainRunningStatusActivity b = typeTrain("12951");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling shows the loading dialog of the retried fetch, so the next line cancels that
        // dialog and not the Retry one.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        StandIn.run();
        assertTrue(b.isFinishing());
        // The cancelled station-list fetch must leave the spinner without any adapter.
        assertNull(((Spinner) b.findViewById(R.id.spinner_city)).getAdapter());
    }

    @Test
    public void aPostThatFailsBeforeItsFirstConnectionReturnsTheErrorText() {
        // A URL with no scheme fails in the URL constructor, and the helper returns the
        // exception's toString as text instead of throwing.
        assertEquals("java.net.MalformedURLException: no protocol: trains", new cls_Main().funSendPOST("trains", "trainNo=12951", ""));
        // An http URL opens a plain HttpURLConnection, so handling it as HTTPS ends in a
        // ClassCastException, which is also returned as text.
        assertTrue(new cls_Main().funSendPOSTHTTPS("http://enquiry.indianrail.gov.in/mntes/", "trainNo=12951", "")
                .startsWith("java.lang.ClassCastException"));
    }

    @Test
    public void aStalePathPrefixIsReplacedAndRetryListsTheStations() {
        RuntimeEnvironment.getApplication().getSharedPreferences("liveURL", Context.MODE_PRIVATE)
                .edit().putString("url", "old?opt").commit();
        TrainRunningStatusActivity a = typeTrain("12951");
        // The stale value must be overwritten with "q?opt", and Retry must then list six stations.
        assertEquals("q?opt", a.getSharedPreferences("liveURL", Context.MODE_PRIVATE).getString("url", null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.run();
        assertEquals(6, ((Spinner) a.findViewById(R.id.spinner_city)).getAdapter().getCount());
    }

    @Test
    public void privacyPolicyLoadsThePageShippedWithTheApp() throws Exception {
        Privacy_Policy_activity p = Robolectric.buildActivity(Privacy_Policy_activity.class).setup().get();
        // The loaded URL equals DorlaNor_Const.PRIVACY_POLICY, and the asset it names must exist
        // and contain the expected text.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((android.webkit.WebView) p.findViewById(R.id.webview)).getLastLoadedUrl());
        try (InputStream in = p.getAssets().open("privacy_policy.html")) {
            // With "\\A" as the delimiter, next() returns the whole stream as one token.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("What the app sends"));
        }
    }
}
