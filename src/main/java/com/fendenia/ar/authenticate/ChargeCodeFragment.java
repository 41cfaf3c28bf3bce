/*
 * Shows a charge-code form that sends the entered code to ApiService in a background
 * ChargeCodeTask and closes the hosting activity once the code is accepted. A submit click creates
 * a task only when no earlier one is pending or running. The task disables the form and shows the
 * progress bar, saves the returned user info on success, then restores the form and toasts any
 * message before the callback reacts. The second button hands off to RegisterActivity's billing
 * flow, and the task is cancelled when the view is destroyed or the fragment detaches.
 */
package com.fendenia.ar.authenticate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.UserInfo;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.apache.commons.lang3.StringUtils;

public class ChargeCodeFragment extends Fragment {

    private EditText chargeCodeInput;
    private ViewGroup itemsContainer;
    private View bazaarButton;
    private SmoothProgressBar progressBar;

    private ChargeCodeTask task;

    /**
     * Routes the two buttons wired in onCreateView; clicks from any other id fall through and are
     * ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_submit:
                    submitCharge();
                    break;

                // The cast requires the host to be RegisterActivity; any other host throws
                // ClassCastException here.
                case R.id.btn_bazaar:
                    ((RegisterActivity) getActivity()).startBilling(true);
                    break;
            }
        }
    };

    public static ChargeCodeFragment newInstance() {

        ChargeCodeFragment fragment = new ChargeCodeFragment();

        // An empty bundle is attached, so getArguments returns non-null even though nothing is
        // stored in it.
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getArguments();

        View rootView = inflater.inflate(R.layout.fragment_charge_code, container, false);

        rootView.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        chargeCodeInput = (EditText) rootView.findViewById(R.id.edt_chargeCode);
        itemsContainer = (ViewGroup) rootView.findViewById(R.id.items_container);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.loading_progress);

        bazaarButton = rootView.findViewById(R.id.btn_bazaar);
        bazaarButton.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so handleResult
        // and the callback that finishes the activity never run against a dead view.
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (task != null) {
            task.cancel(true);
        }
    }

    private void submitCharge() {

        // An AsyncTask instance runs only once, so each accepted submit builds a new
        // ChargeCodeTask; taps while one is pending or running are dropped.
        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {

            // The code is read here on the UI thread and kept in the task, so the background
            // thread never touches the EditText. Blank input is not checked and is sent as is.
            task = new ChargeCodeTask(chargeCodeInput.getText().toString());
            task.start(new ResultCallback<UserInfo>() {

                @Override
                public void onSuccess(UserInfo data) {

                    // The new user info was already saved in loadResult before this runs.
                    getActivity().finish();
                }

                @Override
                public void onError(Throwable e, String message) {

                    // Any exception while showing the toast, for example when getActivity returns
                    // null after detaching, is swallowed.
                    try {
                        ViewUtils.makeLongToast(getActivity(), message).show();
                    }
                    catch (Exception ex) {

                    }
                }
            });
        }
    }

    private class ChargeCodeTask extends ProgressTask<UserInfo> {

        private String chargeCode;

        public ChargeCodeTask(String chargeCode) {

            this.chargeCode = chargeCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the request and disables every view in itemsContainer,
            // so the code cannot be edited or resubmitted meanwhile.
            progressBar.setVisibility(View.VISIBLE);
            ViewUtils.setEnabledRecursive(itemsContainer, false);
        }

        @Override
        protected Object doInBackground(Object... params) {

            // start executes with new Void[0], and that array is passed through unchanged as
            // params, so the cast to Void[] succeeds.
            return loadResult((Void[]) params);
        }

        protected Result<UserInfo> loadResult(Void... params) {

            Result<UserInfo> result = ApiService.getInstance().activateChargeCode(chargeCode);

            if (result.isSuccess()) {

                // Saving on the background thread means the user info is in ApiService before
                // onSuccess finishes the activity.
                ApiService.getInstance().setUserInfo(result.getData());
            }

            return result;
        }

        @Override
        protected void handleResult(Result<UserInfo> result) {
            // super dismisses any dialog and invokes the callback first; the message toast below
            // is shown whether or not the request succeeded.
            super.handleResult(result);

            progressBar.setVisibility(View.INVISIBLE);
            ViewUtils.setEnabledRecursive(itemsContainer, true);

            if (StringUtils.isNotBlank(result.getMessage())) {
                ViewUtils.makeToast(getContext(), result.getMessage()).show();
            }
        }
    }
}
