/*
 * Shows a single list that mixes section titles and commands, with each item's getItemType
 * choosing its row layout. Only command rows react to clicks, and they report the clicked adapter
 * position to the OnItemClickListener given at construction. Callers can then map that position
 * back to an item through getItem.
 */
package com.telvario.india.gpstracker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.model.command.OnlineCommandItem;

import java.util.List;

public class OnlineCommandAdapter extends RecyclerView.Adapter {
    private List<OnlineCommandItem> mObjects;
    private OnItemClickListener mListener;


    public OnlineCommandAdapter(List<OnlineCommandItem> objects, OnItemClickListener onItemClickListener) {
        mObjects = objects;
        mListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here is the viewType that onCreateViewHolder tests against 2.
        return mObjects.get(position).getItemType();
    }

    public OnlineCommandItem getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // view type 2 is a command row, anything else is a title row
        if (viewType == 2) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_online_command_item, parent, false);
            holder = new CommandViewHolder(rootView);

        } else {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_online_command_item_title, parent, false);
            holder = new TitleViewHolder(rootView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on the holder class rather than the view type, so it matches whichever holder
        // onCreateViewHolder built for this type.
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder viewHolder = (TitleViewHolder) holder;
            viewHolder.mTitle.setText(getItem(position).getDisplayName());
        } else {
            CommandViewHolder viewHolder = (CommandViewHolder) holder;
            viewHolder.mItemText.setText(getItem(position).getDisplayName());
        }
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    private static final class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;

        public TitleViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.command_title);
        }

    }

    /**
     * Non-static so that onClick can reach the adapter's mListener.
     */
    private class CommandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mItemText;

        public CommandViewHolder(View itemView) {
            super(itemView);
            mItemText = (TextView) itemView.findViewById(R.id.command_item);
            // Only the text view is clickable, not the whole row.
            mItemText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows moves since the last bind. While
            // changes are pending it can be RecyclerView.NO_POSITION.
            mListener.onItemClick(getAdapterPosition());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
