/*
 * Collects a feedback title and message and sends them through ApiService. The send button first
 * runs validateInput, and only when both fields are filled does it start a SendFeedbackTask. The
 * task shows a sending message, calls sendFeedback in its background step and reports back through
 * a ResultCallback. Success shows a confirmation toast, and an error shows a toast only when it
 * carries a message.
 */
package com.fendenia.ar.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.io.ViewUtils;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.task.ProgressTask;
import com.fendenia.ar.task.Result;
import com.fendenia.ar.task.ResultCallback;

public class FeedbackActivity extends ToolbarActivity {
    private EditText titleInput;
    private EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_feedback);
        setTitle("");
        titleInput = (EditText) findViewById(R.id.edt_title);
        messageInput = (EditText) findViewById(R.id.edt_message);
        findViewById(R.id.send).setOnClickListener(sendClickListener);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.send:
                    // Nothing is sent when validation fails, because validateInput has already
                    // shown the reason.
                    if (validateInput()) {
                        new SendFeedbackTask()
                                .start(FeedbackActivity.this, R.string.message_sending, new ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void data) {
                                        ViewUtils.makeToast(FeedbackActivity.this, R.string.your_message_sent_successfully)
                                                .show();
                                    }

                                    @Override
                                    public void onError(Throwable ex, String message) {
                                        // Errors with a null or empty message end silently, with
                                        // no toast.
                                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(message)) {
                                            ViewUtils.makeToast(FeedbackActivity.this, message)
                                                    .show();
                                        }
                                    }
                                });
                    }
                    break;
            }
        }
    };

    /**
     * Checks the title first, then the message, and stops at the first empty one, so at most one
     * toast appears and focus lands on that field. StringUtils.isEmpty counts only null or zero
     * length as empty, so a title made of one space passes.
     */
    private boolean validateInput() {
        boolean valid = false;

        if (org.apache.commons.lang3.StringUtils.isEmpty(titleInput.getText())) {
            ViewUtils.makeToast(this, R.string.message_write_title).show();
            titleInput.requestFocus();

        } else if (org.apache.commons.lang3.StringUtils.isEmpty(messageInput.getText())) {
            ViewUtils.makeToast(this, R.string.message_write_your_comment).show();
            messageInput.requestFocus();

        } else {
            valid = true;
        }
        return valid;
    }


    private class SendFeedbackTask extends ProgressTask<Void> {
        @Override
        protected Result<Void> doInBackground(Object... params) {
            // Both texts are read as plain strings when the background step runs and handed to
            // sendFeedback; the service Result is returned as is.
            return ApiService.getInstance()
                    .sendFeedback(titleInput.getText().toString(), messageInput.getText().toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }
}
