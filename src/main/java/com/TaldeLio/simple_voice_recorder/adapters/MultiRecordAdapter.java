/*
 * Shows recordings as rows with a radio button and passes taps to one listener, so the caller can
 * keep track of which items are picked. onBindViewHolder reads the title, description, size and
 * duration from each item. It checks the radio and tints the row only when the item says it is
 * selected. The holder turns row and radio clicks into adapter positions and hands them to the
 * listener with the row view and its radio button. The caller then changes item state and notifies
 * the adapter to redraw. Set the listener before holders are created, because each holder keeps
 * the listener it was built with.
 */
package com.TaldeLio.simple_voice_recorder.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class MultiRecordAdapter extends RecyclerView.Adapter<MultiRecordAdapter.MultiRecordAdapterHolder> {
    /**
     * Rows are read from this list by position. It is the same object the caller passed in, which
     * getItems hands back for editing.
     */
    private ArrayList<RecordItem> mList;
    private List<RecordItem> mListFull;

    /**
     * Read once per holder in onCreateViewHolder. Holders built before a later
     * setOnItemClickListener call keep the listener they already had.
     */
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener) { mListener = listener;}

    /**
     * Both callbacks get the adapter position at click time plus the row view and its radio
     * button. This lets the caller restyle the row at once, without waiting for a rebind.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View itemView, RadioButton radioButton);
        void onRadioClick(int position, View itemView, RadioButton radioButton);
    }

    /**
     * The list is held by reference, so changes the caller makes to it show up after a notify;
     * mListFull is a separate snapshot that later edits to the list do not change.
     */
    public MultiRecordAdapter(ArrayList<RecordItem> list) {
        mList = list;

        mListFull = new ArrayList<>(mList);
    }

    /**
     * Swaps the shown list without notifying. The caller has to notify the adapter afterwards for
     * RecyclerView to redraw with the new rows.
     */
    public void setItems(ArrayList<RecordItem> list){
        mList = list;

        mListFull = new ArrayList<>(mList);

    }


    @NonNull
    @Override
    public MultiRecordAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the row layout's own layout params apply.
        View view = inflater.inflate(R.layout.recyclerview_multirecord, parent, false);
        MultiRecordAdapterHolder vh = new MultiRecordAdapterHolder(view,mListener);
        return vh;
    }

    public class MultiRecordAdapterHolder extends RecyclerView.ViewHolder {
        public RadioButton mRadioButton;
        TextView mTextTitle;
        TextView mTextDescription;
        TextView mTextFileSize;
        TextView mTextFileDuration;

        public MultiRecordAdapterHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            mRadioButton = itemView.findViewById(R.id.radiobutton_multi);

            mTextTitle = itemView.findViewById(R.id.title_txt);
            mTextDescription = itemView.findViewById(R.id.description_txt);
            mTextFileSize = itemView.findViewById(R.id.size_txt);
            mTextFileDuration = itemView.findViewById(R.id.dur_txt);

            // Sets a base background from the theme flag at creation. onBindViewHolder sets it
            // again on every bind, so a selected tint on a recycled holder does not linger.
            if(Variables.isDarkTheme) {
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.darkBackground));
            }else{
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.lightBackground));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Position is read at click time rather than captured at bind, so it stays
                        // correct after inserts or removals. NO_POSITION means the row is leaving
                        // or a layout is pending, and the click is dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Checks the radio at once so the tap shows right away. The lasting
                            // state is whatever the caller stores on the item, which the next bind
                            // applies.
                            mRadioButton.setChecked(true);
                            listener.onItemClick(position, v, mRadioButton);
                        }
                    }
                }
            });

            // A long press goes to the same onItemClick callback but leaves the radio unchanged.
            // Returning true consumes the event, so a normal click does not also fire.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position,v, mRadioButton);
                        }
                    }
                    return true;
                }
            });

            mRadioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Passes the row view, not the radio that was clicked, as itemView.
                            // The radio itself arrives as the third argument.
                            listener.onRadioClick(position,itemView, mRadioButton);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onBindViewHolder(@NonNull MultiRecordAdapterHolder holder, int position) {
        RecordItem item = mList.get(position);

        holder.mTextTitle.setText(item.getmTitle());
        holder.mTextDescription.setText(item.getmDescription());
        holder.mTextFileSize.setText(item.getmFileSize());
        holder.mTextFileDuration.setText(item.getmFileDuration());

        // Cleared first because holders are recycled; without this, a row bound earlier as
        // selected would stay checked.
        holder.mRadioButton.setChecked(false);

        if(Variables.isDarkTheme) {
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.darkBackground));

            // The selected tint overrides the base background set just above. In dark theme a
            // selected item ends with selected_itemDark and a checked radio, and an unselected one
            // ends with darkBackground and an unchecked radio.
            if(item.isSelected()){
                holder.mRadioButton.setChecked(true);
                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.selected_itemDark));
            }

        }else{
            holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.lightBackground));

            if(item.isSelected()){
                holder.mRadioButton.setChecked(true);
                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.selected_item));
            }
        }

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the live list, not a copy, so edits through it change what the adapter shows once
     * notified.
     */
    public ArrayList<RecordItem> getItems(){
        return mList;
    }

}
