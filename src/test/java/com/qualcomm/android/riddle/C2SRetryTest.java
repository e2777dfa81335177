package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2SRetryTest
{
    @Test
    public void signInAndConnectivityUploadWhatFailed() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            // before sign-in an upload is only recorded
            s.start().fileUpload(s.writeLog("early.log"), 1, 1L);
            C2SSession.await(() -> s.failedUploads().size() == 1);

            // sign-in starts the retry thread
            s.registerDevice("alice", "secret");
            C2SSession.await(() -> s.web.uploads.size() == 1 && s.recordedUploads() == 0);

            s.registerRule(200, C2SSession.config("eC2SConfig_DisableUploads", "{\"mDisable\":true}"));
            s.fileUpload(s.writeLog("late.log"), 2, 2L);
            C2SSession.await(() -> s.failedUploads().size() == 1);
            s.registerRule(201, C2SSession.config("eC2SConfig_DisableUploads", "{\"mDisable\":false}"));

            s.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Intent retry = shadowOf(s.app).getNextStartedService();
            assertEquals("CONNECTIVITY_CHANGE", retry.getAction());
            s.service.get().onStartCommand(retry, 0, 2);
            C2SSession.await(() -> s.web.uploads.size() == 2 && s.recordedUploads() == 0);
        }
    }
}
