/*
 * Shows the terms screen. Agreeing stores terms_and_condition_showed as true, the flag
 * SplashActivity checks, then opens LoginActivity and finishes, so later launches skip this
 * screen.
 */
package com.bratalor.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bratalor.R;
import com.bratalor.base.ActivityBase;

public class TermsAndConditionActivity extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);
        updateToolbar(getResources().getString(R.string.app_name));
        initialiseAllView();
    }

    private void initialiseAllView()
    {
        findViewById(R.id.buttonAgree).setOnClickListener(view ->
        {
            configManager.setPrefBool("terms_and_condition_showed", true);
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
        });
    }
}
