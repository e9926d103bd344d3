/*
 * Lists recordings and narrows them by a case-insensitive title search. mListFull holds every
 * item, and mList holds what is shown. The filter builds a match list from mListFull off the UI
 * thread. publishResults then copies the matches into mList and redraws. setItems replaces the
 * full list and re-runs the last query, so the visible rows keep matching it. One selected item is
 * highlighted by identity, and taps, long presses and the more button each report the position to
 * a listener.
 */
package com.TaldeLio.simple_voice_recorder.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.items.RecordItem;
import com.TaldeLio.simple_voice_recorder.utils.CustomFilter;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class RecordItemAdapter extends RecyclerView.Adapter<RecordItemAdapter.ListAdapterHolder> implements Filterable {
    /**
     * Rows on screen. Positions passed to listeners index this list, not mListFull.
     */
    private ArrayList<RecordItem> mList;
    private List<RecordItem> mListFull;
    /**
     * Compared by reference in onBindViewHolder, so an equal but distinct RecordItem object is not
     * highlighted. A null value highlights nothing.
     */
    private RecordItem selectedItem = null;

    private OnItemClickListener mListener;

    /**
     * CustomFilter keeps the last query in its constraint field, and setItems reuses that query to
     * refilter.
     */
    private CustomFilter listFilter = new CustomFilter() {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Remembered before filtering, so setItems can repeat this exact query later.
            this.constraint = constraint;
            List<RecordItem> filteredList = new ArrayList<>();

            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(mListFull);
            } else {
                // The query is lowercased and trimmed, while titles are only lowercased. For
                // example, " Memo " becomes "memo", which matches "Voice Memo 2". A query of only
                // spaces passes the empty check but trims to "", which every title contains, so
                // all items are shown.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (RecordItem item : mListFull)
                    if (item.getmTitle().toLowerCase().contains(filterPattern))
                        filteredList.add(item);
            }

            Filter.FilterResults results = new Filter.FilterResults();
            results.values = filteredList;

            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Clears and refills the same mList object rather than replacing it, so a list
            // obtained earlier from getItems sees the new rows.
            mList.clear();
            mList.addAll((List) results.values);

            // Any number of rows may have changed, so the whole list is redrawn.
            notifyDataSetChanged();
        }
    };

    /**
     * Both lists are copies, so later edits to the caller's list do not reach the adapter; change
     * the data through setItems.
     */
    public RecordItemAdapter(ArrayList<RecordItem> list) {
        mList = new ArrayList<>(list);
        mListFull = new ArrayList<>(list);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void setItems(List<RecordItem> itemList) {
        mListFull = new ArrayList<>(itemList);

        // Filtering runs asynchronously, so mList and the item count change only once
        // publishResults runs, not when this method returns.
        listFilter.filter(listFilter.constraint);
    }

    /**
     * Does not redraw; notify the adapter for the highlight to move.
     */
    public void setSelectedItem(RecordItem item){
        selectedItem = item;
    }

    public static class ListAdapterHolder extends RecyclerView.ViewHolder {
        TextView mTextTitle;
        TextView mTextDescription;
        TextView mTextFileSize;
        TextView mTextFileDuration;
        ImageView mMoreImg;

        public ListAdapterHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mTextTitle = itemView.findViewById(R.id.title_txt);
            mTextDescription = itemView.findViewById(R.id.description_txt);
            mTextFileSize = itemView.findViewById(R.id.size_txt);
            mTextFileDuration = itemView.findViewById(R.id.dur_txt);
            mMoreImg = itemView.findViewById(R.id.more_btn);

            // Initial background only; onBindViewHolder overwrites it on each bind depending on
            // selection.
            if (Variables.isDarkTheme) {
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.darkBackground));
            } else {
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.lightBackground));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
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

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Returning true below consumes the long press, so onItemClick does
                            // not also fire.
                            listener.onLongItemClick(position, v);
                        }
                    }
                    return true;
                }
            });

            mMoreImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Passes the more button itself as itemView, not the row.
                            listener.onMoreClick(position, v);
                        }
                    }
                }
            });

        }
    }

    @Override
    public ListAdapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recyclerview_recording, parent, false);
        ListAdapterHolder vh = new ListAdapterHolder(view, mListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(ListAdapterHolder holder, int position) {
        RecordItem item = mList.get(position);

        holder.mTextTitle.setText(item.getmTitle());
        holder.mTextDescription.setText(item.getmDescription());
        holder.mTextFileSize.setText(item.getmFileSize());
        holder.mTextFileDuration.setText(item.getmFileDuration());

        if (Variables.isDarkTheme) {
            // An identity check, so the highlight follows the exact object given to
            // setSelectedItem even after filtering moves it to another position.
            if(selectedItem == item){
                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.selected_itemDark));
            }else {
                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.darkBackground));
            }

        } else {
            if(selectedItem == item){
                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.selected_item));
            }else {
                holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.lightBackground));
            }
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the filtered list on screen, not the full list.
     */
    public ArrayList<RecordItem> getItems() {
        return mList;
    }

    @Override
    public CustomFilter getFilter() {
        return listFilter;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onLongItemClick(int position, View itemView);

        void onMoreClick(int position, View itemView);
    }
}
