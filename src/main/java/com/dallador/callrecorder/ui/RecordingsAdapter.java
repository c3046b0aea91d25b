/*
 * Feeds a RecyclerView with one card per recording and tracks per-row selection. setItems copies
 * the list and allocates a matching selected array, which selectAll fills and onBindViewHolder
 * reads in selection mode. Each bound card carries its position as a tag. The adapter itself
 * handles the card's clicks and long clicks and passes that position, with the row's selector
 * view, to the ItemClickListener.
 */
package com.dallador.callrecorder.ui;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.callrecorder.util.CallCache;
import com.dallador.callrecorder.util.ItemClickListener;
import com.dallador.callrecorder.util.Recording;
import com.devabdell.callrecorder.automaticrecorder.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecordingsAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private final ItemClickListener listener;
    private LayoutInflater mInflater = null;
    /**
     * One flag per item, indexed by adapter position. It stays null until setItems runs, so
     * selectAll before setItems throws.
     */
    public boolean selected[];
    private List<Recording> items = new ArrayList<>();
    private Context context;
    public boolean selectionMode = false;

    public RecordingsAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }


    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

    }

    /**
     * The list is copied rather than kept, and the selection array is rebuilt at the new size,
     * which clears every earlier selection.
     */
    public void setItems(List<Recording> items) {
        this.items.clear();
        this.items.addAll(items);
        selected = new boolean[this.items.size()];
        notifyDataSetChanged();

    }

    public void selectAll(boolean val) {
        Arrays.fill(selected, val);
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_list_item, parent, false);

        ItemViewHolder viewHolder = new ItemViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {

        ItemViewHolder holder = (ItemViewHolder) holder1;

        try {

            Recording recording = items.get(position);

            holder.itemDetailView.setCompoundDrawablesWithIntrinsicBounds((recording.incoming ? R.drawable.ic_call_in : R.drawable.ic_call_out), 0, 0, 0);

            if (!TextUtils.isEmpty(recording.size)) {
                holder.itemDetailView.setText(recording.size);
            }

            // The name view is cleared first because holders are recycled. The name goes on its
            // own line and the number is appended below it, so "Ann" and "555" show as "Ann\n555".
            holder.itemNameView.setText("");
            boolean nameSet = false;
            if (!TextUtils.isEmpty(recording.name)) {
                holder.itemNameView.setText(recording.name + "\n");
                nameSet = true;
            }

            if (!TextUtils.isEmpty(recording.number)) {
                holder.itemNameView.append(recording.number);
            }

            if (!TextUtils.isEmpty(recording.dateText)) {
                holder.dataTimeView.setText(recording.dateText);
            }

            if (!TextUtils.isEmpty(recording.time)) {
                holder.callTimeView.setText(recording.time);
            }

            // The generic person icon is shown only when the recording has no name.
            if (nameSet) {
                holder.personIconView.setVisibility(View.GONE);
            } else {
                holder.personIconView.setVisibility(View.VISIBLE);
            }

            // The selector shows only when selection mode is on and this row's flag is set.
            if (selectionMode) {
                if (selected[position]) {
                    holder.selectorView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectorView.setVisibility(View.GONE);
                }
            } else {
                holder.selectorView.setVisibility(View.GONE);
            }

            // The position is stored on the card so onClick and onLongClick can recover which row
            // was touched.
            holder.cardView.setTag(position);

            holder.cardView.setOnClickListener(this);

            holder.cardView.setOnLongClickListener(this);

            // Builds the same "name  number" key that the detail and player fragments use for
            // their colored backgrounds.
            StringBuilder detail = new StringBuilder();

            if (!TextUtils.isEmpty(recording.name)) {

                detail.append(recording.name);
            }

            detail.append("  ");

            if (!TextUtils.isEmpty(recording.number)) {
                detail.append(recording.number);
            }

            CallCache.bindPhoto(detail.toString(), holder.photoView);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        Integer position = (Integer) v.getTag();
        if (position == null || position >= 0)
            if (listener != null)
                listener.onItemClick(position.intValue(), v.findViewById(R.id.v_selector));
    }

    @Override
    public boolean onLongClick(View v) {
        Integer position = (Integer) v.getTag();
        if (position != null && position < 0)
            return false;

        if (listener != null)
            listener.onItemLongClick(position.intValue(), v.findViewById(R.id.v_selector));

        // Returning true consumes the long press, so the card's onClick does not also fire.
        return true;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the positions themselves.
        return position;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public View selectorView;
        public CardView cardView;

        public ImageView photoView;
        public ImageView personIconView;
        public TextView itemNameView;
        public TextView itemDetailView;
        public TextView callTimeView;
        public TextView dataTimeView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            selectorView = itemView.findViewById(R.id.v_selector);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
            personIconView = (ImageView) itemView.findViewById(R.id.person_icon);
            itemNameView = (TextView) itemView.findViewById(R.id.item_name);
            itemDetailView = (TextView) itemView.findViewById(R.id.item_detail);
            callTimeView = (TextView) itemView.findViewById(R.id.call_time);
            dataTimeView = (TextView) itemView.findViewById(R.id.data_time);

        }
    }

}
