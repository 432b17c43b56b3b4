package dorlanor.livetrainstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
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

    private static TrainRunningStatusActivity typeTrain(String trainNo) {
        TrainRunningStatusActivity a = Robolectric.buildActivity(TrainRunningStatusActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.edt_traning_number)).setText(trainNo);
        StandIn.run();
        return a;
    }

    private static void pick(TrainRunningStatusActivity a, int station, int day) {
        ((Spinner) a.findViewById(R.id.spinner_city)).setSelection(station);
        ((Spinner) a.findViewById(R.id.spinner_days)).setSelection(day);
        a.findViewById(R.id.lin_running_status).performClick();
    }

    private static TrainLiveRunningResultActivity result(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainLiveRunningResultActivity.class).putExtra("mess", query);
        TrainLiveRunningResultActivity r = Robolectric.buildActivity(TrainLiveRunningResultActivity.class, intent).setup().get();
        assertEquals(1, StandIn.run());
        return r;
    }

    private static int colour(View v, int id) {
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
        String day = new SimpleDateFormat(" dd-MMM").format(now);
        assertEquals("12903 Golden Temple Mail|Journey Station- Vadodara Jn|" + new SimpleDateFormat("dd-MMM-yyyy").format(now)
                        + "|02:35" + day + "|03:20" + day + "|Delayed by 45 min|02:45" + day + "|03:30" + day
                        + "|Delayed by 45 min|PF. 5",
                StandIn.text(v, R.id.txt_train_name, R.id.txt_journey_city, R.id.txt_journey_date, R.id.txt_schedule,
                        R.id.txt_act_exp, R.id.txt_delay_arr, R.id.txt_scheduled_dep, R.id.txt_act_exp_1, R.id.txt_delay_dep,
                        R.id.txt_platform_no));
        assertTrue(StandIn.text(v, R.id.txt_departed).matches("(Departed from|Arrived at|Yet to start from) .+"));
        assertEquals(0xFFFF0000, colour(v, R.id.txt_delay_arr));
        assertEquals(0xFFFF0000, colour(v, R.id.txt_delay_dep));
    }

    @Test
    public void anOnTimeTrainIsGreenRefreshFetchesAgainAndNoTableOffersRetry() {
        String date = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        TrainLiveRunningResultActivity r = result("trainNo=12951&jStation=BRC%23false&arrDepFlag=A&jDate=" + date);
        View v = r.getWindow().getDecorView();
        assertEquals("On Time", StandIn.text(v, R.id.txt_delay_arr));
        assertEquals(0xFF088A08, colour(v, R.id.txt_delay_arr));
        r.findViewById(R.id.rel_refresh).performClick();
        assertEquals(1, StandIn.run());

        result("trainNo=12951&jStation=AGC%23false&arrDepFlag=A&jDate=" + date);
        assertEquals("Server Busy. Please retry after some time", StandIn.message());
    }

    @Test
    public void aDayTheTrainMissesAndAnUnknownTrainAreTold() {
        TrainRunningStatusActivity a = typeTrain("12909");
        // Vadodara Jn sees this train on Tue, Thu and Sun: take the first offered day that is none of them.
        int[] offsets = {0, -1, 1}; // Today, Yesterday, Tomorrow, in spinner_days' order
        int day = 0;
        while (new SimpleDateFormat("EEE").format(new Date(System.currentTimeMillis() + 86400000L * offsets[day]))
                .matches("Tue|Thu|Sun")) {
            day++;
        }
        pick(a, 2, day);
        assertEquals("Train touches given station on : Tue Thu Sun", StandIn.message());

        typeTrain("99999");
        assertEquals("Invalid Train No !!", StandIn.message());
    }

    @Test
    public void aStalePathPrefixIsReplacedAndRetryListsTheStations() {
        RuntimeEnvironment.getApplication().getSharedPreferences("liveURL", Context.MODE_PRIVATE)
                .edit().putString("url", "old?opt").commit();
        TrainRunningStatusActivity a = typeTrain("12951");
        assertEquals("q?opt", a.getSharedPreferences("liveURL", Context.MODE_PRIVATE).getString("url", null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.run();
        assertEquals(6, ((Spinner) a.findViewById(R.id.spinner_city)).getAdapter().getCount());
    }

    @Test
    public void privacyPolicyLoadsThePageShippedWithTheApp() throws Exception {
        Privacy_Policy_activity p = Robolectric.buildActivity(Privacy_Policy_activity.class).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((android.webkit.WebView) p.findViewById(R.id.webview)).getLastLoadedUrl());
        try (InputStream in = p.getAssets().open("privacy_policy.html")) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("What the app sends"));
        }
    }
}
