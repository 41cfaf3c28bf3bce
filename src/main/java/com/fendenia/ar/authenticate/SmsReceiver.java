/*
 * Listens for incoming SMS, joins the parts of each message, finds a code in the text and posts it
 * on the event bus as a sticky event, so the activation step receives it even when it registers
 * after the message arrived.
 */
package com.fendenia.ar.authenticate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the activation code (the first run of 4 to 6 digits) from an incoming SMS and posts it
 * to the activation step as a sticky CodeEvent.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The lookarounds keep a match from being part of a longer digit run: in "code 48213." it
     * finds 48213, while "1234567" gives nothing and "123" is too short.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    private static SmsReceiver instance;

    public static synchronized SmsReceiver getInstance() {
        if (instance == null) {
            instance = new SmsReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            return;
        }
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null) {
            return;
        }
        String format = intent.getStringExtra("format");

        // A long message arrives in several parts.
        StringBuilder body = new StringBuilder();
        for (Object pdu : pdus) {
            // The two-argument createFromPdu that takes the format extra exists from API 23 (M);
            // older releases use the one-argument form.
            SmsMessage message = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? SmsMessage.createFromPdu((byte[]) pdu, format)
                    : SmsMessage.createFromPdu((byte[]) pdu);
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }

        Matcher matcher = CODE.matcher(body);
        if (matcher.find()) {
            EventBus.getDefault().postSticky(new CodeEvent(matcher.group()));
        }
    }

    public static class CodeEvent {

        private final String code;

        public CodeEvent(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
