/*
 * Shows a train's route as a list of stations with header details, taking the data either from the
 * network or from a copy saved earlier. onCreate reads the "mess" extra. A value containing "-" is
 * looked up in the "TSA" preferences; any other value is sent as a train number through PostTask.
 * PostTask fetches in the background with the shared network object and hands the text to fillData
 * on the main thread. fillData parses the JSON into myTrain, fills the views and then saves the
 * response with putInfo; a parse failure opens the retry dialog, whose Retry starts a fresh
 * PostTask with pID.
 */
package dorlanor.livetrainstatus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainScheduleActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    /**
     * Shared by every PostTask of this activity; the progress dialog's cancel handler calls
     * closeConnect on this same object.
     */
    cls_Main network = new cls_Main();

    /**
     * Station rows from the latest parse. MyListAdapter is built on this same list, so the adapter
     * shows whatever this list holds.
     */
    private List<trainDetail> myTrain = new ArrayList<trainDetail>();
    /**
     * Starts as the "mess" extra and is what Retry sends as the request parameter. In the
     * saved-entry branch it is replaced by the stored JSON, or by null when nothing was stored.
     */
    private String pID = "";
    /**
     * The task now running or last run; the progress dialog's cancel handler cancels whichever
     * task this field holds.
     */
    PostTask postTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_schedule);

        // The interstitial is created only when this flag is set; otherwise interstitialAd stays
        // null.
        if (DorlaNor_Const.isActive_Flag) {

            interstitialAd = new InterstitialAd(TrainScheduleActivity.this, DorlaNor_Const.FB_INTRESTITIAL_AD_PUB_ID);
            interstitialAd.loadAd();
            try {
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {

                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // The ad is shown as soon as it has loaded, with no user action.
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {

                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // The reference is dropped once the ad is closed; nothing here shows it
                        // again.
                        interstitialAd = null;
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                });
            } catch (Exception e) {
            }
        }

        RelativeLayout rel = (RelativeLayout) findViewById(R.id.rel_back);
        rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String mess = getIntent().getStringExtra("mess");
        pID = mess;

        // A value with "-" matches the "trainno- trainname" form that putInfo saves under, so a
        // saved route opens without a request. For example, "12345- EXPRESS" reads the key "12345-
        // EXPRESS_data".
        if(mess.contains("-")) {
            SharedPreferences sharedPreferences = this.getSharedPreferences("TSA", Context.MODE_PRIVATE);
            pID = sharedPreferences.getString(mess + "_data", null);
            // When nothing is stored under that key, neither fillData nor a request runs, and the
            // screen stays empty.
            if (pID != null) {
                fillData(pID);
            }
        }
        else
        {
            postTask = new PostTask(this);
            // Any other value is taken as a train number and fetched off the main thread.
            postTask.execute(mess);
        }
    }


    /**
     * Fills the whole screen from one route response. A result that is not a JSON object, or that
     * lacks a key, makes a call throw, and either catch shows the retry dialog instead. Views set
     * before the failure keep their text.
     */
    public void fillData(String result) {
        JSONObject obj;
        try{
            obj = new JSONObject(result);
            try {
                JSONArray stationArray = obj.getJSONArray("stations");
                // A retry parses again from an empty list, so rows of a parse that failed part-way
                // are not shown twice.
                myTrain.clear();
                for (int i = 0; i < stationArray.length(); i++) {
                    JSONObject object = stationArray.getJSONObject(i);

                    // dayno and distance go through Integer.parseInt, so a value such as "12.5" or
                    // "" throws and ends the whole parse.
                    myTrain.add(new trainDetail(object.get("stcode").toString(), object.get("stname").toString(), object.get("arrival").toString(), object.get("departure").toString(), Integer.parseInt(object.get("dayno").toString()), Integer.parseInt(object.get("distance").toString())));
                }

                // The list is attached before the header views are set. If a header key is
                // missing, the stations stay shown behind the retry dialog.
                populateListView();

                TextView t_train_no = (TextView) findViewById(R.id.txt_ts_train_no);
                t_train_no.setText(obj.get("trainno").toString());


                TextView t_train_name = (TextView) findViewById(R.id.txt_ts_train_name);
                t_train_name.setText(obj.get("trainname").toString());
                // The name under which putInfo saves this response, in the same "trainno-
                // trainname" form that onCreate looks up.
                String tr_det =obj.get("trainno").toString()+"- "+obj.get("trainname").toString();

                TextView t_from_st = (TextView) findViewById(R.id.txt_ts_from_st);
                t_from_st.setText(obj.get("fromname").toString() + "- " + obj.get("fromcode"));

                TextView t_to_st = (TextView) findViewById(R.id.txt_ts_to_st);
                t_to_st.setText(obj.get("toname").toString() + "- " + obj.get("tocode"));

                JSONObject jsonObject = obj.getJSONObject("traininfo");

                TextView t_train_type = (TextView) findViewById(R.id.txt_ts_train_type);
                t_train_type.setText(jsonObject.get("traintype").toString().toUpperCase());

                // A day counts when its flag's string form is "1", so both a JSON number 1 and a
                // string "1" match. With mon, wed and sun set, the text is "Mon Wen Sun"; with no
                // flag set, it is empty.
                String days = "", temp="";

                if (jsonObject.get("mon").toString().equals("1"))
                {
                    temp = "Mon ";
                }

                if (jsonObject.get("tue").toString().equals("1"))
                {
                    temp = temp+"Tu ";
                }

                if (jsonObject.get("wed").toString().equals("1"))
                {
                    temp = temp+"Wen ";
                }

                if (jsonObject.get("thr").toString().equals("1"))
                {
                    temp = temp+"Th ";
                }

                if (jsonObject.get("fri").toString().equals("1"))
                {
                    temp = temp+"Fri ";
                }

                if (jsonObject.get("sat").toString().equals("1"))
                {
                    temp = temp+"Sat ";
                }

                if (jsonObject.get("sun").toString().equals("1"))
                {
                    temp = temp+"Sun";
                }

                days = temp;

                TextView t_train_days = (TextView) findViewById(R.id.txt_ts_days);
                t_train_days.setText(days);
                // Saved only after every field above was read, so a response that fails part-way
                // is never stored.
                putInfo(result, tr_det);
            }
            catch (Exception e){
                reTry();
            }
        }
        catch (Exception e){
            reTry();
        }
    }

    /**
     * Shows the retry dialog. Retry requests again with pID; Cancel shows a toast and closes the
     * activity.
     */
    public void reTry()
    {
        new AlertDialog.Builder(TrainScheduleActivity.this)
                .setTitle("Attention")
                .setMessage("Server Busy. Please retry after some time")
                .setIcon(getResources().getDrawable(R.drawable.time))
                .setPositiveButton("Retry", new RetryClickListener(this))
                .setNegativeButton("Cancel", new CancelClickListener(this))
                .show();
    }
    /**
     * Handles the click event for the retry button
     */
    class RetryClickListener implements DialogInterface.OnClickListener {
        final TrainScheduleActivity activity;

        RetryClickListener(TrainScheduleActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            // A new task is made each time because an AsyncTask instance can be executed only
            // once.
            activity.postTask = new PostTask(activity);
            activity.postTask.execute(activity.pID);
        }
    }

    /**
     * Handles the click event for the cancel button
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        final TrainScheduleActivity activity;

        CancelClickListener(TrainScheduleActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(activity, "Try again after some time :(", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    public class PostTask extends AsyncTask<String, String, String> {
        /**
         * One dialog per task. showResult dismisses it, and cancelling it ends the activity.
         */
        public ProgressDialog progressDialog = new ProgressDialog(TrainScheduleActivity.this);
        final TrainScheduleActivity activity;

        public PostTask(TrainScheduleActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the main thread before the request, so the dialog is visible while
         * doInBackground works.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage("Loading ...");
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            progressDialog.show();
        }

        /**
         * Any Throwable, Errors included, becomes a null result, so a failed request still reaches
         * onPostExecute and from there fillData.
         */
        protected String doInBackground(String... params) {
            try {
                return doRequest(params);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }

        protected String doRequest(String... params) throws Throwable {
            // A GET with a Referer header. The train number is appended to the query as given.
            return this.activity.network.funSendGETHTTPS("https://railenquiry.in/enquiry/route.php?trainno=" + params[0], "http://railenquiry.in");
        }

        /**
         * Runs on the main thread, where fillData is allowed to touch the views.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showResult(result);
        }

        protected void showResult(String result) {
            // Dismissed before parsing, so the retry dialog that fillData may open is not covered
            // by it.
            this.progressDialog.dismiss();
            this.activity.fillData(result);
        }

        class ProgressCancelListener implements DialogInterface.OnCancelListener {
            final PostTask postTask;

            ProgressCancelListener(PostTask postTask) {
                this.postTask = postTask;
            }

            /**
             * cancel(true) interrupts the background thread. By AsyncTask's rules, onPostExecute
             * is then not called, so fillData does not run for the finished activity.
             */
            public void onCancel(DialogInterface dialog) {
                this.postTask.activity.postTask.cancel(true);
                this.postTask.activity.network.closeConnect();
                this.postTask.activity.finish();
            }
        }
    }

    /**
     * Records a route that parsed fully. trNO_dat is added, newest first, to the "^"-separated
     * list under ATTR_ID, and json_info is stored under trNO_dat plus "_data", where onCreate
     * reads it back.
     */
    public void putInfo(String json_info, String trNO_dat)
    {
        String attr_id = "";
        SharedPreferences sharedPreferences = this.getSharedPreferences("TSA", Context.MODE_PRIVATE);
        attr_id = sharedPreferences.getString("ATTR_ID", null);
        if (attr_id == null)
        {
            // First entry: the list is just this one name.
            attr_id = trNO_dat;
        }
        else {
            // Whole entries are compared, so an entry already present is not added twice. E.g.
            // "A^B" plus "C" gives "C^A^B"; adding "A" again leaves it unchanged.
            if (!(("^" + attr_id + "^").contains("^" + trNO_dat + "^")))
            {
                attr_id= trNO_dat+"^"+attr_id;
            }
        }
        SharedPreferences.Editor editor = this.getSharedPreferences("TSA", Context.MODE_PRIVATE).edit();
        editor.putString("ATTR_ID", attr_id);
        // Written on every call, so a route fetched again replaces its older saved copy.
        editor.putString(trNO_dat+"_data", json_info);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    private void populateListView() {
        ListView list_train_schedule = (ListView) findViewById(R.id.list_train_schedule);
        // A new adapter is made on each parse; since it wraps myTrain itself, it shows the cleared
        // and refilled list.
        list_train_schedule.setAdapter(new MyListAdapter(this));
    }

    class MyListAdapter extends ArrayAdapter<trainDetail>{
        TrainScheduleActivity activity;

        public MyListAdapter(TrainScheduleActivity activity_val) {
            super(activity_val, R.layout.time_schedule_list_item, myTrain);
            activity = activity_val;
        }

        /**
         * Reuses a recycled row view when one is given and inflates a new one otherwise. Every
         * field is set again, so no text from the row's earlier position remains.
         */
        public View getView(int position, View view, ViewGroup parent) {
            View itemView = view;
            if (itemView == null) {
                itemView = activity.getLayoutInflater().inflate(R.layout.time_schedule_list_item, parent, false);
            }

            trainDetail curTrain = myTrain.get(position);

            TextView t_sr = (TextView) itemView.findViewById(R.id.txt_ts_Sr);
            // The serial number counts from 1, so position 0 shows "1".
            t_sr.setText((position+1)+"");

            TextView t_st_name = (TextView) itemView.findViewById(R.id.txt__ts_st_name);
            t_st_name.setText(curTrain.getStName());

            TextView t_st_code = (TextView) itemView.findViewById(R.id.txt_ts_st_code);
            t_st_code.setText(curTrain.getStCode());

            TextView t_arr = (TextView) itemView.findViewById(R.id.txt_ts_arr);
            t_arr.setText(curTrain.getArr());

            TextView t_dep = (TextView) itemView.findViewById(R.id.txt_ts_dep);
            t_dep.setText(curTrain.getDep());

            TextView t_day = (TextView) itemView.findViewById(R.id.txt_ts_day);
            t_day.setText(curTrain.getDay().toString());

            TextView t_dis = (TextView) itemView.findViewById(R.id.txt_ts_dist);
            t_dis.setText(curTrain.getDis().toString());

            return itemView;
        }
    }
}
