/*
 * Serializable holder for one subscription option: a year count, monthly and total amounts as
 * floats, and the discount kept as text.
 */
package com.bratalor.beans;

import java.io.Serializable;

public class SubscriptionPlan implements Serializable {
    public int year;
    public float amount_per_month;
    public float total_amount;
    public String discount;

    public SubscriptionPlan(int year, float amount_per_month, float total_amount, String discount) {
        this.year = year;
        this.amount_per_month = amount_per_month;
        this.total_amount = total_amount;
        this.discount = discount;
    }
}
