/*
 * Collects a from station, a to station and a journey date, queries a train search service over
 * HTTP, and opens TbsResultActivity with the raw reply. fireButton reduces each station field to a
 * code, builds requestUrl and starts a PostTask. The task shows a progress dialog, calls
 * cls_Main.funSendGET in the background, and in showResult routes the reply to a retry dialog, a
 * message dialog or the result screen. requestUrl and postTask are kept as fields so the retry
 * button and the cancel listener can reuse them. Another screen can start a search at once by
 * passing 'auto' = '1' together with 'F' and 'T' station texts.
 */
package dorlanor.livetrainstatus;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.Calendar;

public class TrainBetweenTwoStationActivity extends AppCompatActivity implements View.OnClickListener {

    private ClearableEditText edt_st_from, edt_st_to;
    private LinearLayout lin_get_train;
    /**
     * Shared between the background request and the progress-cancel handler, which closes this
     * client's connection.
     */
    cls_Main networkClient = new cls_Main();
    String requestUrl = "";
    PostTask postTask;TextView journeyDateView;
    ImageView img_calender;
    private AdView adView;
DatePickerDialog datePicker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.train_between_station_layout);
        // The banner is added only when the shared ad flag is on; otherwise banner_container stays
        // empty.
        if (DorlaNor_Const.isActive_Flag) {
            adView = new AdView(this, DorlaNor_Const.FB_BANNER_AD_PUB_ID, AdSize.BANNER_HEIGHT_90);
            LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();
        }

        ((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        lin_get_train = (LinearLayout) findViewById(R.id.lin_get_train);
        lin_get_train.setOnClickListener(this);
        edt_st_from = (ClearableEditText) findViewById(R.id.edt_st_from);
        edt_st_to = (ClearableEditText) findViewById(R.id.edt_st_to);

        // Both station fields suggest from the same station_codes array.
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.station_codes));

        edt_st_from.setAdapter(myAdapter);
        edt_st_to.setAdapter(myAdapter);
        // The date text is set to today before any automatic search runs, so such a search always
        // uses today's date.
        funSetDate();

        Intent callingIntent = getIntent();
        try{
        // Lets another screen prefill both stations and search at once. Any exception here is
        // ignored, and the form keeps whatever was filled in so far.
        if (callingIntent.getStringExtra("auto") != null) {
            if (callingIntent.getStringExtra("auto").equals("1")) {
                edt_st_from.setText(callingIntent.getStringExtra("F"));
                edt_st_to.setText(callingIntent.getStringExtra("T"));
                fireButton();
            }
        }} catch (Exception e) {}
    }

    public void fireButton() {
        // Input shorter than two characters is refused with an inline error, the from field being
        // checked first, and no request is sent.
        if (edt_st_from.getText().toString().length() < 2) {
            edt_st_from.setError("Enter valid Station");
        } else if (edt_st_to.getText().toString().length() < 2) {
            edt_st_to.setError("Enter valid Station");
        } else {
            String splitsource = "";
            String splitDestination = "";
            // Text that splits into exactly two parts on '-' uses the part after the dash.
            // Otherwise the part before the first dash is used. For example, 'A - B' gives 'B' and
            // 'A-B-C' gives 'A'.
            if (edt_st_from.getText().toString().split("-").length == 2) {
                splitsource = edt_st_from.getText().toString().split("-")[1].trim();
            } else {
                splitsource = edt_st_from.getText().toString().split("-")[0].trim();
            }
            if (edt_st_to.getText().toString().split("-").length == 2) {
                splitDestination = edt_st_to.getText().toString().split("-")[1].trim();
            } else {
                splitDestination = edt_st_to.getText().toString().split("-")[0].trim();
            }

            // The URL is kept in requestUrl so the retry dialog can resend it unchanged.
            requestUrl = "http://erail.in/rail/getTrains.aspx?Station_From=" + splitsource + "&Station_To=" + splitDestination + "&DataSource=0&Language=0&Cache=true";
            postTask = new PostTask(this);
            postTask.execute(requestUrl);
        }
    }


    /**
     * The Calendar c is captured once, so the picker always opens on the day this screen was
     * created, not on a date picked earlier.
     */
    public void funSetDate() {
        final Calendar c = Calendar.getInstance();

        journeyDateView = (TextView) findViewById(R.id.txt_journey_date);
img_calender=(ImageView)findViewById(R.id.img_calender);

        // Written as day/month/year without padding, with Calendar's 0-based month shifted by one.
        // TbsResultActivity parses this text with the pattern d/M/yyyy.
        journeyDateView.setText(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR));

        img_calender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                datePicker = new DatePickerDialog(TrainBetweenTwoStationActivity.this, new DatePickerListener(), year, month, day);
               datePicker.show();
            }

class DatePickerListener implements DatePickerDialog.OnDateSetListener{
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {

                // The picker's month is 0-based, so a value of 0 is shown as 1.
                journeyDateView.setText(day + "/" + (month + 1) + "/" + year);
            }
}
        });
    }

    @Override
    public void onClick(View view) {
        fireButton();
    }

    /**
     * Each instance runs one request, because an AsyncTask can execute only once; the retry path
     * builds a new task.
     */
    public class PostTask extends AsyncTask<String, String, String> {
        public ProgressDialog progressDialog = new ProgressDialog(TrainBetweenTwoStationActivity.this);
        final TrainBetweenTwoStationActivity activity;

        public PostTask(TrainBetweenTwoStationActivity activity) {
            this.activity = activity;
        }

        protected String sendRequest(String[] params) throws Throwable {
            return networkClient.funSendGET(params[0], "http://erail.in");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.setMessage("Loading ...");
            this.progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            this.progressDialog.show();
        }

        /**
         * Any failure is printed and turned into null, which showResult treats as a reason to
         * offer a retry.
         */
        protected String doInBackground(String[] params) {
            try {
                return sendRequest(params);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showResult(result);
        }

        protected void showResult(String result) {
            if (isCancelled())
                return;
            this.progressDialog.dismiss();
            // Checks run in this order: null, the no-trains text, the station-not-found text
            // (shown with '~' removed), then more than one '^' record. Anything else offers a
            // retry. The '^' test matches the one TbsResultActivity applies before listing rows.
            if (result == null) {
                reTry();
            } else if (result.contains("No direct trains found")) {
                shMess("No direct trains found");
            } else if (result.contains("station not found")) {
                shMess(result.replace("~", ""));
            } else if (result.split("\\^").length > 1) {
                openTrainList(result);
            } else {
                reTry();
            }
        }

        /**
         * Closes the client's connection and cancels whichever task is held in the activity's
         * postTask field.
         */
        class ProgressCancelListener implements DialogInterface.OnCancelListener {
            final PostTask task;

            ProgressCancelListener(PostTask task) {
                this.task = task;
            }

            public void onCancel(DialogInterface dialog) {
                task.activity.networkClient.closeConnect();
                task.activity.postTask.cancel(true);
            }
        }
    }

    public void reTry() {
        new AlertDialog.Builder(this).setTitle("Attention").setMessage("Server Busy. Please retry after some time").setIcon(getResources().getDrawable(R.drawable.time)).setPositiveButton("Retry", new RetryClickListener(this)).show();
    }

    /**
     * Resends the saved requestUrl with a new task.
     */
    class RetryClickListener implements DialogInterface.OnClickListener {
        final TrainBetweenTwoStationActivity activity;

        RetryClickListener(TrainBetweenTwoStationActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            activity.postTask = new PostTask(activity);
            activity.postTask.execute(activity.requestUrl);
        }
    }

    public void shMess(String msg) {
        new AlertDialog.Builder(this).setTitle("Attention").setMessage(msg).setIcon(getResources().getDrawable(R.drawable.time)).setPositiveButton("Close", new MessageDismissListener(this)).show();
    }

    /**
     * The Close button has no action of its own; the dialog closes on its own when a button is
     * pressed.
     */
    class MessageDismissListener implements DialogInterface.OnClickListener {
        MessageDismissListener(TrainBetweenTwoStationActivity activity) {
        }

        public void onClick(DialogInterface dialog, int which) {
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Passes the whole reply together with the date text currently shown on screen.
     */
    public void openTrainList(String message) {
        Intent intent = new Intent(this, TbsResultActivity.class);
        intent.putExtra("mess", message);
        journeyDateView = (TextView) findViewById(R.id.txt_journey_date);
        intent.putExtra("date", this.journeyDateView.getText());
        startActivity(intent);
    }
}
