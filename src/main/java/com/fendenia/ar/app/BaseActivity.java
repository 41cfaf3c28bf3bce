/*
 * Base activity for the app screens. While resumed, it listens for the update broadcast. At the
 * task root, the app exits only on a second back press within two seconds. The home button
 * finishes the activity by default. A result code of 10 from a child activity closes this activity
 * and passes the same code up to its caller, so one child can unwind a whole chain of activities.
 */
package com.fendenia.ar.app;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;

public class BaseActivity extends AppCompatActivity {
    /**
     * Created during construction on the main thread, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean exitPending;
    private Toast exitToast;
    private boolean updateReceiverEnabled = true;
    private BroadcastReceiver updateReceiver = new UpdateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens only in onResume, so the receiver is active only while the activity
        // is in the foreground.
        if (updateReceiverEnabled) {
            registerReceiver(updateReceiver, new IntentFilter("com.fendenia.ar.darsyar6.updateBroadcast"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // If the receiver was never registered, unregistering throws. The empty catch absorbs
            // that.
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            //ignore
        }
    }

    protected Handler getHandler() {
        return handler;
    }

    @Override
    public void onBackPressed() {
        // An expanded action view is collapsed first
        if (getSupportActionBar() != null && getSupportActionBar().collapseActionView())
            return;
        // Fragment back-stack entries are popped before the exit logic is considered.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else if (!exitPending && isTaskRoot()) {
            // Handle exit and close app with double back press
            exitPending = true;
            exitToast = ViewUtils.buildToast(this, getString(R.string.message_application_exist),
                    Toast.LENGTH_SHORT);
            exitToast.show();
            // A second press within 2000 ms reaches the else branch and exits. After that window,
            // exitPending resets and the next press only warns again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            // Hides a warning toast that may still be showing while leaving.
            if (exitToast != null)
                exitToast.cancel();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return onHomeSelected();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected boolean onHomeSelected() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10 is passed on and closes this activity too
        if (resultCode == 10) {
            // Passing 10 back lets each BaseActivity that started the next one for a result close
            // in turn.
            setResult(10);
            finish();
        }
    }
}
