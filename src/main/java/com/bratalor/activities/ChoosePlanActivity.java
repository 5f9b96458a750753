/*
 * Shows a fixed list of three subscription plans in a RecyclerView. When the adapter reports a
 * tapped plan, processToSubscribePlan opens the payment-details screen and passes that plan as a
 * serializable extra.
 */
package com.bratalor.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalor.R;
import com.bratalor.adapters.AdapterSubscriptionPlan;
import com.bratalor.base.ActivityBase;
import com.bratalor.beans.SubscriptionPlan;

import java.util.ArrayList;
import java.util.List;

public class ChoosePlanActivity extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_plan);
        updateToolbar(getResources().getString(R.string.choose_a_plan));
        initialiseAllView();
    }

    private void initialiseAllView()
    {
        RecyclerView recyclerView = findViewById(R.id.recyclerViewChoosePlan);
        List<SubscriptionPlan> subscriptionPlans = new ArrayList<>();
        // The plans are built in code rather than fetched, and all three share the same third
        // value. The fourth argument is null for the first plan and a percentage string for the
        // other two.
        subscriptionPlans.add(new SubscriptionPlan(1, 1.66f, 19.99f, null));
        subscriptionPlans.add(new SubscriptionPlan(2, 1.49f, 19.99f, "22%"));
        subscriptionPlans.add(new SubscriptionPlan(3, 1.33f, 19.99f, "25%"));
        recyclerView.setAdapter(new AdapterSubscriptionPlan(subscriptionPlans, this::processToSubscribePlan));
    }

    private void processToSubscribePlan(SubscriptionPlan subscriptionPlan)
    {
        Intent intent = new Intent(this, PaymentDetailActivity.class);
        // PaymentDetailActivity reads this same "subscriptionPlan" key in onCreate. Renaming the
        // key on only one side leaves that screen's price fields unfilled.
        intent.putExtra("subscriptionPlan", subscriptionPlan);
        startActivity(intent);
    }
}
