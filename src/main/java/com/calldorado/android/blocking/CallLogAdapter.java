/*
 * Supplies rows for a list of call log entries. Each row shows the caller's name when present, the
 * number, and a checkbox that is checked when the number is on the block list. Ticking or
 * unticking the box first normalises the number with formatNumber into a national part and a
 * country code joined by ';'. It then inserts or deletes a BlockObject through BlockDbHandler and
 * reloads the cached blocked list, so later isBlocked checks see the change. isBlocked matches on
 * the national part alone, and the static formatNumber fills a shared country-code map the first
 * time it runs.
 */
package com.calldorado.android.blocking;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.CountryCodeProvider;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Map;

public class CallLogAdapter extends BaseAdapter {
    /**
     * The call log entries, which the adapter reads but never changes.
     */
    private List<CallLogObject> callLogs;
    private Context context;
    /**
     * Replaced by a new handler on every loadBlockedNumbers call. The constructor sets it first,
     * so the checkbox listener always has one.
     */
    private BlockDbHandler dbHandler;
    /**
     * Cached copy of the stored blocks that isBlocked scans. It is refreshed after each insert or
     * delete made from a checkbox.
     */
    private List<BlockObject> blockedNumbers;


    public CallLogAdapter(Context context, List<CallLogObject> callLogs) {
        this.callLogs = callLogs;
        this.context = context;
        blockedNumbers = loadBlockedNumbers();
    }

    @Override
    public int getCount() {
        return callLogs.size();
    }

    @Override
    public Object getItem(int position) {
        return callLogs.get(position);
    }

    @Override
    public long getItemId(int id) {
        // Uses the row position as the id.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final CallLogObject callLogObject = (CallLogObject) getItem(position);
        ViewHolderCallLog holder;

        // A row is built only when there is no view to reuse. Its child views go into the holder,
        // which is stored as the row's tag; a reused row gets them back from that tag.
        if (convertView == null)
        {
            holder = new ViewHolderCallLog();
            LinearLayout rowLayout = createRowLayout();
            row = rowLayout;
            rowLayout.addView(createTextLayout(callLogObject, holder));
            rowLayout.addView(createCheckBox(holder));
            row.setTag(holder);
        }else
        {
            holder = (ViewHolderCallLog) row.getTag();
        }

        // The listener is replaced on every call, before bindViewHolder sets the checkbox. With
        // the steps swapped, setChecked on a reused row would fire the previous entry's listener
        // and block or unblock that other number. Set here first, setChecked fires this listener
        // instead, and its guards find the state already matches and store nothing.
        holder.checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (isChecked)
                        {
                            // Inserts only a number that is not yet blocked and that formatNumber
                            // turns into a 'national;code' string. A number returned without ';'
                            // leaves the box ticked but stores nothing.
                            if (!isBlocked(callLogObject.getNumber()))
                            {

                                String formatedNumber = formatNumber(context, callLogObject.getNumber());

                                if (formatedNumber != null && !formatedNumber.isEmpty() && formatedNumber.contains(";"))
                                {
                                    String[] formatedNumberArr = formatedNumber.split(";");

                                    // The third BlockObject argument is 5 when the entry has a
                                    // non-empty name and 2 otherwise; the delete path always
                                    // passes 2.
                                    int countryCode = callLogObject.getName() != null && callLogObject.getName().length() > 0 ? 5 : 2;

                                    StatsReceiver.logEventIfEnabled(context, "call_blocking_calllog_save", null);

                                    // The code part goes first and the national part second. For
                                    // example, '+4512345678' formats to '12345678;45', so the
                                    // object gets '45' and then '12345678'.
                                    BlockObject blockObject = new BlockObject(formatedNumberArr[1], formatedNumberArr[0], countryCode, callLogObject.getName());
                                    dbHandler.insertBlock(blockObject);
                                    // Reloading keeps the cache in step with the database, so the
                                    // next isBlocked call sees the new entry.
                                    blockedNumbers = loadBlockedNumbers();
                                }

                            }
                        } else
                        {
                            // Mirrors the insert path: the number must currently match a stored
                            // block and must format with a ';'.
                            if (isBlocked(callLogObject.getNumber()))
                            {


                                    String formatedNumber = formatNumber(context, callLogObject.getNumber());

                                    if (formatedNumber != null && !formatedNumber.isEmpty() && formatedNumber.contains(";"))
                                    {
                                        String[] formatedNumberArr = formatedNumber.split(";");

                                        StatsReceiver.logEventIfEnabled(context, "call_blocking_calllog_delete", null);

                                        BlockObject blockObject = new BlockObject(formatedNumberArr[1], formatedNumberArr[0], 2, callLogObject.getName());

                                        // The object passed to deleteBlock is rebuilt from the
                                        // call log entry rather than taken from the cached list.
                                        dbHandler.deleteBlock(blockObject);
                                        blockedNumbers = loadBlockedNumbers();
                                    }

                            }
                        }
                    }
                });

        bindViewHolder(holder, callLogObject);
        return row;
    }

    /**
     * Refreshes a row, new or reused, from its entry. It sets the checkbox from isBlocked and the
     * name with its bold 18 sp style, reapplied because a reused row may have had its name hidden,
     * then sets the number.
     */
    private void bindViewHolder(ViewHolderCallLog holder, CallLogObject callLogObject)
    {
        if (isBlocked(callLogObject.getNumber())) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        if (holder.nameView != null && callLogObject.getName() != null && !callLogObject.getName().isEmpty()) {
            holder.nameView.setText(callLogObject.getName());
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setTextSize(18f);
            holder.nameView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
            holder.nameView.setTypeface(holder.nameView.getTypeface(), Typeface.BOLD);

        } else {
            holder.nameView.setVisibility(View.GONE);
        }

        if (holder.numberView != null && callLogObject.getNumber().length() > 0) {
            holder.numberView.setText(callLogObject.getNumber());
        }
    }

    /**
     * Opens a fresh BlockDbHandler, stores it in dbHandler and returns getBlockedNumbers2's list.
     * The constructor and both checkbox paths use it.
     */
    private List<BlockObject> loadBlockedNumbers() {
        dbHandler = new BlockDbHandler(context);
        return dbHandler.getBlockedNumbers2();
    }

    /**
     * Formats the number and compares its national part with each cached block's number; the
     * country code is not compared. So '+4512345678' and '+4612345678' both match a stored
     * '12345678'. The loop checks every entry without stopping early, and a number formatted
     * without ';' is never reported as blocked.
     */
    private boolean isBlocked(String number) {
        boolean blocked = false;
        String formatedNumber = formatNumber(context, number);
        if (formatedNumber != null && !formatedNumber.isEmpty() && formatedNumber.contains(";"))
        {
            String[] formatedNumberArr = formatedNumber.split(";");

            for (BlockObject bo : blockedNumbers) {

                DebugLog.d("CallLogAdapter", "block number = " + bo.getNumber());
                DebugLog.d("CallLogAdapter", "Call log number = " + number);
                if (bo.getNumber().equals(formatedNumberArr[0])) {
                    blocked = true;
                }
            }
        }
        return blocked;
    }

    /**
     * A horizontal, card-coloured strip with the configured dp side padding on both sides; getView
     * adds the text column and then the checkbox.
     */
    private LinearLayout createRowLayout() {
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setBackgroundColor(XMLAttributes.getInstance(context).getCardColor());
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setPadding(CalldoradoUtils.dpToPx(XMLAttributes.getInstance(context).getSidePadding(), context), 0,
                CalldoradoUtils.dpToPx(XMLAttributes.getInstance(context).getSidePadding(), context), 0);
        return rowLayout;
    }

    private AppCompatCheckBox createCheckBox(ViewHolderCallLog holder) {

        AppCompatCheckBox checkbox = new AppCompatCheckBox(context);

        // The tint list gives the same accent colour to the unchecked state (the negated
        // attribute) and the checked state, so the box colour does not change when ticked.
        int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
        int[] color = new int[]{
                CalldoradoApplication.getInstance(context).getClientConfig().getAccentColor(),
                CalldoradoApplication.getInstance(context).getClientConfig().getAccentColor(),
        };

        CompoundButtonCompat.setButtonTintList(checkbox, new ColorStateList(states, color));

        LinearLayout.LayoutParams checkboxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        checkboxParams.setMargins(CalldoradoUtils.dpToPx(10, context), 0, 0, 0);
        checkboxParams.gravity = Gravity.CENTER_VERTICAL;
        checkbox.setLayoutParams(checkboxParams);

        holder.checkBox = checkbox;
        return checkbox;
    }

    private LinearLayout createTextLayout(final CallLogObject callLogObject, ViewHolderCallLog holder) {
        // Width 0 with weight 1 gives the text column whatever row width the checkbox leaves over.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1f;
        LinearLayout textLayout = new LinearLayout(context);

        textLayout.setOrientation(LinearLayout.VERTICAL);
        textParams.setMargins(0, CalldoradoUtils.dpToPx(10, context), 0, CalldoradoUtils.dpToPx(10, context));

        textLayout.setLayoutParams(textParams);

        TextView nameView = new TextView(context);

        // This styling reflects only the entry the row was first built for; bindViewHolder
        // reapplies it on every bind.
        if (callLogObject.getName() != null && !callLogObject.getName().isEmpty()) {
            nameView.setText(callLogObject.getName());
            nameView.setTextSize(18f);
            nameView.setTextColor(XMLAttributes.getInstance(context).getTextColor());
            nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);

        } else {
            nameView.setVisibility(View.GONE);
        }

        TextView numberView = new TextView(context);

        numberView.setText(callLogObject.getNumber());

        numberView.setTextColor(XMLAttributes.getInstance(context).getTextColor());

        textLayout.addView(nameView);
        textLayout.addView(numberView);

        // The holder keeps these views so bindViewHolder can update them on reuse.
        holder.nameView = nameView;
        holder.numberView = numberView;

        return textLayout;
    }


    /**
     * Returns the national part and the country code joined by ';'. It returns null for a null
     * number, one shorter than two characters, or an international form that cannot be split. It
     * returns the input unchanged when no local dial code is available.
     */
    public static String formatNumber(Context context, String phoneNumber) {

        // CalldoradoUtils.countryCodes is a shared static map, filled on first use.
        if (CalldoradoUtils.countryCodes == null)
            initCountryCodes();

        // The length check also protects substring(0, 2) below, which needs at least two
        // characters.
        if (phoneNumber == null || phoneNumber.length() <= 1)
            return null;

        // Numbers starting with '+', '00' or '(' are treated as international and parsed by
        // PhoneNumberUtil with an empty region, so the code must come from the number itself. For
        // example, '+4512345678' gives '12345678;45'.
        if (phoneNumber.charAt(0) == '+' || phoneNumber.substring(0, 2).equals("00") || phoneNumber.charAt(0) == '(') {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                Phonenumber.PhoneNumber number;

                number = phoneUtil.parse(phoneNumber, "");

                int countryCode = number.getCountryCode();
                String nbr = number.getNationalNumber() + ";" + countryCode;

                return nbr;

            } catch (NumberParseException e) {
                // After a parse failure, each code in the map is tried as a prefix after '+', as a
                // prefix after '00', or as the whole content of a leading bracket. The first entry
                // in the map's iteration order that matches wins, so when one code is a prefix of
                // another, that order decides the split.
                for (Map.Entry<String, Integer> entry : CalldoradoUtils.countryCodes.entrySet()) {
                    String currentCountryNumber = entry.getValue() + "";

                    if (phoneNumber.charAt(0) == '+' &&
                            phoneNumber.length() > currentCountryNumber.length() &&
                            phoneNumber.substring(1, currentCountryNumber.length() + 1)
                                    .equals(currentCountryNumber)) {
                        // For '+45123' and code 45, the code occupies characters 1 to 2, leaving
                        // '123;45'.
                        String nbr = phoneNumber.substring(currentCountryNumber.length() + 1)
                                + ";" + currentCountryNumber;

                        return nbr;

                    } else if (phoneNumber.substring(0, 2).equals("00") &&
                            phoneNumber.length() > currentCountryNumber.length() + 1 &&
                            phoneNumber.substring(2, currentCountryNumber.length() + 2)
                                    .equals(currentCountryNumber)) {
                        // Two characters are skipped for '00', so '0045123' with code 45 gives
                        // '123;45'.
                        String nbr = phoneNumber
                                .substring(currentCountryNumber.length() + 2)
                                + ";" + currentCountryNumber;

                        return nbr;

                    } else if (phoneNumber.charAt(0) == '(' &&
                            phoneNumber.contains(")")
                            && phoneNumber.length() > phoneNumber.indexOf(')') &&
                            phoneNumber.substring(1, phoneNumber.indexOf(')')).replace("+", "").trim().replaceFirst("^00", "")
                                    .equals(currentCountryNumber)) {

                        // The brackets must hold exactly the code, with an optional '+' or '00'. For example,
                        // "(45)123" gives "123;45", and "(+45) 123" gives " 123;45" with the space
                        // kept.
                        String nbr = phoneNumber
                                .substring(phoneNumber.indexOf(')') + 1)
                                + ";" + currentCountryNumber;

                        return nbr;
                    }

                }
                // No code in the map matched, so the caller gets null.
                return null;
            }

        } else {
            // A number without an international prefix is taken as local and gets the dial code
            // from getCountryInfo appended. For example, '12345678' with dial code 45 becomes
            // '12345678;45'.
            String nbr;
            if (CalldoradoUtils.getCountryInfo(context) != null) {

                try {
                    // getCountryInfo is called a second time here. A NullPointerException from
                    // reading dialCode returns the number unchanged, as the branch below does.
                    nbr = CalldoradoUtils.getCountryInfo(context).dialCode + "";
                } catch (NullPointerException ne) {
                    return phoneNumber;
                }
            } else {
                // Without country info there is no code part. This return has no ';' either.
                return phoneNumber;
            }

            nbr = phoneNumber + ";" + nbr;

            return nbr;
        }
    }

    /**
     * Replaces the shared map as a whole with the one CountryCodeProvider returns.
     */
    private static void initCountryCodes() {
        CountryCodeProvider returner = new CountryCodeProvider();
        CalldoradoUtils.countryCodes = returner.getCountryCodes();

    }

    /**
     * The views of one row, stored as the row's tag so a reused row can be rebound.
     */
    class ViewHolderCallLog {
        TextView nameView; // Name
        TextView numberView; // Phonenumber
        AppCompatCheckBox checkBox;
    }
}
