/*
 * Renders settings rows, each with a title, an optional description, switch and image, and an
 * expandable child row with its own text, description and switch. onBindViewHolder hides every
 * optional part first and then shows each one only when the item's flags call for it. The child
 * row appears only while the item is both checked and expandable. Clicks on the parent row, child
 * row, switch and child switch each go to their own callback with the adapter position. The
 * parent-row and switch callbacks also get the child layout, so the caller can show or hide it
 * directly.
 */
package com.TaldeLio.simple_voice_recorder.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.TaldeLio.simple_voice_recorder.R;
import com.TaldeLio.simple_voice_recorder.items.SettingsItem;
import com.TaldeLio.simple_voice_recorder.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsAdapterHolder> {
    /**
     * Held by reference, so the caller edits items in place and notifies.
     */
    private ArrayList<SettingsItem> mList;
    private List<SettingsItem> mListFull;

    private OnItemClickListener mListener;

    /**
     * Off by default. While off, binding leaves each row's alpha as it is.
     */
    private boolean hasSoundQualitySetting = false;
    public void setOnItemClickListener(OnItemClickListener listener){ mListener = listener; }

    public interface OnItemClickListener{
        void onItemClick(int position, ConstraintLayout constraintLayout);
        void onChildItemClick(int position);
        void onSwitchClick(int position, ConstraintLayout constraintLayout);
        void onChildSwitchClick(int position);
    }

    public SettingsAdapter(ArrayList<SettingsItem> list) {
        mList = list;
        mListFull = new ArrayList<>(mList);
    }

    /**
     * Replaces the list without notifying; the caller has to notify for the change to show.
     */
    public void setItems(ArrayList<SettingsItem> list){
        mList = list;

        mListFull = new ArrayList<>(mList);
    }

    /**
     * Takes effect on the next bind; rows already on screen keep their alpha until rebound.
     */
    public void hasSoundQualitySetting(boolean v){
        hasSoundQualitySetting = v;
    }

    /**
     * Static, so listener access comes only through the constructor argument captured by the click
     * handlers.
     */
    public static class SettingsAdapterHolder extends RecyclerView.ViewHolder{
        TextView mTextView, mChildTextView, mDescription, mChildDescription;
        Switch aSwitch, aChildSwitch;
        ImageView imageView;
        ConstraintLayout parentLayout, childLayout;

        public SettingsAdapterHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.recyclerview_settings_text);
            mChildTextView = itemView.findViewById(R.id.recyclerview_settings_child_text);
            mDescription = itemView.findViewById(R.id.recyclerview_settings_description);
            mChildDescription = itemView.findViewById(R.id.recyclerview_settings_child_description);

            aSwitch = itemView.findViewById(R.id.settings_switch);
            aChildSwitch = itemView.findViewById(R.id.settings_child_switch);

            imageView = itemView.findViewById(R.id.recyclerview_settings_img);

            parentLayout = itemView.findViewById(R.id.parent_recyclerview_settings);
            childLayout = itemView.findViewById(R.id.child_recyclerview_settings);

            // Set once at creation; onBindViewHolder never changes the background.
            if(Variables.isDarkTheme){
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.darkBackground));
            }else{
                itemView.setBackgroundColor(itemView.getResources().getColor(R.color.lightBackground));
            }

            parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Hands over this row's child layout so the caller can expand or
                            // collapse it without a rebind.
                            listener.onItemClick(position, childLayout);
                        }
                    }
                }
            });

            childLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // Reports only the position, since the child row has no further layout
                            // to toggle.
                            listener.onChildItemClick(position);
                        }
                    }
                }
            });

            aSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The switch has already toggled its own state when this runs. The
                            // next bind resets it from item.getChecked, so the caller must update
                            // the item to keep the change.
                            listener.onSwitchClick(position, childLayout);
                        }
                    }
                }
            });

            aChildSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onChildSwitchClick(position);
                        }
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public SettingsAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.recyclerview_settings, parent, false);
        SettingsAdapterHolder vh = new SettingsAdapterHolder(view,mListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsAdapterHolder holder, int position) {
        SettingsItem item = mList.get(position);

        if(hasSoundQualitySetting){
            // Any format other than ".wav" dims rows 1 and 2, and every other row is shown in
            // full, so no recycled holder keeps an old alpha.
            if(!Variables.currFileRes.equals(".wav")) {
                if (position == 1 || position == 2) {
                    holder.itemView.setAlpha(0.5f);
                } else {
                    holder.itemView.setAlpha(1f);
                }
            }else{
                holder.itemView.setAlpha(1f);
            }
        }

        holder.mTextView.setText(item.getText());
        holder.mDescription.setText(item.getDescription());

        // Optional parts start hidden on every bind, so a recycled holder cannot show a
        // description, switch or child row that belongs to another item.
        holder.mDescription.setVisibility(View.GONE);
        holder.aSwitch.setVisibility(View.GONE);
        holder.childLayout.setVisibility(View.GONE);

        // Both flags are needed. For example, an item that is checked but not expandable keeps its
        // child row hidden.
        if(item.getChecked() && item.getExpandable()) {
            holder.mChildTextView.setText(item.getChildText());
            holder.mChildDescription.setText(item.getChildDescription());

            // The child's own optional parts are reset the same way before their flags are read.
            holder.mChildDescription.setVisibility(View.GONE);
            holder.aChildSwitch.setVisibility(View.GONE);

            if(item.getChildSwitchVisible()){
                holder.aChildSwitch.setVisibility(View.VISIBLE);
                // Set from the item each bind so the child switch does not keep a recycled value.
                holder.aChildSwitch.setChecked(item.getChildChecked());
            }

            if(item.getChildDescriptionVisible()){
                holder.mChildDescription.setVisibility(View.VISIBLE);
            }

            holder.childLayout.setVisibility(View.VISIBLE);
        }

        if(item.getSwitchVisible()) {
            holder.aSwitch.setVisibility(View.VISIBLE);
            // Reads the same getChecked flag that opens the child row. Turning this switch on,
            // saving that to the item and rebinding therefore also expands the child row of an
            // expandable item.
            holder.aSwitch.setChecked(item.getChecked());
        }

        holder.imageView.setVisibility(View.GONE);
        // The resource is set on every bind even while the image is hidden, so getImage is read
        // for every item.
        holder.imageView.setImageResource(item.getImage());

        if(item.getDescriptionVisible())
            holder.mDescription.setVisibility(View.VISIBLE);

        if(item.getImageVisible())
            holder.imageView.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns the live list, so the caller's edits through it show after a notify.
     */
    public ArrayList<SettingsItem> getItems(){
        return mList;
    }

}
