/*
 * Routes the app at launch. A logged-in user goes straight to HomeActivity. Otherwise, after 3000
 * ms the runnable opens LoginActivity if the terms were already accepted, or
 * TermsAndConditionActivity if not. onDestroy removes the pending runnable so it cannot start a
 * screen after the splash is gone.
 */
package com.bratalor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bratalor.R;
import com.bratalor.base.ActivityBase;

public class SplashActivity extends ActivityBase
{
    Handler handler;
    Runnable runnable = () ->
    {
        Class classToOpen;
        boolean isTermsAndConditionShow = configManager.prefBoolForKey("terms_and_condition_showed");
        if (isTermsAndConditionShow)
        {
            classToOpen = LoginActivity.class;
        } else
        {
            classToOpen = TermsAndConditionActivity.class;
        }
        Intent intent = new Intent(this, classToOpen);
        startActivity(intent);
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (configManager.isLogin())
        {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else
        {
            handler = new Handler();
            handler.postDelayed(runnable, 3000);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // handler is null when the logged-in branch ran, because no delayed task was posted in
        // that case.
        if (handler != null)
        {
            handler.removeCallbacks(runnable);
        }
    }
}
