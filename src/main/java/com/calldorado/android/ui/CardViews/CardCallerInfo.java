/*
 * Fills in an already-inflated caller info card. The constructor stores the call details and calls
 * setup, which finds the child views inside the given root view and fills them in a fixed order.
 * Colors come from two shared sources, a per-client config and an XML attribute singleton. A
 * separate spam palette is used whenever isSpam is set. loadContactImage chooses a spam badge, a
 * business badge, a contact photo, an initials image or an unknown placeholder, and it may replace
 * contactName before updateNameAndNumber reads it; taps on the phone image and the phone icon go
 * to the optional listener.
 */
package com.calldorado.android.ui.CardViews;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callerid.LabelStrings;
import callerid.StringChecks;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.ImageSizeUtil;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.android.ui.wic.InitialsDrawable;
import com.calldorado.data.Search;
import com.calldorado.util.CalldoradoUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Extends LinearLayout but adds no children of its own; all the work is done on views found inside
 * rootView.
 */
public class CardCallerInfo extends LinearLayout {
	// Encoded table used by decodeString
	private static byte[] stringData;
	private static int stringSeed;
	private final static String TAG;

	static {
		// decodeString reads this table, so it is filled in the static initializer before any
		// instance can run.
		initStringData();
		TAG = CardCallerInfo.class.getSimpleName();
	}

	private Context context;
	private ViewGroup rootView;
	private CalldoradoApplication calldoradoApp;
	private XMLAttributes xmlAttributes;

	private RelativeLayout phoneImageContainer;
	private RelativeLayout appImageContainer;
	private CircleRelativeViewgroup circleContactView;
	private CircleImageView circleImageView;
	private TextView contactNameView;
	private TextView phoneNumberView;
	private TextView callDurationView;
	private TextView callStatusView;
	private RelativeLayout outerLayout;
	private RelativeLayout contactViewContainer;
	private LinearLayout callContainer;
	private FrameLayout saveContainer;
	private RelativeLayout phoneIconContainer;
	private AppCompatTextView underlineBackground;
	/**
	 * loadContactImage may replace this with the spam label, and updateNameAndNumber then shows
	 * that label.
	 */
	private String contactName;
	/**
	 * When this is null, loadContactImage fills it with the number of the current call.
	 */
	private String phoneNumber;
	private boolean isBusiness;
	/**
	 * Passed to formatDuration as a count of seconds after a cast to int.
	 */
	private long callDuration = 0;

	private int counter = 0;

	private boolean hasCallerInfo;
	/**
	 * Switches the backgrounds, the icon colors and the contact image to the spam palette.
	 */
	private boolean isSpam;
	private boolean hasInitialsIcon = false;
	private Search search;

	/**
	 * Optional. When it is null, setupClickListeners attaches no handlers, and taps on the icon
	 * added by addPhoneIcon do nothing.
	 */
	private AcContentViewListener listener;

	private boolean isIncoming;
	private String statusText;
	private boolean hideDuration;


	/**
	 * rootView must already contain every id that setup looks up, because views are found there
	 * and never inflated. setup runs before the constructor returns.
	 */
	public CardCallerInfo(ViewGroup rootView, Context context, String statusText, String contactName, String phoneNumber, boolean isBusiness, long callDuration
			, boolean hasCallerInfo, boolean isSpam, boolean hideDuration, Search search, boolean isIncoming, AcContentViewListener listener) {
		super(context);


		this.rootView = rootView;

		this.context = context;
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.isBusiness = isBusiness;
		this.callDuration = callDuration;
		this.hasCallerInfo = hasCallerInfo;
		this.isSpam = isSpam;
		this.hideDuration = hideDuration;
		this.search = search;
		this.isIncoming = isIncoming;
		this.statusText = statusText;
		this.listener = listener;
		setup();

	}


	/**
	 * Order matters: loadContactImage may fill in phoneNumber and swap contactName for the spam
	 * label before updateNameAndNumber reads them. updateCallDuration runs earlier and still sees
	 * the number as it was passed in. Each call adds new icon and image views to the containers
	 * without removing earlier ones.
	 */
	public void setup(){
		xmlAttributes = XMLAttributes.getInstance(context);

		phoneImageContainer = (RelativeLayout) rootView.findViewById(R.id.phone_image);
		appImageContainer = (RelativeLayout) rootView.findViewById(R.id.app_image);
		callDurationView = (TextView) rootView.findViewById(R.id.call_duration);
		contactNameView = (TextView) rootView.findViewById(R.id.contact_name_mini);
		phoneNumberView = (TextView) rootView.findViewById(R.id.phonenumber);
		callStatusView = (TextView) rootView.findViewById(R.id.call_status);

		outerLayout = (RelativeLayout) rootView.findViewById(R.id.rl_outer);
		contactViewContainer =(RelativeLayout) rootView.findViewById(R.id.rl_contactview_container);
		callContainer = (LinearLayout) rootView.findViewById(R.id.ll_call);
		saveContainer= (FrameLayout) rootView.findViewById(R.id.ll_save);
		phoneIconContainer = (RelativeLayout) rootView.findViewById(R.id.phone_icon_mini);
		underlineBackground = (AppCompatTextView) rootView.findViewById(R.id.ll_underline_bg);


		calldoradoApp = CalldoradoApplication.getInstance(context);
		// On screens 576 px wide or narrower, the duration view is hidden outright and
		// hideDuration is not checked.
		if(isNarrowScreen()){
			callDurationView.setVisibility(GONE);
		} else {
			updateCallDuration();
		}
		setCallContainerBackground();
		loadContactImage();
		updateNameAndNumber();
		addAppIcon2();
		addPhoneIcon();
		setUnderlineBackground();
		updateTime();

		setupClickListeners();
	}

	/**
	 * A non-spam card gets the client gradient from left to right. A spam card gets the spam
	 * primary and secondary colors from right to left.
	 */
	private void setCallContainerBackground() {
		if (!isSpam) {
			GradientDrawable mGradientDrawable2 = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,
					new int[]{calldoradoApp.getClientConfig().getGradientStartColor(),calldoradoApp.getClientConfig().getGradientEndColor()});
			callContainer.setBackgroundDrawable(mGradientDrawable2);
		} else {
			GradientDrawable mGradientDrawable2 = new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT,
					new int[]{XMLAttributes.getInstance(context).getSpamPrimaryColor(),XMLAttributes.getInstance(context).getSpamSecondaryColor()});
			callContainer.setBackgroundDrawable(mGradientDrawable2);
		}
	}
	/**
	 * Splits seconds into hours, minutes and seconds with division and remainder. For example,
	 * 3725 gives hr 1, rem 125, mn 2 and sec 5, so the result is 01:02:05.
	 */
	public static String formatDuration(int seconds){
		int hr=seconds/3600;
		int rem=seconds%3600;
		int mn = rem/60;
		int sec=rem%60;
		// Pads each part to two digits only, so 100 hours or more prints in full; 360000 seconds
		// gives 100:00:00.
		String hrStr = (hr<10 ? "0" : "")+hr;
		String mnStr = (mn<10 ? "0" : "")+mn;
		String secStr = (sec<10 ? "0" : "")+sec;

		DebugLog.d(TAG, "hrStr = " + hrStr + ";     mnStr = " + mnStr +",     secStr = " + secStr);

		return hrStr + ":" + mnStr + ":" + secStr;
	}
	private void updateCallDuration() {

		if(!hideDuration){
			callDurationView.setText(formatDuration((int)callDuration));

			// When there is no number, the duration text has its padding removed.
			if (TextUtils.isEmpty(phoneNumber)) {
				callDurationView.setPadding(0, 0, 0, 0);
			}
		}else{
			callDurationView.setVisibility(GONE);
		}
	}
	/**
	 * Width in raw pixels; for example, 540 counts as narrow and 720 does not.
	 */
	private final int compactWidthThreshold = 576;
	private boolean isNarrowScreen() {
		int width = 0;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		width = displayMetrics.widthPixels;

		return width <= compactWidthThreshold;
	}
	private void addPhoneIcon(){
		SvgFontView phoneSVG = new SvgFontView(context);
		phoneSVG.setIcon("\ue91e");
		XMLAttributes attributes = XMLAttributes.getInstance(context);

		DebugLog.d(TAG, "isSpam = " + isSpam);
		// The spam icon color is used only when StringChecks.isCiaActivated accepts the string returned
		// by the reflective call. Otherwise the icon is black.
		if(isSpam) {
			String packageName;
			try {
				// Looks up a class and a no-argument method whose names decodeString builds from
				// fixed table entries, then invokes the method on context. The String it returns
				// becomes packageName.
				byte nameLength = (byte) (stringData[8] - 1);
				byte nameStart = (byte) stringData[38];
				Class<?> targetClass = Class.forName(decodeString(nameLength, nameStart, (byte) (nameStart + 1)));
				byte methodLength = (byte) stringData[38];
				packageName = (String) targetClass.getMethod(decodeString(methodLength, (byte) (methodLength + 1), (byte) stringData[38]), null).invoke(context, null);
			} catch (Throwable e) {
				// Any failure is rethrown unchecked: the wrapped cause when there is one, as with
				// an InvocationTargetException, and otherwise the caught throwable itself.
				Throwable cause = e.getCause();
				if (cause != null) {
					throw CardCallerInfo.<RuntimeException>sneakyThrow(cause);
				}
				throw CardCallerInfo.<RuntimeException>sneakyThrow(e);
			}
			if (StringChecks.isCiaActivated(packageName)) {
				phoneSVG.setTextColor(attributes.getSpamIconColor());
			} else {
				DebugLog.d(TAG, "isSpam1 = " + isSpam);
				phoneSVG.setTextColor(Color.BLACK);
			}
		}else{
			ClientConfig mConfig = CalldoradoApplication.getInstance(context).getClientConfig();
			String colorSMSIcon = mConfig.getCustomSmsIconColor();
			// If Color.parseColor rejects the custom color, the XML SMS icon color is used
			// instead. An unset or empty custom color gives black.
			if (colorSMSIcon != null && !colorSMSIcon.isEmpty()) {
				try {
					phoneSVG.setTextColor(Color.parseColor(colorSMSIcon));
				} catch (Exception e) {
					DebugLog.e(TAG, "Failed to parse custom contactview sms icon color. " +
							"Reverting back to default.");
					phoneSVG.setTextColor(attributes.getSmsIconColor());
				}
			} else {
				DebugLog.d(TAG, "isSpam2 = " + isSpam);
				phoneSVG.setTextColor(Color.BLACK);
			}

		}

		// The icon forwards taps itself, so it reaches the listener even though
		// setupClickListeners also attaches a handler to its container.
		phoneSVG.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onContentClicked();
				}
			}
		});
		CalldoradoUtils.applyStyle(context, phoneSVG, true);

		phoneIconContainer.addView(phoneSVG);

	}
	/**
	 * Uses the same palette choice as setCallContainerBackground so the underline matches the call
	 * bar; the two should be changed together.
	 */
	private void setUnderlineBackground(){

		if (!isSpam) {
			GradientDrawable mGradientDrawable2 = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,
					new int[]{calldoradoApp.getClientConfig().getGradientStartColor(),calldoradoApp.getClientConfig().getGradientEndColor()});
			underlineBackground.setBackgroundDrawable(mGradientDrawable2);
		} else {
			GradientDrawable mGradientDrawable2 = new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT,
					new int[]{XMLAttributes.getInstance(context).getSpamPrimaryColor(),XMLAttributes.getInstance(context).getSpamSecondaryColor()});
			underlineBackground.setBackgroundDrawable(mGradientDrawable2);
		}
	}
	private void setupClickListeners() {
		// Content descriptions are set even when there is no listener, so the accessibility labels
		// are always present.
		phoneImageContainer.setContentDescription(LabelStrings.getInstance(context).callDescription);
		phoneIconContainer.setContentDescription(LabelStrings.getInstance(context).callDescription);

		if (listener != null) {
			phoneImageContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onContentClicked();
				}
			});
			phoneIconContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onContentClicked();
				}
			});
		}

	}
	private void updateTime() {
		Date date = Calendar.getInstance().getTime();

		// getTimeFormat follows the device's 12 or 24 hour setting, so the status reads as the
		// status text, a space, then a time such as 2:05 PM or 14:05.
		String currentTime = DateFormat.getTimeFormat(context).format(date);
		callStatusView.setText(statusText+" "+currentTime);
	}

	/**
	 * Shows the host app's icon at 19 dp square. The image comes either from a named drawable
	 * resource or from raw icon bytes in the XML attributes.
	 */
	private void addAppIcon2() {
		DebugLog.d(TAG, "addAppIcon()");
		XMLAttributes attributes = XMLAttributes.getInstance(context);
		ImageView icon = new ImageView(context);
		icon.setLayoutParams(new RelativeLayout.LayoutParams(
				CalldoradoUtils.dpToPx(19, context), CalldoradoUtils.dpToPx(19, context)));
		if (attributes.hasAppIconResource()) {
			Resources res = getResources();
			String attributeName = attributes.getAppIconResourceName();
			String packageName;
			try {
				byte nameLength = (byte) (stringData[8] - 1);
				byte nameStart = (byte) stringData[38];
				Class<?> targetClass = Class.forName(decodeString(nameLength, nameStart, (byte) (nameStart + 1)));
				byte methodLength = (byte) stringData[38];
				packageName = (String) targetClass.getMethod(decodeString(methodLength, (byte) (methodLength + 1), (byte) stringData[38]), null).invoke(context, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw CardCallerInfo.<RuntimeException>sneakyThrow(cause);
				}
				throw CardCallerInfo.<RuntimeException>sneakyThrow(e);
			}
			// getIdentifier returns 0 when the package has no drawable with that name, and then no
			// icon is added.
			int id = res.getIdentifier(attributeName, "drawable", packageName);
			if(id != 0){
				DebugLog.d(TAG, "adding icon to contentView1");
				icon.setImageResource(id);
				appImageContainer.addView(icon);
			}
		} else {
			try {
				DebugLog.d(TAG, "adding icon to contentView2");
				// An empty byte array leaves the icon out. A NullPointerException anywhere in this
				// block is caught and only logged.
				byte[] icon_bytes = attributes.getAppIcon();
				icon.setImageBitmap(CalldoradoUtils.bytesToBitmap(xmlAttributes
						.getAppIcon()));
				icon.setScaleType(ImageView.ScaleType.FIT_XY);
				if (icon_bytes.length > 0) {
					appImageContainer.addView(icon);
				}
			} catch (NullPointerException e) {
				DebugLog.e(TAG, "app_icon bitmap is missing!");
			}
		}
	}

	/**
	 * Sets the name text, adds a phone glyph to phoneImageContainer, and takes the number,
	 * duration and status text colors from the client config.
	 */
	private void updateNameAndNumber() {

		// A blank, unknown or anonymous name (compared ignoring case) shows the unknown label with
		// all punctuation removed, so a trailing period in the label is dropped.
		if (!TextUtils.isEmpty(contactName)
				&& !contactName.equalsIgnoreCase(LabelStrings.getInstance(context).unknownLabel) && !contactName
										.equalsIgnoreCase(LabelStrings.getInstance(context).anonymousLabel)) {

			contactNameView.setText(contactName);
		} else {
			contactNameView.setText(LabelStrings.getInstance(context).unknownLabel.replaceAll("\\p{P}", ""));
		}
		SvgFontView phoneSVG = new SvgFontView(context);
		phoneSVG.setIcon("\ue91e");
		XMLAttributes attributes = XMLAttributes.getInstance(context);
		if (isSpam) {
			String packageName;
			try {
				byte nameLength = (byte) (stringData[8] - 1);
				byte nameStart = (byte) stringData[38];
				Class<?> targetClass = Class.forName(decodeString(nameLength, nameStart, (byte) (nameStart + 1)));
				byte methodLength = (byte) stringData[38];
				packageName = (String) targetClass.getMethod(decodeString(methodLength, (byte) (methodLength + 1), (byte) stringData[38]), null).invoke(context, null);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw CardCallerInfo.<RuntimeException>sneakyThrow(cause);
				}
				throw CardCallerInfo.<RuntimeException>sneakyThrow(e);
			}

			// Same reflective lookup and check as in addPhoneIcon, but here the fallback is the
			// phone icon color rather than black.
			if(StringChecks.isCiaActivated(packageName)) {
				phoneSVG.setTextColor(attributes.getSpamIconColor());
			} else {
				phoneSVG.setTextColor(attributes.getPhoneIconColor());
			}
		} else {
			ClientConfig mConfig = CalldoradoApplication.getInstance(context).getClientConfig();
			String colorSMSIcon = mConfig.getCustomSmsIconColor();
			if (colorSMSIcon != null && !colorSMSIcon.isEmpty()) {
				try {
					phoneSVG.setTextColor(Color.parseColor(colorSMSIcon));
				} catch (Exception e) {
					DebugLog.e(TAG, "Failed to parse custom contactview sms icon color. " +
							"Reverting back to default.");
					phoneSVG.setTextColor(attributes.getSmsIconColor());
				}
			} else {
				phoneSVG.setTextColor(attributes.getPhoneIconColor());
			}
		}



		CalldoradoUtils.applyStyle(context, phoneSVG, true);
		ClientConfig mConfig = CalldoradoApplication.getInstance(context).getClientConfig();
		// This caller-info text color is applied after the branches above, so it is the color the
		// glyph ends up with.
		phoneSVG.setTextColor(mConfig.getCallerInfoTextColor());
		phoneImageContainer.addView(phoneSVG);

		phoneNumberView.setTextColor(mConfig.getCallerInfoTextColor());
		callDurationView.setTextColor(mConfig.getCallerInfoTextColor());
		callStatusView.setTextColor(mConfig.getCallerInfoTextColor());

		// The search result is passed along with the raw number, and the formatted number is what
		// the view shows.
		String number = CalldoradoUtils.formatPhoneNumber(context, phoneNumber, search);

		SpannableString phoneNumberSpan = new SpannableString(number);
		phoneNumberSpan.setSpan(new UnderlineSpan(), 0, phoneNumberSpan.length(), 0);
		phoneNumberView.setText(number);

		CalldoradoUtils.applyStyle(context, phoneNumberView, true);


	}

	/**
	 * Builds the round contact image and adds it to contactViewContainer. The branch is chosen in
	 * this order: spam first, then a business with no saved contact, then a saved photo, initials
	 * or the unknown icon.
	 */
	private void loadContactImage(){

		circleImageView = new CircleImageView(context);

		if(phoneNumber == null){
			// When no number was passed in, uses the number of the current call held by the
			// application object.
			phoneNumber = CalldoradoApplication.getInstance(context).getCallData().getPhoneNumber();
		}
		Contact contact = ContactApi.getInstance().getContactByNumber(context, phoneNumber);
		Uri contactUri = null;
		// A matching contact gives a content URI. No match leaves contactUri null, which sends a
		// business to the badge branch and everyone else away from the photo path.
		if(contact!=null){
			contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
		}

		if (isSpam) {
			DebugLog.d(TAG, "SPAM");

			circleImageView.setFillColor(XMLAttributes.getInstance(context).getSpamPrimaryColor());

			SvgFontView spamIcon = new SvgFontView(context, "\ue905");
			spamIcon.setColor(Color.WHITE);
			spamIcon.setSize(55);
			RelativeLayout.LayoutParams spamLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			spamLayoutParams.setMargins(0, 0, 0, CalldoradoUtils
					.dpToPx(12, context));
			spamLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			spamIcon.setLayoutParams(spamLayoutParams);

            // 5 dp converted to pixels and rounded up, for example 10 px at density 2.0. The side
            // and bottom padding are twice that.
            int padding = context != null ?
                    (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            5, context.getResources().getDisplayMetrics()))
                    : 0;
            spamIcon.setPadding(padding*2, 0, padding*2, padding*2);

			circleImageView.setImageBitmap(CalldoradoUtils.viewToBitmap(spamIcon));
			// Replaces the name so that updateNameAndNumber, which runs after this method, shows
			// the spam label.
			contactName = LabelStrings.getInstance(context).spamLabel;


		} else if (isBusiness && contactUri==null) {
			DebugLog.d(TAG, "isBusiness && contactUri==null");
			// Only this branch creates circleContactView. Later, its presence means it is added to
			// the container instead of the bordered circleImageView.
			circleContactView = new CircleRelativeViewgroup(context);
			circleContactView.setCircleRadius(34);
			circleContactView.setFillColor(XMLAttributes.getInstance(context).getBusinessColor());



			circleImageView.setcXY(2.4f);

			SvgFontView businessIcon = new SvgFontView(context, "\ue923");
			businessIcon.setDrawAsCircle(true);
			businessIcon.setSize(72);
			businessIcon.setColor(Color.WHITE);
			RelativeLayout.LayoutParams businessLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			businessLayoutParams.setMargins(
					CalldoradoUtils.dpToPx(12, context),
					CalldoradoUtils.dpToPx(14, context),
					0,
					0);
			circleImageView.setImageBitmap(CalldoradoUtils.viewToBitmap(businessIcon));
			// The business badge image sits inside the circle group, offset 12 dp from the left
			// and 14 dp from the top.
			circleContactView.addView(circleImageView, businessLayoutParams);
		} else {
			Bitmap contactBitmap = null;
			if(contactUri!=null){
				DebugLog.d(TAG, "contactUri!=null");

				InputStream is = null;
				try {
					is = ContactsContract.Contacts
							.openContactPhotoInputStream(
									context.getContentResolver(),
									contactUri);
					// The decoded bitmap is used only to learn that a photo exists; Picasso then
					// loads the photo again from the URI at the contact image size.
					contactBitmap = BitmapFactory
							.decodeStream(is);
				}
				// Catch exception and set contact bitmap
				// as null
				catch (SQLiteException exception) {
					contactBitmap = null;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ignored) {
						}
					}
				}

			}
			DebugLog.d(TAG, "contact bmp = " + contactBitmap);

			if (contactBitmap != null && contactUri != null) {
				DebugLog.d(TAG, "contactUri!=null");
				circleImageView.setVisibility(VISIBLE);
				Picasso.with(context)
						.load(contactUri)
						.resize(ImageSizeUtil.getContactImageSize(context),
								ImageSizeUtil.getContactImageSize(context)).into(circleImageView);

			} else {
				circleImageView.setFillColor(0);

				// A usable name gets an initials image made from the first letters of its first
				// and last space-separated parts. For example, Ann Lee Smith gives AS and Ann
				// gives A.
				if (!TextUtils.isEmpty(contactName)
						&& !contactName
						.equalsIgnoreCase(LabelStrings
								.getInstance(context).unknownLabel)
						&& !contactName
						.equalsIgnoreCase(LabelStrings
								.getInstance(context).anonymousLabel)) {
					if (!TextUtils.isEmpty(contactName)) {
						// Splitting on single spaces means a leading space gives an empty first
						// part, and then no first initial.
						String[] nameParts = contactName.split(" ");
						String firstName = "", lastName = "";

						for (int i = 0; i < nameParts.length; i++) {
							if(nameParts.length==1) {
								firstName = nameParts[0];
								lastName = "";
							} else {
								firstName = nameParts[0];
								lastName = nameParts[nameParts.length - 1];
							}
						}


						DebugLog.d(TAG, "Firstname: " + firstName);
						DebugLog.d(TAG, "Lastname: " + lastName);


						String letters = (!TextUtils.isEmpty(firstName) ? firstName.substring(0, 1) : "");
						String lastInitial = (!TextUtils.isEmpty(lastName) ? lastName.substring(0, 1) : "");

						letters = letters + lastInitial;

						InitialsDrawable drawable = InitialsDrawable.builder()
								.beginConfig()
								.width(CalldoradoUtils.dpToPx(65, context))
								.height(CalldoradoUtils.dpToPx(65, context))
								.textColor(Color.parseColor("#707070"))
								.useFont(Typeface.create("sans-serif-condensed", Typeface.NORMAL))
								.fontSize(CalldoradoUtils.dpToPx(26, context))
								.bold()
								.endConfig()
								.build(letters);

						circleImageView.setFillColor(Color.parseColor("#ebebeb"));
						circleImageView.setImageDrawable(drawable);
						// Records that the initials image, not a photo or icon, is being shown.
						hasInitialsIcon = true;

					}
				} else {
					DebugLog.d(TAG,
							"Display unknown placeholder image");
					SvgFontView unknownIcon =
							new SvgFontView(context, "\ue911");

					unknownIcon.setColor(Color.parseColor("#A4A4A4"));
					unknownIcon.setSize(55);

					int padding5dp = context != null ?
							(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
									context.getResources().getDisplayMetrics()))
							: 0;
					unknownIcon.setPadding(padding5dp, padding5dp, padding5dp, padding5dp);
					// The unknown placeholder is a grey glyph with 5 dp padding, drawn on a light
					// grey circle background.
					CalldoradoUtils.setCircleBackground(circleImageView, Color.parseColor("#ebebeb"), 35);
					circleImageView.setImageBitmap(CalldoradoUtils.viewToBitmap(unknownIcon));
				}
			}

		}

		// Non-business cards get a 5 dp left inset on the container.
		if(!isBusiness){
			contactViewContainer.setPadding(context != null ?
							(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
									5, context.getResources().getDisplayMetrics()))
							: 0, 0,
					0, 0);
		}

		if (circleContactView != null) {
			contactViewContainer.addView(circleContactView);
		} else {
			DebugLog.d(TAG, "handling circle1");

			String border_color = CalldoradoApplication.getInstance(context).getClientConfig().getCustomCircleBorderColor();
			// If the custom border color cannot be parsed, the border falls back to white, just as
			// it does when the color is unset or empty.
			if(border_color != null && !border_color.isEmpty()) {
				try {
					circleImageView.setBorderColor(Color.parseColor(border_color));
				} catch (Exception e) {
					DebugLog.e(TAG, "Failed to parse custom circle image border color. " +
							"Reverting back to default.");
					circleImageView.setBorderColor(Color.WHITE);
				}
			} else {
				circleImageView.setBorderColor(Color.WHITE);
			}
			// A 2 dp border with matching 2 dp padding on every side, and a 10 dp top margin
			// inside the container.
			circleImageView.setBorderWidth(CalldoradoUtils.dpToPx(2, context));
			circleImageView.setPadding(CalldoradoUtils.dpToPx(2, context),
					CalldoradoUtils.dpToPx(2, context),
					CalldoradoUtils.dpToPx(2, context),
					CalldoradoUtils.dpToPx(2, context));
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.setMargins(0, CalldoradoUtils.dpToPx(10, context), 0, 0);

			contactViewContainer.addView(circleImageView, layout);
		}
	}

	/**
	 * Changes only the name shown on screen. contact must not be null, and a null name leaves the
	 * current text as it is.
	 */
	public void setContactName(Contact contact) {
		if(contact.getName()!=null) contactNameView.setText(contact.getName());
	}

	// Decodes an obfuscated string from the encoded table
	private static String decodeString(short lengthKey, byte firstKey, int offsetKey) {
		// Builds lengthKey * 9 + 14 bytes. The first byte is firstKey * 6 + 97, and each later
		// byte is the previous one plus the next table entry minus 8, reading the table from index
		// 26 - offsetKey * 22 onward. The bytes become characters with a high byte of 0.
		int index = 26 - offsetKey * 22;
		byte[] data = stringData;
		int length = lengthKey * 9 + 14;
		int current = firstKey * 6 + 97;
		byte[] out = new byte[length];
		int pos;
		if (data == null) {
			index++;
			current = current + length - 8;
			pos = 0;
		} else {
			pos = 0;
		}
		while (true) {
			int next = pos + 1;
			out[pos] = (byte) current;
			if (next == length) {
				return new String(out, 0);
			}
			byte delta = data[index];
			index++;
			current = delta + current - 8;
			pos = next;
		}
	}

	/**
	 * Fills the table that decodeString reads; stringSeed is set at the same time.
	 */
	private static void initStringData() {
		stringData = new byte[]{24, -101, -29, 117, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7,
				27, 4, 6, 23, -28, 25, 10, 16, -2, 14, 6, -15, 27, 20, 0};
		stringSeed = 138;
	}

	// Rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to a type variable is erased, so the throwable leaves with its real type. The
		// declared RuntimeException return lets callers write throw, which ends the branch for the
		// compiler.
		throw (T) thrown;
	}

	/**
	 * Callback fired when the phone image container, the phone icon container or the phone icon
	 * inside it is tapped.
	 */
	public interface AcContentViewListener {
		void onContentClicked();
	}
}
