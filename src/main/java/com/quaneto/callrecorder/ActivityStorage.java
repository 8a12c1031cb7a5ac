/*
 * Shows how external storage splits into free space, the recordings folder and everything else as
 * a pie chart, and lets the user rename or delete that folder. The folder name is kept in
 * SharedPreferences and defaults to the app name; on rename it is also copied into
 * RecordingStorage.recordingDirectory. onCreate loads the name, makes sure the folder exists,
 * builds the clear-data dialog and draws the chart, and deleting the folder redraws it. Sizes
 * reach the chart as number strings parsed back to ints, and "ERROR" from an unmounted card skips
 * the chart update.
 */
package com.quaneto.callrecorder;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import com.quaneto.callrecorder.utils.RecordingStorage;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityStorage extends android.support.v7.app.AppCompatActivity implements OnChartValueSelectedListener {

    protected ActivityStorage storageActivity;
    private PieChart storageChart;
    private LinearLayout folderNameLayout,clearDataLayout;
    private TextView folderNameView;
    /**
     * Sizes as whole numbers, from formatMegabytes or from integer division by 1024 * 1024.
     */
    private int totalMb,freeMb,folderMb,otherMb;
    /**
     * Each size as a percentage of totalMb.
     */
    private float freePercent,folderPercent,otherPercent;
    /**
     * newFolderName holds the dialog input between renameFolder and saveFolderName, which both
     * read it.
     */
    private String folderName,newFolderName;
    /**
     * Built once in onCreate and shown again on every tap of the clear-data row.
     */
    AlertDialog.Builder clearDataDialog;


    /**
     * Only MEDIA_MOUNTED counts, so a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
     * gives false.
     */
    public static boolean isExternalStorageMounted() {
        //returns true if external storage mounted

        return  Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adds up file sizes in bytes recursively and returns 0 when the folder does not exist.
     */
    private long getFolderSize(File dir)
    {
        long space = 0;
        if(dir.exists()){
            File[] files = dir.listFiles();
            // listFiles returns null for a path it cannot list, and the null check stops the loop
            // there instead of throwing.
            for (int i = 0; files != null && i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    space += getFolderSize(files[i]);
                }

                else
                {
                    space += files[i].length();
                }
            }
        }

        return space;
    }
    /**
     * Returns the free bytes of external storage as a number string from formatMegabytes, or
     * "ERROR" when it is not mounted.
     */
    public String getFreeSpace() {
        String space="";

        if (isExternalStorageMounted()) {
            //retrieve the free space available in external storage (SD Card)
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space is available blocks times block size in bytes, multiplied as longs.
            space = formatMegabytes(availableBlocks*blockSize);

        }else{
            space="ERROR";
        }
        return space;

    }

    public String getTotalSpace() {
        String space="";
        if (isExternalStorageMounted()) {
            //retrieve the total space of external storage (SD Card)
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // Total capacity is block count times block size.
            space = formatMegabytes(totalBlocks*blockSize);

        }else{
            space="ERROR";
        }

        return space;
    }

    /**
     * Divides by 1024 at most twice and truncates: 5,368,709,120 bytes gives 5,242,880 and then
     * 5120. Input below 1024 comes back unchanged and input below 1,048,576 is divided once, so
     * the result is in megabytes only from 1 MiB up.
     */
    public String formatMegabytes(long bytes) {
        if (bytes >= 1024) {
            bytes = bytes/1024;
            if (bytes >= 1024) {
                bytes = bytes/1024;
            }

        }

        StringBuilder returnString  = new StringBuilder(Long.toString(bytes));
        return returnString.toString();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_storage);

        storageActivity=this;
        // The builder takes storageActivity, so that field is set just above, before the dialog is
        // built.
        showClearDataDialog();

        storageChart=(PieChart)findViewById(R.id.storageChart);

        folderNameView=(TextView)findViewById(R.id.tvFolderName);
        // folderName must be loaded before createFolder and the chart, which both build paths from
        // it.
        folderName=loadFolderName();
        createFolder();
        folderNameView.setText(folderName);

        folderNameLayout=(LinearLayout)findViewById(R.id.ll_folder_name);
        clearDataLayout=(LinearLayout)findViewById(R.id.ll_clear_data);

        folderNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        clearDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDataDialog.show();
            }
        });


        updateStorageChart();
    }

    private void updateStorageChart() {
        try {
            // "ERROR" from either method throws NumberFormatException, and the chart is left as it
            // was.
            totalMb = Integer.parseInt(getTotalSpace());
            freeMb = Integer.parseInt(getFreeSpace());

        }catch (NumberFormatException nfe){
            return;
        }


        // Folder bytes are truncated to whole megabytes: 3,500,000 bytes becomes 3.
        folderMb=(int)(getFolderSize(new File(Environment.getExternalStorageDirectory(), folderName)) / (1024 * 1024));
        // Whatever is neither free nor the recordings folder: 30000 - 12500 - 500 = 17000.
        otherMb = totalMb - freeMb - folderMb;

        // Float division keeps fractions: 17500*100/30000 gives 58.33, so small slices such as
        // the folder do not drop to 0. A total of 0 gives non-finite values here.
        freePercent = (freeMb*100f)/totalMb;
        folderPercent = (folderMb*100f)/totalMb;
        otherPercent = (otherMb*100f)/totalMb;

        // Slices are shown as shares of their sum, formatted by the PercentFormatter set in
        // setChartData.
        storageChart.setUsePercentValues(true);
        storageChart.setDescription("");

        storageChart.setExtraOffsets(5, 10, 5, 5);

        storageChart.setDragDecelerationFrictionCoef(0.95f);


        storageChart.setDrawHoleEnabled(true);
        storageChart.setHoleColor(Color.WHITE);

        storageChart.setTransparentCircleColor(Color.WHITE);
        storageChart.setTransparentCircleAlpha(110);

        storageChart.setHoleRadius(45f);
        storageChart.setTransparentCircleRadius(60f);

        storageChart.setDrawCenterText(true);

        storageChart.setRotationAngle(0);
        // enable rotation of the chart by touch
        storageChart.setRotationEnabled(true);
        // Taps highlight a slice and report it to this activity's listener methods.
        storageChart.setHighlightPerTapEnabled(true);

        // add a selection listener
        storageChart.setOnChartValueSelectedListener(this);

        storageChart.getLegend().setEnabled(false);

        setChartData(freePercent,folderPercent,otherPercent,100);

        storageChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;


        }
        return true;
    }
    private void setChartData(float free,float folder,float other,float total) {

        // Entry order free, folder, other matches the color order below.
        ArrayList<PieEntry> yVals = new ArrayList<PieEntry>();

        yVals.add(new PieEntry( free  ));
        yVals.add(new PieEntry( folder  ));
        yVals.add(new PieEntry( other  ));


        PieDataSet dataSet = new PieDataSet (yVals, "");

        dataSet.setSliceSpace(.0f);
        dataSet.setSelectionShift(5f);

        // one color per slice

        ArrayList<Integer> colors = new ArrayList<Integer>();

        // Colors in entry order: free, folder, other.
        colors.add(Color.parseColor("#fe7211"));
        colors.add(Color.parseColor("#2e7d32"));
        colors.add(Color.parseColor("#107eb3"));


        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        storageChart.setData(data);

        // Clears any highlighted slice before redrawing with the new data.
        storageChart.highlightValues(null);
        storageChart.invalidate();

    }

    /**
     * Both listener callbacks do nothing, so selecting a slice only highlights it.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }
    private void showRenameDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(storageActivity);
        ad.setTitle(R.string.folder_name);

        LayoutInflater inflater = LayoutInflater.from(storageActivity);
        final View view = inflater.inflate(R.layout.layout_folder_name, null);
        ad.setView(view);

        final EditText input=(EditText)view.findViewById(R.id.etFolderName);
        // The field starts with the name currently shown.
        input.setText(folderNameView.getText().toString());

        ad.setMessage(R.string.new_folder_name).setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                newFolderName=input.getText().toString();
                // The saved name, the loaded name, RecordingStorage.recordingDirectory and the
                // label change only when the directory rename succeeds; otherwise a failure toast
                // shows and all of them stay as they were.
                if(renameFolder()){
                    saveFolderName();
                    // Read back from preferences after the synchronous commit, so folderName
                    // equals the stored value.
                    folderName=loadFolderName();
                    RecordingStorage.recordingDirectory = folderName;

                   folderNameView.setText(folderName);
                    Toast.makeText(storageActivity,getString(R.string.folder_name_changed),Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(storageActivity,getString(R.string.folder_name_not_changed),Toast.LENGTH_LONG).show();
                }

                dialog.dismiss();  }  }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();   }   }  );
        ad.create();
        ad.show();


    }
    private void showClearDataDialog(){
        clearDataDialog = new AlertDialog.Builder(storageActivity);
        clearDataDialog.setTitle(R.string.clear_data);


        clearDataDialog.setMessage(R.string.clear_data_msg).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletes the folder under the current name, then recomputes the chart so the
                // freed space shows.
                deleteFolder(folderName);
                updateStorageChart();
                dialog.dismiss();  }  }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();   }   }  );
        clearDataDialog.create();
    }
    private void saveFolderName(){
        // Same preferences file and key as loadFolderName; commit writes synchronously before the
        // name is read back.
        SharedPreferences prefs = getSharedPreferences("PREF_CALL_RECORDER_DIRECTORY",MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_CALL_RECORDER_DIRECTORY",newFolderName);
        editor.commit();

    }
    private String loadFolderName(){
        SharedPreferences prefs = getSharedPreferences("PREF_CALL_RECORDER_DIRECTORY",MODE_PRIVATE);
        // With no stored name, the app name string is the default folder.
        String folderName = prefs.getString("KEY_CALL_RECORDER_DIRECTORY",getString(R.string.app_name));
        return folderName;
    }

    private boolean renameFolder(){

        boolean success=false;
        File direct = new File(Environment.getExternalStorageDirectory(), folderName);

        // Both paths sit directly under the external storage root; renameTo returns false when the
        // move fails, and nothing is renamed then.
        success = direct.renameTo(new File(Environment.getExternalStorageDirectory(), newFolderName));


        return success;
    }

    private void createFolder(){
        // create a File object for the parent directory
        File recordingsDirectory = new File(Environment.getExternalStorageDirectory(), folderName);
        // have the object build the directory structure, if needed.
        if (!recordingsDirectory.exists()) {
            Log.e("NEW FOLDER","CREATED");
            recordingsDirectory.mkdirs();

        }

        // Asks the media scanner to index the folder path.
        MediaScannerConnection.scanFile(storageActivity, new String[]{recordingsDirectory.getAbsolutePath()}, null, null);



    }

    private void deleteFolder(String folderName){
        File direct = new File(Environment.getExternalStorageDirectory(), folderName);


        try {
            // Deletes the folder and everything in it; an IOException is only printed, and the
            // caller redraws the chart anyway.
            FileUtils.deleteDirectory(direct);
        } catch (IOException e) {
            e.printStackTrace();
        }



    }
}
