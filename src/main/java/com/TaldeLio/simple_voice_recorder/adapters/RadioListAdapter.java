/*
 * Shows a single-choice list where each row is a label and a radio button. The radio's checked
 * state comes from the item's getRadioChosen. Taps on the row and on the radio both report only
 * the adapter position to one listener. The caller then updates which item is chosen and notifies
 * the adapter. The next bind overwrites whatever the radio toggled to on its own. Each holder
 * keeps the listener that was set when it was created.
 */
package com.TaldeLio.simple_voice_recorder.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.items.RadioListItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ListAdapterHolder> {
    /**
     * Held by reference, so the caller's edits to the list show after a notify.
     */
    private ArrayList<RadioListItem> mList;
    private List<RadioListItem> mListFull;

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){ mListener = listener; }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public RadioListAdapter(ArrayList<RadioListItem> list) {
        mList = list;
        mListFull = new ArrayList<>(mList);
    }

    /**
     * Static, so it reaches the listener only through the constructor argument, never through the
     * adapter's field.
     */
    public static class ListAdapterHolder extends RecyclerView.ViewHolder{
        TextView mTextView;
        RadioButton radioButton;

        public ListAdapterHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.list_name);
            radioButton = itemView.findViewById(R.id.radioButton_list);

            // The background is set only here and never in onBindViewHolder. It therefore reflects
            // the theme flag at the moment the holder was created.
            if(Variables.isDarkTheme){
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.darkBackground));
            }else{
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.lightBackground));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Read at click time so it matches the current data; NO_POSITION means the
                        // row is being removed or laid out, and the click is ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

            // Reports to the same callback as the row, so tapping the label or the radio has the
            // same effect.
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

        }
    }

    @Override
    public ListAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recyclerview_radiolist, parent, false);
        ListAdapterHolder vh = new ListAdapterHolder(view,mListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ListAdapterHolder holder, int position) {
        RadioListItem item = mList.get(position);

        holder.mTextView.setText(item.getText());
        // Set from the item on every bind, so a recycled row never keeps another row's checked
        // state.
        holder.radioButton.setChecked(item.getRadioChosen());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the live list, so the caller can flip getRadioChosen flags and then notify.
     */
    public ArrayList<RadioListItem> getItems(){
        return mList;
    }
}
