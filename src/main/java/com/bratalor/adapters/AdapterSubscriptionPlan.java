/*
 * Shows subscription plans as cards with per-month, total and year figures and an optional
 * discount badge, and hands the chosen plan to a SelectPlanListener. onCreateViewHolder stores the
 * parent's context, which onBindViewHolder then uses to load the format strings. Each card's
 * button looks up its plan by the holder's adapter position at the moment it is clicked.
 */
package com.bratalor.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalor.R;
import com.bratalor.beans.SubscriptionPlan;

import java.util.List;

public class AdapterSubscriptionPlan extends RecyclerView.Adapter<AdapterSubscriptionPlan.SubscriptionViewHolder> {

    /**
     * May be null; clicks on the add button are then ignored.
     */
    private SelectPlanListener selectPlanListener;
    private Context context;
    private List<SubscriptionPlan> subscriptionPlanList;

    public AdapterSubscriptionPlan(List<SubscriptionPlan> subscriptionPlanList, SelectPlanListener selectPlanListener) {
        this.subscriptionPlanList = subscriptionPlanList;
        this.selectPlanListener = selectPlanListener;
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new SubscriptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(SubscriptionViewHolder holder, int position) {

        // The plan is looked up by the holder's current adapter position, not by the position
        // argument.
        SubscriptionPlan subscriptionPlan = subscriptionPlanList.get(holder.getAdapterPosition());

        Resources resources = context.getResources();

        // Each amount is inserted into a string resource that serves as a String.format pattern,
        // formatted with the default locale.
        holder.textViewAmountPerMonth.setText(String.format(resources.getString(R.string.some_amount_per_month), subscriptionPlan.amount_per_month));
        holder.textViewTotalAmount.setText(String.format(resources.getString(R.string.total_some_amount), subscriptionPlan.total_amount));
        holder.textViewYearCount.setText(String.valueOf(subscriptionPlan.year));

        // A null discount hides the badge with GONE so it takes no space; the VISIBLE call in the
        // other branch is needed because a recycled card may have been hidden before.
        if (subscriptionPlan.discount != null) {
            holder.textViewDiscount.setText(String.format(resources.getString(R.string.save_some_percentage), subscriptionPlan.discount));
            holder.textViewDiscount.setVisibility(View.VISIBLE);
        } else {
            holder.textViewDiscount.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return subscriptionPlanList.size();
    }

    /**
     * Callback that receives the plan whose button was tapped.
     */
    public interface SelectPlanListener {
        void onSelectPlan(SubscriptionPlan subscriptionPlan);
    }

    class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        TextView textViewYearCount, textViewAmountPerMonth, textViewTotalAmount, textViewDiscount;
        Button buttonAddSubscription;

        SubscriptionViewHolder(View itemView) {
            super(itemView);

            textViewYearCount = itemView.findViewById(R.id.textViewYearCount);
            textViewAmountPerMonth = itemView.findViewById(R.id.textViewAmountPerMonth);
            textViewTotalAmount = itemView.findViewById(R.id.textViewTotalAmount);
            textViewDiscount = itemView.findViewById(R.id.textViewDiscount);
            buttonAddSubscription = itemView.findViewById(R.id.buttonAddSubscription);

            buttonAddSubscription.setOnClickListener(v -> {
                if (selectPlanListener != null) {
                    // The position is read at click time, so the plan passed matches the row as it
                    // is currently laid out.
                    selectPlanListener.onSelectPlan(subscriptionPlanList.get(getAdapterPosition()));
                }
            });

        }

    }
}
