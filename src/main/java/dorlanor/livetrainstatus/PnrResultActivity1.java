/*
 * Shows the live status of a PNR number received in the "mess" extra and records each successful
 * lookup in a local search history. onCreate may load an interstitial ad, then starts GetContacts.
 * That task fetches and parses the JSON response on a worker thread into the activity's fields and
 * passenger lists, and then, back on the UI thread, hands them to populateListView and fillData.
 * fillData writes the views and saves a history entry in the "PNR" shared preferences, which clr
 * later removes. Any failure while filling ends in reTry, whose Retry button runs the same lookup
 * again. The fields are shared between the background parse and the UI fill, so they are only read
 * after the task has finished.
 */
package dorlanor.livetrainstatus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PnrResultActivity1 extends AppCompatActivity {

    /**
     * Written by GetContacts.doInBackground and read by fillData. train_num is cleared at the
     * start of each lookup and set again only once the response's "train" object is read, so
     * fillData uses it as the success marker.
     */
    String train_num,train_name, date, journey_class, chart_prepared, total_passengers, from_station_code, to_station_code;
    String from_station_name, to_station_name, fromLat, fromLang, toLat, toLang;
    String pnrUrl;
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Parallel lists in which index i belongs to passenger i + 1. GetContacts fills all three in
     * one loop, so they always have the same size.
     */
    List<String> listBookingStatus = new ArrayList<>();
    List<String> listCoachPosition = new ArrayList<>();
    List<String> listCurrentStatus = new ArrayList<>();
    List<String> listPassenger = new ArrayList<>();
    ProgressDialog pDialog;
    ListView listview;
    private TessBaseAPI mTess;
    /**
     * PNR from the "mess" extra. It is shown on screen and stored as the payload of the history
     * entry.
     */
    private String PNRno = "";
    private List<cls_PNR> myPNR = new ArrayList<cls_PNR>();
    /**
     * History key of the lookup now on screen, kept so clr can remove exactly that entry. It stays
     * empty until fillData succeeds.
     */
    private String tId = "";
    /**
     * Train number handed on by trRoute and runDe; empty until fillData has run successfully.
     */
    private String trNo = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad is created only when the flag is set. The listener shows the interstitial as soon
        // as it loads and drops the reference once the user dismisses it.
        if (DorlaNor_Const.isActive_Flag) {
            interstitialAd = new com.facebook.ads.InterstitialAd(this, DorlaNor_Const.FB_INTRESTITIAL_AD_PUB_ID);
            interstitialAd.loadAd();
            try {
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    public void onAdClicked(Ad ad) {
                    }

                    public void onAdLoaded(Ad ad) {
                        interstitialAd.show();
                    }

                    public void onError(Ad ad, AdError adError) {
                    }

                    public void onInterstitialDismissed(Ad ad) {
                        interstitialAd = null;
                    }

                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    public void onLoggingImpression(Ad ad) {

                    }
                });
            } catch (Exception e) {
            }
        }
        setContentView(R.layout.activity_pnr_result);
        PNRno = getIntent().getStringExtra("mess");
        // The URL is built once here from the same extra, so every refresh and retry repeats the
        // lookup for this one PNR.
        pnrUrl = "http://api.railwayapi.com/v2/pnr-status/pnr/" + getIntent().getStringExtra("mess") + "/apikey/YOUR_API_KEY/";
        // Started after setContentView, so that onPostExecute can find the views it fills.
        new GetContacts().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Copies the parsed fields into the layout. Any exception here, such as a missing view,
     * becomes the retry dialog instead of a crash. A lookup that gave no train, such as an unknown
     * PNR or a failed request, does too, and nothing is saved.
     */
    public void fillData() {
        try {
            // train_num is null when the request failed or the JSON failed before the train object
            // was read. Throwing here sends that case to the same reTry path used for missing
            // views.
            if (train_num == null) {
                throw new IllegalStateException("No PNR details");
            }
            // The history key is built in steps. For PNR "4512345678", train "12951" and name
            // "Mail" the key becomes "4512345678- 12951 Mail".
            String pnrc = PNRno;
            TextView txtPna = (TextView) findViewById(R.id.txtpna);
            txtPna.setText("PNR Number : "+PNRno);
            TextView txtnu = (TextView) findViewById(R.id.tnu);
            txtnu.setText(train_num);
            pnrc += "- " + txtnu.getText().toString();
            trNo = txtnu.getText().toString();
            Button trRoute = (Button) findViewById(R.id.trRoute);
            Button trStatus = (Button) findViewById(R.id.trStatus);
            trStatus.setText(trNo + "- Live Running Status");
            trRoute.setText(trNo + "- Train Schadule");
            TextView txtna = (TextView) findViewById(R.id.tna);
            txtna.setText(train_name);
            pnrc += " " + txtna.getText().toString();
            TextView tsrc = (TextView) findViewById(R.id.tsrc);
            tsrc.setText(from_station_name);
            TextView tdstn = (TextView) findViewById(R.id.tdstn);
            tdstn.setText(to_station_name);
            TextView tdate = ((TextView) findViewById(R.id.tdate));
            tdate.setText(date);
            TextView tClass = ((TextView) findViewById(R.id.tClass));
            tClass.setText("Class- " + journey_class);
            TextView tupdt = ((TextView) findViewById(R.id.tupdt));
            tupdt.setText(chart_prepared);
            TextView tupd = ((TextView) findViewById(R.id.tupd));
            tupd.setText("* Please Note that in case the Final Charts have not been prepared, the Current Status might upgrade/downgrade at a later stage.");
            tId = pnrc;
            // Saved on every successful fill, refreshes included. putInfo's duplicate check keeps
            // a single list entry per key.
            putInfo(PNRno, pnrc);
            Toast.makeText(this, "PNR detail Saved in Search History", Toast.LENGTH_LONG).show();
            populateListView();
        } catch (Exception e) {
            reTry();
        }
    }

    /**
     * Opens the schedule screen for the shown train, using the same "mess" extra key this activity
     * reads its own input from.
     */
    public void trRoute(View view) {
        Intent i = new Intent(this, TrainScheduleActivity.class);
        i.putExtra("mess", trNo);
        startActivity(i);
    }

    /**
     * Opens the running status screen for the shown train, passing the number under "mess".
     */
    public void runDe(View view) {
        Intent i = new Intent(this, TrainRunningStatusActivity.class);
        i.putExtra("mess", trNo);
        startActivity(i);
    }

    /**
     * Keeps ATTR_ID as a "^"-joined list of keys with the newest first, plus one "<key>_data"
     * entry that holds the PNR. For example, stored "B^A" plus the new key "C" gives "C^B^A".
     * commit writes the change synchronously before the toast is shown.
     */
    public void putInfo(String pnr, String pnrc) {
        String attrIds = getSharedPreferences("PNR",
                MODE_PRIVATE).getString("ATTR_ID", null);
        if (attrIds == null) {
            attrIds = pnrc;
        } else {
            // A key already in the list is not added again, but its payload below is still
            // overwritten.
            if (!("^" + attrIds + "^").contains("^" + pnrc + "^")) {
                attrIds = pnrc + "^" + attrIds;
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences("PNR",
                MODE_PRIVATE).edit();
        editor.putString("ATTR_ID", attrIds);
        editor.putString(pnrc + "_data", pnr);
        editor.commit();

    }

    /**
     * A new adapter is needed after each parse, because GetContacts replaces the list objects
     * rather than changing the ones an older adapter holds.
     */
    private void populateListView() {
        ListView list = (ListView) findViewById(R.id.PNR_list);
        list.setAdapter(new MyAdapter_listView(this, listPassenger,listBookingStatus,listCurrentStatus));
    }

    /**
     * Adapter over myPNR with the pnr row layout; rows are recycled through convertView.
     */
    class MyListAdapter extends ArrayAdapter<cls_PNR> {

        private final PnrResultActivity1 activity;

        public MyListAdapter(PnrResultActivity1 activity) {
            super(activity, R.layout.tbs_result, myPNR);
            this.activity = activity;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = activity.getLayoutInflater().inflate(R.layout.pnr,
                        parent, false);
            }
            // Reads the same myPNR list that was passed to the superclass, so position agrees with
            // getCount.
            cls_PNR currentTS = activity.myPNR.get(position);
            TextView Sno = (TextView) itemView.findViewById(R.id.txtSN);
            Sno.setText(currentTS.getSno());
            TextView BS = (TextView) itemView.findViewById(R.id.txtBS);
            BS.setText(currentTS.getBS());
            TextView CS = (TextView) itemView.findViewById(R.id.txtCS);
            CS.setText(currentTS.getCS());
            return itemView;
        }
    }

    /**
     * Inner task holding the activity. onPreExecute blocks the screen, doInBackground fetches and
     * parses, and onPostExecute fills the UI.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetContacts extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(PnrResultActivity1.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot act on the screen until onPostExecute dismisses
            // it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // A lookup that gets no train must not show the previous one again as saved.
            train_num = null;

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(pnrUrl);

            // A null response means the request failed. The user gets a toast, and fillData then
            // shows the retry dialog.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Keys are read in this order. A missing key throws JSONException into the
                    // catch below: fields read before it keep their new values, and fields after
                    // it keep those of the previous lookup.
                    total_passengers = String.valueOf(jsonObj.getInt("total_passengers"));
                    chart_prepared = jsonObj.getString("chart_prepared");
                    date = jsonObj.getString("doj");

                    JSONObject np_train = jsonObj.getJSONObject("train");
                    train_num = np_train.getString("number");
                    train_name= np_train.getString("name");

                    // This name is only printed to the console. The same "to_station" object is
                    // parsed again below for the stored fields.
                    String to_station = jsonObj.getJSONObject("to_station").getString("name");
                    System.out.println("Check : "+to_station);
                    JSONObject np_tsrc = jsonObj.getJSONObject("from_station");
                    from_station_code = np_tsrc.getString("code");
                    from_station_name = np_tsrc.getString("name");
                    fromLat = np_tsrc.getString("lat");
                    fromLang = np_tsrc.getString("lng");

                    JSONObject np_jClass = jsonObj.getJSONObject("journey_class");
                    journey_class = np_jClass.getString("code");

                    JSONObject np_tdstn = jsonObj.getJSONObject("to_station");
                    to_station_code = np_tdstn.getString("code");
                    to_station_name = np_tdstn.getString("name");
                    toLat = np_tdstn.getString("lat");
                    toLang = np_tdstn.getString("lng");

                    JSONArray passengersA = jsonObj.getJSONArray("passengers");

                    // Each parse fills new lists, so a refresh does not append to the rows shown.
                    listPassenger = new ArrayList<>();
                    listBookingStatus = new ArrayList<>();
                    listCurrentStatus = new ArrayList<>();
                    // Labels are numbered from 1, so index 0 becomes "Passenger 1". An empty
                    // "passengers" array leaves all three lists empty and the list view shows no
                    // rows.
                    for(int i=0;i<passengersA.length();i++){
                        JSONObject b = passengersA.getJSONObject(i);
                        listPassenger.add("Passenger " + (i + 1));
                        listBookingStatus.add(b.getString("booking_status"));
                        listCurrentStatus.add(b.getString("current_status"));
                    }

                    // Debug output only, all under the "List_Passenger" tag, printed in list
                    // order.
                    for(int i=0;i<listPassenger.size();i++){
                        Log.d("List_Passenger",listPassenger.get(i));
                    }
                    for(int i=0;i<listBookingStatus.size();i++){
                        Log.d("List_Passenger",listBookingStatus.get(i));
                    }
                    for(int i=0;i<listCurrentStatus.size();i++){
                        Log.d("List_Passenger",listCurrentStatus.get(i));
                    }


                } catch (final JSONException e) {
                    // Toasts need the UI thread, and doInBackground runs on a worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }

            // The result is unused; the parsed data reaches onPostExecute through the activity's
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            // The rows are shown before fillData runs. When a lookup fails, the lists still hold
            // whatever the last complete parse left.
            populateListView();
            fillData();
        }
    }

    /**
     * Rerun of the same lookup for the same PNR, started from the layout.
     */
    public void refreshPNR(View view) {
        new GetContacts().execute();
    }

    /**
     * Dialog used when filling the screen fails. Retry reruns the lookup and Cancel closes the
     * activity.
     */
    public void reTry() {
        // A new dialog is built on each call. Because Retry starts a fresh task that ends in
        // fillData again, a repeated failure shows the dialog again.
        AlertDialog alertDialog = new AlertDialog.Builder(PnrResultActivity1.this).create();
        alertDialog.setTitle("Attention");
        alertDialog.setMessage("Invalid PNR or Server Busy. Please retry after some time");
        alertDialog.setIcon(getResources().getDrawable(R.drawable.time));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new GetContacts().execute();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(PnrResultActivity1.this, "Try again after some time :(", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * One-button notice; pressing Close also finishes the activity.
     */
    public void shMess(String Mess) {
        AlertDialog alertDialog = new AlertDialog.Builder(PnrResultActivity1.this).create();
        alertDialog.setTitle("Attention");
        alertDialog.setMessage(Mess);
        alertDialog.setIcon(getResources().getDrawable(R.drawable.time));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    // Clear the PNR no.
    public void clr(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("PNR",
                MODE_PRIVATE).edit();
        SharedPreferences prefs = getSharedPreferences("PNR",
                MODE_PRIVATE);
        String attrIds = prefs.getString("ATTR_ID", null);
        if (attrIds != null) {
            String[] items = attrIds.split("\\^");
            // fst records whether any item has been kept yet, so that the first kept item gets no
            // leading "^".
            boolean fst = false;
            String newList = "";
            for (int i = 0; i < items.length; i++) {
                if (!items[i].equals(tId)) {
                    if (!fst) {
                        newList = items[i];
                        fst = true;
                    } else {
                        newList += "^" + items[i];
                    }
                }
            }
            if (!fst) {
                editor.remove("ATTR_ID");
            } else {
                editor.putString("ATTR_ID", newList);
            }
            editor.remove(tId + "_data");
            editor.apply();
        }
        editor.commit();

        // The activity closes whether or not any history existed.
        finish();
    }

    /**
     * Closes the activity; it behaves like the Close button in shMess.
     */
    class CloseOnClickListener implements DialogInterface.OnClickListener {
        private final PnrResultActivity1 activity;

        CloseOnClickListener(PnrResultActivity1 activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }

    /**
     * Starts a new lookup; it behaves like the Retry button in reTry.
     */
    class RetryClickListener implements DialogInterface.OnClickListener {
        private final PnrResultActivity1 activity;

        RetryClickListener(PnrResultActivity1 activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            new GetContacts().execute();
        }
    }

    /**
     * Shows a toast and closes the activity; it behaves like the Cancel button in reTry.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        private final PnrResultActivity1 activity;

        CancelClickListener(PnrResultActivity1 activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(this.activity, "Try again after some time :(", Toast.LENGTH_SHORT).show();
            activity.finish();
        }
    }

    /**
     * Holds the three lists it is given. The count comes from the passenger list, which is always
     * as long as the other two because they are filled in the same loop.
     */
    public class MyAdapter_listView extends BaseAdapter {
        private Context context;
        private List<String> array_passenger = new ArrayList<>();
        private List<String> array_BS = new ArrayList<>();
        private List<String> array_CS = new ArrayList<>();
        private LayoutInflater layoutInflater;

        public MyAdapter_listView(Context context, List<String> array_passenger, List<String> array_BS,List<String> array_CS) {
            this.context = context;
            this.array_passenger = array_passenger;
            this.array_BS = array_BS;
            this.array_CS = array_CS;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return array_passenger.size();
        }

        @Override
        public Object getItem(int i) {
            return array_passenger.get(i);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Each call inflates a fresh pnr row and fills its three text views from the same
            // index of the three lists.
            view = layoutInflater.inflate(R.layout.pnr, null);
            TextView txtP=view.findViewById(R.id.txtSN);
            txtP.setText(array_passenger.get(position));
            TextView txtBS=view.findViewById(R.id.txtBS);
            txtBS.setText(array_BS.get(position));
            TextView txtCS=view.findViewById(R.id.txtCS);
            txtCS.setText(array_CS.get(position));
            return view;
        }
    }
}
