/*
 * Home screen that starts PnrResultActivity1 with a PNR in the "mess" extra, and opens the other
 * screens from its button handlers. The search history lives in the "PNR" preferences: "ATTR_ID"
 * holds the row labels joined by '^', and each label followed by "_data" maps back to its PNR.
 * onResume rebuilds the list each time the screen returns, so entries that the result screen adds
 * or removes show up here.
 */
package dorlanor.livetrainstatus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Home screen: a PNR field with its lookup button and its search history, and one button for each
 * other screen.
 */
public class MainActivity extends AppCompatActivity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading the history here rather than in onCreate makes the list show changes made while
        // another screen was on top.
        getInfo();
    }

    public void pnrStatus(View view) {
        // The text goes on as typed, with no trim or check, so an empty field still opens the
        // result screen with an empty extra.
        getPnr(((EditText) findViewById(R.id.edt_pnr)).getText().toString());
    }

    public void getPnr(String pnr) {
        Intent i = new Intent(this, PnrResultActivity1.class);
        i.putExtra("mess", pnr);
        startActivity(i);
    }

    /**
     * Lists the PNR search history that PnrResultActivity1.putInfo saves, newest first.
     */
    public void getInfo() {
        // With no history the key is absent, so null becomes an empty array and the list is empty;
        // "A^B" gives two rows, A then B.
        String attrIds = getSharedPreferences("PNR", MODE_PRIVATE).getString("ATTR_ID", null);
        listView = (ListView) findViewById(R.id.list_pnr_history);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                attrIds == null ? new String[0] : attrIds.split("\\^")));
        listView.setOnItemClickListener(new HistoryItemClickListener(this));
    }

    public void trainSchedule(View view) {
        startActivity(new Intent(this, SchaduleActivity.class));
    }

    public void trainsBetween(View view) {
        startActivity(new Intent(this, TrainBetweenTwoStationActivity.class));
    }

    public void runningStatus(View view) {
        startActivity(new Intent(this, TrainRunningStatusActivity.class));
    }

    public void privacyPolicy(View view) {
        startActivity(new Intent(this, Privacy_Policy_activity.class));
    }

    /**
     * Opens the PNR saved under the tapped history entry.
     */
    class HistoryItemClickListener implements AdapterView.OnItemClickListener {
        private final MainActivity activity;

        HistoryItemClickListener(MainActivity activity) {
            this.activity = activity;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SharedPreferences prefs = activity.getSharedPreferences("PNR", MODE_PRIVATE);
            // The row text is the label, so label + "_data" finds its PNR; if that key is gone, a
            // null extra is sent.
            activity.getPnr(prefs.getString(activity.listView.getItemAtPosition(position) + "_data", null));
        }
    }
}
