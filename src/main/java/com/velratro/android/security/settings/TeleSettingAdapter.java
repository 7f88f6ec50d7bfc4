/*
 * Shows one row per telemetry field in a RecyclerView, binding each row's text to the field name
 * at its position. Row taps go, with their adapter position, to the hosting context when that
 * context is a listener. The list passed in is kept as given, not copied, so the caller must
 * notify the adapter after changing it.
 */
package com.velratro.android.security.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velratro.android.security.R;
import com.velratro.android.security.db_manager.entities.TeleFieldsList;

import java.util.List;

/**
 * Rows (layout tele_settings) naming the telemetry fields. A row tap goes to the context when it
 * is an ItemClickListener, as GeneralSettings is.
 */
public class TeleSettingAdapter extends RecyclerView.Adapter<TeleSettingAdapter.ViewHolder> {

    private final List<TeleFieldsList> mData;
    private final LayoutInflater mInflater;
    private final ItemClickListener mClickListener;

    public TeleSettingAdapter(Context context, List<TeleFieldsList> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
        // Decided once, at construction; if the context is not a listener, taps do nothing.
        mClickListener = context instanceof ItemClickListener ? (ItemClickListener) context : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for layout params, but not attached, because RecyclerView adds the
        // row itself.
        return new ViewHolder(mInflater.inflate(R.layout.tele_settings, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mName.setText(mData.get(position).getFieldName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public TeleFieldsList getItem(int position) {
        return mData.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            // This id has to exist in tele_settings, or mName is null and binding fails.
            mName = (TextView) itemView.findViewById(R.id.tvAnimalName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, so a listener should check it before calling getItem.
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
