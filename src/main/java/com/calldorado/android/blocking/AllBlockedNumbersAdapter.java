/*
 * Lists blocked entries for an AdapterView and lets the user filter and delete them. blockList is
 * the full list the caller passes in, and visibleBlocks is what getCount and getView read. At
 * first visibleBlocks is that same list; after filtering it is a new list built by the Filter.
 * getView builds each row once with the create helpers and rebinds it through a ViewHolder, and a
 * row's delete icon removes its entry from the database and from both lists. Both lists are
 * changed under blockList's lock, because filtering copies blockList on a background thread.
 */
package com.calldorado.android.blocking;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.callerid.LabelStrings;

import com.calldorado.android.DebugLog;
import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.CalldoradoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AllBlockedNumbersAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Starts as the same list object as blockList, so until a filter runs, a removal from one
     * shows through both.
     */
    private List<BlockObject> visibleBlocks;
    /**
     * The caller's list, held by reference. Every filter pass copies from it, and it is the
     * fallback when a filter returns no values.
     */
    private List<BlockObject> blockList;


    public AllBlockedNumbersAdapter(Context context, List<BlockObject> blockList) {
        visibleBlocks = null;
        // blockList must be non-null, since its size is read here.
        DebugLog.debug("AllBlockedAdapter", "Size of list = " + blockList.size());
        this.context = context;
        this.blockList = blockList;
        visibleBlocks = blockList;
    }

    @Override
    public int getCount() {
        return visibleBlocks.size();
    }

    @Override
    public Object getItem(int arg0) {
        return getBlockObject(arg0);
    }
    
    public BlockObject getBlockObject(int i) {
        return visibleBlocks.get(i);
    }

    @Override
    public long getItemId(int arg0) {
        // Ids are positions, so they change when entries are removed or filtered.
        return arg0;
    }

    /**
     * Row views are built once and reused through the ViewHolder. The name, the number and the
     * delete target are rebound on every call, and so is the type label.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BlockObject blockObject = getBlockObject(position);
        View view = convertView;


        ViewHolder viewHolder;
        // A new row is laid out left to right as text column, type label and delete icon;
        // createTextColumn stores the column's two views in viewHolder.
        if (view == null) {
            viewHolder = new ViewHolder();


            DebugLog.debug("AllBlockedAdapter", "blockObject.getBlockType()=" + blockObject.getBlockType());

            // Rows
            SvgFontView allblocked_imageView = createIconView();
            viewHolder.iconView = allblocked_imageView;
            LinearLayout linear_layout_main_row = createRowLayout();
            view = linear_layout_main_row;

            // Set up the type label based on the block type
            TextView blockType_textview_allblocked = createTypeView();
            // createTextColumn fills nameView and numberView of the holder as a side effect, and
            // uses this first entry's name only to set the initial visibility.
            linear_layout_main_row.addView(createTextColumn(blockObject, viewHolder));

            viewHolder.typeView = blockType_textview_allblocked;
            linear_layout_main_row.addView(blockType_textview_allblocked);
            linear_layout_main_row.addView(allblocked_imageView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Types 1 to 5 map to labels, with 2 and 5 sharing the last-number label. Any other
        // value leaves the label empty. Set on every bind, so a reused row shows its own type.
        switch (blockObject.getBlockType()) {
            case 1:
                viewHolder.typeView.setText(LabelStrings.getInstance(context).contactBlockLabel);
                break;
            case 2:
                viewHolder.typeView.setText(LabelStrings.getInstance(context).lastNumberBlockLabel);
                break;
            case 3:
                viewHolder.typeView.setText(LabelStrings.getInstance(context).prefixBlockLabel);
                break;
            case 4:
                viewHolder.typeView.setText(LabelStrings.getInstance(context).userBlockLabel);
                break;

            case 5:
                viewHolder.typeView.setText(LabelStrings.getInstance(context).lastNumberBlockLabel);
                break;
            default:
                viewHolder.typeView.setText("");
        }

        // The listener is replaced on every bind, so the icon deletes the entry now at this
        // position and not the one the row was first built for.
        viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteBlock matches on the cleaned prefix and number only, so every stored row
                // with those digits is removed, whatever its type.
                BlockDbHandler db = new BlockDbHandler(context);
                db.deleteBlock(blockObject);
                // Removing from both lists covers the filtered case. When both are still the same
                // list, the second remove returns false and changes nothing.
                synchronized (blockList) {
                    blockList.remove(blockObject);

                    visibleBlocks.remove(blockObject);
                }
                notifyDataSetChanged();
                DebugLog.debug("AllBlockedAdapter", "listsize = " + visibleBlocks.size());

            }
        });
        DebugLog.debug("AllBlockedAdapter", "convert not null");
        // Names show only for types 1 and 5, even when blank, and take the XMLAttributes color
        // instead of the black set when the row was built; other types hide the name.
        if (blockObject.getBlockType() == 1 || blockObject.getBlockType() == 5) {
            DebugLog.debug("AllBlockedAdapter", "I enter name if yes ? i should1");
            viewHolder.nameView.setText(blockObject.getName());
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setTextSize(18);
            viewHolder.nameView.setTextColor(XMLAttributes.getInstance(context).getNameTextColor());
            viewHolder.nameView.setTypeface(viewHolder.nameView.getTypeface(), Typeface.BOLD);
        } else {
            viewHolder.nameView.setVisibility(View.GONE);
        }


        if (viewHolder.numberView != null && viewHolder.numberView.getText().length() > 0) {

            DebugLog.debug("AllBlockedAdapter", "I enter number if yes ? i should2");
        }

        String prefix;

        // Example: prefix "45" and number "12345678" show as "+45 12345678"; a null or empty
        // prefix shows the bare number.
        if (TextUtils.isEmpty(blockObject.getPrefix())) {
            prefix = "";
        } else {
            prefix = "+" + blockObject.getPrefix() + " ";

        }
        viewHolder.numberView.setText(prefix + blockObject.getNumber());


        return view;
    }




    private LinearLayout createTextColumn(BlockObject blockObject, ViewHolder viewHolder) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Zero width with weight 1 lets the column take whatever width the type label and the icon
        // leave.
        params.weight = 1;

        LinearLayout linearColumnLayout = new LinearLayout(context);
        linearColumnLayout.setOrientation(LinearLayout.VERTICAL);
        linearColumnLayout.setLayoutParams(params);

        TextView textViewName = new TextView(context);
        // This sets only the first look; getView sets the name's visibility again on every bind.
        if (blockObject.getName() != null && !blockObject.getName().isEmpty()) {
            textViewName.setText(blockObject.getName());
            textViewName.setTextSize(18);
            textViewName.setTextColor(Color.parseColor("#000000"));
            textViewName.setTypeface(textViewName.getTypeface(), Typeface.BOLD);
        } else {

            textViewName.setVisibility(View.GONE);
        }

        TextView textViewNumber = new TextView(context);
        textViewNumber.setText(blockObject.getNumber());
        textViewNumber.setTextColor(Color.parseColor("#000000"));
        params.setMargins(0, CalldoradoUtils.dpToPx(10, context), 0, CalldoradoUtils.dpToPx(10, context));

        linearColumnLayout.addView(textViewName);
        linearColumnLayout.addView(textViewNumber);

        viewHolder.nameView = textViewName;
        viewHolder.numberView = textViewNumber;
        return linearColumnLayout;
    }

    private SvgFontView createIconView() {
        // Delete target at size 25, with 10dp on its left and centered vertically in the row.
        SvgFontView allblocked_imageView = new SvgFontView(context, "\uE927");
        allblocked_imageView.setSize(25);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(CalldoradoUtils.dpToPx(10, context), 0, 0, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        allblocked_imageView.setLayoutParams(params);
        return allblocked_imageView;
    }

    private TextView createTypeView() {
        // Type label sized to its text and set 10dp from the text column.
        TextView blockType_textview_allblocked = new TextView(context);
        blockType_textview_allblocked.setTextColor(Color.parseColor("#000000"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(CalldoradoUtils.dpToPx(10, context), 0, 0, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        blockType_textview_allblocked.setLayoutParams(params);
        return blockType_textview_allblocked;
    }

    private LinearLayout createRowLayout() {
        LinearLayout linear_layout_main_row = new LinearLayout(context);
        linear_layout_main_row.setBackgroundColor(Color.parseColor("#FFFFFF"));
        linear_layout_main_row.setOrientation(LinearLayout.HORIZONTAL);


        // The XMLAttributes horizontal padding is in dp and is converted to pixels for both sides;
        // top and bottom stay 0.
        linear_layout_main_row.setPadding(
                CalldoradoUtils.dpToPx(XMLAttributes.getInstance(context).getHorizontalPadding(), context),
                0,
                CalldoradoUtils.dpToPx(XMLAttributes.getInstance(context).getHorizontalPadding(), context),
                0
        );
        return linear_layout_main_row;
    }

    @Override
    public Filter getFilter() {

        // Each getFilter call makes a new Filter.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                DebugLog.debug("AllBlockedAdapter", "performFiltering()    constraint = " + constraint);

                //Remove every leading + or 0 from the constraint
                if (constraint != null && constraint.length() != 0) {
                    boolean remove = true;
                    // Example: "+0045 12" loses "+00" and becomes "45 12"; an input made only of
                    // such characters, like "00", ends as an empty string.
                    do {
                        if (constraint.charAt(0) == '+' || constraint.charAt(0) == '0') {
                            if (constraint.length() > 1) {
                                constraint = constraint.subSequence(1, constraint.length());
                            } else {
                                constraint = "";
                                remove = false;
                            }
                        } else {
                            remove = false;
                        }
                    } while (remove);

                }

                FilterResults results = new FilterResults();

                List<BlockObject> snapshot;
                synchronized (blockList) {
                    // The copy is made under the lock, so a delete on the UI thread cannot change
                    // the list while this background pass iterates.
                    snapshot = new ArrayList<>(blockList);
                }
                int count = snapshot.size();
                List<BlockObject> newlist = new ArrayList<>(count);

                // An empty constraint matches every entry, since every number starts with "". Only
                // a null constraint leaves values null, and publishResults turns that into the
                // full list.
                if (constraint != null) {
                    // Match by name, number or prefix
                    for (BlockObject blockObject : snapshot) {
                        // The name is compared by prefix ignoring case, the number by prefix and
                        // the country prefix by containment; number and prefix must be non-null.
                        // Example: "45" matches a prefix "45", a number "4512" or a name "45
                        // Shop".
                        if (blockObject.getName() != null && blockObject.getName().toLowerCase(Locale.ENGLISH).startsWith(constraint.toString().toLowerCase(Locale.ENGLISH))
                                || blockObject.getNumber().startsWith(constraint.toString().toLowerCase(Locale.ENGLISH))
                                || blockObject.getPrefix().contains(constraint.toString().toLowerCase(Locale.ENGLISH))) {

                            newlist.add(blockObject);

                        }
                    }
                    results.values = newlist;
                    results.count = newlist.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {


                // Runs on the UI thread. A filtered result is a new list, so from then on
                // visibleBlocks and blockList are separate objects.
                visibleBlocks = results.values != null ? (ArrayList<BlockObject>) results.values : blockList;
                notifyDataSetChanged();

            }

        };
        return filter;
    }

    /**
     * Row views cached on each row's tag, so getView can rebind a row without rebuilding it.
     */
    public static class ViewHolder {
        public SvgFontView iconView;
        public TextView nameView;
        public TextView numberView;
        public TextView typeView;
    }
}
