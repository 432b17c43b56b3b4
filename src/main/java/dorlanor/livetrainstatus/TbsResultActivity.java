/*
 * Lists the trains between two stations from a reply string passed in the launching intent, and
 * lets the user open a train's schedule or running status. onCreate splits the 'mess' extra on '^'
 * into records and each record on '~' into fields. The first record fills the header, and later
 * records with more than 32 fields become TBS rows, which are sorted by their getArr text and
 * shown through MyListAdapter. A tap stores the train number, the station codes, a start date
 * moved forward to a running day and a reduced class code in activity fields. It then opens
 * showPOP's dialog, which reads the train number to launch the next screen. getRunDays and
 * getTrClass decode flag strings through isFlagSet.
 */
package dorlanor.livetrainstatus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TbsResultActivity extends AppCompatActivity {

    /**
     * Filled in onCreate. The adapter shows this same list and the click listener indexes it by
     * list position, so both rely on one shared sorted order.
     */
    private List<TBS> myTBS = new ArrayList<TBS>();
    /**
     * These fields are set by ResultItemClickListener on each tap and read later by showRun and
     * the dialog, so they always describe the last tapped train.
     */
    String stationFromCode = "";
    Date currentDate = null;
    String stationToCode ="";private InterstitialAd interstitialAd;
    /**
     * The journey date parsed from the 'date' extra. It stays null if the extra is missing or does
     * not parse.
     */
    Date selectedDate = null;
    String trainClass = "", trainNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbs_result);
        // The interstitial is created only when the shared flag is on. It is loaded here and shown
        // from onAdLoaded once it is ready.
        if (DorlaNor_Const.isActive_Flag) {
            interstitialAd = new InterstitialAd(this, DorlaNor_Const.FB_INTRESTITIAL_AD_PUB_ID);
            interstitialAd.loadAd();

            try {
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        interstitialAd = null;
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
            } catch (Exception e) {}
        }

        ((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        Intent intent = getIntent();

        // The pattern matches the day/month/year text written by the search screen, where day and
        // month have no zero padding.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d/M/yyyy");

        String message = intent.getStringExtra("mess");

        try {
            selectedDate = simpleDateFormat.parse(intent.getStringExtra("date"));
        } catch (Exception e) {
        }
        // Records are separated by '^' and fields by '~'. When there is only one record, nothing
        // is listed: the activity shows an error toast and finishes.
        String s[] = message.split("\\^");

        if (s.length > 1) {
            for (int i = 0; i < s.length; i++) {
                String s1[] = s[i].split("~");
                // Record 0 describes the search. Its fields 1 to 4 fill the header, printed in the
                // order 2, 1, 4, 3.
                if (i == 0) {
                    if (s1.length > 4) {
                        TextView t_header = (TextView) findViewById(R.id.header);
                        t_header.setText("Trains Between Station " + s1[2] + "- " + s1[1] + " to " + s1[4] + "- " + s1[3]);
                    }
                } else if (s1.length > 32) {
                    // Only records with at least 33 fields reach here, and shorter ones are
                    // dropped without notice. Fields 2 and 3, and fields 4 and 5, are joined with
                    // '- ' to form the two station texts.
                    TBS tbs = new TBS(s1[0], s1[1], s1[32], s1[13], s1[6], s1[7], s1[10], s1[8], s1[9], s1[11], s1[12], s1[2] + "- " + s1[3], s1[4] + "- " + s1[5], s1[21]);
                    myTBS.add(tbs);
                }

            }
            // The sort compares getArr strings, so it is lexical. Times order correctly only while
            // they share one zero-padded format, for example '09:15' sorts before '10:05'.
            Collections.sort(myTBS, new ArrivalTimeComparator(this));

            // The adapter is attached before the click listener, and both read myTBS by position.
            populateListView();
            registerClickCallback();
            Toast.makeText(TbsResultActivity.this, "Click on Train to get more details", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(TbsResultActivity.this, "Error- plz try after some time", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Orders rows with String.compareTo on getArr. The stored activity reference is not used in
     * compare.
     */
    class ArrivalTimeComparator implements Comparator<TBS> {
        final TbsResultActivity activity;

        ArrivalTimeComparator(TbsResultActivity activity) {
            this.activity = activity;
        }

        public int compare(TBS first, TBS second) {
            return (first.getArr()).compareTo(second.getArr());
        }
    }

    /**
     * Handles a tap on a row. position is used directly as the index into myTBS, which the adapter
     * displays in the same order.
     */
    class ResultItemClickListener implements AdapterView.OnItemClickListener {
        final TbsResultActivity activity;

        ResultItemClickListener(TbsResultActivity activity) {
            this.activity = activity;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TBS train = activity.myTBS.get(position);
            activity.trainNumber = train.getTrNo();
            activity.stationFromCode = train.getStCodeF();
            activity.stationToCode = train.getStCodeT();
            String rundays = getRunDays(train.getRunon());

            // Each tap starts again from the journey date, so a date moved forward by an earlier
            // tap does not carry over.
            activity.currentDate = activity.selectedDate;

            // Three-letter English day names such as 'Mon' match the tokens built by getRunDays,
            // which lets contains() test them.
            String currentday = new SimpleDateFormat("EEE", Locale.ENGLISH).format(activity.currentDate);

            // move forward, at most six days, to a day on which the train runs
            for (int i = 0; i < 6; i++) {
                if (rundays.contains(currentday)) {
                    break;
                } else {
                    // Adds one day. Six steps cover the other weekdays. If no running day
                    // matches, the date ends six days later.
                    activity.currentDate = new Date(activity.currentDate.getTime() + DateUtils.DAY_IN_MILLIS);
                    currentday = new SimpleDateFormat("EEE", Locale.ENGLISH).format(activity.currentDate);
                }
            }

            // getTrClass returns space-separated codes such as '1A 2A 3A SL '. The chain below
            // keeps one code, testing SL first, then 3A, CC, 2S and 3E, so a train with both 3A
            // and SL becomes 'SL'. If none of these match, for example '1A 2A ', the full string
            // is kept.
            activity.trainClass = getTrClass(train.getTrClass());

            if (activity.trainClass.contains("SL"))   activity.trainClass = "SL";
            else if (activity.trainClass.contains("3A")) activity.trainClass = "3A";
            else if (activity.trainClass.contains("CC")) activity.trainClass = "CC";
            else if (activity.trainClass.contains("2S")) activity.trainClass = "2S";
            else if (activity.trainClass.contains("3E")) activity.trainClass = "3E";

            // The dialog reads trainNumber only when an option is picked, so the fields above must
            // be set before this call.
            activity.showPOP();
        }
    }

    /**
     * Option 0 opens the schedule and option 1 the running status. Any other index only dismisses
     * the dialog. The indexes follow the string array shown in showPOP.
     */
    class SearchOptionListener implements DialogInterface.OnClickListener {
        final TbsResultActivity activity;

        SearchOptionListener(TbsResultActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                activity.showTrainDetail(activity.trainNumber);
            } else if (which == 1) {
                activity.showRun();
            }
            dialog.dismiss();
        }
    }

    /**
     * Binds each TBS row into the list item layout and reuses convertView when one is given. It is
     * built over myTBS itself, so it shares one list with the click listener.
     */
    class MyListAdapter extends ArrayAdapter<TBS> {
        TbsResultActivity activity;

        public MyListAdapter(TbsResultActivity activity) {
            super(activity, R.layout.train_between_two_station_result_layout, activity.myTBS);
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null)
                itemView = activity.getLayoutInflater().inflate(R.layout.train_between_two_station_result_layout, parent, false);

            TBS currentTrain = activity.myTBS.get(position);
            TextView trNo = (TextView) itemView.findViewById(R.id.txt_train_number);
            trNo.setText(currentTrain.getTrNo());

            TextView trName = (TextView) itemView.findViewById(R.id.txt_train_name);
            // The train name is followed by every class code the train offers, for example 'name-
            // 2A 3A SL '.
            trName.setText(currentTrain.getTrName() + "- " + activity.getTrClass(currentTrain.getTrClass()));

            TextView trType = (TextView) itemView.findViewById(R.id.txt_train_type);
            trType.setText(currentTrain.getTrType());


            String d = activity.getRunDays(currentTrain.getRunon());
            // Only the exact string for all seven flags counts as daily. Any other pattern shows
            // the running days.
            if (d.equals("Mon Tue Wed Thu Fri Sat Sun")) {
                d = "Run Daily";
            }

            TextView trDay = (TextView) itemView.findViewById(R.id.txt_train_day);
            trDay.setText(d);

            TextView txt_train_from = (TextView) itemView.findViewById(R.id.txt_train_from);
            txt_train_from.setText(currentTrain.getStNameF() + "- " + currentTrain.getStCodeF());


            TextView txt_train_from_time = (TextView) itemView.findViewById(R.id.txt_train_from_time);
            // The from side shows getArr and the to side shows getDep.
            txt_train_from_time.setText(currentTrain.getArr());

            TextView txt_train_to = (TextView) itemView.findViewById(R.id.txt_train_to);
            txt_train_to.setText(currentTrain.getStNameT() + "- " + currentTrain.getStCodeT());

            TextView txt_train_to_time1 = (TextView) itemView.findViewById(R.id.txt_train_to_time1);
            txt_train_to_time1.setText(currentTrain.getDep());


            TextView txt_train_to_time2 = (TextView) itemView.findViewById(R.id.txt_train_to_time2);
            txt_train_to_time2.setText(currentTrain.getTravalTime());

            TextView txt_train_source = (TextView) itemView.findViewById(R.id.txt_train_source);
            txt_train_source.setText(currentTrain.getSource());

            TextView txt_train_destination = (TextView) itemView.findViewById(R.id.txt_train_destination);
            txt_train_destination.setText(currentTrain.getDes());
            return itemView;
        }
    }


    private void registerClickCallback() {
        ListView list = (ListView) findViewById(R.id.TBS_list);
        list.setOnItemClickListener(new ResultItemClickListener(this));
    }

    /**
     * Index 0 is preselected. Picking an entry calls SearchOptionListener at once, and that
     * listener also dismisses the dialog.
     */
    public void showPOP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Search For");
        builder.setSingleChoiceItems(new ArrayAdapter(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.entries_list_preference_Search)), 0, new SearchOptionListener(this));
        builder.create().show();
    }

    public void showTrainDetail(String trainNo) {
        Intent intent = new Intent(this, TrainScheduleActivity.class);
        intent.putExtra("mess", trainNo);
        startActivity(intent);
    }

    /**
     * Sends the trainNumber stored from the last tapped row and briefly toasts it.
     */
    public void showRun() {
        Intent intent = new Intent(this, TrainRunningStatusActivity.class);
        intent.putExtra("mess", trainNumber);
        Toast.makeText(this, trainNumber + "", Toast.LENGTH_SHORT).show();
        startActivity(intent);
    }


    private void populateListView() {
        ArrayAdapter<TBS> adapter = new MyListAdapter(this);
        ListView list = (ListView) findViewById(R.id.TBS_list);
        list.setAdapter(adapter);
    }


    // each character flags one weekday, Monday first, starting at index 1
    private String getRunDays(String str) {
        String run_days = "";
        // isFlagSet reads position n from element n-1 of this array.
        String s[] = str.split("");

        if (isFlagSet(s, 1)) {
            run_days = run_days + "Mon ";
        }
        if (isFlagSet(s, 2)) {
            run_days = run_days + "Tue ";
        }
        if (isFlagSet(s, 3)) {
            run_days = run_days + "Wed ";
        }
        if (isFlagSet(s, 4)) {
            run_days = run_days + "Thu ";
        }
        if (isFlagSet(s, 5)) {
            run_days = run_days + "Fri ";
        }
        if (isFlagSet(s, 6)) {
            run_days = run_days + "Sat ";
        }
        if (isFlagSet(s, 7)) {
            // Sunday gets no trailing space. So when all seven flags are '1', the result is
            // exactly 'Mon Tue Wed Thu Fri Sat Sun', the string the adapter replaces with 'Run
            // Daily'.
            run_days = run_days + "Sun";
        }
        return run_days;
    }


    // each character flags one travel class, starting at index 1
    private String getTrClass(String str) {
        String classes = "";
        String s[] = str.split("");

        if (isFlagSet(s, 1)) {
            classes = classes + "1A ";
        }
        if (isFlagSet(s, 2)) {
            classes = classes + "2A ";
        }
        if (isFlagSet(s, 3)) {
            classes = classes + "3A ";
        }
        if (isFlagSet(s, 4)) {
            classes = classes + "CC ";
        }

        // Position 5 is never tested, so a '1' there adds nothing to the result.
        if (isFlagSet(s, 6)) {
            classes = classes + "SL ";
        }
        if (isFlagSet(s, 7)) {
            classes = classes + "2S ";
        }
        if (isFlagSet(s, 8)) {
            classes = classes + "3E";
        }
        return classes;
    }

    /**
     * Position index counts from 1, the first character. The bounds check makes a short flag
     * string count its missing positions as unset. Only the exact character "1" counts as set.
     */
    private static boolean isFlagSet(String[] s, int index) {
        // For example, with a 7-element array, index 8 fails the length test and returns false
        // without reading the array.
        return index <= s.length && s[index - 1].equals("1");
    }

    /**
     * Reached both from the back arrow set up in onCreate and from the system back key.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
