/*
 * Shows the call recordings inbox. A background task scans the recording folder on external
 * storage and turns each recording that has a call-log entry but no saved-file entry into a
 * RecordingInfo row in the shared static items list. When loading ends, native ad slots are worked
 * out from the list size and the screen height, ads are inserted into items as they arrive, and a
 * SearchInboxAdapter is rebuilt over that list. A long press opens an action mode whose save and
 * delete actions change the database or the adapter, and each end of that mode starts a fresh
 * load. Until the user accepts, a blocking first-time dialog appears, and a span in it opens a
 * terms dialog that loads a page in a WebView.
 */
package com.quaneto.callrecorder.inbox;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calldorado.Calldorado;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.NativeAdsManager;
import com.quaneto.callrecorder.ActivityPlayer;
import com.quaneto.callrecorder.AdsHelper;
import com.quaneto.callrecorder.MainActivity;
import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.adapter.InboxAdapter;
import com.quaneto.callrecorder.adapter.SearchInboxAdapter;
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

/**
 * Implements ActionMode.Callback for the multi-select menu; getFilter returns null, and search
 * goes through filterArray and resetFilter instead.
 */
public class InboxFragment extends Fragment implements ActionMode.Callback, Filterable {

	/**
	 * Holds RecordingInfo rows and native ad objects mixed together, so readers must check the
	 * element type; loadFiles replaces the whole list, and the ad listener inserts into it in
	 * place.
	 */
	public static ArrayList<Object> items = new ArrayList<>();
	/**
	 * Static, and reassigned by initViews each time the view is created.
	 */
	public static RecyclerView recyclerView;
	/**
	 * Result of the last scan; loadFiles replaces it with the new list from getFileDetails.
	 */
	public ArrayList<RecordingInfo> fileItems = new ArrayList<>();
	View rootView;
	/**
	 * The adapter's own selection array, taken on the first long press, toggled in place by
	 * toggleSelection and then pushed back with setSelectedItems.
	 */
	SparseBooleanArray selectedItems;
	ProgressDialog progressDialog;
	public NativeAdsManager adsManager;
	LinearLayout headerProgress;
	/**
	 * The last load started from onResume or onDestroyActionMode; onDestroy cancels it.
	 */
	FileLoadTask fileLoadTask;

	/** Whether items are currently being selected in the action mode. */
	private boolean selectionMode = false;
	private ActionMode actionMode;
	private SearchInboxAdapter adapter;
	private TextView noRecordText;
	private DatabaseHelper recordDatabase;
	protected Bundle savedInstanceState = null;
	private Dialog firstTimeDialog;
	/**
	 * Set by onDestroy and checked by LoadDataTask when it finishes.
	 */
	private boolean destroyed;
	private ArrayList<RecordingInfo> fileInfos;
	private AdsHelper adsHelper;

	/**
	 * Indices in items where ads go; filled in FileLoadTask.onPostExecute and emptied once ads
	 * have been inserted or have failed.
	 */
	ArrayList<Integer> adPositions = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d("FragmentInbox", "onCreateView()");

		this.savedInstanceState = savedInstanceState;
		rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
		recordDatabase = new DatabaseHelper(getActivity());

		fileInfos = new ArrayList<RecordingInfo>();

		// Must be set before any scan, because both load tasks and getFirstFileName read this
		// static directory.
		RecordingStorage.recordingDirectory = SettingsHelper.getRecorderDirectory(getActivity());

		// Starts a scan before the views exist; the rows that are shown come from the FileLoadTask
		// started in onResume.
		new LoadDataTask().execute();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Only the dialog's Accept button writes this preference, so the dialog comes back on each
		// view creation until it is accepted; the null check stops this fragment from building a
		// second one while it still holds the first.
		if(!prefs.getBoolean("firstTimeDialogIsShown", false)) {
			if(firstTimeDialog == null){
				Log.d("FragmentInbox", "Showing first time dialog");
				showFirstTimeDialog(getActivity());
			}
		}

		adsHelper = AdsHelper.getInstance();

		// Must run after inflation, because it looks up views in rootView.
		initViews();

		return rootView;

	}

	/**
	 * Called from FileLoadTask.doInBackground and touches no views.
	 */
	public void loadFiles() {

		Log.d("FragmentInbox", "DataMakerStarted");
		// items is static, so every instance shares it. This method runs on the load task's
		// background thread, so it fills a new list and swaps it in, leaving the shown one as is.
		ArrayList<Object> loadedItems = new ArrayList<>();
		fileItems.clear();
		adPositions.clear();

		Log.d("FragmentInbox", "AddingFiles");
		fileItems = getFileDetails(RecordingStorage.recordingDirectory);

		Log.d("GGSize", " "+fileItems.size());
		// Copies row by row because items is an Object list that will later also hold ads.
		for(int i = 0; i<fileItems.size(); i++) {
			loadedItems.add(fileItems.get(i));
		}
		items = loadedItems;

		Log.d("TemplistSize", " "+items.size());

	}

	/**
	 * Hides the empty-state text until setupAdapter knows whether there are any rows.
	 */
	private void initViews(){

		noRecordText = (TextView) rootView.findViewById(R.id.tv_fragment_inbox_no_record);
		headerProgress = (LinearLayout) rootView.findViewById(R.id.linlaHeaderProgress);

		noRecordText.setVisibility(View.INVISIBLE);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);
		// Use a linear layout manager
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// Declares that adapter changes do not change the RecyclerView's own size, so it can skip
		// a relayout of itself.
		recyclerView.setHasFixedSize(true);

		// Registers two device ids with the ads SDK as test devices.
		AdSettings.addTestDevice("49a5de0c3046fcbbb67aa8dd7cafd6ff");
		AdSettings.addTestDevice("9979782b-ccbd-46e5-91b9-2623815dd9db");

	}

	/**
	 * This method loads the name of the first recording file
	 *
	 * @param activity
	 *            : The caller activity
	 * @return firstFile : the name of the first file
	 */
	public String getFirstFileName(Activity activity){
		// getFileDetails filters rows through recordDatabase, so that field is set from the given
		// activity first.
		recordDatabase = new DatabaseHelper(activity);
		ArrayList<RecordingInfo> fileInfos = getFileDetails(RecordingStorage.recordingDirectory);
		// Expects at least one listed recording; on an empty list get(0) throws
		// IndexOutOfBoundsException. filePath holds the bare file name of the first row in
		// descending pathname order.
		return (fileInfos.get(0)).getFilePath();
	}

	/**
	 * Creates the directory if it is missing, then keeps only files whose base name has a call log
	 * in recordDatabase and no file entry. Recordings saved through the inbox_save action
	 * therefore drop out of later scans.
	 */
	private ArrayList<RecordingInfo> getFileDetails(String directory) {

		ArrayList<RecordingInfo> fileInfos = new ArrayList<RecordingInfo>();

		File file = new File(Environment.getExternalStorageDirectory() + "/" + directory);
		if(!file.exists()){
			Log.d("FragmentInbox", "GetAllFileDetails()    Creating new file");
			file.mkdirs();
		}

		// Declared outside the loop, so when a name fails to parse, the previous file's date is
		// reused; if the first file fails, the calendar still holds the current time.
		Date date = null;
		File folder = new File(Environment.getExternalStorageDirectory().toString() + "/" + directory);

		final List<File> recordings = RecordingStorage.listRecordings(folder);
		Log.d("FragmentInbox", "GetAllFileDetails()    files.size() = " + recordings.size());
		File[] fileArray = new File[recordings.size()];
		fileArray = recordings.toArray(fileArray);

		int year;
		int month;
		int day;
		int hour;
		int minute;
		int day_of_week = -1;

		// Parses the 14 characters that follow the first character of a name, read as year, month,
		// day, hours, minutes and seconds in that order.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		// File's natural order compares pathnames, so the reversed sort gives descending pathname
		// order; for timestamped names in one folder, later recordings come first.
		Arrays.sort(fileArray, Collections.reverseOrder());



		Calendar calendar = Calendar.getInstance();


		int itemsSize = fileArray.length;
		for (int i = 0; i < itemsSize; i++) {

			RecordingInfo info = new RecordingInfo();

			String currentFile;

			// Skips the first character of the name; names under 15 characters use everything
			// after that character.
			if((fileArray[i].getName()).length() >= 15) {
				currentFile = (fileArray[i].getName()).substring(1, 15);
			} else {
				currentFile = fileArray[i].getName().substring(1, fileArray[i].getName().length());
			}
			try {
				date = sdf.parse(currentFile);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Log.e("date", "date : " + date);

			if(date != null)
				calendar.setTime(date);

			day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);

			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);

			// Prefixing the empty string turns a null contact name into the text "null", which the
			// next check looks for; a number with no contact shows as "Unknown " followed by the
			// number.
			String parsedName = "" + FileUtils.getContactName(getActivity(), FileUtils.parseFileNumber(fileArray[i].getName()));

			if(parsedName.equals("null"))
				info.setFileName("Unknown " + FileUtils.parseFileNumber(fileArray[i].getName()));
			else
				info.setFileName(FileUtils.getContactName(getActivity(), FileUtils.parseFileNumber(fileArray[i].getName())));
			info.setTime(FileUtils.parseFileNumber(fileArray[i].getName()));

			// RecordingInfo fields serve as display slots: duration holds the year, number the
			// month name, type the day of month, name the weekday, size the clock time, format the
			// audio length, contactName characters 1 to 8 of the file name, and filePath the bare
			// file name.
			info.setDuration("" + year);

			info.setNumber(FileUtils.getMonthName(month));
			info.setType("" + day);
			info.setName(FileUtils.getWeekdayName(day_of_week));
			boolean is24HourFormat = false;
			try {
				// Read once for each file; any exception falls back to 12-hour time.
				is24HourFormat = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.preference_key_use_24_hour_format), false);
			} catch (Exception e) {
				is24HourFormat = false;
			}

			if(is24HourFormat) {
				info.setSize("" + String.format("%1$02d", hour) + ":" + String.format("%1$02d", minute));
			} else {

				// Hour 0 shows as 12 AM and hour 13 as 01 PM, with zero-padded minutes, so 13:05
				// becomes "01:05 PM".
				info.setSize("" + String.format("%1$02d", (hour % 12 == 0 ? 12 : hour % 12)) + ":" + String.format("%1$02d", minute) + " " + (hour >= 12 ? "PM" : "AM"));
			}
			// The file sits in a subfolder that RecordingStorage.getSubfolder picks from its name,
			// so the full path is rebuilt here to read the duration.
			info.setFormat(FileUtils.getAudioDuration(getActivity(), Environment.getExternalStorageDirectory().toString() + "/" + directory + "/" +RecordingStorage.getSubfolder(fileArray[i].getName())+ "/" + fileArray[i].getName()));
			info.setContactName("" + fileArray[i].getName().substring(1, 9));
			Log.d("FragmentInbox", "GetAllFileDetails       setAudioFileName = " + fileArray[i].getName());
			info.setFilePath(fileArray[i].getName()); // It is used as file Name

			// The key is the name up to its last dot, the same form that inbox_save writes with
			// insertFileEntry.
			if (recordDatabase.hasCallLog(fileArray[i].getName().substring(0, fileArray[i].getName().lastIndexOf('.')))) {

				info.setDirection(recordDatabase.getCallType(fileArray[i].getName().substring(0, fileArray[i]
						.getName().lastIndexOf('.'))));

				if(!recordDatabase.hasFileEntry(fileArray[i].getName().substring(0, fileArray[i]
						.getName().lastIndexOf('.')))) {
					fileInfos.add(info);
				}

			}

		}


		return fileInfos;
	}

	/**
	 * Cancels a pending load with interruption, and sets destroyed so LoadDataTask does nothing
	 * with its result.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (fileLoadTask != null) {
			fileLoadTask.cancel(true);
		}
		destroyed = true;
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Scans the recording folder off the main thread when the view is created.
	 */
	class LoadDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("FragmentInbox", "LoadData()    doInBackground()");
			getFileDetails(RecordingStorage.recordingDirectory);
			return null;

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			Log.d("FragmentInbox", "LoadData()    onPreExecute()");
		}

		@Override
		protected void onPostExecute(Void nothing)
		{
			// onDestroy sets destroyed, so nothing runs here once the fragment is gone.
			if (destroyed)
			{
				return;
			}

		}
	}


	@Override
	public void onResume() {
		Log.d("FragmentInbox", "onResume()");
		// Ending an open action mode also goes through onDestroyActionMode, which starts a reload
		// of its own.
		if(actionMode!=null){
			actionMode.finish();
		}

		// The hosting activity's intent picks the path: returning from settings reuses the static
		// items as they are, while any other flag, or none, starts a full rescan.
		String flag = getActivity().getIntent().getStringExtra("flag");

		if(flag!=null) {
			if (!flag.equals("comingFromSettings")) {
				fileLoadTask = new FileLoadTask();
				fileLoadTask.execute();
			}else {
				setupAdapter(items);
				Log.d("FragmentInbox", "DataMakerEnded");
			}
		}else{
			fileLoadTask = new FileLoadTask();
			fileLoadTask.execute();
		}

		// On the rescan path this redraws the old adapter while the new load is running.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Attaches the surviving adapter to a RecyclerView that onCreateView has recreated; on
		// first start, adapter is still null here.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(adapter);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(progressDialog != null && progressDialog.isShowing())  progressDialog.dismiss(); progressDialog = null;
	}


	/**
	 * Builds a new adapter on each call, so the old adapter's selection state is dropped; callers
	 * pass the shared items list.
	 */
	private void setupAdapter(final ArrayList<Object> api) {

		adapter = new SearchInboxAdapter(getActivity(),api,
				new InboxAdapter.ItemClickListener() {

					@Override
					public void onItemClick(int position) {

						// While selecting, a tap toggles the row instead of opening it.
						if (selectionMode)
						{
							toggleSelection(position);
						}
						else
						{
							String filename;

							// filePath holds only the file name, which ActivityPlayer receives as
							// AUDIOFILEPATH.
							filename = ((RecordingInfo) adapter.getItem(position)).getFilePath();
							Log.e("filename", "filename : " + filename);
							if (filename != null)
							{
								Intent i = new Intent(getActivity(),
										ActivityPlayer.class);
								i.putExtra("AUDIOFILEPATH", filename);
								i.putExtra("from_saved", false);
								startActivity(i);
							}
						}
					}
				},new InboxAdapter.ItemLongClickListener() {
			@Override
			public void onItemLongClick(View view, int position) {

				// The first long press takes the adapter's selection array and starts the action
				// mode; later long presses only toggle rows.
				if (!selectionMode) {
					selectedItems = adapter.getSelectedItems();
					selectionMode = true;

					if (actionMode == null)
					{
						// start the selection mode
						actionMode = getActivity().startActionMode(InboxFragment.this);
					}
				}
				toggleSelection(position);
			}
		},adsManager);

		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Shows the empty-state text only when the list has no entries.
		if(!api.isEmpty()){
			noRecordText.setVisibility(View.GONE);
		}else{
			noRecordText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
	{
		MenuInflater inflater = actionMode.getMenuInflater();
		inflater.inflate(R.menu.menu_inbox, menu);
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
	{
		// Returning false tells the framework that the menu was not changed.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.inbox_save:
				SparseBooleanArray selectedItems = adapter.getSelectedItems();

				RecordingInfo api;
				// Walks the selected keys from highest to lowest, so removing one row does not
				// shift the positions of rows still to be handled.
				for (int i = (selectedItems.size() - 1); i >= 0; i--)
				{
					if (selectedItems.valueAt(i))
					{
						api = (RecordingInfo) adapter.getItem(selectedItems
								.keyAt(i));
						adapter.removeItem(api);
						Log.e("DATABASE FILE", api.getFilePath().substring(0, api.getFilePath().lastIndexOf('.')));
						// Storing the base name as a file entry makes getFileDetails leave this
						// recording out of later inbox scans.
						recordDatabase.insertFileEntry(api.getFilePath().substring(0, api.getFilePath().lastIndexOf('.')));

					}
				}

				if (adapter.getItemCount() == 0)
				{
					noRecordText.setVisibility(View.VISIBLE);
				}
				if (actionMode != null)
				{
					actionMode.finish();
				}
				// Setting the pager's adapter again makes the ViewPager recreate its pages.
				MainActivity.viewPager.setAdapter(MainActivity.pagerAdapter);
				result = true;
				break;
			case R.id.inbox_delete:
				SparseBooleanArray deletedItems = adapter.getSelectedItems();
				adapter.deleteSelectedItems(deletedItems);
				if (adapter.getItemCount() == 0)
				{
					noRecordText.setVisibility(View.VISIBLE);
				}
				if (actionMode != null)
				{
					actionMode.finish();
				}
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	/**
	 * Each end of the action mode, whether after save, delete, an emptied selection or the back
	 * key, rescans the folder so the list reflects what the menu changed.
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		fileLoadTask = new FileLoadTask();
		fileLoadTask.execute();
		actionMode = null;
		selectionMode = false;
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns null; search is handled by filterArray and resetFilter.
	 */
	@Override
	public Filter getFilter() {
		return null;
	}

	/**
	 * Delegates to the current adapter, so setupAdapter must have run first.
	 */
	public void filterArray(String constraint) {
		adapter.filter(constraint);
	}

	/**
	 * Rebuilds the adapter over the full items list, which drops any filter.
	 */
	public void resetFilter() {
		setupAdapter(items);
	}


	/**
	 * Reloads items in the background, then on the main thread places the ads and rebuilds the
	 * adapter.
	 */
	private class FileLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			loadFiles();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shows the header spinner until onPostExecute hides it.
			headerProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void nothing) {

			super.onPostExecute(nothing);


			// Ad placement needs an attached activity for the screen size and the ads SDK; without
			// one it is skipped, but the list is still shown.
			if(getActivity() != null) {

				Log.d("FragmentInbox", "LoadData()    onPostExecute()");

				int firstAdPosition;
				int addValue;

				Log.d("", "dataMaker: " + (getScreenHeight()/dpToPx(70)));

				// Screen height divided by dpToPx(70) estimates how many 70 dp rows fit on screen;
				// call it R. At 1920 px and density 3, dpToPx(70) is 210 and R is 9. Three items
				// give one ad at index 2. Four to six items get their first ad at R-6 = 3, then
				// one every 9. Otherwise ads start at 3 and repeat every R+1 = 10, so 20 items
				// give slots 3 and 13, and fewer than three items give none.
				if(items.size() == 3){
					firstAdPosition = 2;
					addValue = 3;
				}
				else if(items.size() < (getScreenHeight()/dpToPx(70))-2 && items.size() > 3){
					firstAdPosition = (getScreenHeight()/dpToPx(70))-6;
					addValue = (getScreenHeight()/dpToPx(70));
				}
				else{
					firstAdPosition = 3;
					addValue = (getScreenHeight()/dpToPx(70)) + 1;
				}

				// The bound is inclusive, so a slot equal to the list size adds an ad at the end.
				for (int i = firstAdPosition; i <= items.size(); i+=addValue) {
					adPositions.add(i);
				}

				// Passes a bundle holding one boolean option to the Calldorado SDK on each load.
				Bundle bundle = new Bundle();
				bundle.putBoolean("cfgQWCB", false);
				Calldorado.a(getContext(), bundle);

				Log.d("FragmentInbox", "Debug mode is = false");


				// More ads are requested when there is no manager yet, when it holds none, or when
				// it holds fewer unique ads than there are slots; the number requested equals the
				// number of slots.
				if (adsManager == null) {
					adsHelper.loadNativeAds(getActivity(), adPositions.size());

				}

				else {
					if(adsManager.getUniqueNativeAdCount() == 0){
						Log.d("getUniqueNativeAdCount", "getUniqueNativeAdCount: 0");
						Log.d("getUniqueNativeAdCount", "getUniqueNativeAdCount: " + adPositions.size());
						adsHelper.loadNativeAds(getActivity(), adPositions.size());
					}
					else if(adsManager.getUniqueNativeAdCount() < adPositions.size()){
						adsHelper.loadNativeAds(getActivity(), adPositions.size());
					}

				}

				// The manager always comes from the shared AdsHelper and replaces any earlier one.
				adsManager = adsHelper.getNativeAdsManager();

				adsManager.loadAds();

				adsManager.setListener(new NativeAdsManager.Listener() {
					@Override
					public void onAdsLoaded() {

						Log.d("", "onAdsLoaded: ");

						// Slots are inserted in ascending order into the growing list, so each ad
						// shifts the rows after it; with slots 3 and 13, the second ad ends up
						// after thirteen entries, one of which is the first ad.
						for (int i = 0; i < adPositions.size(); i++) {
							items.add(adPositions.get(i), adsManager.nextNativeAd());
						}
						adapter.notifyDataSetChanged();
						// Clearing stops a later callback from inserting the same slots again.
						adPositions.clear();

					}

					@Override
					public void onAdError(AdError adError) {

						for (int i = 0; i < adPositions.size(); i++) {
							items.add(adPositions.get(i), adsManager.nextNativeAd());
						}
						adapter.notifyDataSetChanged();
						adPositions.clear();

						Log.d("", "onAdError: " + adError.getErrorMessage());

					}
				});



			}
			Log.d("TemplistSize", " "+items.size());

			// The adapter is built straight away over items, before any ads arrive; the ad
			// listener later changes that same list and notifies this adapter.
			setupAdapter(items);

			Log.d("FragmentInbox", "DataMakerEnded");

			adapter.notifyDataSetChanged();

			headerProgress.setVisibility(View.GONE);

		}
	}


	/**
	 * Builds the consent dialog in code: scrolling text with a clickable span, above an Accept
	 * button that a weighted spacer pushes to the right.
	 */
	public void showFirstTimeDialog(final Activity activity){

		firstTimeDialog = new Dialog(activity);

		LinearLayout linlaMainDialog = new LinearLayout(activity);
		LinearLayout.LayoutParams linlaMainDialogParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linlaMainDialog.setOrientation(LinearLayout.VERTICAL);
		linlaMainDialog.setLayoutParams(linlaMainDialogParams);
		linlaMainDialog.setBackgroundColor(Color.parseColor("#FFFFFF"));
		linlaMainDialog.setPadding(dpToPx(activity, 10), dpToPx(activity, 10), dpToPx(activity, 5), dpToPx(activity, 5));

		LinearLayout linlaHeaderDialog = new LinearLayout(activity);
		linlaHeaderDialog.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linlaHeaderDialogParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout linlaHeader = new LinearLayout(activity);
		linlaHeader.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linlaHeaderParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams linlaContentParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		ScrollView scrollViewContentDialog = new ScrollView(activity);
		LinearLayout.LayoutParams scrollViewContentDialogParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		scrollViewContentDialog.setFillViewport(true);
		scrollViewContentDialog.setLayoutParams(scrollViewContentDialogParams);
		scrollViewContentDialog.setPadding(dpToPx(activity, 15), dpToPx(activity, 15), dpToPx(activity, 15), 0);

		LinearLayout linlaContentDialog = new LinearLayout(activity);
		linlaContentDialog.setOrientation(LinearLayout.VERTICAL);

		SpannableString spannableString = new SpannableString(getResources().getString(R.string.first_time_dialog_text));

		// Characters 110 to 124 of the dialog text open the terms dialog
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Log.d("FragmentInbox", "Span clicked");
				showTermsDialog(getActivity());
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Keeps the link span coloured but without an underline.
				ds.setUnderlineText(false);
			}
		}, 110, 124, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


		final TextView tvContentDialog = new TextView(activity);
		tvContentDialog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		tvContentDialog.setTextColor(Color.parseColor("#000000"));
		tvContentDialog.setText(spannableString);
		// make links work
		tvContentDialog.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight keeps a coloured box from flashing over the span when it is
		// tapped.
		tvContentDialog.setHighlightColor(Color.TRANSPARENT);

		LinearLayout.LayoutParams tvContentDialogParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		tvContentDialogParams.bottomMargin = dpToPx(activity, 10);
		tvContentDialog.setLayoutParams(tvContentDialogParams);
		linlaContentDialog.addView(tvContentDialog);

		scrollViewContentDialog.addView(linlaContentDialog);

		linlaHeader.addView(scrollViewContentDialog, linlaContentParam);

		linlaHeaderDialog.addView(linlaHeader, linlaHeaderParam);

		linlaMainDialog.addView(linlaHeaderDialog, linlaHeaderDialogParams);

		LinearLayout linlaFooterDialog = new LinearLayout(activity);
		linlaFooterDialog.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linlaFooterDialogParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		linlaFooterDialogParams.setMargins(0, 0, dpToPx(activity, 5), 0);

		LinearLayout linLa1 = new LinearLayout(activity);
		linLa1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linLa1Param = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 10);

		LinearLayout linLa2 = new LinearLayout(activity);
		linLa2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams linLa2Param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);


		Button acceptButton = new Button(activity);
		acceptButton.setText("Accept");
		acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		acceptButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		acceptButton.setTextColor(Color.parseColor("#009688"));
		acceptButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
		acceptButton.setClickable(true);

		LinearLayout.LayoutParams acceptButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);


		acceptButton.setLayoutParams(acceptButtonParams);
		acceptButton.setPadding(dpToPx(activity, 15), 0, dpToPx(activity, 15), dpToPx(activity, 15));
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(activity != null) {
					// commit writes synchronously, so the flag is stored before the dialog closes,
					// and onCreateView stops showing the dialog.
					PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("firstTimeDialogIsShown", true).commit();

				}

				if( firstTimeDialog != null && firstTimeDialog.isShowing() ){
					Log.d("FragmentInbox", "acceptButton. onClick():");
					firstTimeDialog.dismiss();
				}
			}
		});

		linLa2.addView(acceptButton);

		linlaFooterDialog.addView(linLa1, linLa1Param);
		linlaFooterDialog.addView(linLa2, linLa2Param);

		linlaMainDialog.addView(linlaFooterDialog, linlaFooterDialogParams);

		// Both gradient colours are white, so this is a plain white fill with 5 dp rounded corners
		// on all four corners.
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF")});
		// mutate gives this drawable its own state, so the corner radii stay on this instance.
		gradientDrawable.mutate();
		float px_value = dpToPx(activity, 5);
		gradientDrawable.setCornerRadii(new float[]{px_value, px_value, px_value, px_value, px_value, px_value, px_value, px_value});

		linlaMainDialog.setBackgroundDrawable(gradientDrawable);


		firstTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		firstTimeDialog.setContentView(linlaMainDialog);
		firstTimeDialog.setCanceledOnTouchOutside(false);

		// Consumes every key so the dialog cannot be dismissed without accepting
		firstTimeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Diagonal size in inches from pixel counts and dpi. For 1080 by 1920 px at about 400 dpi
		// it is about 5.5, so the dialog takes the full width; 6.5 inches and up gets 60% of the
		// width.
		float yInches = metrics.heightPixels/metrics.ydpi;
		float xInches = metrics.widthPixels/metrics.xdpi;
		double diagonalInches = Math.sqrt(yInches*yInches + xInches*xInches);


		if (diagonalInches >= 6.5){
			firstTimeDialog.getWindow().setLayout((int)(metrics.widthPixels * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT);
			// The isFinishing check keeps the dialog from being shown on an activity that is
			// closing.
			if( activity != null && !activity.isFinishing() ) {
				firstTimeDialog.show();
			}
		}else{
			firstTimeDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if( activity != null && !activity.isFinishing() ) {
				firstTimeDialog.show();
			}
		}
	}

	/**
	 * Rounds up, so 10 dp at density 2.625 is ceil(26.25) = 27 px.
	 */
	private static int dpToPx(Context context, int dp) {
		return (int) Math.abs(Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics())));
	}

	/**
	 * Uses the system density and truncates, so 70 dp at density 2.625 is 183.75, giving 183 px.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		int px = (int) (dp * (displayMetrics.density));
		return px;
	}

	/**
	 * Shows a full-screen, cancelable dialog whose WebView loads the terms page, with a close icon
	 * and a spinner that is hidden when a page finishes.
	 */
	public void showTermsDialog(Context context){

		final Dialog dialog = new Dialog(context);
		//setting custom layout to dialog
		View dialogView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_webview, null);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(dialogView);
		dialog.setCancelable(true);

		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(layoutParams);

		dialog.show();

		WebView webview = (WebView) dialog.findViewById(R.id.dialog_webview_wv);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		ImageView closeIcon = (ImageView)dialog.findViewById(R.id.closeIcon);
		closeIcon.setVisibility(View.VISIBLE);
		closeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		final ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.dialog_webview_pb);
		progressBar.setVisibility(View.VISIBLE);


		Log.d("Terms Dialog", "webviewTermsDialog");

		webview.setWebViewClient(new WebViewClient() {

			// Loading the link in the same WebView and returning true keeps navigation inside the
			// dialog rather than handing it to a browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("Terms Dialog", "setWebViewClient shouldOverrideUrlLoading");
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("Terms Dialog", "setWebViewClient onPageFinished: " + url);

				if(progressBar != null){
					progressBar.setVisibility(View.GONE);
					Log.i("Terms Dialog", "setWebViewClient onPageFinished inside");
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				Log.d("Terms Dialog", "setWebViewClient onPageStarted ");
			}

		});

		webview.loadUrl("http://calldorado.com/privacy-policy/");
		dialog.show();

	}

	/**
	 * Acts only while the action mode is open; negative positions and null rows are ignored.
	 */
	private void toggleSelection(int position)
	{
		if (position >= 0)
		{
			if ((RecordingInfo) adapter.getItem(position) != null)
			{
				if (actionMode != null)
				{
					if (selectedItems.get(position))
					{
						selectedItems.delete(position);
					} else
					{
						selectedItems.append(position, true);
					}

					// Emptying the selection finishes the action mode, which triggers
					// onDestroyActionMode and a reload.
					if (selectedItems.size() > 0)
					{
						actionMode.setTitle(String.valueOf(selectedItems.size()));
					} else
					{
						actionMode.setTitle("");
						actionMode.finish();
					}

					// Pushes the changed array back so the adapter redraws the selection.
					adapter.setSelectedItems(selectedItems);
				}

			}
		}

	}

	/**
	 * Height in pixels of the default display as Display.getSize reports it, used for the ad
	 * spacing in FileLoadTask.
	 */
	public int getScreenHeight() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;

		return height;
	}


}
