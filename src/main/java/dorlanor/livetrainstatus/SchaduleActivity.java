/*
 * Lets the user look up a train schedule by number and shows a search history they can tap. A
 * typed number must be exactly five characters long before getSh opens TrainScheduleActivity with
 * it under the "mess" extra. The history is read from the "TSA" shared preferences as a "^"-joined
 * ATTR_ID string; each row opens its text through the same getSh. funClear wipes that file and
 * hides the history. A banner ad is added when the flag is set.
 */
package dorlanor.livetrainstatus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class SchaduleActivity extends AppCompatActivity {

    private ListView listView;
    private AdView adView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.train_schedule_layout);
        if (DorlaNor_Const.isActive_Flag) {
            this.adView = new AdView(this, DorlaNor_Const.FB_BANNER_AD_PUB_ID, AdSize.BANNER_HEIGHT_90);
            ((LinearLayout) findViewById(R.id.banner_container)).addView(this.adView);
            this.adView.loadAd();
        }


        ((RelativeLayout) findViewById(R.id.rel_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // The history is read again on every return to this screen, so a train just looked up is listed.
    @Override
    protected void onResume() {
        super.onResume();
        getInfo();
    }

    /**
     * Shared by the search button and the history rows, so both open the schedule screen the same
     * way.
     */
    public void getSh(String Name) {
        Intent i = new Intent(this, TrainScheduleActivity.class);
        i.putExtra("mess", Name);
        startActivity(i);
    }

    public void getTrainSchedule(View view) {
        ClearableEditText edt = (ClearableEditText) findViewById(R.id.edt_time_schedule_trainn);
        // Only the length is checked. "12951" passes, while "1295" and "129510" get the error; the
        // characters themselves are not checked.
        if (edt.getText().toString().length() != 5) {
            edt.setError("Invalid Train no");

        } else
            getSh(edt.getText().toString());

    }

    public void getInfo() {
        SharedPreferences prefs = getSharedPreferences("TSA",
                MODE_PRIVATE);
        String attrIds = prefs.getString("ATTR_ID", null);
        RelativeLayout hider = (RelativeLayout) findViewById(R.id.rel_clear_all);
        TextView head = (TextView) findViewById(R.id.fHead);
        if (attrIds != null) {
            // Each "^"-separated piece becomes one row. For example, "12951^12952" gives two rows,
            // and a tapped row's whole text is sent to getSh.
            String[] attr = attrIds.split("\\^");
            hider.setVisibility(View.VISIBLE);
            head.setText("Search History");
            listView = (ListView) findViewById(R.id.list_history);
            listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, attr));
            listView.setOnItemClickListener(new HistoryItemClickListener(this));
        } else {
            // INVISIBLE hides the clear-all area but keeps its space in the layout.
            hider.setVisibility(View.INVISIBLE);
            head.setText("");
        }
    }

    public void funClear(View view) {
        getSharedPreferences("TSA",
                MODE_PRIVATE).edit().clear().commit();
        getInfo();
        // getInfo's empty branch leaves the old adapter in place, so it is detached here. listView
        // is still null if no history was shown since the activity started.
        if (this.listView != null) {
            this.listView.setAdapter(null);
        }
    }

    public boolean  isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null result means there is no active network, which counts as offline.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Keeps the activity so that a tap can read the row from its listView and open it through
     * getSh.
     */
    class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        private final SchaduleActivity activity;

        HistoryItemClickListener(SchaduleActivity activity) {
            this.activity = activity;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.getSh((String) activity.listView.getItemAtPosition(position));
        }
    }


}
