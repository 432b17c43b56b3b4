package dorlanor.livetrainstatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Home screen: a PNR field with its lookup button, and one button for each other screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void pnrStatus(View view) {
        Intent i = new Intent(this, PnrResultActivity1.class);
        i.putExtra("mess", ((EditText) findViewById(R.id.edt_pnr)).getText().toString());
        startActivity(i);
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
}
