/*
 * Fetches the current time from a public NTP pool server on the IntentService worker thread and
 * hands it back through a ResultReceiver. startActionGetTime packs the receiver into an intent,
 * and onHandleIntent checks the action and the receiver. handleActionGetTime then queries the
 * server and replies with RESULT_CODE_GET_TIME, carrying 0 when the query fails.
 */
package com.belbelix.caseopener.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class TimeService extends IntentService {
    public static final int RESULT_CODE_GET_TIME = 1;
    public static final String RESULT_PARAM_TIME = "RESULT_PARAM_TIME";
    private static final String TAG = "TimeService";
    private static final String TIME_SERVER = "0.pool.ntp.org";
    private static final String ACTION_GET_TIME = "com.belbelix.caseopener.services.action.ACTION_GET_TIME";
    private static final String EXTRA_PARAM_RESULT_RECEIVER = "EXTRA_PARAM_RESULT_RECEIVER";

    public TimeService() {
        super(TAG);
    }

    public static void startActionGetTime(Context context, ResultReceiver receiver) {
        Intent intent = new Intent(context, TimeService.class);
        intent.setAction(ACTION_GET_TIME);
        intent.putExtra(EXTRA_PARAM_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action, or with no receiver, are dropped without any reply.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_TIME.equals(action)) {
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_PARAM_RESULT_RECEIVER);
                if (receiver != null)
                    handleActionGetTime(receiver);
            }
        }
    }

    private void handleActionGetTime(ResultReceiver receiver) {
        // Stays 0 when opening, resolving or querying fails, so receivers see 0 as the failure
        // value.
        long time = 0;
        NTPUDPClient timeClient = new NTPUDPClient();
        // A 10000 ms socket timeout means an unanswered request gives up after about ten seconds
        // instead of blocking the worker.
        timeClient.setDefaultTimeout(10000);
        try {
            timeClient.open();
            InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo timeInfo = timeClient.getTime(inetAddress);
            // The server's clock when it sent the reply, in Java milliseconds.
            time = timeInfo.getMessage().getTransmitTimeStamp().getTime();
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            // Close runs in finally, so the UDP socket is released after success and after failure
            // alike. Errors from close itself are only logged.
            try {
                timeClient.close();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }

        }
        Bundle bundle = new Bundle();
        bundle.putLong(RESULT_PARAM_TIME, time);
        receiver.send(RESULT_CODE_GET_TIME, bundle);
    }
}
