/*
 * Collects a mobile number, requests an activation code for it from ApiService in a background
 * RegisterTask, and on success stores the activation data and asks RegisterActivity to show the
 * activation step for that number. Before the first request it sets up SMS reception: on Android M
 * and later it asks for RECEIVE_SMS through Dexter, whose callbacks re-enter register(false),
 * while older versions register the receiver directly and continue at once. Only one task runs at
 * a time, and cancelTask stops and clears it when the view is destroyed or the fragment detaches.
 * The support button opens Telegram through ViewUtils.
 */
package com.fendenia.ar.authenticate;

import android.Manifest;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendenia.ar.app.AppDialogs;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ActivationCodeInfo;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.apache.commons.lang3.StringUtils;

public class RegisterFragment extends Fragment {

    /**
     * Arguments key for the number prefilled into the mobile field.
     */
    private static final String ARG_MOBILE = "mobile";

    private ViewGroup itemsContainer;
    private EditText mobileInput;
    private SmoothProgressBar progressBar;

    private RegisterTask task;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_submit:
                    // Passing true makes the first pass set up SMS reception; the permission
                    // callbacks later call register(false) so the second pass goes straight to the
                    // request.
                    register(true);
                    break;

                case R.id.btn_support:
                    ViewUtils.openTelegram(getActivity());
                    break;
            }
        }
    };

    public static RegisterFragment newInstance(String mobile) {

        RegisterFragment fragment = new RegisterFragment();

        Bundle args = new Bundle();

        // The key is stored only when StringUtils.isNotEmpty passes. Otherwise getString later returns null.
        if (StringUtils.isNotEmpty(mobile)) {
            args.putString(ARG_MOBILE, mobile);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        // With no arguments bundle the field gets an empty string.
        String mobile = args != null ? args.getString(ARG_MOBILE) : "";

        View rootView = inflater.inflate(R.layout.fragment_register, container, false);

        rootView.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        mobileInput = (EditText) rootView.findViewById(R.id.edt_mobile);
        itemsContainer = (ViewGroup) rootView.findViewById(R.id.items_container);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.loading_progress);

        rootView.findViewById(R.id.btn_support).setOnClickListener(clickListener);

        mobileInput.setText(mobile);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        cancelTask();
    }

    /**
     * Clearing the field after cancelling lets the next register call build a fresh task instead
     * of inspecting the cancelled one.
     */
    private void cancelTask() {

        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public void register(boolean askSmsPermission) {

        // A task instance runs once, so a new RegisterTask is made per request, and calls while
        // one is pending or running are ignored.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {

            // A true return means Dexter's listener will resume the flow by calling
            // register(false); before M the receiver is already registered and false is returned,
            // so the request proceeds here.
            if (askSmsPermission && requestSmsPermission()) {
                return;
            }

            task = new RegisterTask();
            task.start(new ResultCallback<ActivationCodeInfo>() {

                @Override
                public void onSuccess(ActivationCodeInfo data) {

                    // Exceptions in this block, such as a null activity after detaching, are
                    // swallowed; by then the activation may already be stored without the screen
                    // changing.
                    try {
                        // Stamps the device time on the activation data before it is stored.
                        data.setSystemTime(System.currentTimeMillis());
                        // Stored before the activity switches to the activation step, which is
                        // passed the number as currently shown in the field.
                        ApiService.getInstance().setActivation(data);

                        ((RegisterActivity) getActivity()).showActivationFragment(mobileInput.getText().toString());
                    }
                    catch (Exception ex) {

                    }
                }

                @Override
                public void onError(Throwable e, String message) {

                    try {
                        ViewUtils.makeLongToast(getActivity(), message).show();
                    }
                    catch (Exception ex) {

                    }
                }
            });
        }
    }

    /**
     * Holds no state of its own; the number is read from the field when the request runs.
     */
    private class RegisterTask extends ProgressTask<ActivationCodeInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disabling the form before the request keeps the mobile text fixed while loadResult
            // reads it from the background thread.
            progressBar.setVisibility(View.VISIBLE);
            ViewUtils.setEnabledRecursive(itemsContainer, false);
        }

        @Override
        protected Object doInBackground(Object... params) {

            return loadResult((Void[]) params);
        }

        protected Result<ActivationCodeInfo> loadResult(Void... params) {

            return ApiService.getInstance()
                    .requestActivationCode(mobileInput.getText().toString());
        }

        @Override
        protected void handleResult(Result<ActivationCodeInfo> result) {
            // super dismisses any dialog and runs the callback before the form is re-enabled and
            // any non-blank message is toasted.
            super.handleResult(result);

            progressBar.setVisibility(View.INVISIBLE);
            ViewUtils.setEnabledRecursive(itemsContainer, true);

            if (StringUtils.isNotBlank(result.getMessage())) {
                ViewUtils.makeToast(getContext(), result.getMessage()).show();
            }
        }
    }

    /**
     * Registers the SMS receiver, asking for the permission first where needed.
     * Returns true when the permission request continues the registration later.
     */
    private boolean requestSmsPermission() {

        boolean requestPermission = false;

        // Runtime permission requests exist only from M; earlier versions grant RECEIVE_SMS at
        // install, so the receiver is registered directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The Dexter check is asynchronous; exactly one of the listener methods below
            // continues the flow later.
            Dexter.withActivity(getActivity())
                    .withPermission(Manifest.permission.RECEIVE_SMS)
                    .withListener(new PermissionListener() {

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {

                            // The shared SmsReceiver instance is registered on the activity for
                            // incoming SMS broadcasts before the request is sent.
                            getActivity().registerReceiver(SmsReceiver.getInstance(),
                                    new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

                            register(false);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {

                            // A denial still sends the request, only without SMS reception;
                            // passing false prevents asking again.
                            register(false);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                            // The dialog receives the token through which the pending Dexter
                            // request is continued or cancelled.
                            AppDialogs.createPermissionDialog(getActivity(), token, R.string.sms_receive_permission);
                        }

                    }).check();

            // True is returned whatever the user decides, because the outcome is reported later
            // through the listener.
            requestPermission = true;
        }
        else {

            getActivity().registerReceiver(SmsReceiver.getInstance(),
                    new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }

        return requestPermission;
    }
}
