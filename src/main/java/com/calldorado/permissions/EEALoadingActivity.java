/*
 * Shows a waiting screen while the Calldorado SDK finishes initializing, then hands off to the
 * DynamicOptIn activity and closes itself. onCreate either forwards at once, when the client
 * config already reports the SDK as initialized, or builds the whole view tree in code. onResume
 * then starts a Timer whose two tasks share the config, timerCounter and the status views: one
 * polls the SDK state every two seconds and forwards, finishes or retries startSdk, and the other
 * advances a percent counter each second. setLoadingState switches between the spinner view and
 * the retry/error view, and onPause stops both tasks by cancelling the Timer.
 */
package com.calldorado.permissions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import app.callerid.LabelStrings;

import com.calldorado.Calldorado;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.TextSpanFormatter;
import com.calldorado.util.CalldoradoUtils;

import java.util.Timer;
import java.util.TimerTask;

public class EEALoadingActivity extends Activity {
	public static final String TAG = EEALoadingActivity.class.getSimpleName();
	/**
	 * Holds both the polling task and the counter task; created in onResume and cancelled and
	 * nulled in onPause, so a paused screen runs no timer work.
	 */
	Timer timer;
	/**
	 * Percent shown inside the spinner; reset to 0 in onResume and raised by 10 on each counter
	 * tick, clamped to 99 so the display never reaches 100 while still waiting.
	 */
	int timerCounter = 0;
	TextView counterText;
	private RelativeLayout spinnerLayout;
	private TextView messageText, errorText;
	/**
	 * Read once in onCreate; onResume and both timer tasks dereference it, relying on onCreate
	 * having run first, which the Activity lifecycle ensures.
	 */
	ClientConfig config;
	private RelativeLayout retryLayout;

	public EEALoadingActivity() {
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		config = CalldoradoApplication.getInstance(EEALoadingActivity.this).getClientConfig();
		config.setLoadingFlag(false);
        
        DebugLog.log(TAG, "Started from " + getIntent().getStringExtra("from"));


		DebugLog.log(TAG, "onCreate()");
		// Already initialized: no views are built, so counterText, messageText and the layouts
		// stay null in this branch.
		if (config.isSdkInitialized()) {
			startDynamicOptIn("onCreate()");
		} else {
			// Any failure while building the views, for example logo bytes that cannot be decoded
			// and so make createScaledBitmap fail, lands in the catch below, which finishes the
			// activity.
			try {
				// Sizes are converted from dp to pixels once and reused for margins, padding and
				// view sizes; the logo and the spinner are both dp72 square.
				int dp32 = CalldoradoUtils.dpToPx(32, EEALoadingActivity.this);
				int dp48 = CalldoradoUtils.dpToPx(48, EEALoadingActivity.this);
				int dp72 = CalldoradoUtils.dpToPx(72, EEALoadingActivity.this);

				LayoutParams scrollViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				ScrollView scrollView = new ScrollView(EEALoadingActivity.this);
				scrollView.setLayoutParams(scrollViewLp);
				scrollView.setBackgroundColor(Color.WHITE);

				LayoutParams contentLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				final LinearLayout content = new LinearLayout(EEALoadingActivity.this);
				content.setOrientation(LinearLayout.VERTICAL);
				content.setGravity(Gravity.CENTER_HORIZONTAL);
				// Vertical padding is twice the horizontal one: 64 dp top and bottom, 32 dp at the
				// sides.
				content.setPadding(dp32, (dp32 * 2), dp32, (dp32 * 2));

				scrollView.addView(content, contentLp);
				setContentView(scrollView);

				byte[] decodedString = XMLAttributes.getInstance(EEALoadingActivity.this).getLogoBytes();

				Bitmap remoteImageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				Bitmap resizedImageBitmap = Bitmap.createScaledBitmap(remoteImageBitmap, dp72, dp72, true);

				LayoutParams imageLp = new LayoutParams(dp72, dp72);
				imageLp.gravity = Gravity.CENTER_HORIZONTAL;

				ImageView image = new ImageView(EEALoadingActivity.this);
				image.setImageBitmap(resizedImageBitmap);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				content.addView(image, imageLp);

				// A 2-pixel-high rule, twice the logo width, between the logo and the texts.
				LayoutParams lineLp = new LayoutParams((dp72 * 2), 2);
				lineLp.gravity = Gravity.CENTER_HORIZONTAL;
				lineLp.topMargin = dp32;
				View line = new View(EEALoadingActivity.this);
				line.setBackgroundColor(Color.GRAY);
				content.addView(line, lineLp);

				LayoutParams header1Lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				header1Lp.topMargin = dp48;
				TextView header1 = new TextView(EEALoadingActivity.this);
				header1.setTextSize(16);
				header1.setTextColor(Color.BLACK);
				header1.setGravity(Gravity.CENTER_HORIZONTAL);
				header1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				// The same config switch picks primary or alternative wording for the header, the
				// title pair and the message.
				if (config.usePrimaryLoadingTexts()) {
					header1.setText(LabelStrings.getInstance(EEALoadingActivity.this).loadingHeader);
				} else {
					header1.setText(LabelStrings.getInstance(EEALoadingActivity.this).loadingHeaderAlt);
				}
				content.addView(header1, header1Lp);

				LayoutParams header2Lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				header2Lp.topMargin = dp32;

				TextSpanFormatter in = new TextSpanFormatter(this);
				TextView header2 = new TextView(EEALoadingActivity.this);
				header2.setTextSize(18);
				header2.setTextColor(Color.BLACK);
				header2.setGravity(Gravity.CENTER_HORIZONTAL);
				header2.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				String t = "";
				String t2 = "";

				if (config.usePrimaryLoadingTexts()) {
					t = LabelStrings.getInstance(EEALoadingActivity.this).loadingTitle;
					t2 = LabelStrings.getInstance(EEALoadingActivity.this).loadingTitleHighlight;
				} else {
					t = LabelStrings.getInstance(EEALoadingActivity.this).loadingTitleAlt;
					t2 = LabelStrings.getInstance(EEALoadingActivity.this).loadingTitleHighlightAlt;
				}

				// The title and its highlight string go to TextSpanFormatter together, and the
				// result is set as a spannable buffer.
				header2.setText(in.buildSpannable(null, t, t2, TextSpanFormatter.Style.NORMAL), BufferType.SPANNABLE);
				content.addView(header2, header2Lp);

				spinnerLayout = new RelativeLayout(EEALoadingActivity.this);
				RelativeLayout.LayoutParams spinnerLp = new RelativeLayout.LayoutParams(dp72, dp72);
				spinnerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
				// Dark spinner by default; the white variant replaces it when the screen is
				// translucent, to stand out on the dark overlay set below.
				LinearLayout spinner = (LinearLayout) View.inflate(EEALoadingActivity.this, R.layout.spinner, null);
				if (!CalldoradoApplication.getInstance(EEALoadingActivity.this).isLoadingScreenOpaque()) {
					spinner = (LinearLayout) View.inflate(EEALoadingActivity.this, R.layout.spinner_white, null);
				}
				spinnerLayout.addView(spinner, spinnerLp);

				counterText = new TextView(EEALoadingActivity.this);
				counterText.setText(timerCounter + "%");
				counterText.setTextSize(12);
				counterText.setTextColor(Color.BLACK);
                counterText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				// counterLp centers the percent text inside spinnerLayout; the same params object
				// later centers the retry button inside retryLayout.
				RelativeLayout.LayoutParams counterLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				counterLp.addRule(RelativeLayout.CENTER_IN_PARENT);

				header2Lp.topMargin = (dp48 / 2) - (counterText.getHeight() / 2);
				spinnerLayout.addView(counterText, counterLp);

				// spinnerCenterLp is shared by spinnerLayout and retryLayout, and messageLp by
				// messageText and errorText, so editing one of these params objects moves both
				// views of a pair; setLoadingState shows one view of each pair at a time.
				LayoutParams spinnerCenterLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				spinnerCenterLp.gravity = Gravity.CENTER_HORIZONTAL;
				spinnerCenterLp.topMargin = dp48;

				spinnerLayout.setVisibility(View.VISIBLE);
				content.addView(spinnerLayout, spinnerCenterLp);

				LayoutParams messageLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				messageLp.topMargin = dp32 / 2;
				messageText = new TextView(EEALoadingActivity.this);
				messageText.setTextSize(14);
				messageText.setTextColor(Color.BLACK);
				messageText.setGravity(Gravity.CENTER_HORIZONTAL);
				messageText.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
				if (config.usePrimaryLoadingTexts()) {
					messageText.setText(LabelStrings.getInstance(EEALoadingActivity.this).loadingMessage);
				} else {
					messageText.setText(LabelStrings.getInstance(EEALoadingActivity.this).loadingMessageAlt);
				}
				messageText.setVisibility(View.VISIBLE);
				content.addView(messageText, messageLp);

				final Button retryButton = new Button(this);
				retryButton.setBackgroundColor(Color.LTGRAY);
				retryButton.setTextColor(Color.BLACK);
				retryButton.setPadding(dp32 / 2, dp32 / 4, dp32 / 2, dp32 / 4);
				retryButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				String buttonText = LabelStrings.getInstance(this).tryAgainButton;
				retryButton.setText(buttonText);
				retryButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Does nothing without network or without a host activity from
						// CalldoradoPermissionHandler, because startSdk is given that activity.
						if (CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this) && CalldoradoPermissionHandler.getHostActivity() != null) {
							if (config.isSdkInitialized()) {
								DebugLog.log(TAG, "Starting dynamic opt-in from try again");
								startDynamicOptIn("try again button");
							} else {
								// Not initialized yet: starts the SDK again and shows the spinner;
								// the polling task started in onResume then notices when
								// initialization completes.
								DebugLog.log(TAG, "Finishing from try again");
								Calldorado.startSdk(CalldoradoPermissionHandler.getHostActivity(), null);
								setLoadingState(true);
							}
						} else {
							DebugLog.log(TAG, "No network available");
						}
					}
				});

				errorText = new TextView(EEALoadingActivity.this);
				errorText.setTextSize(14);
				errorText.setTextColor(Color.RED);
				errorText.setGravity(Gravity.CENTER_HORIZONTAL);
				errorText.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
				errorText.setText("Error connecting, please check your internet connection and try again.");
				errorText.setVisibility(View.GONE);

				retryLayout = new RelativeLayout(EEALoadingActivity.this);
				retryLayout.addView(retryButton, counterLp);
				retryLayout.setVisibility(View.GONE);

				content.addView(retryLayout, spinnerCenterLp);
				content.addView(errorText, messageLp);

				LayoutParams footerLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				footerLp.topMargin = dp48;
				TextView footer = new TextView(EEALoadingActivity.this);
				footer.setTextSize(14);
				footer.setTextColor(Color.BLACK);
				footer.setGravity(Gravity.CENTER_HORIZONTAL);
				footer.setTypeface(Typeface.create("sans-serif-light", Typeface.ITALIC));
				footer.setText(LabelStrings.getInstance(EEALoadingActivity.this).loadingFooter);
				content.addView(footer, footerLp);

				// Translucent overlay variant: only the spinner and the status texts stay visible
				if (!CalldoradoApplication.getInstance(this).isLoadingScreenOpaque()) {
					image.setVisibility(View.GONE);
					line.setVisibility(View.GONE);
					header1.setVisibility(View.INVISIBLE);
					header2.setVisibility(View.INVISIBLE);
					footer.setVisibility(View.INVISIBLE);
					counterText.setTextColor(Color.WHITE);
					messageText.setTextColor(Color.WHITE);
					errorText.setTextColor(Color.WHITE);
					// The overlay always uses the primary message, whatever usePrimaryLoadingTexts
					// returns.
					messageText.setText(LabelStrings.getInstance(EEALoadingActivity.this).loadingMessage);

					scrollView.setBackgroundColor(Color.parseColor("#88000000"));
				}

				// Without network the screen opens directly in the error state with the retry
				// button.
				if (!CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this)) {
					setLoadingState(false);
				}

			} catch (Exception e) {
				DebugLog.log(TAG, "Finishing from onCreate catch");
				e.printStackTrace();
				finish();
			}
		}
	}

	/**
	 * Forwards to DynamicOptIn, tagging the intent with where it came from, and finishes so this
	 * screen leaves the back stack. Called both on the UI thread and from the polling task's Timer
	 * thread.
	 */
	private void startDynamicOptIn(String callPoint) {
		DebugLog.log(TAG, "Starting dynamic opt-in from " + callPoint);
		Intent intent = new Intent(EEALoadingActivity.this, DynamicOptIn.class);
		intent.putExtra("from", "startingDynamicOptIn() in " + EEALoadingActivity.class.getSimpleName());
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log(TAG, "onResume()");
		// Checked again on every resume, since initialization may have finished while the screen
		// was paused.
		if (config.isSdkInitialized()) {
			startDynamicOptIn("onResume()");
		} else {
			config.setLoadingFlag(false);
			// A new Timer is needed on each resume because onPause cancels the old one, and a
			// cancelled Timer cannot schedule further tasks.
			timer = new Timer();
			timerCounter = 0;
			counterText.setText(timerCounter + "%");

			// Polls the SDK state until the opt-in can be shown
			timer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Runs on the Timer thread; a tick without network does nothing, leaving the
					// error display to the counter task.
					if (CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this)) {
						try {

							if (config.isSdkInitialized()) {
								// Opt-in done or not needed: cancel stops only this task, while
								// the counter task keeps running until finishing leads to onPause
								// cancelling the Timer. When opt-in is not required, startSdk is
								// called after finish.
								if (config.isOptInHandled() || !config.isOptInRequired()) {
									DebugLog.log(TAG, "backgroundInitializerTask canceled, optin ready");
									cancel();
									finish();
									if (!config.isOptInRequired()) {
										Calldorado.startSdk(CalldoradoPermissionHandler.getHostActivity(), null);
									}
								} else {
									// Network is checked again because it may have dropped since
									// the check at the start of this tick.
									if (CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this)) {
										startDynamicOptIn("timer1");
									} else {
										DebugLog.log(TAG, "backgroundInitializerTask running");
										checkForFailure();
									}
								}
							} else {
								DebugLog.log(TAG, "backgroundInitializerTask running, sdkIsInitialized false");
								checkForFailure();
							}
						} catch (Exception e) {
							// An exception in a tick stops the whole Timer, both tasks, and closes
							// the screen.
							DebugLog.log(TAG, "backgroundInitializerTask canceled, exception " + e.getMessage());
							e.printStackTrace();
							timer.cancel();
							finish();
						}
					} else {
						DebugLog.log(TAG, "backgroundInitializerTask running, No network, returning");
					}
				}

				// Runs on ticks where no forwarding happened. If the SDK became initialized
				// meanwhile it forwards, or without network shows the error state through
				// runOnUiThread, since views may only be changed on the UI thread. If still
				// uninitialized it calls startSdk again, so with network a retry is issued on
				// every two-second tick.
				private void checkForFailure() {
					if (config.isSdkInitialized()) {
						DebugLog.log(TAG, "checkForFailure timerTask canceled, initFailed");
						if (CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this)) {
							startDynamicOptIn("checkForFailure()");
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setLoadingState(false);
								}
							});
						}
					} else {
						if (CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this)) {
							Calldorado.startSdk(CalldoradoPermissionHandler.getHostActivity(), null);
						} else {
							DebugLog.log(TAG, "checkForFailure CDO not started yet and no network available");
						}
					}
				}

			}, 3000, 2000);

			// Advances the progress counter shown in the spinner
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Posted to the UI thread because the text and visibility changes below must
					// not run on the Timer thread.
					runOnUiThread(new Runnable() {

						public void run() {

							if (CalldoradoUtils.isNetworkAvailable(EEALoadingActivity.this)) {
								// Applied on every tick with network, so a retry/error view shown
								// earlier is replaced by the spinner as soon as connectivity
								// returns.
								setLoadingState(true);

								timerCounter = timerCounter + 10;

								// Example: ticks give 10, 20, up to 90; the tenth gives 100,
								// clamped to 99, and every later tick stays at 99.
								if (timerCounter >= 100) {
									timerCounter = 99;
								}

								DebugLog.log(TAG, "uiUpdaterTask running, timerCounter = " + timerCounter);


								if (counterText != null) {
									counterText.setText(timerCounter + "%");
								}
							} else {
								setLoadingState(false);
								DebugLog.log(TAG, "uiUpdaterTask running, No network, returning");
							}
						}
					});
				}
			}, 1000, 1000);

		}
	}

	@Override
	protected void onPause() {
		DebugLog.log(TAG, "onPause()");
		// timer is null when onResume forwarded without starting one; purge drops the cancelled
		// tasks from the queue.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			System.gc();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back reports an empty permission result to CalldoradoPermissionHandler before the
		// default back handling closes the screen.
		CalldoradoPermissionHandler.handlePermissionResult(new String[] {}, new int[] {});
		super.onBackPressed();
	}

	/**
	 * true shows the spinner and message and hides the retry button and error text; false does the
	 * reverse. Call it on the UI thread and only after onCreate built the views, since these
	 * fields stay null when onCreate forwarded at once.
	 */
	private void setLoadingState(boolean state) {
		if (state) {
			errorText.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
			messageText.setVisibility(View.VISIBLE);
			spinnerLayout.setVisibility(View.VISIBLE);
		} else {
			retryLayout.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.VISIBLE);
			spinnerLayout.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
		}
	}
}
