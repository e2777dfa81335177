/*
 * Covers the paths that retry uploads recorded as failed. Rules persisted before start are sent on
 * the first type-0 message, and an upload before sign-in is only recorded. Sign-in without a
 * network carries on with the kept rules, and a later sign-in uploads the backlog. A connectivity
 * broadcast starts the service with CONNECTIVITY_CHANGE, which uploads again once uploads are
 * re-enabled.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperRules;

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
            // rules a previous run kept are re-sent
            new DatabaseHelperRules(s.app, "RIDLC2S_Rules.db").insertRulesRecord(101, 3, C2SSession.RULE);
            s.start().send(0, new byte[0]);
            s.expect(5);

            // before sign-in an upload is only recorded
            s.fileUpload(s.writeLog("early.log"), 1, 1L);
            C2SSession.await(() -> s.failedUploads().size() == 1);

            // sign-in fails without a network and goes on with the kept rules; with the network
            // back, the next FileUpload signs in and is handled once
            s.network(false);
            s.registerDevice("alice", "secret");
            assertEquals(0, s.next(6));
            s.network(true);
            s.fileUpload(s.writeLog("trace3.log"), 3, 3L);
            s.expect(1);
            // Two records are held before the next sign-in.
            C2SSession.await(() -> s.failedUploads().size() == 2);

            // sign-in starts the retry thread
            s.registerDevice("alice", "secret");
            // Both records are uploaded and removed, and no alert is raised.
            C2SSession.await(() -> s.web.uploads.size() == 2 && s.recordedUploads() == 0);
            assertTrue(s.web.alerts.isEmpty());

            // With uploads off, late.log is only recorded; rule 201 then turns them back on before
            // the broadcast.
            s.registerRule(200, C2SSession.config("eC2SConfig_DisableUploads", "{\"mDisable\":true}"));
            s.fileUpload(s.writeLog("late.log"), 2, 2L);
            C2SSession.await(() -> s.failedUploads().size() == 1);
            s.registerRule(201, C2SSession.config("eC2SConfig_DisableUploads", "{\"mDisable\":false}"));

            s.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver only starts the service; the test takes that intent and runs
            // onStartCommand itself on the running service.
            Intent retry = shadowOf(s.app).getNextStartedService();
            assertEquals("CONNECTIVITY_CHANGE", retry.getAction());
            s.service.get().onStartCommand(retry, 0, 2);
            C2SSession.await(() -> s.web.uploads.size() == 3 && s.recordedUploads() == 0);
        }
    }
}
