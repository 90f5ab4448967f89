package com.cmcm.common.statistics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class PageHandler extends Handler {
    final StatisticsAgent agent;

    PageHandler(StatisticsAgent agent, Looper looper) {
        super(looper);
        this.agent = agent;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Clearing queued 1s keeps repeated onServiceActive calls from running parallel
                // loops.
                removeMessages(1);
                this.agent.reportServiceActive();
                sendEmptyMessageDelayed(1, 21600000L);
                return;
            case 2:
                Bundle data = msg.getData();
                String deviceId = data.getString("id");
                // This is the token stored by handleDeviceAction. Reusing it for the rescheduled
                // message keeps onDeviceDisconnect able to cancel the loop.
                String token = (String) this.agent.pendingMessages.get(deviceId);
                // Null once the device has disconnected: stop, as a null token would remove the
                // pending messages of every device and the new loop could not be cancelled.
                if (token == null) {
                    return;
                }
                removeMessages(2, token);
                String version = data.getString("version");
                this.agent.reportDeviceOnce(deviceId, version);
                Message r = obtainMessage(2, token);
                r.setData(data);
                // Repeats every six hours until the device disconnects.
                sendMessageDelayed(r, 21600000L);
                return;
            default:
                return;
        }
    }
}
