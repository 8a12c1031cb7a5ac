/*
 * Shows a searchable country picker in a dialog and reports the country the user taps. The
 * constructor loads the country list, and onCreate builds the header, a search row and a
 * RecyclerView backed by CountryAdapter, sorting that list first. Each edit in the search field
 * runs the adapter's Filter, which matches on name or dialing-code prefix and swaps the list the
 * adapter shows. A tapped row goes through CountryPickerListener to the caller's
 * CountrySelectedCallback, and then the dialog dismisses itself. The text watcher, the filter and
 * the clear button all set the clear button's visibility.
 */
package com.calldorado.android.blocking;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.calldorado.util.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Views are built in code, not inflated, so every field below except countries and callback is
 * null until onCreate has run.
 */
public class BlockSelectCountryDialog extends Dialog {
    private RecyclerView countryList;
    private LinearLayout searchRow;
    /**
     * Created in onCreate; the search text watcher calls its filter, so text changes only work
     * after onCreate.
     */
    CountryAdapter adapter;
    EditText searchInput;
    /**
     * Its visibility is set in three places: the text watcher, the adapter's filter and its own
     * click handler.
     */
    SvgFontView clearButton;
    Context context;
    CountrySelectedCallback callback;
    /**
     * Raw list taken from CalldoradoUtils.getCountries; onCreate sorts it in place and hands it to
     * the adapter as the unfiltered source.
     */
    private List countries;

    /**
     * Binds the currently filtered countries to rows and gives a Filter that replaces
     * filteredCountries and then redraws.
     */
    class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryHolder> implements Filterable {
        /**
         * Holds the rows on screen; getItemCount and onBindViewHolder both read it, so positions
         * always refer to the latest filter result.
         */
        private List<Country> filteredCountries = null;
        private Context context;
        /**
         * Unfiltered source for every filter pass; it is read here and not changed.
         */
        private List<Country> allCountries;
        private CountryPickerListener listener;

        /**
         * Row holder whose flagView and nameView are filled by buildLayout and then written by
         * onBindViewHolder.
         */
        public class CountryHolder extends RecyclerView.ViewHolder {
            private TextView flagView;
            private TextView nameView;

            public CountryHolder(View view) {
                super(view);
                buildLayout();
                FrameLayout frameLayout = (FrameLayout) view;
                // The item background comes from XMLAttributes; setting clickable and focusable
                // lets the whole row take the click listener set in onBindViewHolder.
                frameLayout.setBackgroundColor(XMLAttributes.getInstance(CountryAdapter.this.context).getItemBackgroundColor());
                frameLayout.setClickable(true);
                frameLayout.setFocusable(true);
                // buildLayout reassigns flagView and nameView on each call, so the fields point at
                // the views of this last call, which is the layout actually attached.
                frameLayout.addView(buildLayout());
            }

            /**
             * Builds a vertical block: a horizontal row with the flag and name, then a full-width
             * divider line under it.
             */
            private LinearLayout buildLayout() {
                LinearLayout linearLayout = new LinearLayout(CountryAdapter.this.context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(layoutParams);
                LinearLayout linearLayout2 = new LinearLayout(CountryAdapter.this.context);
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                // The same XMLAttributes item padding, converted from dp, is applied to all four
                // sides.
                linearLayout2.setPadding(CalldoradoUtils.dpToPx(XMLAttributes.getInstance(CountryAdapter.this.context).getItemPadding(), CountryAdapter.this.context), CalldoradoUtils.dpToPx(XMLAttributes.getInstance(CountryAdapter.this.context).getItemPadding(), CountryAdapter.this.context), CalldoradoUtils.dpToPx(XMLAttributes.getInstance(CountryAdapter.this.context).getItemPadding(), CountryAdapter.this.context), CalldoradoUtils.dpToPx(XMLAttributes.getInstance(CountryAdapter.this.context).getItemPadding(), CountryAdapter.this.context));
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams2.gravity = Gravity.CENTER_VERTICAL;
                linearLayout2.setLayoutParams(layoutParams2);
                this.flagView = new TextView(CountryAdapter.this.context);
                this.flagView.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The flag view is only attached on API 23 and up, matching onBindViewHolder,
                // which only sets flag text on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    linearLayout2.addView(this.flagView, layoutParams3);
                }
                this.nameView = new TextView(CountryAdapter.this.context);
                // Zero width with weight 1 makes the name take all width the flag leaves free.
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                // With a flag in front, the name needs padding on both sides; without one, only
                // trailing padding is kept so the text starts at the row edge.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.nameView.setPadding(CalldoradoUtils.dpToPx(10, CountryAdapter.this.context), 0, CalldoradoUtils.dpToPx(10, CountryAdapter.this.context), 0);
                } else {
                    this.nameView.setPadding(0, 0, CalldoradoUtils.dpToPx(10, CountryAdapter.this.context), 0);
                }
                this.nameView.setGravity(Gravity.CENTER_VERTICAL);
                this.nameView.setTextColor(XMLAttributes.getInstance(CountryAdapter.this.context).getTextColor());
                // The dp-to-pixel result is used as a text size and capped at 20; for example, at
                // density 3 it gives 24, which becomes 20, and at density 2 it gives 16, which
                // stays.
                int textSize = CalldoradoUtils.dpToPx(8, CountryAdapter.this.context);
                if (textSize >= 20) {
                    textSize = 20;
                }
                this.nameView.setTextSize(textSize);
                this.nameView.setSingleLine(true);
                linearLayout2.addView(this.nameView, layoutParams4);
                linearLayout.addView(linearLayout2);
                // A plain TextView acts as the divider, painted with the dialog background color.
                View divider = new TextView(CountryAdapter.this.context);
                divider.setBackgroundColor(XMLAttributes.getInstance(CountryAdapter.this.context).getBackgroundColor());
                Context context = CountryAdapter.this.context;
                // One dp high divider line, rounded up to whole pixels
                divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context != null ? (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics())) : 0));
                linearLayout.addView(divider);
                return linearLayout;
            }
        }

        /**
         * allCountries and filteredCountries start as the same list reference, so before any
         * filter runs the adapter shows the list exactly as passed in.
         */
        protected CountryAdapter(Context context, List<Country> list, CountryPickerListener countryPickerListener) {
            DebugLog.log("CountryAdapter", "CountryAdapter()");
            this.context = context;
            this.allCountries = list;
            this.filteredCountries = list;
            this.listener = countryPickerListener;
        }

        @Override
        public CountryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            DebugLog.log("CountryAdapter", "onCreateViewHolder()");
            // The root must be a FrameLayout, because CountryHolder's constructor casts the item
            // view to FrameLayout.
            View frameLayout = new FrameLayout(this.context);
            frameLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new CountryHolder(frameLayout);
        }

        @Override
        public void onBindViewHolder(CountryHolder countryHolder, int i) {
            final Country country = this.filteredCountries.get(i);
            DebugLog.log("CountryAdapter", "onBindViewHolder()");
            // An empty or null dial code shows only the name; otherwise, for example, name
            // "Denmark" with dial code "45" shows "Denmark (+45)".
            if (country.dialCode == null || country.dialCode.equals("")) {
                countryHolder.nameView.setText(country.name);
            } else {
                countryHolder.nameView.setText(country.name + " (+" + country.dialCode + ")");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // The code is upper-cased because toFlagEmoji offsets from 'A'. Any exception,
                    // such as an ISO code shorter than two characters, is logged and the row is
                    // still bound without a new flag.
                    CharSequence toFlagEmoji = toFlagEmoji(country.isoCode.toUpperCase());
                    // The flag's size is set from a 14 dp pixel value, independent of the name's
                    // capped size.
                    countryHolder.flagView.setTextSize(CalldoradoUtils.dpToPx(14, this.context));
                    countryHolder.flagView.setText(toFlagEmoji);
                } catch (Exception e) {
                    DebugLog.log("CountryAdapter", "Failed to show emoji flag for country: " + country.name);
                }
            }
            // The listener is reset on every bind so a recycled row reports the country now bound
            // to it, not the one it showed before.
            countryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    DebugLog.log("CountryAdapter", "User selected country - name = " + country.name);
                    CountryAdapter.this.listener.onCountryPicked(country);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.filteredCountries.size();
        }

        // Turns a two-letter country code into a flag emoji made of regional indicator symbols
        private String toFlagEmoji(String str) {
            // Each letter's offset from 'A' is added to the first regional indicator code point;
            // for example "DK" gives 68-65+127462 = 127465 and 75-65+127462 = 127472. Characters
            // outside A–Z give code points that are not indicators.
            int codePointAt = (Character.codePointAt(str, 0) - 65) + 127462;
            int codePointAt2 = (Character.codePointAt(str, 1) - 65) + 127462;
            return new StringBuilder().append(new String(Character.toChars(codePointAt))).append(new String(Character.toChars(codePointAt2))).toString();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is returned on each call. Android's Filter runs performFiltering off
            // the UI thread and then publishResults on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String str = "CountryAdapter";
                    StringBuilder stringBuilder = new StringBuilder("performFiltering()    constraint = ");
                    stringBuilder.append(charSequence);
                    DebugLog.log(str, stringBuilder.toString());
                    // Only a non-empty constraint shows the clear button and has leading
                    // characters stripped; an empty one goes straight to matching.
                    if (!(charSequence == null || charSequence.length() == 0)) {
                        BlockSelectCountryDialog.this.clearButton.setVisibility(View.VISIBLE);
                        // Strip any leading '+' and '0' characters so dialing codes match
                        boolean stripping = true;
                        // Trace: "+0045" becomes "0045", then "045", then "45". A lone "+" or "0"
                        // becomes "", and since every string starts with "", that matches all
                        // countries.
                        while (stripping) {
                            if (charSequence.charAt(0) == '+' || charSequence.charAt(0) == '0') {
                                if (charSequence.length() > 1) {
                                    charSequence = charSequence.subSequence(1, charSequence.length());
                                    continue;
                                }
                                charSequence = "";
                            }
                            stripping = false;
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    int size = CountryAdapter.this.allCountries.size();
                    List<Country> arrayList = new ArrayList<>(size);
                    // A null constraint leaves values null, and publishResults then falls back to
                    // the full list.
                    if (charSequence != null) {
                        for (int i = 0; i < size; i++) {
                            Country country = CountryAdapter.this.allCountries.get(i);
                            // The name and the query are both lowercased with Locale.ENGLISH, so
                            // matching ignores case the same way under any device locale; for
                            // example "den" matches "Denmark", and "4" matches dial codes "45" and
                            // "44".
                            if (country.name.toLowerCase(Locale.ENGLISH).startsWith(charSequence.toString().toLowerCase(Locale.ENGLISH)) || country.dialCode.startsWith(charSequence.toString().toLowerCase(Locale.ENGLISH))) {
                                arrayList.add(country);
                            }
                        }
                        filterResults.values = arrayList;
                        filterResults.count = arrayList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Non-null results replace the shown list; null results restore allCountries.
                    CountryAdapter.this.filteredCountries = filterResults.values != null ? (ArrayList) filterResults.values : CountryAdapter.this.allCountries;
                    // The whole list is redrawn, since the new result can differ from the old one
                    // anywhere.
                    CountryAdapter.this.notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Internal link from the adapter to the dialog; the dialog's implementation forwards the pick
     * to CountrySelectedCallback.
     */
    public interface CountryPickerListener {
        void onCountryPicked(Country country);
    }

    /**
     * Implemented by the code that opens the dialog to receive the chosen country.
     */
    public interface CountrySelectedCallback {
        void onCountrySelected(Country country);
    }

    /**
     * Countries are loaded here, before onCreate, which sorts this same list and hands it to the
     * adapter.
     */
    protected BlockSelectCountryDialog(Context context, CountrySelectedCallback countrySelectedCallback) {
        super(context);
        this.context = context;
        this.callback = countrySelectedCallback;
        this.countries = CalldoradoUtils.getCountries();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Android requires requestWindowFeature to be called before setContentView, which happens
        // at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DebugLog.log("BlockSelectCountryDialog", "setupLayout");
        LinearLayout linearLayout = new LinearLayout(this.context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setBackgroundColor(XMLAttributes.getInstance(this.context).getBackgroundColor());
        ImageView imageView = new ImageView(this.context);
        // The back action dismisses the dialog if it is showing; the secondary action does
        // nothing.
        View headerView = new HeaderView(this.context, null, true, false, false, false, imageView, false, true, "a", LabelStrings.getInstance(this.context).selectCountryTitle, new HeaderView.IconBackListener() {
            @Override
            public final void onBackClicked() {
                if (BlockSelectCountryDialog.this.isShowing()) {
                    BlockSelectCountryDialog.this.dismiss();
                }
            }

            @Override
            public final void onSecondaryClicked() {
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The window must draw the bar itself for setStatusBarColor, an API 21 call, to take
            // effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        // The header is fixed at 56 dp high and spans the full width.
        headerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CalldoradoUtils.dpToPx(56, this.context)));
        linearLayout.addView(headerView);
        this.searchRow = new LinearLayout(this.context);
        this.searchRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The search row uses the XMLAttributes horizontal padding on both sides and no vertical
        // padding.
        this.searchRow.setPadding(CalldoradoUtils.dpToPx(XMLAttributes.getInstance(this.context).getHorizontalPadding(), this.context), 0, CalldoradoUtils.dpToPx(XMLAttributes.getInstance(this.context).getHorizontalPadding(), this.context), 0);
        this.searchRow.setLayoutParams(layoutParams);
        this.searchRow.setGravity(Gravity.CENTER_HORIZONTAL);
        ClientConfig clientConfig = CalldoradoApplication.getInstance(this.context).getClientConfig();
        // The row is painted with a left-to-right gradient between the two ClientConfig colors.
        this.searchRow.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{clientConfig.getGradientStartColor(), clientConfig.getGradientEndColor()}));
        FrameLayout frameLayout = new FrameLayout(this.context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        // The frame holding the field and clear button takes the row's spare width and adds 16 dp
        // of padding at the end and bottom.
        frameLayout.setPadding(CalldoradoUtils.dpToPx(0, this.context), CalldoradoUtils.dpToPx(2, this.context), CalldoradoUtils.dpToPx(16, this.context), CalldoradoUtils.dpToPx(16, this.context));
        frameLayout.setLayoutParams(layoutParams2);
        FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.searchInput = new EditText(this.context);
        this.searchInput.setHint(LabelStrings.getInstance(this.context).searchHint);
        this.searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        this.searchInput.clearFocus();
        this.searchInput.setTextColor(XMLAttributes.getInstance(this.context).getTextColor());
        // This listener fires on every layout pass and rebuilds the field's background each time:
        // a rectangle with a 1 dp white outline filled with the item background color.
        this.searchInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.RECTANGLE);
                drawable.setStroke(CalldoradoUtils.dpToPx(1, BlockSelectCountryDialog.this.context), Color.parseColor("#FFFFFF"));
                drawable.setColor(XMLAttributes.getInstance(BlockSelectCountryDialog.this.context).getItemBackgroundColor());
                CalldoradoUtils.setViewBackground(BlockSelectCountryDialog.this.searchInput, drawable);
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // This runs before afterTextChanged, so the clear button state is already updated when
            // the filter starts.
            @Override
            public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The row is hidden with INVISIBLE while text is cleared, but the clear button
                // itself and the initial state use GONE.
                if (TextUtils.isEmpty(BlockSelectCountryDialog.this.searchInput.getText())) {
                    BlockSelectCountryDialog.this.clearButton.setVisibility(View.INVISIBLE);
                } else {
                    BlockSelectCountryDialog.this.clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // Each edit starts a filter pass; the filtered list replaces the shown rows when
                // publishResults runs.
                BlockSelectCountryDialog.this.adapter.getFilter().filter(editable);
            }
        });
        frameLayout.addView(this.searchInput, layoutParams3);
        layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The clear button sits over the end of the search field, inside the same FrameLayout.
        this.clearButton = new SvgFontView(this.context, "\ue927");
        this.clearButton.setSize(20);
        // This puts the clear button at the end of the search field.
        layoutParams3.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        layoutParams3.setMargins(0, 0, CalldoradoUtils.dpToPx(5, this.context), 0);
        this.clearButton.setColor(XMLAttributes.getInstance(this.context).getTextColor());
        // Starts hidden because the field starts empty; the watcher or the filter shows it once
        // text appears.
        this.clearButton.setVisibility(View.GONE);
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Clearing the text fires the watcher, which sets the button INVISIBLE and filters
                // with "", matching every country; the next line then sets it GONE.
                BlockSelectCountryDialog.this.searchInput.setText("");
                BlockSelectCountryDialog.this.clearButton.setVisibility(View.GONE);
            }
        });
        frameLayout.addView(this.clearButton, layoutParams3);
        this.searchRow.addView(frameLayout);
        // This zero-size focusable view takes focus at start, so the search field does not begin
        // focused.
        View linearLayout2 = new LinearLayout(this.context);
        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        linearLayout2.setFocusable(true);
        linearLayout2.setFocusableInTouchMode(true);
        this.searchRow.addView(linearLayout2);
        linearLayout2.requestFocus();
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.setMargins(0, 0, 0, CalldoradoUtils.dpToPx(7, this.context));
        // The trailing icon is tinted with the ClientConfig icon color and lifted 7 dp by its
        // bottom margin.
        SvgFontView svgFontView = new SvgFontView(this.context, "\ue92e");
        svgFontView.setColor(clientConfig.getIconColor());
        this.searchRow.addView(svgFontView, iconParams);
        if (this.searchRow != null) {
            linearLayout.addView(this.searchRow);
        }
        // The list container gets weight 1, so it fills the height left under the header and
        // search row.
        ViewGroup relativeLayout = new RelativeLayout(this.context);
        layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        this.countryList = new RecyclerView(this.context);
        RecyclerView.LayoutParams listParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.countryList.setLayoutParams(listParams);
        this.countryList.setLayoutManager(new LinearLayoutManager(this.context));
        // Sorting before the adapter is built means both adapter lists start sorted, and filter
        // results keep that order because they are built by scanning allCountries in sequence.
        Collections.sort(this.countries);
        DebugLog.log("BlockSelectCountryDialog", "allCountries.size() = " + this.countries.size());
        // The caller's callback runs before the dismiss, so it gets the country while the dialog
        // is still open.
        this.adapter = new CountryAdapter(this.context, this.countries, new CountryPickerListener() {
            @Override
            public final void onCountryPicked(Country country) {
                BlockSelectCountryDialog.this.callback.onCountrySelected(country);
                if (BlockSelectCountryDialog.this.isShowing()) {
                    BlockSelectCountryDialog.this.dismiss();
                }
            }
        });
        this.countryList.setAdapter(this.adapter);
        relativeLayout.addView(this.countryList, layoutParams2);
        linearLayout.addView(relativeLayout);
        // All views are built in code, so this single content view holds the header, search row
        // and list.
        setContentView(linearLayout);
        try {
            // This must follow setContentView so the dialog theme does not reset it.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
