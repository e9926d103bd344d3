/*
 * Shows a plain list of text rows taken from StandardItem.getText and reports the adapter position
 * of a tap to one listener. The list is held by reference, with no filtering or selection state,
 * so the caller edits it and notifies the adapter. Each holder keeps the listener that was set
 * when it was created.
 */
package com.TaldeLio.simple_voice_recorder.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.items.StandardItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;

public class StandardItemAdapter extends RecyclerView.Adapter<StandardItemAdapter.ListAdapterHolder> {
    /**
     * The caller's own list, not a copy; the row count and text always come from its current
     * contents.
     */
    private ArrayList<StandardItem> mList;

    /**
     * Read only in onCreateViewHolder, so set it before the first rows are created.
     */
    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener listener){ mListener = listener; }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public StandardItemAdapter(ArrayList<StandardItem> list) {
        mList = list;
    }

    /**
     * Static, so it reaches the listener only through its constructor argument.
     */
    public static class ListAdapterHolder extends RecyclerView.ViewHolder{
        TextView mTextView;

        public ListAdapterHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.task_name);
            // The background is set once here and never on bind, so it reflects the theme flag
            // when the holder was made.
            if(Variables.isDarkTheme){
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.darkBackground));
            }else{
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.lightBackground));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Read at click time so it matches current data; NO_POSITION means the row
                        // is being removed or laid out, and the click is ignored.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public ListAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recyclerview_standardlist, parent, false);
        ListAdapterHolder vh = new ListAdapterHolder(view,mListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ListAdapterHolder holder, int position) {
        // Only the text is rebound; the background and click handler stay from creation.
        StandardItem item = mList.get(position);

        holder.mTextView.setText(item.getText());

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the live list for the caller to change and then notify.
     */
    public ArrayList<StandardItem> getItems(){
        return mList;
    }
}
