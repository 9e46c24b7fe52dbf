/*
 * Shows billing plans as rows with each plan's title and price, and passes a tapped row's SKU and
 * position to a listener that is set after construction. The plan list and the marked index are
 * fixed when the adapter is built. The click handler reads the row's position at the moment of the
 * tap and looks the plan up in that same list.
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

import com.android.billingclient.api.SkuDetails;
import com.quararel.sbclient.R;

import java.util.List;

/**
 * One row per plan with its title and price; the selected row is marked.
 */
public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, String skuId, int position);
    }

    private final Context context;
    private final List<SkuDetails> plans;
    /**
     * Index into plans of the row to highlight. It is final, so marking another row takes a new
     * adapter; a value outside 0..size-1 marks no row.
     */
    private final int selected;
    /**
     * Null until setClickListener is called, and taps are ignored until then.
     */
    private ItemClickListener clickListener;

    public BillingAdapter(Context context, List<SkuDetails> plans, int selected) {
        this.context = context;
        this.plans = plans;
        this.selected = selected;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SkuDetails plan = plans.get(position);
        holder.title.setText(plan.getTitle());
        holder.price.setText(plan.getPrice());
        // Color 0 is fully transparent, so unmarked rows lose any highlight a recycled view still
        // carries from an earlier row.
        holder.itemView.setBackgroundColor(position == selected
                ? ContextCompat.getColor(context, R.color.selected_row) : 0);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.price);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time rather than bind time, so it follows the row if the list
                    // has moved it since binding.
                    int position = getAdapterPosition();
                    if (clickListener != null) {
                        clickListener.onItemClick(view, plans.get(position).getSku(), position);
                    }
                }
            });
        }
    }
}
