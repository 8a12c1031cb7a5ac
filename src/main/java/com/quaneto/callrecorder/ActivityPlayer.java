/*
 * Plays one call recording and shows details drawn from its file name, the contacts provider and a
 * notes database. onCreate reads the file name extra, builds a RecordingInfo through showCallInfo
 * and buildRecordInfo, and loads notes. It then creates and starts a MediaPlayer on the rebuilt
 * full path. A Handler reposts progressUpdater each second to move a seek bar counted in seconds;
 * pause, completion and destroy remove that callback, and onDestroy releases the player. The click
 * handlers read recordInfo for calling, adding a contact, saving and the details dialog, so
 * showCallInfo must run before any of them.
 */
package com.quaneto.callrecorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.permissions.PermissionHelper;
import com.quaneto.callrecorder.utils.DatabaseHelper;
import com.quaneto.callrecorder.utils.FileUtils;
import com.quaneto.callrecorder.utils.RecordingInfo;
import com.quaneto.callrecorder.utils.RecordingStorage;
import com.quaneto.callrecorder.utils.SettingsHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Screen that plays one recording and shows its call details, notes and actions. The
 * "AUDIOFILEPATH" extra is a file name relative to the recordings folder; the full path is rebuilt
 * as external storage / recordings folder / subfolder / file name in several methods,
 * and all of them must build it the same way.
 */
public class ActivityPlayer extends AppCompatActivity implements View.OnClickListener {

	private TextView contactNameText, callTimeText, dateText, elapsedText,
			totalTimeText, notesText, saveText;
	private ImageView contactPicture, callTypeIcon, playButton, saveIcon, deleteIcon;
	private LinearLayout callLayout, addToContactsLayout, editNotesLayout, saveLayout,
			deleteLayout;
	private MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	/**
	 * File name as passed in the intent; the subfolder comes from RecordingStorage.getSubfolder
	 * applied to this same string.
	 */
	private String filePath;
	protected ActivityPlayer activity;
	private Handler handler = new Handler();
	/**
	 * Written as a side effect of lookupContactName and read by the details dialog; stays null
	 * when no contact matched.
	 */
	private String contactName = null;
	/**
	 * Chosen in showCallInfo from the stored call direction and reused by the details dialog.
	 */
	private int callTypeDrawable = R.drawable.ic_outgoing;
	private DatabaseHelper notesDatabase;
	private String notes;
	/**
	 * File name without its extension; used as the key for notes in the database.
	 */
	private String baseFileName;

	/**
	 * True when opened from the saved list; showCallInfo then makes the save action unclickable.
	 */
	private boolean fromSaved = false;

	/**
	 * Built once in showCallInfo; the call and add-contact actions read the phone number through
	 * getTime, and save reads getFilePath.
	 */
	private RecordingInfo recordInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_player);
		// The shared interstitial is shown only if it has finished loading; otherwise nothing
		// appears.
		InterstitialAd interstitialAd = InterstitialAdSingleton.getInstance().interstitialAd;
		if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();

		activity = this;
		notesDatabase = new DatabaseHelper(activity);

		filePath = getIntent().getStringExtra("AUDIOFILEPATH");
		fromSaved = getIntent().getBooleanExtra("from_saved", false);

		// Strips the extension, e.g. "a1.amr" gives "a1"; a name with no dot makes substring
		// throw.
		baseFileName = filePath.substring(0, filePath.lastIndexOf('.'));

		// bindViews must come before showCallInfo, which writes into the views it finds.
		bindViews();
		showCallInfo();

		notes = loadNotes(baseFileName);

		Log.e("NOTES", "NOTES : " + notes);
		if (notes != null)
			notesText.setText(notes);

		// When the file can't be opened this is null; the later null checks cover that case, and
		// the play button then only shows a toast.
		mediaPlayer = MediaPlayer.create(
				activity,
				Uri.parse(Environment.getExternalStorageDirectory().toString()
						+ "/" + SettingsHelper.getRecorderDirectory(activity) + "/"
						+ RecordingStorage.getSubfolder(filePath) + "/"
						+ filePath));

		if (mediaPlayer != null) {
			mediaPlayer.start();
			playButton.setImageResource(R.drawable.ic_pause);
			totalTimeText
					.setText(formatTime((mediaPlayer.getDuration() / 1000)));
			// Max is whole seconds, e.g. a 95500 ms clip gives max 95 and a total of "01:35".
			seekBar.setMax(mediaPlayer.getDuration() / 1000);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					elapsedText.setText(formatTime(progress));
					// Only user drags seek the player; progress set by progressUpdater just
					// refreshes the elapsed label, so it never feeds back into seekTo.
					if (mediaPlayer != null && fromUser) {
						mediaPlayer.seekTo(progress * 1000);
					}
				}
			});
			handler.post(progressUpdater);
			// Rewinds and stops the update loop so the next play starts at zero and posts a fresh
			// loop.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.seekTo(0);
					seekBar.setProgress(0);
					playButton.setImageResource(R.drawable.ic_play);
					handler.removeCallbacks(progressUpdater);
				}
			});
		}
	}

	/**
	 * Reads the note keyed by the base file name and closes the helper after the read; onCreate
	 * shows the text only when it is non-null.
	 */
	private String loadNotes(String fileName) {
		String notes = notesDatabase.getNote(fileName);
		notesDatabase.close();
		return notes;
	}

	/**
	 * Renders mm:ss and drops whole hours: 3725 seconds gives rem 125, so 2 minutes, and 3725 % 60
	 * = 5 seconds, giving "02:05".
	 */
	private String formatTime(int seconds) {
		int rem = seconds % 3600;
		int mn = rem / 60;
		int sec = seconds % 60;
		return (twoDigitString(mn) + ":" + (twoDigitString(sec)));
	}

	/**
	 * Pads 0 to 9 with a leading zero, e.g. 7 gives "07"; values of 10 or more are returned as
	 * they are.
	 */
	private String twoDigitString(int number) {
		if (number == 0)
			return "00";
		if (number / 10 == 0)
			return "0" + number;
		return String.valueOf(number);
	}

	private void bindViews() {
		contactPicture = (ImageView) findViewById(R.id.ivContactPicture);
		callTypeIcon = (ImageView) findViewById(R.id.ivCallType);
		playButton = (ImageView) findViewById(R.id.ivRecordPlay);
		saveIcon = (ImageView) findViewById(R.id.player_save_icon);
		deleteIcon = (ImageView) findViewById(R.id.player_delete_icon);

		callLayout = (LinearLayout) findViewById(R.id.ll_player_call);
		addToContactsLayout = (LinearLayout) findViewById(R.id.ll_player_add_to_contacts);
		editNotesLayout = (LinearLayout) findViewById(R.id.ll_player_edit_notes);
		saveLayout = (LinearLayout) findViewById(R.id.ll_player_save);
		deleteLayout = (LinearLayout) findViewById(R.id.ll_player_delete);

		contactNameText = (TextView) findViewById(R.id.tvContactName);
		callTimeText = (TextView) findViewById(R.id.tvCallTime);
		dateText = (TextView) findViewById(R.id.tvCallDate);
		elapsedText = (TextView) findViewById(R.id.tvTimeElapsed);
		totalTimeText = (TextView) findViewById(R.id.tvTimeTotal);
		notesText = (TextView) findViewById(R.id.tvNotes);
		saveText = (TextView) findViewById(R.id.save_text);

		seekBar = (SeekBar) findViewById(R.id.seekBar);

		callLayout.setOnClickListener(this);
		addToContactsLayout.setOnClickListener(this);
		editNotesLayout.setOnClickListener(this);
		playButton.setOnClickListener(this);
		saveLayout.setOnClickListener(this);
		deleteLayout.setOnClickListener(this);

		saveIcon.setColorFilter(Color.GRAY);
		deleteIcon.setColorFilter(Color.GRAY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the once-a-second loop and pauses playback; the play button icon is left unchanged
		// here.
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_player, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.record_detail:
				showRecordDetails();
				break;
			case R.id.share:
				String path = "file://" + Environment.getExternalStorageDirectory().toString() + "/" + SettingsHelper.getRecorderDirectory(activity) + "/" + RecordingStorage.getSubfolder(filePath) + "/" + filePath;
				Log.d("ActivityPlayer", "sharePath = " + path);
				Uri uri = Uri.parse(path);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("audio/3GP");
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share, getString(R.string.share)));
				break;
		}

		// True is returned for every item, including ids not matched above.
		return true;
	}

	Toast toast;

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// Toggles playback; on resume it removes and then reposts progressUpdater so only one
			// update loop runs.
			case R.id.ivRecordPlay:
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setImageResource(R.drawable.ic_play);
					} else {
						mediaPlayer.start();
						playButton.setImageResource(R.drawable.ic_pause);
						handler.removeCallbacks(progressUpdater);
						handler.post(progressUpdater);
					}
				} else {

					// Cancels the previous toast so repeated taps don't queue messages; any
					// exception from show is ignored.
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(this, "message",
							Toast.LENGTH_SHORT);
					toast.setText(getString(R.string.no_file_found_to_play));

					try {
						toast.show();
					} catch (Exception e) {
					}
				}
				break;
			case R.id.ll_player_add_to_contacts:
				// Opens the contacts app to show or create a contact for the recorded number,
				// which recordInfo holds in its time field.
				Intent intentAddContact = new Intent(
						ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
						Uri.parse("tel:" + recordInfo.getTime()));
				intentAddContact.putExtra(
						ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
				startActivity(intentAddContact);
				break;
			case R.id.ll_player_call:
				// The call starts only when the callback reports request code 11 as granted; a
				// denial does nothing.
				PermissionHelper.requestPermission(activity, 11, new PermissionHelper.PermissionResultListener() {
					@Override
					public void onPermissionResult(int requestCode, boolean result) {
						if (requestCode == 11 && result) {
							String numberOnly = recordInfo.getTime();
							Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numberOnly));
							startActivity(intentCall);
						}
					}
				});

				break;
			case R.id.ll_player_delete:
				new AlertDialog.Builder(this)
						.setTitle("Delete record")
						.setMessage("Do you really want to delete record?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										// Deletes the file at the rebuilt full path and closes the
										// screen.
										deleteRecordFile(Environment
												.getExternalStorageDirectory()
												.toString()
												+ "/"
												+ SettingsHelper.getRecorderDirectory(activity)
												+ "/"
												+ RecordingStorage
												.getSubfolder(filePath)
												+ "/" + filePath);
										finish();
									}
								}).setNegativeButton(android.R.string.no, null).show();

				break;
			case R.id.ll_player_edit_notes:
				showEditNotesDialog();
				break;

			case R.id.ll_player_save:
				Log.d("ActivityPlayer",
						recordInfo.getFilePath().substring(
								recordInfo.getFilePath().lastIndexOf('/'),
								recordInfo.getFilePath().lastIndexOf('.')));
				// Stores the name between the last slash and the last dot, e.g. ".../sub/b12.amr"
				// gives "b12", then closes the screen.
				notesDatabase.insertFileEntry(recordInfo.getFilePath()
						.substring(
								recordInfo.getFilePath().lastIndexOf('/') + 1,
								recordInfo.getFilePath().lastIndexOf('.')));
				finish();
				break;
		}
	}

	/**
	 * Deletes the file only when it exists; the result of delete is not checked, so a failed
	 * delete is silent.
	 */
	public void deleteRecordFile(String filePath) {
		Log.d("ActivityPlayer", "deleting file: " + filePath);
		File file = new File(filePath);
		if (file.exists()) {
			Log.d("ActivityPlayer", "deleting file -file exists");
			file.delete();
		}
	}

	/**
	 * Fills a dialog with contact name, date line, number, file extension, size, duration and full
	 * path, closed by a single OK button.
	 */
	private void showRecordDetails() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);

		View v = LayoutInflater.from(activity).inflate(
				R.layout.layout_record_details, null);

		builder.setView(v);

		File file = new File(Environment.getExternalStorageDirectory()
				.toString()
				+ "/"
				+ SettingsHelper.getRecorderDirectory(activity)
				+ "/" + RecordingStorage.getSubfolder(filePath) + "/" + filePath);
		// Size in whole kilobytes by integer division, e.g. 1500 bytes gives 1 KB; the round trip
		// through a string into an int keeps that value.
		long fileSize = file.length() / 1024;
		String filesizeString = String.valueOf(fileSize);
		// contactName is whatever lookupContactName left, so null when no contact matched; the
		// file type shown is the text after the last dot of the full path.
		int size = Integer.parseInt(filesizeString);

		((TextView) (v.findViewById(R.id.tvContactName))).setText(contactName);
		((TextView) (v.findViewById(R.id.tvDateTime))).setText((recordInfo.getName().equals("wrong") ? ""
				: (recordInfo.getName() + ", "))
				+ recordInfo.getType()
				+ " "
				+ recordInfo.getMonth()
				+ " "
				+ recordInfo.getDuration() + " " + recordInfo.getSize());
		((TextView) (v.findViewById(R.id.tvPhoneNumber))).setText(" "+ recordInfo.getTime());
		((TextView) (v.findViewById(R.id.tvFileType))).setText(" "
				+ (Environment.getExternalStorageDirectory().toString()
				+ "/"
				+ SettingsHelper.getRecorderDirectory(activity)
				+ "/"
				+ RecordingStorage.getSubfolder(filePath) + "/" + filePath)
				.substring(
						(Environment.getExternalStorageDirectory()
								.toString()
								+ "/"
								+ SettingsHelper.getRecorderDirectory(activity)
								+ "/"
								+ RecordingStorage
								.getSubfolder(filePath)
								+ "/" + filePath)
								.lastIndexOf(".") + 1));
		((TextView) (v.findViewById(R.id.tvSize)))
				.setText(" " + size + " KB");
		// Duration appears only when the player opened; otherwise the layout's own text stays.
		if (mediaPlayer != null) {
			((TextView) (v.findViewById(R.id.tvDuration))).setText(" "
					+ (mediaPlayer.getDuration() / 1000) + " Sec");
		}
		((TextView) (v.findViewById(R.id.tvFilePath)))
				.setText(" " + Environment.getExternalStorageDirectory()
						.toString() + "/" + SettingsHelper.getRecorderDirectory(activity) + "/"
						+ RecordingStorage.getSubfolder(filePath) + "/" + filePath);
		((ImageView) (v.findViewById(R.id.ivCallType)))
				.setImageResource(callTypeDrawable);

		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Derives display fields from the file name: characters 1 to 14 are parsed as yyyyMMddHHmmss,
	 * the number comes from FileUtils.parseFileNumber and the direction from the database. The
	 * setters act as slots: setTime holds the number, setDuration the year, setNumber the month
	 * name, setType the day, setName the weekday and setSize the clock time.
	 */
	private RecordingInfo buildRecordInfo(String folderPath, String fileName) {

		String baseDirectory;

		baseDirectory = Environment.getExternalStorageDirectory().toString()
				+ "/" + folderPath;

		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dateNow = null;
		RecordingInfo recordInfo = new RecordingInfo();

		// The recording time follows the first character of the file name
		String timestamp = fileName.substring(1, 15);

		// On a parse failure the trace is printed and currentDate stays at the current time, so
		// the labels show now rather than the recording time.
		try {
			dateNow = formatter.parse(timestamp);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (dateNow != null)
			currentDate.setTime(dateNow);

		int weekday = currentDate.get(Calendar.DAY_OF_WEEK);
		int year = currentDate.get(Calendar.YEAR);
		int month = currentDate.get(Calendar.MONTH);
		int dayOfMonth = currentDate.get(Calendar.DAY_OF_MONTH);
		int hour = currentDate.get(Calendar.HOUR_OF_DAY);
		int minute = currentDate.get(Calendar.MINUTE);

		recordInfo.setTime(FileUtils.parseFileNumber(fileName));
		recordInfo.setDuration(year + "");
		recordInfo.setNumber(FileUtils.getMonthName(month));
		recordInfo.setType(dayOfMonth + "");
		recordInfo.setName((FileUtils.getWeekdayName(weekday)));

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);

		if (preferences.getBoolean(
				getString(R.string.preference_key_use_24_hour_format), false)) {
			// 24-hour mode pads both parts, e.g. hour 9 and minute 5 give "09:05".
			String hourText = String.format("%1$02d", hour);
			String minuteText = String.format("%1$02d", minute);
			recordInfo.setSize(hourText + ":" + minuteText);
		} else {

			// 12-hour mode maps 0 to 12 and 13 to 1, e.g. hour 0 minute 5 gives "12:05 AM" and
			// hour 13 gives "01:05 PM".
			String hourText = String.format("%1$02d", (hour % 12 == 0 ? 12 : hour % 12));
			String minuteText = String.format("%1$02d", minute);
			String amPm = (hour >= 12) ? "PM" : "AM";

			recordInfo.setSize(hourText + ":" + minuteText + " " + amPm);
		}

		Log.e("PLAYERLOG", "FILENAME"
				+ fileName.substring(0, fileName.lastIndexOf('.')));

		// Direction is looked up by the name without extension, the same key used for notes.
		recordInfo.setDirection(notesDatabase.getCallType(fileName.substring(
				0, fileName.lastIndexOf('.'))));

		// Keeps characters 1 to 8, the yyyyMMdd part of the timestamp.
		recordInfo.setContactName(fileName.substring(1, 9));

		// Full path from the external storage root, the folder path and the file name; save reads
		// it back through getFilePath.
		recordInfo.setFilePath(baseDirectory + "/" + fileName);

		return recordInfo;
	}

	/**
	 * Builds recordInfo, then shows the contact name or the raw number, the contact photo, clock
	 * time, date line and direction icon.
	 */
	private void showCallInfo() {

		recordInfo = buildRecordInfo(SettingsHelper.getRecorderDirectory(activity)
				+ "/" + RecordingStorage.getSubfolder(filePath), filePath);

		Log.e("YEAR", "YEAR : " + recordInfo.getDuration());

		String phoneMatchString = lookupContactName(activity,
				recordInfo.getTime());

		if (phoneMatchString != null) {
			contactNameText.setText(phoneMatchString);
		} else
			contactNameText.setText(recordInfo.getTime());

		// When a photo exists the lookup runs twice, once to test for null and once to set it.
		if (lookupContactPhoto(activity, recordInfo.getTime()) != null) {
			contactPicture.setImageBitmap(lookupContactPhoto(activity,
					recordInfo.getTime()));
		}

		callTimeText.setText(recordInfo.getSize());

		// The weekday prefix is left out when getName returns "wrong"; otherwise a comma follows
		// it.
		dateText.setText((recordInfo.getName().equals("wrong") ? ""
				: (recordInfo.getName() + ", "))
				+ recordInfo.getType()
				+ " "
				+ recordInfo.getMonth() + " " + recordInfo.getDuration());

		// Direction "0" selects the incoming icon; every other value selects outgoing.
		if (recordInfo.getDirection().equals("0")) {
			callTypeDrawable = R.drawable.ic_incomming;
		} else {
			callTypeDrawable = R.drawable.ic_outgoing;
		}

		callTypeIcon.setImageResource(callTypeDrawable);

		if (fromSaved) {
			saveLayout.setClickable(false);
			saveText.setText("Recording already saved");
		}

	}

	/**
	 * Queries PhoneLookup by the number and stores the first match's display name in the
	 * contactName field as well as returning it; with no match the field keeps its earlier value,
	 * null on a first call.
	 */
	private String lookupContactName(Context context, String contactNumber) {

		Cursor cursor = null;

		cursor = context.getContentResolver().query(

				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(contactNumber)),

				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);

		// A null cursor returns null without touching the field.
		if (cursor == null)
			return null;

		try {
			if (cursor.moveToFirst())
				contactName = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		} finally {
			if (!cursor.isClosed())
				cursor.close();
		}
		return contactName;
	}

	/**
	 * Finds the first contact matching the number, opens its photo URI and decodes a Bitmap;
	 * returns null when there is no cursor, no match, no photo URI, or the stream can't be opened.
	 */
	public Bitmap lookupContactPhoto(Context context, String contactNumber) {
		Cursor cursor = null;
		String photoUri = null;
		Bitmap photo = null;
		cursor = context.getContentResolver().query(

				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(contactNumber)),

				new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null,
				null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					photoUri = cursor
							.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
					if (photoUri != null) {
						try {
							InputStream input = context.getContentResolver()
									.openInputStream(Uri.parse(photoUri));
							try {
								photo = BitmapFactory.decodeStream(input);
							} finally {
								if (input != null) {
									try {
										input.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				if (!cursor.isClosed())
					cursor.close();
			}

			Log.e("", "ImagePath : " + photoUri);
		}
		return photo;
	}

	/**
	 * Notes are edited in a dialog whose field is prefilled from the current notes label, which
	 * may be the no-notes placeholder text.
	 */
	private void showEditNotesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
		builder.setTitle(R.string.notes);
		View v = LayoutInflater.from(activity).inflate(
				R.layout.layout_edit_notes, null);
		builder.setView(v);
		final EditText notesInput = (EditText) v
				.findViewById(R.id.etFolderName);
		if (!notesText.getText().toString().equals(null)) {
			notesInput.setText(notesText.getText().toString());
		}

		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Updates the row when one exists for the base name and inserts otherwise, so a
				// second save doesn't add another row; empty text is stored too, while the label
				// shows the placeholder.
				if (notesDatabase.hasNote(baseFileName)) {
					notesDatabase.updateNote(baseFileName, notesInput.getText()
							.toString());
				} else {
					notesDatabase.insertNote(baseFileName, notesInput.getText()
							.toString());
				}
				if (notesInput.getText().toString().equals("")) {
					notesText.setText(getString(R.string.no_notes));
				} else {
					notesText.setText(notesInput.getText().toString());
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();

	}

	/**
	 * Runs on the main thread through handler and mirrors the playback position, in seconds, onto
	 * the seek bar.
	 */
	private final Runnable progressUpdater = new Runnable() {

		public void run() {
			if (mediaPlayer != null) {
				int sec = mediaPlayer.getCurrentPosition() / 1000;
				seekBar.setProgress(sec);
			}
			// Reposts itself every 1000 ms until removed, even when the player is null; callers
			// remove it before posting to keep a single loop.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onDestroy() {
		// Removes the loop before releasing so no queued run touches a released player; nulling
		// the field makes the later null checks skip it.
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
}
