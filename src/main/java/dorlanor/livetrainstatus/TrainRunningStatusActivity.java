/*
 * Collects a train number, a station and a day, then hands a live-status query to
 * TrainLiveRunningResultActivity. Five typed characters, or a number passed in "mess", call
 * gotoRun, whose PostTask posts a station-list query for today and fills the station spinner. The
 * same pass keeps every option's title in stationTitles for the running-day check in
 * getLiveStatus. trainQuery holds the query built last, and that is what Retry posts again. Both
 * request URLs take their path prefix from the "liveURL" preferences, which findHindiLink
 * overwrites before offering that retry.
 */
package dorlanor.livetrainstatus;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Entry screen. Typing a train number fetches its station list (PostTask). Choosing a station and
 * a day opens TrainLiveRunningResultActivity. If the station-list response contains the
 * missing-file marker, LinkTask reloads the index page to pick up a new path prefix.
 */
public class TrainRunningStatusActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * One instance serves PostTask and LinkTask alike; their cancel listeners call closeConnect on
     * it.
     */
    cls_Main connector;
    private String train_number;
    private AutoCompleteTextView edt_traning_number;
    RelativeLayout rel_back;
    private LinearLayout lin_running_status;
    /**
     * Written by gotoRun with a station-list query and by getLiveStatus with a live-status query;
     * RetryDialogListener posts whichever was written last.
     */
    String trainQuery="";
    /**
     * Each start replaces these references with the newest task.
     */
    PostTask detailTask;LinkTask linkTask;
    String[] dayNames;
    /**
     * One title per option, "Select" included, filled by parseStationList; index i + 1 matches
     * spinner position i.
     */
    ArrayList<String> stationTitles;
    /**
     * getLiveStatus compares the chosen entry with "Yesterday" and "Tomorrow"; any other entry
     * means today.
     */
    ArrayList<String> arrayListDays;
    private AdView adView;

    public TrainRunningStatusActivity() {
        super();
        connector=new cls_Main();
        stationTitles=new ArrayList<String>();
        arrayListDays=new ArrayList<String>();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_train_no_running_status_layout);
        //loading ad
        if(DorlaNor_Const.isActive_Flag) {
            //creating banner ads
            adView = new AdView(this, DorlaNor_Const.FB_BANNER_AD_PUB_ID, AdSize.BANNER_HEIGHT_90);
            LinearLayout adContainer=(LinearLayout)findViewById(R.id.banner_container);
            adContainer.addView(adView);
            // Request an ad
            adView.loadAd();
        }
        //end loading ad

        rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        rel_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        lin_running_status=(LinearLayout)findViewById(R.id.lin_running_status);
        lin_running_status.setOnClickListener(this);

        edt_traning_number=(AutoCompleteTextView)findViewById(R.id.edt_traning_number);
        train_number=edt_traning_number.getText().toString();

        dayNames= this.getResources().getStringArray(R.array.entries_list_preference_Run);
        arrayListDays.addAll(Arrays.asList(dayNames));
        // Keeps the keyboard hidden as the screen opens.
        hideKey();
        bind();
        // When a train number arrives in "mess", the station list is fetched at once, without
        // waiting for the text watcher, which is attached only afterwards so that it fetches no
        // second time.
        String trNoArrST = getIntent().getStringExtra("mess");
        if(trNoArrST!=null){
                     edt_traning_number.setText(trNoArrST);
                     gotoRun();
        }
        addTrainNumberWatcher();
    }
    /**
     * ALWAYS_HIDDEN hides the keyboard whenever the window gains focus; gotoRun calls this again
     * once a number is complete.
     */
    public void hideKey(){
        //this will set the soft keyboard to hide
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    public void addTrainNumberWatcher(){
        edt_traning_number.addTextChangedListener(new TrainNumberWatcher(this));
    }

    /**
     * Fetches the station list with an empty jStation and today's date. The date uses
     * "dd-MMM-yyyy" and the day uses "EEE", both formatted in English, as the service reads them.
     */
    public void gotoRun(){
        hideKey();
        Date dNow = new Date( );
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String strJourneyDate= sdf.format(dNow);
        // jStation is empty because the station list is what is being asked for. The date and day
        // are today's, with English month and day abbreviations whatever the device language.
        trainQuery="trainNo="+edt_traning_number.getText().toString()+"&jStation=&jDate="+strJourneyDate+"&jDateMap="+strJourneyDate+"&jDateDay="+new SimpleDateFormat("EEE", Locale.ENGLISH).format(dNow);
        detailTask = new PostTask(this);
        // A new task for each call, since an AsyncTask runs only once.
        detailTask.execute(trainQuery);
    }
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.lin_running_status){
            getLiveStatus();
        }
    }
    public void getLiveStatus(){
        Spinner spinnerSP = (Spinner) findViewById(R.id.spinner_city);
        Spinner spinnerSPDay = (Spinner) findViewById(R.id.spinner_days);
        Date dNow = new Date( );
        // Exactly five characters are required; only the length is checked, not that they are
        // digits.
        if(edt_traning_number.getText().toString().length()!=5){
            edt_traning_number.setError("Enter Valid 5 digit Train No");
        }else{
            // A null selection means no station list has been bound to the spinner yet.
            if(spinnerSP.getSelectedItem()==null){
                // shMess's Close button finishes this activity, so this message also closes the
                // screen.
                shMess("Invalid Train No");
            }else{
                if(spinnerSPDay.getSelectedItem().toString().equals("Yesterday")){
                    // Shifting by one day in milliseconds from now gives the date from which both
                    // the day name and the dd-MMM-yyyy date are then formatted.
                    dNow = new Date(dNow.getTime() - DateUtils.DAY_IN_MILLIS);
                }else if(spinnerSPDay.getSelectedItem().toString().equals("Tomorrow")){
                    dNow = new Date(dNow.getTime() + DateUtils.DAY_IN_MILLIS);
                }
                String dayName = new SimpleDateFormat("EEE", Locale.ENGLISH).format(dNow);
                // station titles also hold the leading "Select" option, hence the +1
                String strWhichDay=stationTitles.get(spinnerSP.getSelectedItemPosition()+1);
                // The station's title must contain "Daily" or the short day name of the chosen
                // date, such as "Mon", in English whatever the device's language.
                if(strWhichDay.contains("Daily") || strWhichDay.contains(dayName)){
                    String strJourneyDate= new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(dNow);
                    // The spinner text is "NAME -CODE", built in parseStationList. The code is the
                    // text after the last hyphen, since a name may hold one too. "%23" is an encoded
                    // '#', which rebuilds the "CODE#false" option value.
                    trainQuery="trainNo="+edt_traning_number.getText().toString()+"&jStation="+spinnerSP.getSelectedItem().toString().replaceAll(".*-", "")+"%23false&arrDepFlag=A&jDate="+strJourneyDate+"&jDateMap="+strJourneyDate+"&jDateDay="+dayName;
                    // The query travels in "mess", and TrainLiveRunningResultActivity posts it
                    // unchanged.
                    Intent myLiveRunIntent=new Intent(TrainRunningStatusActivity.this,TrainLiveRunningResultActivity.class);
                    myLiveRunIntent.putExtra("mess",trainQuery);
                    startActivity(myLiveRunIntent);
                }else{
                    // Shows the station's title, which lists the days the train calls there.
                    shMess("Train touches given station on : "+stationTitles.get(spinnerSP.getSelectedItemPosition()+1));
                }
            }
        }
    }
    public void bind(){
        Spinner spinner = (Spinner)findViewById(R.id.spinner_days);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.spinner,R.id.checked_txt_view,arrayListDays);
        spinner.setAdapter(adapter);
    }
    /**
     * A new adapter replaces the previous station list on every fetch, resetting the selection.
     */
    public void bindST(ArrayList alStation) {
        Spinner spinST = (Spinner)findViewById(R.id.spinner_city);
        ArrayAdapter adapterST = new ArrayAdapter(this, R.layout.spinner,R.id.checked_txt_view,alStation);
        spinST.setAdapter(adapterST);
    }
    /**
     * One Close button, which finishes the activity rather than just dismissing the dialog.
     */
    public void shMess(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Attention")
                .setMessage(message)
                .setIcon(getResources().getDrawable(R.drawable.time))

                .setPositiveButton("Close", new TrainRunningStatusActivity.CloseDialogListener(this))
                .show();
    }
    class CloseDialogListener implements DialogInterface.OnClickListener {
        final TrainRunningStatusActivity activity;
        CloseDialogListener(TrainRunningStatusActivity activity) {
            this.activity=activity;
        }
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            activity.finish();
        }
    }
    /**
     * Retry runs a new station-list PostTask with trainQuery, and Cancel only shows a toast and
     * leaves the screen open.
     */
    public void reTry(){
        try {
            new AlertDialog.Builder(this)
                    .setTitle("Attention")
                    .setMessage("Server Busy. Please retry after some time")
                    .setIcon(getResources().getDrawable(R.drawable.time))
                    .setPositiveButton("Retry", new TrainRunningStatusActivity.RetryDialogListener(this))
                    .setNegativeButton("Cancel", new TrainRunningStatusActivity.CancelDialogListener(this))
                    .show();
        }catch (Exception ex) {

        }
    }
    class RetryDialogListener implements DialogInterface.OnClickListener {
        final TrainRunningStatusActivity activity;
        RetryDialogListener(TrainRunningStatusActivity activity) {
            this.activity=activity;
        }
        @Override
        public void onClick(DialogInterface retryDialogInterface, int i) {
            // The new task reads the preferences again, so a prefix just stored by findHindiLink
            // is used.
            new PostTask(activity).execute(activity.trainQuery);
        }
    }
    class CancelDialogListener implements DialogInterface.OnClickListener {
        final TrainRunningStatusActivity activity;
        CancelDialogListener(TrainRunningStatusActivity activity) {
            this.activity=activity;
        }

        @Override
        public void onClick(DialogInterface retryDialogInterface, int i) {
            // Unlike shMess's Close, this leaves the activity open for another attempt.
            Toast.makeText(activity, "Try again after some time :(", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    class TrainNumberWatcher implements TextWatcher {
        final TrainRunningStatusActivity activity;
        TrainNumberWatcher(TrainRunningStatusActivity activity) {
            this.activity = activity;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, so any edit that leaves exactly five characters starts a fetch;
            // replacing one digit of a full number fetches again, while four or six characters
            // fetch nothing.
            if(s.length()==5){
                activity.gotoRun();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public class LinkTask extends AsyncTask<String, String, String> {
        public ProgressDialog progressDialog;
        private TrainRunningStatusActivity activity;
        public LinkTask(TrainRunningStatusActivity activity) {
            super();
            this.activity=activity;
            progressDialog=new ProgressDialog(TrainRunningStatusActivity.this);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading Station Detail...");
            progressDialog.setOnCancelListener(new StationCancelListener(this));
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs on a worker thread; the page text, or null, goes to findHindiLink on the UI
            // thread.
            return fetchIndexPage(strings);
        }
        /**
         * The strings argument is not read; the index page address is fixed. Any Throwable from
         * funSendGET is printed and null is returned.
         */
        protected  String fetchIndexPage(String... strings){
            try {
                String link ="http://enquiry.indianrail.gov.in/mntes/";
                return activity.connector.funSendGET(link,"http://www.indianrail.gov.in");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            findHindiLink(s);
        }

        // Stores the enquiry path prefix taken from the "Hindi" link, then offers a retry
        protected void findHindiLink(String html) {
            progressDialog.dismiss();
            try {
                Document doc = Jsoup.parse(html);
                Elements anchorTG=doc.getElementsByTag("A");
                for(int i=0;i<anchorTG.size();i++){
                    // Only the first anchor whose text is exactly "Hindi" is used.
                    if(anchorTG.get(i).text().equals("Hindi")){
                        // Keeps the text before the first '='; an href such as "x?opt=Main" stores
                        // "x?opt", which the fetch methods join with "=TrainRunning...". An href
                        // with no '=' is stored whole.
                        String hindiUrl=anchorTG.get(i).attr("href").split("=")[0];
                        SharedPreferences sp;
                        sp = activity.getSharedPreferences("liveURL", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("url",hindiUrl);
                        // commit writes synchronously, so the value is stored before reTry offers
                        // a run that reads it.
                        editor.commit();
                        activity.reTry();
                        return ;
                    }
                }
                // No anchor reads "Hindi": the same message as a page that can't be read.
                activity.shMess("Error- Please try aftre some time !!");
            } catch (Exception ex) {
                     activity.shMess("Error- Please try aftre some time !!");
            }
        }
        class StationCancelListener implements DialogInterface.OnCancelListener {
            final LinkTask task;
            StationCancelListener(LinkTask task) {
                this.task = task;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancels with interruption, closes the connection and leaves the screen, as the
                // other cancel listeners do.
                task.cancel(true);
                activity.connector.closeConnect();
                activity.finish();
            }
        }

    }
    public class PostTask extends AsyncTask<String, String, String> {
        public ProgressDialog progressDialog;
        final TrainRunningStatusActivity activity;
        public PostTask(TrainRunningStatusActivity activity) {
            super();
            this.activity=activity;
            progressDialog=new ProgressDialog(TrainRunningStatusActivity.this);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Loading Station Detail...");
            progressDialog.setOnCancelListener(new StatusCancelListener(this));
            this.progressDialog.show();
        }
        @Override
        protected String doInBackground(String... strings) {
            return fetchStationList(strings);
        }
        protected  String fetchStationList(String... strings){
            SharedPreferences sp;
            sp = activity.getSharedPreferences("liveURL", MODE_PRIVATE);
            String liveURL = (sp.getString("url",null));
            if(liveURL==null){
                liveURL="q?opt";
            }
            // The stored prefix goes into both the posted URL and the second URL, each time joined
            // before an '='.
            return activity.connector.funSendPOSTHTTPS("https://enquiry.indianrail.gov.in/mntes/"+liveURL+"=TrainRunning&subOpt=FindStationList", strings[0],"http://enquiry.indianrail.gov.in/mntes/"+liveURL+"=MainMenu&subOpt=spotTrain&excpType=");
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            parseStationList(s);
        }
        protected void parseStationList(String html){
            progressDialog.dismiss();
            // Checked in order: the invalid-number text first, then the missing-file marker, and
            // only then the station table.
            if(html.contains("Invalid Train No")){
                activity.shMess("Invalid Train No !!");
            }else{
                // A response containing this text is treated as a stale path prefix. LinkTask
                // then fetches a fresh one and offers a retry.
                if(html.contains("java.io.FileNotFoundException:")){
                    // trainQuery is passed only as an argument, which fetchIndexPage doesn't read.
                    activity.linkTask = new LinkTask(activity);
                    activity.linkTask.execute(activity.trainQuery);

                }else{
                    try {
                        ArrayList<String> alStation=new ArrayList<String>();
                        Document doc = Jsoup.parse(html);
                        // When the page has no "jStation" element, this is null and select throws,
                        // so the catch shows the retry dialog.
                        Element stationTable = doc.getElementById("jStation");
                        Elements rows = stationTable.select("select > option");
                        // stationTitles gets an entry for every option, including "Select".
                        // alStation skips those options, which is why getLiveStatus adds 1 to the
                        // spinner position.
                        activity.stationTitles.clear();
                        for (Element row : rows) {
                            if(!row.text().contains("Select")){
                                // Keeps the option value's text before the first '#': a value
                                // "ABC#false" turns an option text "Name" into "Name -ABC", from
                                // which getLiveStatus later recovers "ABC".
                                alStation.add(row.text()+" -"+row.val().split("#")[0]);
                            }
                            activity.stationTitles.add(row.attr("title"));
                        }
                        activity.bindST(alStation);
                    }catch (Exception ex){
                        activity.reTry();
                    }
                }
            }
        }
        class StatusCancelListener implements DialogInterface.OnCancelListener {
            final PostTask task;
            StatusCancelListener(PostTask task) {
                this.task = task;
            }

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Closing the progress dialog cancels the station fetch, closes the connection and
                // finishes the screen.
                task.cancel(true);
                activity.connector.closeConnect();
                activity.finish();
            }
        }
    }
}
