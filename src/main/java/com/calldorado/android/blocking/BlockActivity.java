/*
 * Builds a call-blocking settings screen entirely in code and keeps its controls in step with the
 * stored client configuration. Each onCreate and onResume rereads the configuration in
 * loadSettings, rebuilds the whole view tree in buildLayout, and installs it, so the rows reflect
 * changes made elsewhere. Rows are assembled by createSettingRow, which looks up each row's title,
 * icon, subtitle and trailing accessory by a layout-name string. The checkbox accessories write
 * the boolean fields and the configuration, while other rows open a chooser dialog, toggle the
 * block type or open the blocked list. updateBlockedCount refreshes the count on the list row
 * after resume and after the add dialogs close.
 */
package com.calldorado.android.blocking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.Calldorado;
import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.CalldoradoUtils;

/**
 * Holds the views of the current build in fields so click listeners and updateBlockedCount can
 * reach them; every rebuild replaces them with fresh instances.
 */
public class BlockActivity extends AppCompatActivity
{
	//view related stuff
	private LinearLayout contentLayout;
	/**
	 * Row containers are created in buildLayout before being passed to createSettingRow, so the
	 * click listeners attached afterwards land on the same view that createSettingRow pads and
	 * styles.
	 */
	private LinearLayout hiddenNumbersRow;
	private LinearLayout internationalNumbersRow;
	private LinearLayout blockNewNumberRow;
	private LinearLayout howToBlockRow;
	/**
	 * Created inside createSwitch while their rows are built; the row click listeners only call
	 * setChecked on them, and the checkbox listeners do the actual state and configuration update.
	 */
	private AppCompatCheckBox hiddenNumbersCheckBox;
	private AppCompatCheckBox internationalNumbersCheckBox;
	private LinearLayout myListRow;
	/**
	 * Trailing text of the how-to-block row, made by createBlockTypeText and rewritten when that
	 * row toggles the type.
	 */
	private TextView blockTypeText;
	/**
	 * Fixed view id given only to the title of the my-list row; updateBlockedCount finds that
	 * title by this id to write the count into it.
	 */
	private final int headerTextId = 1234;
	private LinearLayout rootLayout;


	//model related stuff
	Dialog prefixDialog, manualNumberDialog;
	/**
	 * In-memory copies of the two stored flags, loaded by loadSettings and kept current by the
	 * checkbox listeners; the row click listeners read them to decide which way to flip.
	 */
	private boolean hiddenNumbersBlocked;
	private boolean internationalNumbersBlocked;
	/**
	 * Fetched from the application instance in onCreate and again in onResume; all setting reads
	 * and writes on this screen go through it.
	 */
	private ClientConfig clientConfig;
	/**
	 * The field initialiser runs during construction, so this holds the activity itself and is
	 * what the anonymous listeners use as their context.
	 */
	Context context = this;
	private FrameLayout headerContainer;


	/**
	 * Current block mode; HangUp is the default and also the fallback for any unrecognised stored
	 * value.
	 */
	private Calldorado.BlockType blockType = Calldorado.BlockType.HangUp;


	/**
	 * Order matters: settings must be loaded before buildLayout, because checkbox states and the
	 * block-type label are read from the fields loadSettings sets, and rootLayout exists only
	 * after buildLayout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DebugLog.log("BlockActivity", "onCreate()");

		clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();

		loadSettings();
		buildLayout();
		setContentView(rootLayout);
	}


	/**
	 * Translates the stored block-type string into the enum: "HangUp" and "Mute" map directly,
	 * while null or any other string (say "Silent") falls through to HangUp. The two boolean flags
	 * are copied as stored.
	 */
	private void loadSettings()
	{
		String blockTypeString = clientConfig.getBlockType();
		if("HangUp".equals(blockTypeString))
		{
			blockType = Calldorado.BlockType.HangUp;
		}
		else if("Mute".equals(blockTypeString))
		{
			blockType = Calldorado.BlockType.Mute;
		}
		else{
			blockType = Calldorado.BlockType.HangUp;
		}

		hiddenNumbersBlocked = clientConfig.isBlockHiddenNumbers();
		internationalNumbersBlocked = clientConfig.isBlockInternationalNumbers();
	}

	/**
	 * Creates new instances of every view and row field each time it runs, so calling it again
	 * from onResume produces a complete replacement tree that setContentView then installs.
	 */
	private void buildLayout()
	{
		//there are two main parts in this layout: the header and the contents (note: always follow this order when adding them to the root layout)
		//the root layout is a linear layout with the weight of the header equal to 0.
		//the header is a FrameLayout with height WRAP_CONTENT.
		//the content is a ScrollView with weight 1. This allows it to take up the remaining screen real estate.

		rootLayout = new LinearLayout(this);

		//creating root layout and giving it match_parent layout params
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);

		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.parseColor("#f2f3f4"));


		//setting up the frame layout of height wrap_content that will contain the header

		headerContainer = new FrameLayout(this);
		// Header container styling is delegated to the shared utility; weight 0 keeps the header
		// at its wrapped height while the scroll view takes the rest.
		CalldoradoUtils.setupHeaderContainer(headerContainer);
		LinearLayout.LayoutParams headerContainerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		headerContainer.setLayoutParams(headerContainerParams);


		//building the header and adding it to the frame layout.
		View v = createHeader();
		headerContainer.addView(v);

		//adding the frame layout that contains the header to the root layout
		rootLayout.addView(headerContainer);




		//the scroll view that will contain everything else
		ScrollView contentScrollView = new ScrollView(this);
		// Height 0 with weight 1 lets the scroll view fill whatever vertical space the header
		// leaves.
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
		contentScrollView.setLayoutParams(scrollViewParams);

		//the linear layout that will act as a direct child of the scroll view and under which all the views will be added
		contentLayout = new LinearLayout(this);
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(contentLayoutParams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);


		// One params object is reused for all three section headers added below.
		LinearLayout.LayoutParams sectionLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Sections are added as pairs, a titled header strip followed by a section layout of card
		// rows; this first one holds the hidden numbers, international numbers and add-number
		// rows.
		LinearLayout firstSectionHeaderLayout = createHeaderSectionLayout(this, LabelStrings.getInstance(this).blockOptionsHeader);
		contentLayout.addView(firstSectionHeaderLayout, sectionLayoutParams);


		LinearLayout firstSectionLayout = createSectionLayout();

		//adding hidden numbers row and setting up bg related stuff
		hiddenNumbersRow = new LinearLayout(context);
		firstSectionLayout.addView(createSettingRow(hiddenNumbersRow, "hiddenNumbersLayout"));
		// Clicking anywhere on the row flips the checkbox opposite to the current flag and logs
		// the matching event; the checkbox's own listener then updates hiddenNumbersBlocked and
		// the configuration, so the flag is not written here.
		hiddenNumbersRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(hiddenNumbersBlocked)
				{
					StatsReceiver.logEventIfEnabled(context, "call_blocking_hiddennumbers_deactivated", null);
					if(hiddenNumbersCheckBox != null)
					{
						hiddenNumbersCheckBox.setChecked(false);
					}
				}
				else
				{
					StatsReceiver.logEventIfEnabled(context, "call_blocking_hiddennumbers_activated", null);
					if(hiddenNumbersCheckBox != null)
					{
						hiddenNumbersCheckBox.setChecked(true);
					}
				}
			}
		});

		//adding International Numbers row and setting up bg related stuff
		internationalNumbersRow = new LinearLayout(context);
		firstSectionLayout.addView(createSettingRow(internationalNumbersRow, "InternationalNumbersLayout"));
		// Same pattern as the hidden row: the click logs an event and flips the checkbox, whose
		// listener stores the new value.
		internationalNumbersRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DebugLog.log("BlockActivity", "internationalsLayoutListeners clicked");
				if(internationalNumbersBlocked)
				{
					StatsReceiver.logEventIfEnabled(context, "call_blocking_internationalnumbers_deactivated", null);
					if(internationalNumbersCheckBox != null)
					{
						internationalNumbersCheckBox.setChecked(false);
					}
				}
				else
				{
					StatsReceiver.logEventIfEnabled(context, "call_blocking_internationalnumbers_activated", null);
					if(internationalNumbersCheckBox != null)
					{
						internationalNumbersCheckBox.setChecked(true);
					}
				}
			}
		});

		//adding Block New Number  row and setting up bg related stuff
		blockNewNumberRow = new LinearLayout(context);
		firstSectionLayout.addView(createSettingRow(blockNewNumberRow, "blockNewNumberLayout"));

		final TextView textView = new TextView(this);
		textView.setId(CalldoradoUtils.generateViewId());

		// Opens a four-item chooser placed beside this row; the item index selects between the
		// contacts picker, the call-log picker, the prefix dialog and the manual number dialog.
		blockNewNumberRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Screen coordinates of the row; only the y value is used, to place the dialog at
				// the row's height.
				int[] location = new int[2];
				blockNewNumberRow.getLocationOnScreen(location);

				DebugLog.log("BlockActivity", "Location on screen of add manually item x = " + location[0] + ",    y = " + location[1]);

				AlertDialog.Builder builder = new AlertDialog.Builder(BlockActivity.this, R.style.SettingsNoteDialogTheme);
				// The switch below depends on this order, so indices 0 to 3 must stay aligned with
				// these entries.
				String[] entries = {"From contacts", "From call log", "Block prefix", "Enter number"};
				builder.setItems(entries, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The 'which' argument contains the index position
						// of the selected item
						Intent intent;
						switch (which)
						{
							case 0:
								StatsReceiver.logEventIfEnabled(context, "call_blocking_addmanual_contacts", null);
								DebugLog.log("BlockActivity", "User selected to add number from contacts");
								intent = new Intent(BlockActivity.this, BlockFromContactsActivity.class);
								startActivity(intent);
								break;
							case 1:
								StatsReceiver.logEventIfEnabled(context, "call_blocking_addmanual_calllog", null);
								intent = new Intent(BlockActivity.this, BlockFromCallLogActivity.class);
								startActivity(intent);
								DebugLog.log("BlockActivity", "User selected to add number from call log");
								break;
							case 2:
								StatsReceiver.logEventIfEnabled(context, "call_blocking_addmanual_prefix", null);
								DebugLog.log("BlockActivity", "User selected to block prefix");
								// Both in-place dialogs refresh the blocked count when dismissed,
								// since they may have added an entry; the picker activities are
								// covered by onResume when the user returns.
								prefixDialog = new PrefixDialog(BlockActivity.this);

								prefixDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										updateBlockedCount();
									}
								});
								// The dialog is only shown while the activity is not finishing,
								// and a touch outside it does not cancel it.
								if (prefixDialog != null && !isFinishing())
								{
									prefixDialog.setCanceledOnTouchOutside(false);
									prefixDialog.show();
								}
								break;
							case 3:
								StatsReceiver.logEventIfEnabled(context, "call_blocking_addmanual_manual", null);
								DebugLog.log("BlockActivity", "User selected to manually enter number");
								manualNumberDialog = new ManualNumberDialog(BlockActivity.this);
								manualNumberDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										updateBlockedCount();
									}
								});
								if (manualNumberDialog != null && !isFinishing())
								{
									manualNumberDialog.setCanceledOnTouchOutside(false);
									manualNumberDialog.show();
								}
								break;
						}
					}
				});
				AlertDialog dialog = builder.create();
				// Divider colour and a 1 px divider height are set on the dialog's list before it
				// is shown.
				ListView listView = dialog.getListView();
				listView.setDivider(new ColorDrawable(Color.parseColor("#C4C4C4"))); // set color
				listView.setDividerHeight(1); // set height

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				try
				{
					if (dialog.getWindow() != null)
					{
						// Anchoring to top-start makes x and y offsets from that corner: x is a
						// fixed 400 px and y is the row's screen y, so a row at y=620 puts the
						// dialog's top at offset 620.
						WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
						layoutParams.gravity = Gravity.TOP | Gravity.START;
						layoutParams.x = 400;   //x position
						layoutParams.y = location[1];   //y position
					}
				}
				catch (Exception e1)
				{
					DebugLog.log("BlockActivity", "Failed to customize manual block dialog behaviour1");
				}


				// The width is applied after show(); 220dp becomes 578 px at density 2.625 (577.5
				// rounded up), with the height wrapping the list. A failure in either
				// customisation step is only logged and leaves the default dialog.
				dialog.show();
				try
				{
					dialog.getWindow().setLayout(
							context != null
									? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, context.getResources().getDisplayMetrics()))
									: 0,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				catch (Exception e1)
				{
					DebugLog.log("BlockActivity", "Failed to customize manual block dialog behaviour2");
				}
			}
		});


		contentLayout.addView(firstSectionLayout);

		// Second section: a single row that switches between hanging up and muting blocked calls.
		LinearLayout howToBlockLayout = createSectionLayout();

		LinearLayout secondSectionHeaderLayout = createHeaderSectionLayout(this, LabelStrings.getInstance(this).howToBlockLabel);
		contentLayout.addView(secondSectionHeaderLayout, sectionLayoutParams);

		//adding How to Block row and setting up bg related stuff
		howToBlockRow = new LinearLayout(context);
		howToBlockLayout.addView(createSettingRow(howToBlockRow, "howToBlockLayout"));

		howToBlockRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggling is gated by the configuration; when not allowed, clicks do nothing.
				// Otherwise Mute and HangUp swap, the label is updated, and the enum is saved as
				// the same string loadSettings parses, so the choice survives the rebuild in
				// onResume.
				if(CalldoradoApplication.getInstance(context).getClientConfig().isBlockTypeChangeAllowed())
				{
					if(blockType == Calldorado.BlockType.HangUp && blockTypeText != null)
					{
						StatsReceiver.logEventIfEnabled(context, "call_blocking_blocktype_mute_selected", null);
						blockType = Calldorado.BlockType.Mute;
						blockTypeText.setText(describeBlockType(blockType));
						if (blockType == Calldorado.BlockType.HangUp) {
							clientConfig.setBlockType("HangUp");
						} else if (blockType == Calldorado.BlockType.Mute) {
							clientConfig.setBlockType("Mute");
						}


					}
					else if(blockType == Calldorado.BlockType.Mute && blockTypeText != null)
					{
						StatsReceiver.logEventIfEnabled(context, "call_blocking_blocktype_hangup_selected", null);
						blockType = Calldorado.BlockType.HangUp;
						blockTypeText.setText(describeBlockType(blockType));
						if (blockType == Calldorado.BlockType.HangUp) {
							clientConfig.setBlockType("HangUp");
						} else if (blockType == Calldorado.BlockType.Mute) {
							clientConfig.setBlockType("Mute");
						}

					}
				}

			}
		});

		contentLayout.addView(howToBlockLayout);


		// Third section: a single row leading to the list of blocked numbers.
		LinearLayout myListLayout = createSectionLayout();

		LinearLayout thirdSectionHeaderLayout = createHeaderSectionLayout(this, LabelStrings.getInstance(this).myListLabel);
		contentLayout.addView(thirdSectionHeaderLayout, sectionLayoutParams);

		//adding My List row and setting up bg related stuff
		myListRow = new LinearLayout(context);
		myListLayout.addView(createSettingRow(myListRow, "myListLayout"));
		// Opens the blocked list; on return onResume rebuilds the screen and recounts the entries.
		myListRow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StatsReceiver.logEventIfEnabled(context, "call_blocking_mylist_shown", null);
				Intent intent = new Intent(BlockActivity.this, BlockedNumberListActivity.class);
				startActivity(intent);
			}
		});
		contentLayout.addView(myListLayout);

		// The content layout is the scroll view's single child, attached after all sections, so
		// rootLayout receives the header first and the scroll view second.
		contentScrollView.addView(contentLayout);

		//adding content scroll view to the root layout
		rootLayout.addView(contentScrollView);

	}

	/**
	 * Builds the header with the call-blocking title; its back action finishes the activity and
	 * the secondary action does nothing. On Lollipop and later it also clears translucent status
	 * and paints the status bar black, and these window changes repeat on every rebuild.
	 */
	private View createHeader()
	{
		ImageView iconView = new ImageView(this);

		HeaderView headerView = new HeaderView(this, null, true, false, false, false, iconView, false, true, "a", LabelStrings.getInstance(context).callBlockingTitle, new HeaderView.IconBackListener()
		{
			@Override
			public void onBackClicked() {
				BlockActivity.this.finish();
			}

			@Override
			public void onSecondaryClicked() {

			}
		});

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.BLACK);
		}

		// Fixed 56dp header height, converted to pixels by the shared utility.
		int headerHeight = CalldoradoUtils.dpToPx(56, this);
		headerView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight));

		return headerView;
	}

	/**
	 * Vertical container for one section's rows, coloured by the shared section background
	 * attribute and padded 8dp sideways and 4dp vertically; at density 1.5 that is 12 px and 6 px.
	 */
	private LinearLayout createSectionLayout()
	{
		LinearLayout sectionLayout = new LinearLayout(this);
		LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sectionLayout.setOrientation(LinearLayout.VERTICAL);

		sectionLayout.setLayoutParams(sectionParams);
		sectionLayout.setBackgroundColor(XMLAttributes.getInstance(this).getSectionBackgroundColor());
		sectionLayout.setPadding(
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())),
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())),
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics())),
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()))
		);
		return sectionLayout;
	}

	/**
	 * Stacks a 1dp top shadow, the bold black section title on white, and a 4dp bottom shadow. The
	 * title is indented by the configured horizontal margin and gets the configured vertical
	 * margin above and below, each converted from dp and rounded up. The context parameter
	 * supplies the views, while the margin lookups use the activity.
	 */
	private LinearLayout createHeaderSectionLayout(Context context, String headerText)
	{
		LinearLayout rootHeaderSectionLayout = new LinearLayout(context);
		rootHeaderSectionLayout.setOrientation(LinearLayout.VERTICAL);
		rootHeaderSectionLayout.setContentDescription("Header Layout");
		rootHeaderSectionLayout.addView(createTopShadow());

		//the text view that will show the header string
		TextView headerTextView = new TextView(context);
		headerTextView.setContentDescription("HeaderText");
		headerTextView.setTextSize(XMLAttributes.getInstance(context).getPrimaryTextSize());
		headerTextView.setTextColor(Color.parseColor("#000000"));
		headerTextView.setTypeface(null, Typeface.BOLD);
		headerTextView.setText(headerText);
		headerTextView.setGravity(Gravity.CENTER_VERTICAL);
		headerTextView.setPadding(
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						XMLAttributes.getInstance(this).getHorizontalMargin(), context.getResources().getDisplayMetrics())),
				0, 0, 0
		);

		//adding layout params to the header text view and adding it to the main frame layout
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		headerParams.setMargins(
				0,
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						XMLAttributes.getInstance(this).getVerticalMargin(), context.getResources().getDisplayMetrics())),
				0,
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						XMLAttributes.getInstance(this).getVerticalMargin(), context.getResources().getDisplayMetrics()))
		);
		rootHeaderSectionLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		rootHeaderSectionLayout.addView(headerTextView, headerParams);

		rootHeaderSectionLayout.addView(createBottomShadow());
		return rootHeaderSectionLayout;
	}

	/**
	 * A 1dp strip fading from fully transparent at the top to black at alpha 0x40 (about 25%) at
	 * the bottom, so it darkens toward the title below it.
	 */
	private FrameLayout createTopShadow()
	{
		FrameLayout topShadowLayout = new FrameLayout(this);
		LinearLayout.LayoutParams shadowLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				CalldoradoUtils.dpToPx(1, this));

		int[] gradientColors = new int[]{
				0x00000000,
				Color.parseColor("#40000000")
		};

		GradientDrawable topShadowGradiant = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

		topShadowLayout.setBackgroundDrawable(topShadowGradiant);
		topShadowLayout.setLayoutParams(shadowLayoutParams);
		return topShadowLayout;
	}

	/**
	 * Mirror of the top shadow but 4dp tall: it starts at 0x40-alpha black under the title and
	 * fades to transparent.
	 */
	private FrameLayout createBottomShadow()
	{
		FrameLayout bottomShadowLayout = new FrameLayout(this);
		LinearLayout.LayoutParams shadowLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				CalldoradoUtils.dpToPx(4, this));

		int[] gradientColors = new int[]{
				Color.parseColor("#40000000"),
				0x00000000
		};

		GradientDrawable bottomShadowGradiant = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

		bottomShadowLayout.setBackgroundDrawable(bottomShadowGradiant);
		bottomShadowLayout.setLayoutParams(shadowLayoutParams);
		return bottomShadowLayout;
	}



	/**
	 * Builds one card-wrapped row inside the caller's layoutForRow and returns the card for the
	 * caller to add to a section. The layout-name key drives the title, icon, subtitle and
	 * accessory lookups, so a new row needs a case in each lookup method; an unknown key yields
	 * empty text, an empty icon and no accessory. The row is laid out horizontally as icon, a
	 * weighted text column, then the optional accessory.
	 */
	private FrameLayout createSettingRow(LinearLayout layoutForRow, String layoutName)
	{
		DebugLog.log("BlockActivity", "Adding layout: " + layoutName);

		String title = getRowTitle(layoutName);
		String iconName = getRowIcon(layoutName);
		String subtitle = getRowSubtitle(layoutName);


		CardView cardView = createCardView(context);
		FrameLayout.LayoutParams cardViewParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		FrameLayout rootRowLayout = new FrameLayout(context);
		rootRowLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

		layoutForRow.setOrientation(LinearLayout.HORIZONTAL);

		// Top and bottom padding use the configured vertical margin in dp, rounded up to whole
		// pixels; 4.2dp at density 2 gives 8.4, so 9 px.
		layoutForRow.setPadding(0,
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						XMLAttributes.getInstance(this).getVerticalMargin(), getResources().getDisplayMetrics())),
				0,
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						XMLAttributes.getInstance(this).getVerticalMargin(), getResources().getDisplayMetrics()))
		);
		layoutForRow.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutForRow.setLayoutParams(rowLayoutParams);

		FrameLayout iconView = createIconView(context, iconName);
		layoutForRow.addView(iconView);

		LinearLayout textLayout = new LinearLayout(context);
		// Width 0 with weight 1 makes the text column absorb the space between icon and accessory,
		// pushing the accessory to the right edge.
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		textLayout.setLayoutParams(textLayoutParams);
		textLayout.setOrientation(LinearLayout.VERTICAL);


		//adding first text view
		TextView titleTextView = new TextView(context);
		// Only the my-list title gets the fixed id, which ties it to updateBlockedCount.
		if (layoutName.equals("myListLayout"))
		{
			titleTextView.setId(headerTextId);
		}
		titleTextView.setText(title);
		titleTextView.setTextColor(Color.parseColor("#000000"));

		// Title size is fixed at 16dp, unlike the subtitle, which uses the configured secondary
		// size in sp.
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleTextView.setTypeface(null, Typeface.BOLD);

		RelativeLayout.LayoutParams titleTextViewParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleTextViewParams.rightMargin = context != null
				? (int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getHorizontalMargin(), context.getResources().getDisplayMetrics()))
				: 0;
		titleTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleTextViewParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
		textLayout.addView(titleTextView, titleTextViewParams);

		// Only the hidden and international rows have subtitles; the others return an empty string
		// and get no second line.
		if (subtitle != null && !subtitle.isEmpty())
		{
			TextView subtitleTextView = new TextView(context);
			subtitleTextView.setText(subtitle);
			subtitleTextView.setTextColor(Color.parseColor("#000000"));
			subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, XMLAttributes.getInstance(context).getSecondaryTextSize());

			RelativeLayout.LayoutParams subTextViewParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			subTextViewParams.rightMargin = context != null
					? (int) Math.ceil(
					TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(context).getHorizontalMargin(), context.getResources().getDisplayMetrics()))
					: 0;
			subTextViewParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
			subTextViewParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
			textLayout.addView(subtitleTextView, subTextViewParams);
		}


		layoutForRow.addView(textLayout);

		// Weight 0 keeps the accessory at its natural width; it gets the configured margins on all
		// four sides.
		LinearLayout.LayoutParams accessoryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

		accessoryParams.setMargins(
				(int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalMargin(), getResources().getDisplayMetrics())),
				(int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalMargin(), getResources().getDisplayMetrics())),
				(int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalMargin(), getResources().getDisplayMetrics())),
				(int) Math.ceil(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getVerticalMargin(), getResources().getDisplayMetrics()))
		);


		// Null for the list, add-number and unknown rows, in which case nothing is added after the
		// text column.
		View accessory = createRowAccessory(layoutName);
		if (accessory != null)
		{
			layoutForRow.addView(accessory, accessoryParams);
		}
		// Lollipop and later get a selectable background tinted grey; earlier versions use a
		// selector built from a light grey and a pressed colour derived from black.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				int color = Color.parseColor("#8A8A8A");

				layoutForRow.setBackground(CalldoradoUtils.createSelectableBackground(getApplicationContext(), layoutForRow, color, true));
			}
		}
		else
		{
			String rgbFirst = "#D4D4D4";
			Drawable selectorDrawable = CalldoradoUtils.createSelectorDrawable(rgbFirst, CalldoradoUtils.createPressedColor(Color.parseColor("#000000")));
			layoutForRow.setBackgroundDrawable(selectorDrawable);
		}
		// Nesting is card, then white frame, then row, so the row's selectable background draws on
		// white inside the card.
		rootRowLayout.addView(layoutForRow);
		cardView.addView(rootRowLayout);
		return cardView;
	}

	/**
	 * Renders the glyph string through SvgFontView inside a 30dp square container whose rounded
	 * gradient has two equal colours, giving a flat light-grey tile. The glyph gets 11dp padding
	 * and size 25, and the outer frame has 6dp side margins and is centred in the row. Being
	 * static, it relies only on the passed context.
	 */
	private static FrameLayout createIconView(Context context, String iconResource)
	{
		DebugLog.log("BlockActivity", "setIconLargeCenterSmall()     iconResource = " + iconResource);
		LinearLayout.LayoutParams   iconLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.gravity = Gravity.CENTER;

		iconLayoutParams.setMargins(CalldoradoUtils.dpToPx(6, context), 0,
				CalldoradoUtils.dpToPx(6, context), 0);


		FrameLayout iconLayout = new FrameLayout(context);
		iconLayout.setLayoutParams(iconLayoutParams);

		LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int padding = CalldoradoUtils.dpToPx(11, context);

		// A null context gives a zero-sized container, as the ternaries fall back to 0.
		int iconCenterHeight = context != null
				? (int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()))
				: 0;
		int iconCenterWidth = context != null
				? (int) Math.ceil(
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()))
				: 0;
		FrameLayout.LayoutParams iconViewParams = new FrameLayout.LayoutParams(iconCenterWidth, iconCenterHeight);
		SvgFontView iconView = new SvgFontView(context, iconResource);

		iconView.setTextColor(Color.parseColor("#000000"));
		iconView.setSize(25);
		iconView.setPadding(padding, padding, padding, padding);
		iconView.setGravity(Gravity.CENTER);
		CalldoradoUtils.applyStyle(context, iconView, true);
		GradientDrawable gradientDrawable = createGradientDrawable(CalldoradoUtils.dpToPx(50, context), "#f2f3f4", "#f2f3f4");

		RelativeLayout iconContainer = new RelativeLayout(context);

		iconViewParams.gravity = Gravity.CENTER;
		iconContainer.setLayoutParams(iconViewParams);
		iconContainer.setBackgroundDrawable(gradientDrawable);
		iconContainer.addView(iconView);
		iconLayout.addView(iconContainer, frameLayoutParams);


		return iconLayout;
	}

	/**
	 * The eight-value radii array holds x and y radii for each of the four corners, all set to the
	 * same value, so every corner rounds equally. With identical from and to colours the diagonal
	 * gradient shows as one colour.
	 */
	private static GradientDrawable createGradientDrawable(int cornerRadius, String fromColor, String toColor)
	{
		GradientDrawable newGradient = new GradientDrawable(
				GradientDrawable.Orientation.TL_BR,
				new int[]{Color.parseColor(fromColor), Color.parseColor(toColor)});
		newGradient.setCornerRadii(new float[]{cornerRadius,
				cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius});

		return newGradient;
	}

	/**
	 * Card with 4dp top and bottom margins, centred, and a 2dp corner radius and elevation, each
	 * converted to pixels and rounded up.
	 */
	private CardView createCardView(Context context)
	{
		CardView cardView = new CardView(context);
		LinearLayout.LayoutParams cardViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		cardViewParams.setMargins(0,
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						4, getResources().getDisplayMetrics())),
				0,
				(int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						4, getResources().getDisplayMetrics()))
		);
		cardViewParams.gravity = Gravity.CENTER;

		cardView.setLayoutParams(cardViewParams);
		DebugLog.log("BlockActivity", "cardRadius px = " + CalldoradoUtils.dpToPx(R.dimen.card_view_radius, context) +
				",       cardElevation = " + CalldoradoUtils.dpToPx(R.dimen.card_view_elevation, context));

		cardView.setRadius((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2, getResources().getDisplayMetrics()))
		);
		cardView.setCardElevation((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2, getResources().getDisplayMetrics()))
		);
		return cardView;
	}

	/**
	 * Creates the label and stores it in the field so the how-to-block click listener can rewrite
	 * it; its text comes from the current blockType, so loadSettings must run first.
	 */
	private View createBlockTypeText()
	{
		blockTypeText = new TextView(context);
		blockTypeText.setText(describeBlockType(blockType));
		blockTypeText.setTextColor(Color.parseColor("#000000"));
		// This text scales with the user's font-size setting.
		blockTypeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, XMLAttributes.getInstance(context).getPrimaryTextSize());
		return blockTypeText;
	}

	/**
	 * Maps the enum to its display text; any other constant yields an empty label.
	 */
	private static String describeBlockType(Calldorado.BlockType block)
	{
		switch(block)
		{
			case HangUp:
				return "Hang up";
			case Mute:
				return "Mute call";
			default:
				return "";
		}
	}



	/**
	 * Builds the checkbox for the hidden or international row and returns null for any other name.
	 * Each box starts from the loaded flag, and its listener writes both the flag field and the
	 * configuration, the single place these two settings are persisted. Both tint states end up
	 * with the accent colour, as both colour values come from the same getter.
	 */
	private View createSwitch(String layoutName)
	{
		AppCompatCheckBox blockSwitch = null;

		DebugLog.log("BlockActivity", "getSwitch()   layoutName = " + layoutName);

		int accentColor = CalldoradoApplication.getInstance(this.context).getClientConfig().getAccentColor();
		int selectableColor = CalldoradoApplication.getInstance(this.context).getClientConfig().getAccentColor();
		// The first state set matches unchecked through the negated attribute and the second
		// matches checked, each paired with the colour at the same index.
		ColorStateList colorStateList = new ColorStateList(
				new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}},
				new int[]{selectableColor, accentColor});




		if("hiddenNumbersLayout".equals(layoutName))
		{
			hiddenNumbersCheckBox  = new AppCompatCheckBox(this);
			// setChecked runs before the listener is attached, so the initial state does not
			// trigger a configuration write.
			hiddenNumbersCheckBox.setChecked(hiddenNumbersBlocked);


			CompoundButtonCompat.setButtonTintList(hiddenNumbersCheckBox,colorStateList);

			hiddenNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					DebugLog.log("BlockActivity", "hiddenOnCheckedChange     checked = " + b);
					hiddenNumbersBlocked = b;
					clientConfig.setBlockHiddenNumbers(hiddenNumbersBlocked);
				}
			});

			LinearLayout.LayoutParams hiddenCheckBoxParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			hiddenCheckBoxParams.leftMargin =
					context != null
							? (int) Math.ceil(
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalMargin(), context.getResources().getDisplayMetrics()))
							: 0;
			hiddenCheckBoxParams.weight = 0;
			hiddenCheckBoxParams.gravity = Gravity.CENTER_VERTICAL;

			hiddenNumbersCheckBox.setLayoutParams(hiddenCheckBoxParams);

			blockSwitch = hiddenNumbersCheckBox;
		}
		else if("InternationalNumbersLayout".equals(layoutName))
		{
			internationalNumbersCheckBox = new AppCompatCheckBox(this);
			internationalNumbersCheckBox.setChecked(internationalNumbersBlocked);

			CompoundButtonCompat.setButtonTintList(internationalNumbersCheckBox, colorStateList);

			internationalNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					DebugLog.log("BlockActivity", "internationalsOnCheckedChange     checked = " + b);
					internationalNumbersBlocked = b;
					clientConfig.setBlockInternationalNumbers(internationalNumbersBlocked);
				}
			});

			LinearLayout.LayoutParams intNbrCheckboxparams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			intNbrCheckboxparams.leftMargin =
					context != null
							? (int) Math.ceil(
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHorizontalMargin(), context.getResources().getDisplayMetrics()))
							: 0;

			intNbrCheckboxparams.weight = 0;
			intNbrCheckboxparams.gravity = Gravity.CENTER_VERTICAL;

			internationalNumbersCheckBox.setLayoutParams(intNbrCheckboxparams);

			blockSwitch = internationalNumbersCheckBox;
		}

		return blockSwitch;
	}

	/**
	 * Picks the trailing view per row: checkboxes for the two flag rows, the block-type text for
	 * the how-to-block row, and nothing for the list, add-number or unknown rows.
	 */
	private View createRowAccessory(String layoutName)
	{
		switch (layoutName)
		{
			case "hiddenNumbersLayout":
				return createSwitch(layoutName);

			case "InternationalNumbersLayout":
				return createSwitch(layoutName);

			case "myListLayout":
				return null;

			case "blockNewNumberLayout":
				return null;

			case "howToBlockLayout":
				return createBlockTypeText();

			default:
				return null;
		}
	}

	/**
	 * Row titles come from the shared label strings; the my-list title is later overwritten by
	 * updateBlockedCount.
	 */
	private String getRowTitle(String layoutName)
	{
		switch (layoutName)
		{
			case "hiddenNumbersLayout":
				return LabelStrings.getInstance(this).hiddenNumbersLabel;

			case "InternationalNumbersLayout":
				return LabelStrings.getInstance(this).internationalNumbersLabel;

			case "myListLayout":
				return LabelStrings.getInstance(this).myListLabel;

			case "blockNewNumberLayout":
				return LabelStrings.getInstance(this).blockNewNumberLabel;

			case "howToBlockLayout":
				return LabelStrings.getInstance(this).howToBlockLabel;

			default:
				return "";
		}
	}

	/**
	 * Returns the glyph string SvgFontView draws for each row key; unknown keys get an empty
	 * string.
	 */
	private static String getRowIcon(String layoutName)
	{
		switch (layoutName)
		{
			case "hiddenNumbersLayout":
				return "\ue938";

			case "InternationalNumbersLayout":
				return "\ue937";

			case "myListLayout":
				return "\ue936";

			case "blockNewNumberLayout":
				return "\ue935";

			case "howToBlockLayout":
				return "\ue939";

			default:
				return "";
		}
	}

	private String getRowSubtitle(String layoutName)
	{
		switch (layoutName)
		{
			case "hiddenNumbersLayout":
				return LabelStrings.getInstance(this).hiddenNumbersDescription;

			case "InternationalNumbersLayout":
				return LabelStrings.getInstance(this).internationalNumbersDescription;

			case "myListLayout":
				return "";

			case "blockNewNumberLayout":
				return "";

			case "howToBlockLayout":
				return "";

			default:
				return "";
		}
	}

	/**
	 * Opens a database handler on each call and counts the blocked entries, appending the count in
	 * parentheses: with 3 entries the result is the my-list label followed by "(3)".
	 */
	private String getBlockedCountLabel()
	{
		BlockDbHandler blockDbHandler = new BlockDbHandler(context);
		return LabelStrings.getInstance(context).myListLabel + "(" + blockDbHandler.getBlockedNumbers2().size() +  ")";
	}

	/**
	 * Rereads the configuration, rebuilds the entire screen and refreshes the count, which is how
	 * changes made in the contact, call-log and list activities appear on return. On first launch
	 * the layout built in onCreate is replaced here straight away.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		clientConfig = CalldoradoApplication.getInstance(this).getClientConfig();
		loadSettings();
		buildLayout();
		setContentView(rootLayout);
		updateBlockedCount();
	}

	/**
	 * Finds the my-list title by its fixed id and replaces its text with the counted label; does
	 * nothing before buildLayout has created rootLayout.
	 */
	protected final void updateBlockedCount()
	{
		if (rootLayout != null)
		{
			TextView blockedCountTv = (TextView) rootLayout.findViewById(headerTextId);

			String title = getBlockedCountLabel();

			Spannable wordToSpan = new SpannableString(title);
			// The last three characters are drawn at 80% size; for a single-digit count such as 7
			// they are exactly "(7)".
			wordToSpan.setSpan(new RelativeSizeSpan(0.80f), title.length() - 3, title.length(), 0); // set size
			blockedCountTv.setText(wordToSpan);

		}
	}
}
