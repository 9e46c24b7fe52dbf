/*
 * Shows each network type name as a row, highlights the row at the index given at construction,
 * and passes a tapped row's position to the listener. The listener gets only the position, so the
 * caller maps it back to its own list.
 */
package com.quararel.sbclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quararel.sbclient.R;

import java.util.List;

/**
 * One row per network type; the selected row (-1 for none) is marked.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<String> types;
    /**
     * Row to highlight. The -1 from the class note, or any index outside the list, leaves every
     * row unmarked.
     */
    private final int selected;
    /**
     * Set after construction and may stay null.
     */
    private ItemClickListener clickListener;

    public ServerAdapter(Context context, List<String> types, int selected) {
        this.context = context;
        this.types = types;
        this.selected = selected;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.name.setText(types.get(position));
        // Resetting unmarked rows to transparent (0) stops a reused view from keeping another
        // row's highlight.
        holder.itemView.setBackgroundColor(position == selected
                ? ContextCompat.getColor(context, R.color.selected_row) : 0);
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no listener set, taps do nothing.
                    if (clickListener != null) {
                        clickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }
}
