/*
 * Shows the live running status of one train at one station. onCreate takes the form query passed
 * in the "mess" extra and starts a PostTask. The task posts the query off the UI thread and then
 * fills the screen's text views from the ResTab table of the returned page. The query stays in
 * queryParams so the refresh button and the retry dialog can post it again, each time through a
 * new PostTask kept in currentTask. The path prefix in the request URL is read from the "liveURL"
 * preferences, which TrainRunningStatusActivity's LinkTask writes.
 */
package dorlanor.livetrainstatus;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TrainLiveRunningResultActivity extends AppCompatActivity{
    /**
     * One connector serves every PostTask; RunCancelListener closes its connection when the user
     * gives up.
     */
    cls_Main connector;
    /**
     * The task most recently started. RunCancelListener cancels whatever this holds, which is the
     * running task because each start replaces it.
     */
    PostTask currentTask;
    /**
     * Empty until onCreate stores the "mess" extra; it is null if the intent has no such extra,
     * and that null then reaches funSendPOSTHTTPS as the body.
     */
    String queryParams;private TextView txt_act_exp_1;
    private TextView txt_act_exp;
    private TextView txt_delay_dep;
    private TextView txt_scheduled_dep;
    private TextView txt_delay_arr;
    private RelativeLayout rel_refresh;
    private TextView txt_schedule;
    private TextView txt_journey_date;
    private TextView txt_journey_city;
    private TextView txt_departed;
    private TextView txt_train_name;int retryCount=0;
    public TrainLiveRunningResultActivity() {
        super();
        connector=new cls_Main();
        queryParams="";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.train_liverunning_result_layout);
        rel_refresh=(RelativeLayout)findViewById(R.id.rel_refresh);
        rel_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRefresh(v);
            }
        });
        ((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The query was built by TrainRunningStatusActivity.getLiveStatus and already carries
        // train number, station code, date and day name.
        queryParams=getIntent().getStringExtra("mess");
            // The fetch runs on every onCreate, so a recreated activity fetches again.
            currentTask = new PostTask(this);
            currentTask.execute(queryParams);
    }
    /**
     * Called from parseLiveStatus when the page can't be read. Retry posts queryParams again, and
     * Cancel shows a toast and closes this screen.
     */
    public void reTry(){
        new AlertDialog.Builder(this)
                .setTitle("Attention")
                .setMessage("Server Busy. Please retry after some time")
                .setIcon(getResources().getDrawable(R.drawable.time))
                .setPositiveButton("Retry", new RetryClickListener(this))
                .setNegativeButton("Cancel", new TryAgainCancelListener(this))
                .show();
    }

    class TryAgainCancelListener implements DialogInterface.OnClickListener {
        final TrainLiveRunningResultActivity activity;
        TryAgainCancelListener(TrainLiveRunningResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface retryDialogInterface, int i) {
            Toast.makeText(activity, "Try again after some time.", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    class RetryClickListener implements DialogInterface.OnClickListener {
        final TrainLiveRunningResultActivity activity;

        RetryClickListener(TrainLiveRunningResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // A fresh PostTask is needed because an AsyncTask instance can execute only once;
            // executing a finished one again throws IllegalStateException.
            activity.currentTask = new PostTask(activity);
            activity.currentTask.execute(activity.queryParams);
        }
    }

    public class PostTask extends AsyncTask<String, String, String> {
        public ProgressDialog progressDialog;
        final TrainLiveRunningResultActivity activity;
        public PostTask(TrainLiveRunningResultActivity activity) {
            super();
            this.activity = activity;
            // Built against the outer activity at construction so onPreExecute only has to
            // configure and show it.
            progressDialog=new ProgressDialog(TrainLiveRunningResultActivity.this);
        }

        @Override
        protected void onPreExecute() {
                super.onPreExecute();
            progressDialog.setMessage("Loading Live Status...");
            // Cancelling this dialog, for example with the back key, runs RunCancelListener and so
            // leaves the screen.
            progressDialog.setOnCancelListener(new RunCancelListener(this));
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs on a worker thread; the string returned is handed to onPostExecute on the UI
            // thread.
            return fetchLiveStatus(strings);
        }
        protected  String fetchLiveStatus(String... strings){
            // The stored path prefix replaces the default "q?opt" when known
            SharedPreferences sp;
            sp = activity.getSharedPreferences("liveURL", MODE_PRIVATE);
            // Null until LinkTask has stored a prefix under "url".
            String liveURL = (sp.getString("url",null));
            if(liveURL==null){
                liveURL="q?opt";
            }

            // The prefix is joined directly before "=TrainRunning&subOpt=ShowRunC", so a stored
            // value must stop just before an '='. strings[0] is the posted query, and the third
            // argument is a second URL passed to the connector.
            return activity.connector.funSendPOSTHTTPS("https://enquiry.indianrail.gov.in/mntes/"+liveURL+"=TrainRunning&subOpt=ShowRunC", strings[0]
                    ,"http://enquiry.indianrail.gov.in/mntes/enquiry?opt=TrainRunning&subOpt=FindStationList");
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            parseLiveStatus(s);
        }
        protected void parseLiveStatus(String html){
            // Dismissed first so the dialog goes away whether parsing succeeds or throws.
            progressDialog.dismiss();
            try {
                Document doc = Jsoup.parse(html);
                // getElementById returns null when the page has no ResTab element, and select on
                // null throws NullPointerException, so a busy or error page ends in the catch and
                // the retry dialog.
                Element table = doc.getElementById("ResTab");
                Elements rows = table.select("tr");
                for (int i = 0; i < rows.size(); i++) {
                    Element row = rows.get(i);
                    Elements cols = row.select("td");
                    // Only two-cell rows are label and value pairs; labels must match exactly,
                    // including case, spacing and punctuation.
                    if (cols.size() == 2) {
                        if (cols.get(0).text().equals("Delay Arrival")) {
                            TextView txtDelayArr = (TextView) activity.findViewById(R.id.txt_delay_arr);
                            txtDelayArr.setText(cols.get(1).text());
                            // Any value containing "Delayed" gets one background, and every other
                            // value, including on-time text, gets the second.
                            if (cols.get(1).text().contains("Delayed")) {
                                txtDelayArr.setBackgroundColor(Color.parseColor("#FF0000"));
                            } else {
                                txtDelayArr.setBackgroundColor(Color.parseColor("#088a08"));
                            }
                        } else if (cols.get(0).text().equals("Scheduled Departure")) {
                            TextView txtSchDep = (TextView) activity.findViewById(R.id.txt_scheduled_dep);
                             txtSchDep.setText(cols.get(1).text());
                        } else if (cols.get(0).text().equals("Actual Departure")) {
                            // "Actual Departure" and "Expected Departure" both write
                            // txt_act_exp_1, as "Expected Arrival" and "Actual Arrival" both write
                            // txt_act_exp, so the row that comes later in the table stays on
                            // screen.
                            TextView txtDepD = (TextView) activity.findViewById(R.id.txt_act_exp_1);
                            txtDepD.setText(cols.get(1).text());
                        } else if (cols.get(0).text().equals("Delay Departure")) {
                            TextView txtDelayDep = (TextView) activity.findViewById(R.id.txt_delay_dep);
                            txtDelayDep.setText(cols.get(1).text());
                            if (cols.get(1).text().contains("Delayed")) {
                                txtDelayDep.setBackgroundColor(Color.parseColor("#ffff0000"));
                            } else {
                                txtDelayDep.setBackgroundColor(Color.parseColor("#088a08"));
                            }
                        } else if (cols.get(0).text().equals("Exp. Platform No.")) {
                           TextView txtPlatNo = (TextView) activity.findViewById(R.id.txt_platform_no);
                           txtPlatNo.setText("PF. " + cols.get(1).text());
                        } else if (cols.get(0).text().equals("Last Location")) {
                            TextView txtLastLocation = (TextView) activity.findViewById(R.id.txt_departed);
                            txtLastLocation.setText(cols.get(1).text());
                            // The break ends the loop, so any label row after "Last Location"
                            // leaves its view unchanged.
                            break;
                        }else if(cols.get(0).text().equals("Train Name")){
                            TextView txtTN=(TextView)activity.findViewById(R.id.txt_train_name);
                            txtTN.setText(cols.get(1).text());
                        }else if(cols.get(0).text().equals("Journey Station")){
                            TextView txtJC=(TextView)activity.findViewById(R.id.txt_journey_city);
                            txtJC.setText("Journey Station- "+cols.get(1).text());
                        }else if(cols.get(0).text().equals("Journey Date")){
                            TextView txtJDT=(TextView)activity.findViewById(R.id.txt_journey_date);
                            txtJDT.setText(cols.get(1).text());
                        }else if(cols.get(0).text().equals("Scheduled Arrival")){
                            TextView txtSchArr=(TextView)activity.findViewById(R.id.txt_schedule);
                            txtSchArr.setText(cols.get(1).text());
                        }else if(cols.get(0).text().equals("Expected Arrival")){
                            TextView txtActExp=(TextView)activity.findViewById(R.id.txt_act_exp);
                            txtActExp.setText(cols.get(1).text());
                        }else if(cols.get(0).text().equals("Expected Departure")){
                            TextView txtActExp=(TextView)activity.findViewById(R.id.txt_act_exp_1);
                            txtActExp.setText(cols.get(1).text());
                        }else if(cols.get(0).text().equals("Actual Arrival")){
                            TextView txtActArr=(TextView)activity.findViewById(R.id.txt_act_exp);
                            txtActArr.setText(cols.get(1).text());
                        }


                    }
                }
            } catch (Exception ex) {
                                // Any exception while parsing lands here; views filled before the
                                // failure keep their new text.
                                activity.reTry();

            }
        }

        /**
         * Cancelling the progress dialog abandons the screen: the task is cancelled with
         * interruption, so its onPostExecute won't run, then the connection is closed and the
         * activity finished.
         */
        class RunCancelListener implements DialogInterface.OnCancelListener {
            final PostTask task;
            RunCancelListener(PostTask task) {
                this.task = task;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.currentTask.cancel(true);
                activity.connector.closeConnect();
                activity.finish();
            }
        }

    }


    /**
     * Bound to the refresh layout; it re-posts the same queryParams through a new task, as Retry
     * does.
     */
    public void  getRefresh(View view){
            currentTask = new PostTask(this);
            currentTask.execute(queryParams);
    }

}
