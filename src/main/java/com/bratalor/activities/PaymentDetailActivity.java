/*
 * Shows the chosen plan's monthly and total price and collects an email and a confirmed password.
 * The plan comes from the "subscriptionPlan" extra set by ChoosePlanActivity; when that extra is
 * absent, the price fields keep their layout text. Confirm only validates the form and then starts
 * LoginActivity; the entered values are not passed on.
 */
package com.bratalor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.bratalor.R;
import com.bratalor.base.ActivityBase;
import com.bratalor.base.AppUtils;
import com.bratalor.beans.SubscriptionPlan;

public class PaymentDetailActivity extends ActivityBase
{
    private TextView textViewPlanName, textViewYearAmount;
    private EditText editTextEmail, editTextPassword, editTextConfirmPassword;
    private SubscriptionPlan subscriptionPlan;
    private BillingClient billingClient;
    private Button buttonConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_detail);
        if (getIntent() != null)
        {
            // A missing extra gives null, which initialiseAllView checks before filling fields. An
            // extra of another type throws ClassCastException here.
            subscriptionPlan = (SubscriptionPlan) getIntent().getSerializableExtra("subscriptionPlan");
        }
        updateToolbar(getResources().getString(R.string.payment_details));
        initialiseAllView();
    }

    private void initialiseAllView()
    {
        textViewPlanName = findViewById(R.id.textViewPlanName);
        textViewYearAmount = findViewById(R.id.textViewYearAmount);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextConfirmPassword = findViewById(R.id.editTextConfirmPassword);
        if (subscriptionPlan != null)
        {
            setDataInField();
        }
        findViewById(R.id.buttonConfirm).setOnClickListener(view -> processToConfirmPurchase());
    }

    private void setDataInField()
    {
        // The float fields are formatted with the resource strings as format patterns. Each string
        // therefore needs a placeholder that accepts a float, such as %.2f turning 19.99f into
        // "19.99", or String.format throws.
        textViewYearAmount.setText(String.format(getResources().getString(R.string.total_some_amount2), subscriptionPlan.total_amount));
        textViewPlanName.setText(String.format(getResources().getString(R.string.some_amount_per_month), subscriptionPlan.amount_per_month));
    }

    private void processToConfirmPurchase()
    {
        if (!Validate())
        {
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        // This screen is not finished, so Back from the new LoginActivity returns here with the
        // form still filled.
        startActivity(intent);
    }

    private boolean Validate()
    {
        // The checks stop at the first failure, so isConfirmPassword runs only after email
        // validation and both password fields have text.
        return AppUtils.isEmailAddress(editTextEmail, true) && AppUtils.hasText(editTextPassword) && AppUtils.hasText(editTextConfirmPassword) && AppUtils.isConfirmPassword(editTextPassword, editTextConfirmPassword);
    }
}
