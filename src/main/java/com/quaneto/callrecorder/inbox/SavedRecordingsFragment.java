/*
 * Lists saved call recordings from a folder on external storage as rows, mixes native ads into the
 * list, plays a recording on tap and deletes selected ones through a contextual action mode. Each
 * onResume starts a RefreshTask: its worker step calls loadRecordings, then on the main thread
 * onRefreshFinished rebuilds displayItems, chooses adPositions, requests ads and binds a new
 * CallLogAdapter through setupAdapter. The ads listener later splices ads into displayItems at
 * those positions. Long-press selection moves selectedItems between the adapter and
 * toggleSelection, and ending the action mode starts another refresh.
 */
package com.quaneto.callrecorder.inbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.Calldorado;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdsManager;
import com.quaneto.callrecorder.ActivityPlayer;
import com.quaneto.callrecorder.AdsHelper;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.adapter.CallLogAdapter;
import com.quaneto.callrecorder.adapter.InboxAdapter;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.FileUtils;
import com.quaneto.callrecorder.utils.RecordingInfo;
import com.quaneto.callrecorder.utils.RecordingStorage;
import com.quaneto.callrecorder.utils.SettingsHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SavedRecordingsFragment extends Fragment implements ActionMode.Callback {

    private static final String TAG = SavedRecordingsFragment.class.getSimpleName();
    /**
     * Static, so it holds the list view from the layout of whichever instance ran initViews last.
     */
    public static RecyclerView recyclerView;
    private ArrayList<RecordingInfo> recordings;
    private CallLogAdapter adapter;
    private TextView noRecordText;
    private boolean selectionMode = false;
    private ActionMode actionMode;
    private DatabaseHelper recordingDatabase;
    private boolean destroyed;
    private AdsHelper adProvider;
    public NativeAdsManager nativeAds;
    private List<Object> placeholderItems = new ArrayList<>();

    /**
     * Indexes into displayItems where ads go; onRefreshFinished fills it and the ads listener
     * empties it after inserting.
     */
    ArrayList<Integer> adPositions = new ArrayList<>();
    /**
     * Mixed rows for the list: RecordingInfo objects first, with native ad objects inserted later
     * at adPositions.
     */
    ArrayList<Object> displayItems = new ArrayList<>();
    LinearLayout progressHeader;
    RefreshTask refreshTask;
    ProgressDialog progressDialog;

    View rootView;
    /**
     * Taken from the adapter on the first long press, toggled in toggleSelection, then handed back
     * with setSelectedItems.
     */
    SparseBooleanArray selectedItems;

    public SavedRecordingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_saved, container, false);
        recordingDatabase = new DatabaseHelper(getActivity());
        recordings = new ArrayList<>();
        RecordingStorage.recordingDirectory = SettingsHelper.getRecorderDirectory(getActivity());
        new RecordingLoadTask().execute();
        adProvider = AdsHelper.getInstance();
        initViews();


        return rootView;
    }

    /**
     * Must run on the main thread. It clears the old ad positions and rows, then rebuilds
     * the rows from the recordings read from disk; ads are added later by the ads listener.
     */
    public void refreshDisplayItems(ArrayList<RecordingInfo> recordings) {
        // Positions must be cleared with the rows, or stale indexes from the last refresh would
        // place ads at old spots.
        adPositions.clear();
        displayItems.clear();
        Log.d("", "DefineViews: " + recordings.size());
        for (int i = 0; i < recordings.size(); i++) {
            displayItems.add(recordings.get(i));
        }
    }

    private void initViews() {
        progressHeader = rootView.findViewById(R.id.linlaHeaderProgressSaved);
        noRecordText = rootView.findViewById(R.id.tv_fragmet_saved_no_record);
        recyclerView = rootView.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) keeps AsyncTask from calling onPostExecute, so onRefreshFinished never
        // touches views after the fragment is destroyed.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        destroyed = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the worker thread in doInBackground and read on the main thread in
         * onPostExecute; AsyncTask runs these in that order.
         */
        private ArrayList<RecordingInfo> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressHeader != null) {
                progressHeader.setVisibility(View.VISIBLE);
            }
            if (noRecordText != null) {
                noRecordText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            loaded = loadRecordings(RecordingStorage.recordingDirectory);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onRefreshFinished(result);
        }

        protected void onRefreshFinished(Void result) {
            refreshDisplayItems(loaded);
            int i;
            int step = 3;
            // When detached, no ad positions are chosen and no ads are requested, but the adapter
            // is still bound below.
            if (getActivity() != null) {
                // Pick the list positions where native ads are inserted, based on how many rows fit on screen
                if (displayItems.size() == 3) {
                    i = 2;
                } else if (displayItems.size() < ((getScreenHeight() / dpToPx(70)) - 2) && displayItems.size() > 3) {
                    i = (getScreenHeight() / dpToPx(70)) - 6;
                    step = (getScreenHeight() / dpToPx(70));
                } else {
                    step = (getScreenHeight() / dpToPx(70)) + 1;
                    i = 3;
                }
                for (; i <= displayItems.size(); i += step) {
                    adPositions.add(i);
                }
                Bundle configBundle = new Bundle();
                configBundle.putBoolean("cfgQWCB", false);
                Calldorado.a(SavedRecordingsFragment.this.getContext(), configBundle);
                Log.d(TAG, "Debug mode is = false");

                // Asks for one ad per position, again only if there is no manager yet or it holds
                // fewer unique ads than positions.
                if (nativeAds == null) {
                    adProvider.loadNativeAds(getActivity(), adPositions.size());
                } else {
                    if (nativeAds.getUniqueNativeAdCount() == 0) {
                        Log.d("getUniqueNativeAdCount", "getUniqueNativeAdCount: " + 0);
                        Log.d("getUniqueNativeAdCount", "getUniqueNativeAdCount: " + adPositions.size());
                        adProvider.loadNativeAds(getActivity(), adPositions.size());
                    } else if (nativeAds.getUniqueNativeAdCount() < adPositions.size()) {
                        adProvider.loadNativeAds(getActivity(), adPositions.size());
                    }
                }
                nativeAds = adProvider.getNativeAdsManager();
                nativeAds.loadAds();
                nativeAds.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        Log.d("THE", "onAdsLoaded: ");
                        // Ascending inserts shift later rows, so each later index counts the ads
                        // already placed; every index stays within size because the list only
                        // grows.
                        for (int i = 0; i < adPositions.size(); i++) {
                            displayItems.add(adPositions.get(i), nativeAds.nextNativeAd());
                        }
                        adapter.notifyDataSetChanged();
                        adPositions.clear();
                    }

                    @Override
                    public void onAdError(AdError adError) {
                        // On failure the same splice runs as on success, then the positions are
                        // cleared.
                        for (int i = 0; i < adPositions.size(); i++) {
                            displayItems.add(adPositions.get(i), nativeAds.nextNativeAd());
                        }
                        adapter.notifyDataSetChanged();
                        adPositions.clear();
                        Log.d("THE", "onAdError: " + adError.getErrorMessage());
                    }
                });
            }
            setupAdapter(displayItems);

            // An empty list only shows the text here; a non-empty one is hidden by setupAdapter.
            if ((displayItems.size() == 0) && noRecordText != null) {
                noRecordText.setVisibility(View.VISIBLE);
            }
            progressHeader.setVisibility(View.GONE);
            super.onPostExecute(result);
        }

    }

    class RecordingLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            loadRecordingsInBackground(voids);

            return null;
        }

        private Void loadRecordingsInBackground(Void... voids) {
            loadRecordings(RecordingStorage.recordingDirectory);


            return null;
        }


        @Override
        protected void onPostExecute(Void result) {

            onLoadFinished(result);

        }

        private void onLoadFinished(Void result) {
            if (destroyed) {
                return;
            }
        }
    }


    /**
     * Scans dirName under external storage, creating it if needed, and returns one RecordingInfo
     * per file that has a database entry. Each name must have at least 15 characters and a dot,
     * and characters 1 to 14 are read as a yyyyMMddHHmmss timestamp.
     */
    private ArrayList<RecordingInfo> loadRecordings(String dirName) {

        ArrayList<RecordingInfo> combinedItems = new ArrayList<>();

        File fileDirTest = new File((Environment.getExternalStorageDirectory() + "/" + dirName));
        if (!fileDirTest.exists()) {
            fileDirTest.mkdirs();
        }

        String path = Environment.getExternalStorageDirectory().toString() + "/" + dirName;

        List<File> files = RecordingStorage.listRecordings(new File(path));

        File[] fileArray = files.toArray(new File[files.size()]);
        // File compares pathnames lexically, so the reverse order lists the latest timestamps
        // first among names that share their first character.
        Arrays.sort(fileArray, Collections.reverseOrder());

        Calendar cal = Calendar.getInstance();
        // Declared outside the loop: if a name fails to parse, the previous file's time stays in
        // cal, and the first file falls back to the current time.
        Date filenameDateTime = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");


        for (int i = 0; i < fileArray.length; i++) {
            RecordingInfo recordingInfo = new RecordingInfo();

            String filename = fileArray[i].getName().substring(1, 15);

            try {
                filenameDateTime = sdf.parse(filename);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                Log.e("NE", "");
            }

            if (filenameDateTime != null) {
                cal.setTime(filenameDateTime);
            }

            int weekDay = cal.get(Calendar.DAY_OF_WEEK);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // Appending "" turns a null contact lookup into the text "null", which the next line
            // tests to fall back to "Unknown" plus the parsed number.
            String contactName = FileUtils.getContactName(getActivity(), FileUtils.parseFileNumber(fileArray[i].getName())) + "";
            if (contactName.equals("null")) {
                recordingInfo.setFileName("Unknown " + FileUtils.parseFileNumber(fileArray[i].getName()));
            } else {
                recordingInfo.setFileName(FileUtils.getContactName(getActivity(), FileUtils.parseFileNumber(fileArray[i].getName())));
            }
            recordingInfo.setTime(FileUtils.parseFileNumber(fileArray[i].getName()));
            // The calendar parts are stored as text: the year via setDuration, the month name via
            // setNumber, the day via setType and the weekday name via setName.
            recordingInfo.setDuration("" + year);
            recordingInfo.setNumber(FileUtils.getMonthName(month));
            recordingInfo.setType("" + day);
            recordingInfo.setName(FileUtils.getWeekdayName(weekDay));
            boolean is24h = false;
            try {
                // Any failure reading the preference, for example when detached, falls back to the
                // 12-hour format.
                is24h = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.preference_key_use_24_hour_format), false);
            } catch (Exception e) {
            }
            if (is24h) {
                recordingInfo.setSize(String.format("%1$02d", hour) + ":" + String.format("%1$02d", minute));
            } else {
                // Hour 0 shows as 12 AM, 12 as 12 PM and 13 as 01 PM; minutes are zero-padded.
                recordingInfo.setSize(String.format("%1$02d", (hour % 12 == 0 ? 12 : hour % 12)) + ":" + String.format("%1$02d", minute) + " " + ((hour >= 12) ? "PM" : "AM"));
            }
            recordingInfo.setFormat(FileUtils.getAudioDuration(getActivity(), path + "/" + RecordingStorage.getSubfolder(fileArray[i].getName()) + "/" + fileArray[i].getName()));
            recordingInfo.setContactName(fileArray[i].getName().substring(1, 9));
            recordingInfo.setFilePath(fileArray[i].getName());
            Log.e("FILENAME", "SAVED" + fileArray[i].getName());

            // The key is the name without its extension, so "abc.amr" looks up "abc"; files with
            // no entry are left out, which is why deleting an entry hides a row on the next
            // refresh.
            if (recordingDatabase.hasFileEntry(fileArray[i].getName().substring(0, fileArray[i].getName().lastIndexOf('.')))) {
                recordingInfo.setDirection(recordingDatabase.getCallType(fileArray[i].getName().substring(0, fileArray[i].getName().lastIndexOf('.'))));
                Log.e("FILENAME", "FILENAME" + fileArray[i].getName());
                combinedItems.add(recordingInfo);
            }

        }
        return combinedItems;
    }


    /**
     * Builds a fresh adapter over the given rows each time, passing the current ad manager, which
     * is null before the first refresh.
     */
    private void setupAdapter(final ArrayList<Object> combinedItems) {

        adapter = new CallLogAdapter(getActivity(), combinedItems, new InboxAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Log.d("", "OnClicked: " + position);
                if (selectionMode) {
                    toggleSelection(position);
                } else {
                    // Only the bare file name is sent to the player, not the folder path.
                    String fileName = ((RecordingInfo) adapter.getItem(position)).getFilePath();
                    Log.e("filename", "filename : " + fileName);
                    if (fileName != null) {
                        Intent playIntent = new Intent(getActivity(), ActivityPlayer.class);
                        playIntent.putExtra("AUDIOFILEPATH", fileName);
                        playIntent.putExtra("from_saved", true);
                        startActivity(playIntent);
                    }
                }
            }
        }, new InboxAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                Log.d("", "LongLClick: " + position);
                // The first long press starts the action mode with this fragment as its callback;
                // later long presses only toggle.
                if (!selectionMode) {

                    selectedItems = adapter.getSelectedItems();
                    selectionMode = true;
                    if (actionMode == null) {
                        actionMode = getActivity().startActionMode(SavedRecordingsFragment.this);
                    }
                }
                toggleSelection(position);
            }
        }, nativeAds);
        recyclerView.setAdapter(adapter);

        if (!combinedItems.isEmpty()) {
            noRecordText.setVisibility(View.GONE);
        }
    }

    // |-----------------------|
    // |   ActionMode.Callback |
    // |-----------------------|
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_saved, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean cliked = false;
        switch (item.getItemId()) {
            case R.id.inbox_delete:
                SparseBooleanArray selected = adapter.getSelectedItems();
                // Database entries of every selected row are removed before the adapter drops
                // those rows, while positions still map to the same items.
                for (int i = selected.size() - 1; i >= 0; i--) {
                    if (selected.valueAt(i)) {
                        RecordingInfo recordingInfo = (RecordingInfo) adapter.getItem(selected.keyAt(i));
                        Log.e("DATABASE FILE", recordingInfo.getFilePath().substring(0, recordingInfo.getFilePath().lastIndexOf('.')));
                        recordingDatabase.deleteNote(recordingInfo.getFilePath().substring(0, recordingInfo.getFilePath().lastIndexOf('.')));
                    }
                }
                adapter.deleteSelected(selected);
                // Reloads from disk; the rows whose entries were deleted are now filtered out by
                // loadRecordings.
                refreshTask = new RefreshTask();
                refreshTask.execute();
                if (adapter.getItemCount() == 0) {
                    noRecordText.setVisibility(View.VISIBLE);
                }
                if (actionMode != null) {
                    // Finishing calls onDestroyActionMode, which also clears the selection and
                    // starts its own refresh.
                    actionMode.finish();
                }
                cliked = true;

                break;
        }
        return cliked;

    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs on every exit from selection mode, whether by delete, back or an emptied selection,
        // so the list is reloaded and the selection reset.
        refreshTask = new RefreshTask();
        refreshTask.execute();
        actionMode = null;
        selectionMode = false;
        adapter.clearSelection();
    }


    @Override
    public void onResume() {
        // Ends any selection left over from before the pause, which also triggers a refresh
        // through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
        String flag = getActivity().getIntent().getStringExtra("flag");
        if (flag != null) {
            // Back from settings, the existing rows are rebound without rereading the disk; any
            // other flag, or none, reloads.
            if (flag.equals("comingFromSettings")) {
                setupAdapter(displayItems);
            } else {
                refreshTask = new RefreshTask();
                refreshTask.execute();

            }
        } else {
            refreshTask = new RefreshTask();
            refreshTask.execute();
        }
        super.onResume();
    }

    /**
     * Uses the system density and truncates, so 70dp at density 2.75 gives 192.5 and then 192.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private void toggleSelection(int position) {
        RecordingInfo item = (RecordingInfo) adapter.getItem(position);
        // Ignores positions with no item and taps made while no action mode is active.
        if (item == null) {
            return;
        }
        if (actionMode == null) {
            return;
        }

        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.append(position, true);
        }
        // The title shows the selected count; when it drops to zero the mode ends, which resets
        // selection through onDestroyActionMode.
        if (selectedItems.size() > 0) {
            actionMode.setTitle(String.valueOf(selectedItems.size()));
        } else {
            actionMode.setTitle("");
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        adapter.setSelectedItems(selectedItems);
    }

    /**
     * Returns the display height in pixels as reported by Display.getSize; it needs an attached
     * activity.
     */
    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        return height;
    }


    public void filterArray(String query) {
        adapter.filter(query);
    }

    public void resetFilter() {
        // Rebinds a new adapter over the full displayItems, so any filter held by the old adapter
        // is dropped.
        setupAdapter(displayItems);
    }
}
