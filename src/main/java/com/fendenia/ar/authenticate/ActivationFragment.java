/*
 * Lets the user confirm the mobile number with the code sent to it, either typed and submitted
 * with the button or filled in from an SMS event on the bus, after which the host activity moves
 * on to the next step. Each submission runs an ActivateTask: onPreExecute shows the progress bar
 * and disables the inputs, doInBackground calls the API with the mobile from the arguments and the
 * code, and handleResult restores the views before the result reaches the callback. The task field
 * lets activate refuse a second request while one runs and lets onDestroyView cancel it.
 */
package com.fendenia.ar.authenticate;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.UserInfo;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;

import de.greenrobot.event.EventBus;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * Sends the activation code that was sent to the mobile number, typed in or read from the SMS
 * by SmsReceiver. The right code logs the user in and moves on to the charge code step.
 */
public class ActivationFragment extends Fragment {

    /**
     * newInstance writes and onCreateView reads the number under this key, so both must use the
     * same string.
     */
    private static final String ARG_MOBILE = "mobile";

    private String mobile;
    private ViewGroup itemsContainer;
    private EditText pinInput;
    private SmoothProgressBar progressBar;

    private ActivateTask task;

    public static ActivationFragment newInstance(String mobile) {
        ActivationFragment fragment = new ActivationFragment();

        Bundle args = new Bundle();
        args.putString(ARG_MOBILE, mobile);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Taken from the arguments, which the fragment manager keeps, so the number is still there
        // when the fragment is recreated.
        mobile = getArguments().getString(ARG_MOBILE);

        View rootView = inflater.inflate(R.layout.fragment_activation, container, false);

        itemsContainer = (ViewGroup) rootView.findViewById(R.id.items_container);
        pinInput = (EditText) rootView.findViewById(R.id.edt_pin);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.loading_progress);
        ((TextView) rootView.findViewById(R.id.txt_mobile)).setText(getString(R.string.auth_code_sent_to, mobile));

        rootView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activate();
            }
        });

        return rootView;
    }

    /**
     * A code that came while the step was not in front is kept by the bus as a sticky event and
     * delivered now.
     */
    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused a new code stays sticky on the bus until onResume registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (task != null) {
            // cancel(true) interrupts the background call and marks the task cancelled, so
            // AsyncTask does not run onPostExecute once the views are gone.
            task.cancel(true);
        }
    }

    public void onEventMainThread(SmsReceiver.CodeEvent event) {
        // Removing the sticky event first stops registerSticky from delivering the same code again
        // at the next onResume and submitting it twice.
        EventBus.getDefault().removeStickyEvent(event);

        // The code goes into the field and activate reads it from there, the same path as a typed
        // code; if a request is already running the field changes but nothing new is sent.
        pinInput.setText(event.getCode());
        activate();
    }

    private void activate() {
        // Only one request runs at a time.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        task = new ActivateTask(pinInput.getText().toString());
        task.start(new ResultCallback<UserInfo>() {

            @Override
            public void onSuccess(UserInfo data) {
                ((RegisterActivity) getActivity()).showChargeCodeFragment();
            }

            @Override
            public void onError(Throwable e, String message) {
                ViewUtils.makeLongToast(getActivity(), message).show();
            }
        });
    }

    private class ActivateTask extends ProgressTask<UserInfo> {

        private final String pin;

        ActivateTask(String pin) {
            this.pin = pin;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            // Disabling the whole container keeps the user from editing the code or pressing
            // submit again while the request runs.
            ViewUtils.setEnabledRecursive(itemsContainer, false);
        }

        /**
         * ApiService.activate stores the token and the user info on success.
         */
        @Override
        protected Object doInBackground(Object... params) {
            return ApiService.getInstance().activate(mobile, pin);
        }

        @Override
        protected void handleResult(Result<UserInfo> result) {
            progressBar.setVisibility(View.INVISIBLE);
            // The views are restored before super passes the result on to the callback, which on
            // success replaces this step.
            ViewUtils.setEnabledRecursive(itemsContainer, true);

            super.handleResult(result);
        }
    }
}
