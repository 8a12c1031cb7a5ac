/*
 * Builds the blocked-numbers screen entirely in code, as one vertical column. From top to bottom
 * it holds a header with a back action, a gradient search bar, a bold section heading, a thin
 * shadow strip, and a list of blocked entries read from BlockDbHandler. Text typed into the search
 * field is passed to the list adapter's filter. A clear icon inside the field appears while there
 * is text and empties the field when tapped. The adapter and the clear button are kept in fields
 * because the text watcher, created earlier in onCreate, reaches them only when the user types,
 * and by then both have been assigned.
 */
package com.calldorado.android.blocking;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.HeaderView;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.CalldoradoUtils;

import java.util.List;

public class BlockedNumberListActivity extends Activity
{
    /**
     * Assigned near the end of onCreate. The search watcher calls its filter on every edit, so it
     * must exist before any typing, and typing can only begin after onCreate has finished.
     */
    AllBlockedNumbersAdapter adapter;
    /**
     * Created after the text watcher is attached but before the field can take input. Its
     * visibility tracks whether the search text is empty.
     */
    SvgFontView clearButton;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ImageView imageViewLeft;

        // Each later section is appended to this root with addView, so the order of the addView
        // calls below is the on-screen order from top to bottom.
        final LinearLayout wrapper = new LinearLayout(this);
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setLayoutParams(llparams);


        imageViewLeft = new ImageView(this);

        // The back action finishes this activity and the secondary action is left empty.
        HeaderView header = new HeaderView(this, null,
                true,
                false,
                false,
                false,
                imageViewLeft,
                false,
                true,
                "a",
                app.callerid.LabelStrings.getInstance(this).blockedListTitle,
                new HeaderView.IconBackListener()
                {
                    @Override
                    public void onBackClicked()
                    {
                        DebugLog.d("BlockedNumberLiseActivity", "closing activity");
                        BlockedNumberListActivity.this.finish();
                    }

                    @Override
                    public void onSecondaryClicked()
                    {
                    }
                });


        // Window status bar colouring exists from Lollipop on, so older versions keep the default
        // bar. Translucency is cleared and the bar-background flag added because setStatusBarColor
        // only takes effect in that state.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0xFF000000);
        }


        // The header height is a fixed 56 dp, converted to pixels.
        header.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalldoradoUtils.dpToPx(56, this)));
        wrapper.addView(header);

        LinearLayout search = new LinearLayout(this);
        search.setOrientation(LinearLayout.HORIZONTAL);
        llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The side padding is a dp value from XMLAttributes, converted to pixels and applied to
        // both left and right.
        search.setPadding(CalldoradoUtils.dpToPx(XMLAttributes.getInstance(this).getSidePadding(), this), 0, CalldoradoUtils.dpToPx(XMLAttributes.getInstance(this).getSidePadding(), this), 0);
        search.setLayoutParams(llparams);
        search.setGravity(Gravity.CENTER_HORIZONTAL);

        ClientConfig c = CalldoradoApplication.getInstance(this).getClientConfig();
        // A left-to-right gradient runs from the client's gradient start colour to its accent
        // colour behind the whole search row.
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{c.getGradientStartColor(), c.getAccentColor()});
        search.setBackgroundDrawable(gradient);


        FrameLayout rel = new FrameLayout(this);

        // Width 0 with weight 1 lets this frame take all the row width that the search icon leaves
        // over.
        llparams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rel.setPadding(0,
                CalldoradoUtils.dpToPx(2, this),
                CalldoradoUtils.dpToPx(XMLAttributes.getInstance(this).getSidePadding(), this),
                CalldoradoUtils.dpToPx(XMLAttributes.getInstance(this).getSidePadding(), this));

        rel.setLayoutParams(llparams);
        FrameLayout.LayoutParams relParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText text = new EditText(this);

        text.setHint(LabelStrings.getInstance(this).searchHint);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        text.clearFocus();
        text.setTextColor(XMLAttributes.getInstance(this).getTextColor());

        // The field background is rebuilt on every global layout pass: a rectangle with a 1 dp
        // white border, filled with the card colour and applied through
        // CalldoradoUtils.setBackground.
        ViewTreeObserver vto = text.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);

                gd.setStroke(CalldoradoUtils.dpToPx(1,BlockedNumberListActivity.this),Color.parseColor("#FFFFFF"));
                gd.setColor(XMLAttributes.getInstance(BlockedNumberListActivity.this).getCardColor());

                CalldoradoUtils.setBackground(text, gd);
            }
        });
        text.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the field itself rather than s. An empty field hides the clear icon with
                // INVISIBLE, which keeps its space, while the initial state and the click handler
                // use GONE.
                if (TextUtils.isEmpty(text.getText()))
                {
                    clearButton.setVisibility(View.INVISIBLE);
                } else
                {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Runs after every edit, including the clear button's setText(""), so clearing the
                // field also resets the filter to an empty query.
                adapter.getFilter().filter(s);
            }
        });
        rel.addView(text, relParams);

        relParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The glyph string is drawn by SvgFontView at size 20. It sits at the right edge,
        // vertically centred and 5 dp in, overlapping the end of the text field inside the frame.
        clearButton = new SvgFontView(this, "\uE927");
        clearButton.setSize(20);
        relParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        relParams.setMargins(0, 0, CalldoradoUtils.dpToPx(5, this), 0);
        clearButton.setColor(XMLAttributes.getInstance(this).getTextColor());
        // Starts hidden because the field starts empty; the watcher shows it on the first
        // character typed.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        text.setText("");
                        // setText("") has already triggered the watcher, which set INVISIBLE; this
                        // switches the icon to GONE, matching its starting state.
                        clearButton.setVisibility(View.GONE);
                    }
                });
        rel.addView(clearButton, relParams);

        search.addView(rel);


        // A zero-sized focusable view that requests focus while the screen is built, so the search
        // field does not start with focus.
        LinearLayout focusHog = new LinearLayout(this);
        focusHog.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // This equals size=0
        focusHog.setFocusable(true);
        focusHog.setFocusableInTouchMode(true);
        search.addView(focusHog);

        focusHog.requestFocus();


        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        // The search icon gets a 7 dp bottom margin, to line up beside the frame, which has a 2 dp
        // top padding and side-padding bottom padding.
        iconParams.setMargins(0,0, 0,
                CalldoradoUtils.dpToPx(7, this));

        SvgFontView searchIcon = new SvgFontView(this, "\uE92E");
        searchIcon.setColor(c.getIconColor());
        search.addView(searchIcon, iconParams);
        wrapper.addView(search);

        String clearText = app.callerid.LabelStrings.getInstance(this).blockedListHeader;

        RelativeLayout rl = new RelativeLayout(this);
        rl.setContentDescription("Header Layout");

        TextView clearAllText = new TextView(this);
        clearAllText.setContentDescription("HeaderText");
        clearAllText.setTextSize(XMLAttributes.getInstance(this).getHeaderTextSize());
        clearAllText.setTextColor(XMLAttributes.getInstance(this).getTextColor());
        clearAllText.setTypeface(null, Typeface.BOLD);
        clearAllText.setText(clearText);
        clearAllText.setGravity(Gravity.CENTER_VERTICAL);
        // Start padding and vertical padding are dp values from XMLAttributes, converted with
        // applyDimension and rounded up by Math.ceil. For example, 7 dp at density 1.5 is 10.5 px
        // and becomes 11.
        clearAllText.setPadding((int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHeaderPaddingStart(), this.getResources().getDisplayMetrics())), 0, 0, 0);

        int vPadding = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, XMLAttributes.getInstance(this).getHeaderPaddingVertical(), this.getResources().getDisplayMetrics()));
        rl.setPadding(0, vPadding, 0, vPadding);

        RelativeLayout.LayoutParams lllparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        rl.setBackgroundColor(XMLAttributes.getInstance(this).getCardColor());
        rl.addView(clearAllText, lllparams);

        wrapper.addView(rl);


        // A 4 dp strip whose vertical gradient runs from partly transparent black at the top to
        // fully transparent, drawn directly under the heading.
        FrameLayout view = new FrameLayout(this);

        LinearLayout.LayoutParams defaultParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalldoradoUtils.dpToPx(4, this));

        int[] colors = new int[]
                {
                        Color.parseColor("#40000000"),
                        0x00000000
                };

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        view.setBackgroundDrawable(gradientDrawable);
        view.setLayoutParams(defaultParam);

        wrapper.addView(view);

        // Blocked entries are read once, when the screen is created, and handed to the adapter
        // that serves both the list and the search filter.
        BlockDbHandler db = new BlockDbHandler(BlockedNumberListActivity.this);

        List<BlockObject> blockedNumbers = db.getBlockedNumbers2();

        llparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        adapter = new AllBlockedNumbersAdapter(this, blockedNumbers);
        ListView lv = new ListView(this);
        lv.setLayoutParams(llparams);
        lv.setAdapter(adapter);
        wrapper.addView(lv);

        // The root colour is set after all sections are added; setContentView then shows the whole
        // tree.
        wrapper.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());

        setContentView(wrapper);
    }
}
