/*
 * Builds a compact caller card as a RelativeLayout that wraps a vertical LinearLayout holding a
 * round caller image above a content column of SMS and mute buttons and a container for extra
 * action views. The constructor stores the caller data and then builds the views. The last step of
 * building picks the image: a spam glyph, a business glyph, or the contact's photo. Public setters
 * later switch between open and closed states, fill in name, address and initials, toggle the
 * buttons and add a logo. Button clicks are passed to the listener given to the constructor.
 */
package com.calldorado.android.ui.wic;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import app.callerid.LabelStrings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.contact.Contact;
import com.calldorado.android.contact.ContactApi;
import com.calldorado.android.ui.ImageSizeUtil;
import com.calldorado.android.ui.QuickActionView;
import com.calldorado.android.ui.views.CircleImageView;
import com.calldorado.android.ui.views.CircleRelativeViewgroup;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.PermissionUtil;
import com.calldorado.util.ViewUtil;
import com.squareup.picasso.Picasso;

/**
 * Caller fields are set in the constructor before any view exists. Every view field is created in
 * buildViews, so the public methods depend on construction having finished.
 */
public class WICContactViewMinimizedA extends RelativeLayout
{
	private static final String LOG_TAG = WICContactViewMinimizedA.class.getSimpleName();
	private Context context;
	private CircleImageView callerImage;
	private TextView nameView, jobView, addressView;
	private LinearLayout contentLayout, outerLayout, detailsLayout, actionsLayout, actionContainer;
	private LinearLayout.LayoutParams imageLayoutParams;
	private String name;
	private String secondaryText;
	private String number;
	private boolean isSpam;
	private boolean isBusiness;
	private final XMLAttributes xmlAttributes;
	private CircleRelativeViewgroup businessBackground = null;
	private SvgFontView muteButton;
	private SvgFontView smsButton;
	/**
	 * Receives mute and SMS clicks; only the constructor assigns it.
	 */
	private QuickActionView.QuickActionListener actionListener;

	public WICContactViewMinimizedA(Context context, String name, String number, String address, boolean isSpam,
			boolean isBusiness, final QuickActionView.QuickActionListener listener)
	{
		super(context);
		this.context = context;

		// On API levels above GINGERBREAD_MR1 every "..." is removed, so "Jon Smi..." is stored as
		// "Jon Smi".
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && name != null)
		{
			this.name = name.replace("...", "");
		} else
		{
			this.name = name;
		}
		// Tests the argument rather than the stripped field, so a null or empty argument is
		// replaced by the localized unknown caller label.
		if (name == null || name.isEmpty())
		{
			this.name = LabelStrings.getInstance(context).unknownCaller;
		}

		this.number = number;

		this.secondaryText = address;
		this.isSpam = isSpam;
		this.isBusiness = isBusiness;
		this.actionListener = listener;


		// Kept for setLogoIvDimens; buildViews and updateCallerImage fetch the instance again
		// instead of reading this field.
		xmlAttributes = XMLAttributes.getInstance(context);

		// Runs last so that number, isSpam and isBusiness are already stored when buildViews
		// passes them to updateCallerImage.
		setupLayout();

	}

	/**
	 * Builds the layout of the contact view
	 */
	private void setupLayout()
	{
		// Width fills the parent and height wraps. setWicContactView later reads these params back
		// and changes the height, so they must exist before that call.
		ViewGroup.LayoutParams overallLayout = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(overallLayout);

		buildViews();


	}

	private void buildViews()
	{
		/*
		This view, a RelativeLayout, contains an outer LinearLayout, that will
		hold the views
		*/
		outerLayout = new LinearLayout(context);
		outerLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams outerLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		outerLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The outer column spans the full width, pinned left and centred horizontally.
		outerLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

		outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		/*
		Image
		*/
		int imageWidth = ViewUtil.dpToPx(42, context);
		// The caller image is a 42dp square, converted to pixels for this screen.
		int imageHeight = ViewUtil.dpToPx(42, context);
		imageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

		callerImage = new CircleImageView(context);


		/*

		Here lays a layout containing all content views

		 */
		
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = ViewUtil.dpToPx(10, context);
		contentLayout.setPadding(0, ViewUtil.dpToPx(10, context), 0, 0);
		callerImage.setBorderColor(Color.WHITE);
		// A 1dp border rounded up to whole pixels: at density 1.5 this is ceil(1.5) = 2px.
		callerImage.setBorderWidth(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context
				.getResources().getDisplayMetrics())) : 0);
		
		// The image is the first child of outerLayout. The business branch of updateCallerImage
		// looks up this index to put the image back in the same place.
		outerLayout.addView(callerImage, imageLayoutParams);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		detailsLayout = new LinearLayout(context);

		nameView = new TextView(context);

		/*
		 * The secondary view, for job, or address, etc
		 */
		jobView = new TextView(context);

		addressView = new TextView(context);

		/*



		Here comes Action layout

		 */
		int bmpPadding = ViewUtil.dpToPx(4, context);
		LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		actionsLp.topMargin = bmpPadding;

		actionsLayout = new LinearLayout(context);
		actionsLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		actionsLayout.setOrientation(LinearLayout.VERTICAL);
		// The weight sum of 3 is shared by buttons that each take weight 1 from getActionLp.
		actionsLayout.setWeightSum(3f);
		actionsLayout.setLayoutParams(actionsLp);


		//Icon mute
		muteButton = new SvgFontView(context, "\ue902");
		muteButton.setVisibility(GONE);
		muteButton.setSize(30);
		muteButton.setPadding(bmpPadding,bmpPadding,bmpPadding,bmpPadding);
		ViewUtil.setRippleBackground(context, muteButton, true);
		muteButton.setColor(XMLAttributes.getInstance(context).getIconColor());
		muteButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				actionListener.onMuteClicked();
			}
		});


		//Icon sms
		smsButton = new SvgFontView(context, "\ue906");
		smsButton.setVisibility(GONE);
		smsButton.setSize(30);
		smsButton.setPadding(bmpPadding,bmpPadding,bmpPadding,bmpPadding);
		ViewUtil.setRippleBackground(context, smsButton, true);
		smsButton.setColor(XMLAttributes.getInstance(context).getIconColor());
		smsButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				actionListener.onSmsClicked();
			}
		});

		//Action Layout
		LinearLayout.LayoutParams actionContainerLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		actionContainer = new LinearLayout(context);
		actionContainer.setPadding(bmpPadding,bmpPadding,bmpPadding,bmpPadding);
		actionContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		actionContainer.setLayoutParams(actionContainerLp);

		// The SMS button joins the layout only if SEND_SMS is granted when the view is built.
		// Otherwise setWicSMSVisibility only changes a view that is not in the layout, and nothing
		// appears.
		if(PermissionUtil.hasPermission(context,Manifest.permission.SEND_SMS))
		{
			actionsLayout.addView(smsButton,getActionLp());
		}
		// The column is ordered top to bottom: SMS (if added), mute, then the container for views
		// from addActionView.
		actionsLayout.addView(muteButton,getActionLp());
		actionsLayout.addView(actionContainer);
		contentLayout.addView(actionsLayout);


		outerLayout.addView(contentLayout, llp);
		addView(outerLayout, outerLp);

		// The image is chosen last because the spam branch recolours muteButton and smsButton,
		// which must already exist.
		updateCallerImage(isSpam, isBusiness, number);
	}

	/**
	 * Uses its parameters rather than the fields, so it can be called again with new values. Spam
	 * wins first. A business with no matching contact comes second. Otherwise the contact photo is
	 * shown, or the image is hidden when there is none.
	 */
	public void updateCallerImage(boolean isSpam, boolean isBusiness, String number)
	{
		Bitmap tempBmp = null;
		Contact contact = null;
		Uri contactUri = null;
		// The contact lookup needs READ_CONTACTS and a non-empty number. Without them contactUri
		// stays null, so a business caller gets the business glyph and other callers get no photo.
		if (PermissionUtil.hasPermission(context, Manifest.permission.READ_CONTACTS)
				&& number != null && !number.isEmpty())
		{
			contact = ContactApi.getInstance().findContactByNumber(context, number);
			if (contact != null)
			{
				// Appends the contact id to the Contacts content URI; both the photo stream and
				// Picasso use this URI.
				contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
			}
		}

		if (contactUri != null)
		{
			DebugLog.d(LOG_TAG, "contactUri=" + contactUri.toString());
		}
		DebugLog.d(LOG_TAG, "Image isSpam:" + isSpam + ", isBusiness:" + isBusiness);
		// Made visible first because the final branch may hide it again when no photo is found.
		callerImage.setVisibility(VISIBLE);

		if (isSpam)
		{
			SvgFontView spam = new SvgFontView(context, "\ue905");
			spam.setColor(Color.WHITE);
			spam.setSize(40);
			// Padding of 10dp rounded up to pixels. The bottom gets twice that (20dp), which lifts
			// the glyph above centre inside the circle.
			int iconPadding = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context
					.getResources().getDisplayMetrics())) : 0;
			spam.setPadding(iconPadding, iconPadding, iconPadding, iconPadding + iconPadding);
			callerImage.setImageBitmap(ViewUtil.viewToBitmap(spam));
			callerImage.setFillColor(XMLAttributes.getInstance(context).getSpamFillColor());
			callerImage.setBorderWidth(ViewUtil.dpToPx(1,context));
			muteButton.setColor(XMLAttributes.getInstance(context).getSpamIconColor());
			// Spam also switches both action buttons to the spam icon colour, and the constructor
			// colour is not restored afterwards.
			smsButton.setColor(XMLAttributes.getInstance(context).getSpamIconColor());

		} else if (isBusiness && (contactUri == null))
		{
			DebugLog.d(LOG_TAG, "Image isBusiness && contact==null");
			DebugLog.d(LOG_TAG, "getWic_bg_color=" + XMLAttributes.getInstance(context).getWicBgColor());
			businessBackground = new CircleRelativeViewgroup(context);

			businessBackground.setmDrawableRadius(getContext() != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, getContext()
					.getResources().getDisplayMetrics())) : 0);
			int logoColor = XMLAttributes.getInstance(context).getWicImageBgColor();
			int color;
			// A zero image background colour counts as unset and falls back to the card background
			// colour.
			if (logoColor == 0)
			{
				color = XMLAttributes.getInstance(context).getWicBgColor();
			} else
			{
				color = logoColor;
			}
			businessBackground.setFillColor(color);

			DebugLog.d(LOG_TAG, "WIC image bg color = " + XMLAttributes.getInstance(context).getWicImageBgColor());
			callerImage.setcXY(2);
			callerImage.setBorderColor(Color.WHITE);
			callerImage.setBorderWidth(ViewUtil.dpToPx(1,context));
			ViewUtil.setCircleBackground(callerImage, Color.BLACK, ViewUtil.dpToPx(33, context));
			callerImage.setImageBitmap(ViewUtil.viewToBitmap(getBusinessIcon()));
			callerImage.setFillColor(Color.TRANSPARENT);

			// The image is removed and added back at the same index with imageLayoutParams, so it
			// keeps its place in outerLayout while its 42dp params are applied again.
			int idx = outerLayout.indexOfChild(callerImage);
			outerLayout.removeView(callerImage);
			outerLayout.addView(callerImage, idx, imageLayoutParams);
		} else
		{
			DebugLog.d(LOG_TAG, "contactUri!=null");
			if (contactUri != null)
			{
				try
				{
					// The photo is decoded only to check that one exists; the image shown comes
					// from Picasso loading the same URI.
					InputStream photoStream = ContactsContract.Contacts
							.openContactPhotoInputStream(context.getContentResolver(), contactUri);
					try
					{
						tempBmp = BitmapFactory.decodeStream(photoStream);
					} finally
					{
						if (photoStream != null)
						{
							try
							{
								photoStream.close();
							} catch (IOException ignored)
							{
							}
						}
					}
				} catch (SQLiteException e)
				{

				}
			}
			if (tempBmp != null)
			{
				DebugLog.d(LOG_TAG, "Image bmp!=null, we have a contact image");

				// Picasso loads the image asynchronously, resized to a square of ImageSizeUtil's
				// size.
				Picasso.with(context).load(contactUri)
						.resize(ImageSizeUtil.getImageSize(context), ImageSizeUtil.getImageSize(context))
						.into(callerImage);

				callerImage.setBorderWidth(0);
				callerImage.setFillColor(XMLAttributes.getInstance(context).getWicImageBgColor());
			} else
			{
				DebugLog.d(LOG_TAG, "Image not existent on contact, using initals");
				// Hidden rather than left blank. setCallerImageAndInitial makes it visible again
				// and draws initials or a placeholder.
				callerImage.setVisibility(GONE);
			}
		}

	}

	/**
	 * Does nothing when nameView is null. On newer API levels only "..." is stripped, so an empty
	 * name sets empty text there; the unknown caller fallback for empty names applies only on
	 * older levels. A null name always falls back to the unknown caller label.
	 */
	public void setName(String name)
	{
		if (nameView != null)
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && name != null)
			{
				nameView.setText(name.replace("...", ""));
			} else
			{
				if (name != null && !name.isEmpty())
				{
					nameView.setText(name);
				} else
				{
					nameView.setText(LabelStrings.getInstance(context).unknownCaller);
				}
			}
		}
	}

	/**
	 * The text is always set, but the view is only ever made visible here, never hidden. Null,
	 * empty and the literal string "null" (in any case) leave visibility unchanged.
	 */
	public void setAddress(String address)
	{
		if (addressView != null)
		{
			addressView.setText(address);
			addressView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
			if (address != null && !address.isEmpty() && !address.equalsIgnoreCase("null"))
			{
				addressView.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Decodes the configured logo and scales it to 50x50px when a logo is enabled, then sets this
	 * view's padding. Open uses 0/4/0/4dp and closed uses 12/12/6/6dp, in left, top, right, bottom
	 * order.
	 */
	public void setLogoIvDimens(boolean isWicUnfolded)
	{
		Bitmap logoScaledBmp = null;
		DebugLog.d(LOG_TAG, "xmlAttributes.isUseLogo() " + xmlAttributes.isUseLogo());
		if (xmlAttributes.isUseLogo())
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;

			try
			{
				// If decoding returns null, createScaledBitmap throws. The catch below logs it and
				// logoScaledBmp stays null.
				Bitmap logoDecodeBmp = BitmapFactory.decodeByteArray(xmlAttributes.getLogo(), 0, xmlAttributes.getLogo().length);
				if (logoDecodeBmp == null)
				{
					DebugLog.d(LOG_TAG, "xmlAttributes.getLogo() logoDecodeBmp is null!");
				}
				logoScaledBmp = Bitmap.createScaledBitmap(logoDecodeBmp, 50, 50, true);

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (logoScaledBmp == null)
			{
				DebugLog.d(LOG_TAG, "logoScaledBmp is null");
				
			} else
			{
				DebugLog.d(LOG_TAG, "logoScaledBmp not null");
				ImageView iv = new ImageView(context);
				iv.setImageBitmap(logoScaledBmp);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
			}
		}
		DebugLog.d(LOG_TAG, "isWicUnfolded=" + isWicUnfolded);
		if (isWicUnfolded)
		{
			setPadding(ViewUtil.dpToPx(0, context), ViewUtil.dpToPx(4, context),
					ViewUtil.dpToPx(0, context), ViewUtil.dpToPx(4, context));
		} else
		{
			setPadding(ViewUtil.dpToPx(12, context), ViewUtil.dpToPx(12, context),
					ViewUtil.dpToPx(6, context), ViewUtil.dpToPx(6, context));
		}

	}

	/**
	 * A white circular glyph drawn at size 42, which matches the 42dp caller image.
	 */
	private SvgFontView getBusinessIcon()
	{
		SvgFontView view = new SvgFontView(context, "\ue923");
		view.setDrawAsCircle(true);
		view.setSize(42);
		view.setColor(Color.WHITE);
		return view;
	}

	/**
	 * Bottom-right placement with equal negative margins. The margin is -9dp rounded up toward
	 * zero, so at density 1.5 it is ceil(-13.5) = -13px.
	 */
	private ViewGroup.LayoutParams getBusinessLayoutParams()
	{
		RelativeLayout.LayoutParams lp = 
		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int bottom_right = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -9, context
				.getResources().getDisplayMetrics())) : 0;
		lp.setMargins(0, 0, bottom_right, bottom_right);
		return lp;
	}

	/**
	 * Switches between open and closed states. It reads this view's layout params, which
	 * setupLayout guarantees. Open shows the name at 16dp, bold, on one line, plus the details and
	 * image. Closed shrinks the name to 12dp and hides the job, address and image.
	 */
	public void setWicContactView(boolean isOpen)
	{
		DebugLog.d(LOG_TAG, "setWicContactView()    open = " + isOpen);

		if (isOpen)
		{
			ViewGroup.LayoutParams overallLp = getLayoutParams();
			overallLp.height = LayoutParams.WRAP_CONTENT;
			setLayoutParams(overallLp);
			nameView.setMaxLines(1);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			nameView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
			jobView.setVisibility(View.VISIBLE);
			// The address only reappears if setAddress has given it text, so an empty address
			// stays hidden.
			if (addressView.getText().toString().isEmpty() == false)
			{
				addressView.setVisibility(View.VISIBLE);
			}
			callerImage.setVisibility(View.VISIBLE);

			// Applies the open padding of 0/4/0/4dp.
			setLogoIvDimens(true);

			LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			detailsLayout.setLayoutParams(frameLp);
			
		} else
		{
			ViewGroup.LayoutParams overallLp = getLayoutParams();

			overallLp.height = LayoutParams.WRAP_CONTENT;
			setLayoutParams(overallLp);

			nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			jobView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			callerImage.setVisibility(View.GONE);

			// Applies the closed padding of 12/12/6/6dp.
			setLogoIvDimens(false);

			LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			detailsLayout.setLayoutParams(frameLp);
		}
	}

	/**
	 * Empty or blank names, and the unknown, private and hidden number labels (in any case), get a
	 * grey placeholder glyph on a white circle. Other names get initials. If the app config marks
	 * the caller as a business, the business glyph then replaces either image.
	 */
	public void setCallerImageAndInitial(String name)
	{
		callerImage.setVisibility(View.VISIBLE);
		callerImage.setBorderWidth(context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context
				.getResources().getDisplayMetrics())) : 0);
		if (!TextUtils.isEmpty(name) && TextUtils.getTrimmedLength(name) != 0
				&& !name.equalsIgnoreCase(LabelStrings.getInstance(context).unknownNumber)
				&& !name.equalsIgnoreCase(LabelStrings.getInstance(context).privateNumber) && !name.equalsIgnoreCase(LabelStrings.getInstance(context).hiddenNumber))
		{
			if (!TextUtils.isEmpty(name))
			{
				DebugLog.d(LOG_TAG, "Name NOT empty");
				// Each loop pass sets the same values: the first word, plus a "." followed by the
				// last word when there is more than one word. Trailing spaces are dropped by
				// split, but a leading space produces an empty first word.
				String[] splitstring = name.split(" ");
				String firstname = "";
				String lastname = "";
				for (int i = 0; i < splitstring.length; i++)
				{
					if (splitstring.length == 1)
					{
						firstname = splitstring[0];
						lastname = "";
					} else
					{
						firstname = splitstring[0];
						lastname = "." + splitstring[splitstring.length - 1];
					}

				}
				DebugLog.d(LOG_TAG, "Firstname: " + firstname);
				DebugLog.d(LOG_TAG, "Lastname: " + lastname);
				String s1 = "";
				String s2 = "";
			    if(TextUtils.isEmpty(firstname)){
			    	s1 = "";
			    }else{
			    	 s1 =  firstname.substring(0, 1);
			    }
				if(TextUtils.isEmpty(lastname)){
				    s2 = "";
				}else{
					// Takes the dot and the first letter of the last word, so "John Smith" becomes
					// "J" + ".S" = "J.S", and "Madonna" becomes "M". With a leading space, " Ann
					// Lee" gives "" + ".L" = ".L".
					s2 = lastname.substring(0, 2);
				}
				String nameFormatted = s1 + s2;

				// Initials drawn in a 42dp square, bold 18dp text in the icon colour, on a rounded
				// rectangle filled with the card background colour and a 33dp corner radius.
				InitialsDrawable textDrawable = InitialsDrawable.builder().beginConfig()
								.width(ViewUtil.dpToPx(42, context))
								.height(ViewUtil.dpToPx(42, context))
								.textColor(XMLAttributes.getInstance(context).getIconColor())
								.fontSize(ViewUtil.dpToPx(18, context))
								.bold().endConfig()
								.buildRoundRect(nameFormatted, XMLAttributes.getInstance(context).getWicBgColor(),
										context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, context
												.getResources().getDisplayMetrics())) : 0);

				callerImage.setImageDrawable(textDrawable);
				callerImage.setFillColor(XMLAttributes.getInstance(context).getWicBgColor());
			}
		} else
		{
			DebugLog.d(LOG_TAG, "Display unknown placeholder image");
			SvgFontView view = new SvgFontView(context, "\ue911");
			view.setColor(Color.parseColor("#A4A4A4"));
			view.setSize(80);
			int iconPadding = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context
					.getResources().getDisplayMetrics())) : 0;
			view.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

			// A white 33dp circle behind the placeholder glyph.
			ViewUtil.setCircleBackground(callerImage, Color.WHITE, ViewUtil.dpToPx(33, context));
			// If rendering the glyph to a bitmap fails, the error is ignored and the previous
			// image stays.
			try
			{
				callerImage.setImageBitmap(ViewUtil.viewToBitmap(view));
			} catch (Exception e)
			{

			}
		}
		// Read from the application config, not from the constructor's isBusiness. When it is set,
		// it replaces whatever image was chosen above.
		boolean isBusiness = CalldoradoApplication.getInstance(context).getConfig().isBusiness();

		if (isBusiness)
		{
			SvgFontView business = new SvgFontView(context, "\ue923");
			business.setSize(60);
			business.setColor(Color.WHITE);
			int iconPadding = context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context
					.getResources().getDisplayMetrics())) : 0;
			business.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

			callerImage.setImageBitmap(ViewUtil.viewToBitmap(business));
		}
	}

	public LinearLayout getOuterLl()
	{
		return outerLayout;
	}

	/**
	 * Each added view is sized to a 30dp square and appended to the action container;
	 * clearActionViews empties the container again.
	 */
	public void addActionView(View view)
	{
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewUtil.dpToPx(30, context),
				ViewUtil.dpToPx(30, context)));
		actionContainer.addView(view);
	}

	public void clearActionViews()
	{
		actionContainer.removeAllViews();
	}

	public void setWicSMSVisibility(boolean show)
	{
		// The SMS button shows only on API 23 or later, and only if SEND_SMS let buildViews add it
		// to the layout.
		if (show && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			smsButton.setVisibility(VISIBLE);
		} else
		{
			smsButton.setVisibility(GONE);
		}
	}

	public void setWicMuteButtonVisibility(boolean show)
	{
		if (show)
		{
			muteButton.setVisibility(VISIBLE);
		} else
		{
			muteButton.setVisibility(GONE);
		}
	}
	/**
	 * Each call creates a new 25dp logo ImageView from a 50px bitmap and adds it. Spam centres it
	 * with a 30dp top margin; otherwise it is pinned right with a 25dp top margin.
	 */
	public void addLogoView(boolean isSpam){
		ImageView logoImageView = new ImageView(context);

		logoImageView.setImageBitmap(ViewUtil.getLogoBitmap(context, 50));
		LayoutParams lp = new RelativeLayout.LayoutParams(ViewUtil.dpToPx(25, context),
				ViewUtil.dpToPx(25, context));
		if(isSpam){ 
			lp.setMargins(0,ViewUtil.dpToPx(30, context),0,0);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}else{ 
			lp.setMargins(0,ViewUtil.dpToPx(25, context),0,0);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		}
		removeView(logoImageView);

		addView(logoImageView, lp);
	}

	/**
	 * Returns a new params object on each call, so each button gets its own. Weight 1 is a third
	 * of the action column's weight sum of 3.
	 */
	public LinearLayout.LayoutParams getActionLp(){
		LinearLayout.LayoutParams param =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.weight = 1;
		return param;
	}
}
