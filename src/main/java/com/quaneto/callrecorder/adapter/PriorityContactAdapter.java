/*
 * Backs an AdapterView list of ContactInfo entries, where each row shows a photo (or ic_user), a
 * name and a phone number. getView inflates a row only when no recycled view is offered, and it
 * caches the child views in a ViewHolder stored as the view's tag. addContact and removeItem
 * change the list given to the constructor and then call notifyDataSetChanged so the list redraws.
 */
package com.quaneto.callrecorder.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaneto.callrecorder.R;
import com.quaneto.callrecorder.utils.ContactInfo;

import java.util.ArrayList;

public class PriorityContactAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The constructor replaces this with the caller's own list, not a copy, so the caller sees
     * every add and remove.
     */
    private ArrayList<ContactInfo> items = new ArrayList<>();
    /**
     * Held by this instance only.
     */
    Activity activity;

    public PriorityContactAdapter(Activity activity, ArrayList<ContactInfo> items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View rowView = v;
        ViewHolder holder;

        // A null convertView means there is nothing to recycle: inflate the row and store the
        // lookups in a ViewHolder tag. Otherwise the cached holder is reused.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.layout_priority_contacts, null);
            holder = new ViewHolder();
            holder.parentLayout = (LinearLayout) rowView.findViewById(R.id.ll_parent_priority_contact);
            holder.photoView = (ImageView) rowView.findViewById(R.id.imageView);
            holder.nameView = (TextView) rowView.findViewById(R.id.tvDisplayName);
            holder.numberView = (TextView) rowView.findViewById(R.id.tvContactNumber);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // If photo is set: use it
        if (items.get(position).getPhoto() != null) {
            holder.photoView.setImageBitmap(items.get(position).getPhoto());
        } else {
            holder.photoView.setImageResource(R.drawable.ic_user);
        }

        holder.nameView.setText(items.get(position).getContactName());
        holder.numberView.setText(items.get(position).getPhoneNumber());
        // The row's parent layout carries the contact's label as its tag.
        holder.parentLayout.setTag(items.get(position).getLabel());

        return rowView;
    }

    // Add new item to beginning of list
    public void addContact(ContactInfo contactInfo) {
        // A null contact is ignored. Inserting at index 0 shifts every existing position up by
        // one.
        if (contactInfo != null) {
            items.add(0, contactInfo);
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position) {
        // The position must be in 0..getCount()-1, or ArrayList.remove throws
        // IndexOutOfBoundsException.
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Holder for the list items.
     */
    static class ViewHolder {
        public TextView nameView;
        public TextView numberView;
        public ImageView photoView;
        public LinearLayout parentLayout;
    }
}
