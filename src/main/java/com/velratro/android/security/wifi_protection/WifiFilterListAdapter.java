/*
 * Backs a list view with an in-memory list of strings, one row per entry, inflating
 * wifi_filter_list_item and reusing its views through a ViewHolder kept in each row's tag. Callers
 * change the list through addItem, addItems and deleteItem, each of which calls
 * notifyDataSetChanged so the view redraws. getItems returns the same list object, so edits made
 * through it skip that notification.
 */
package com.velratro.android.security.wifi_protection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.android.security.R;

import java.util.ArrayList;
import java.util.List;

public class WifiFilterListAdapter extends BaseAdapter {

    private Context context;
    List<String> wifiDetailsList = null;

    public WifiFilterListAdapter(Context context) {
        wifiDetailsList = new ArrayList<String>();
        this.context = context;
    }

    public void addItem(String wifiDetails) {
        wifiDetailsList.add(wifiDetails);
        notifyDataSetChanged();
    }

    public void addItems(List<String> wldetails) {
        // A null list is ignored; otherwise entries are appended in order, duplicates included.
        if (wldetails == null) return;
        wifiDetailsList.addAll(wldetails);
        notifyDataSetChanged();
    }

    /**
     * List.remove drops only the first entry equal to the string and does nothing if none matches.
     */
    public void deleteItem(String details) {
        wifiDetailsList.remove(details);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wifiDetailsList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiDetailsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after a deletion.
        return position;
    }

    public List<String> getItems() {
        return wifiDetailsList;
    }

    public class ViewHolder{
        TextView detailsView;
        Button deleteButton;
        /**
         * Background role last applied to this row, used to skip resetting the drawable when a
         * recycled view keeps the same role.
         */
        CellPosition position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.wifi_filter_list_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.detailsView = (TextView) convertView.findViewById(R.id.phone_filter_list_item_phone_number);
            viewHolder.deleteButton = (Button) convertView.findViewById(R.id.phone_filter_list_item_delete);

            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // The first row gets the top background, the last the bottom one and the rest the middle
        // one; in a one-item list position 0 is also the last, and this first branch gives it the
        // top background.
        if (position == 0) {
            if (holder.position != CellPosition.TOP) {
                convertView.setBackgroundResource(R.drawable.phone_filter_list_cell_bg_top);
                holder.position = CellPosition.TOP;
            }
        } else if (position == getCount() - 1) {
            if (holder.position != CellPosition.BOTTOM) {
                convertView.setBackgroundResource(R.drawable.phone_filter_list_cell_bg_bottom);
                holder.position = CellPosition.BOTTOM;
            }
        } else {
            if (holder.position != CellPosition.NORMAL) {
                convertView.setBackgroundResource(R.drawable.phone_filter_list_cell_bg);
                holder.position = CellPosition.NORMAL;
            }
        }

        String wifiDetails = (String) getItem(position);

        if (wifiDetails != null) {
            holder.detailsView.setText(wifiDetails);
            // The delete button carries the row's string so a click handler can read back which
            // entry to remove.
            holder.deleteButton.setTag(wifiDetails);
        }

        convertView.setTag(holder);
        return convertView;
    }

    enum CellPosition {
        TOP, BOTTOM, NORMAL
    }

}
