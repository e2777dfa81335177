/*
 * Checks what the activity does with messages on its core link, using UISession to send, deliver
 * and expect typed messages. It covers the GetVersion answer, the status texts and the Rules
 * screen opened by AuthSuccess. It also covers resets, upload bookkeeping, timed status texts, and
 * the socket thread ending when the activity is destroyed.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.widget.TextView;

import com.qualcomm.RIDL.cUserComponent.eRIDLStatus;
import com.qualcomm.RIDL.cUserComponent.eUIState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UICoreLinkTest
{
    @Test
    public void getVersionAndStatusTexts() throws Exception
    {
        UISession s = new UISession(false);
        s.send(0, new byte[0]);
        // GetVersion, type 0, is answered with the component's version string.
        assertEquals("Java User Component 1.5 strings", s.expect(0).getString(0));

        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_Running);
        assertEquals("Running", ((TextView) s.activity.findViewById(R.id.RIDLStatusText)).getText().toString());
        // Message 11 carries the C2S status as the enum ordinal minus one. For example, Offline is
        // sent as its ordinal less one.
        s.deliver(11, CoreStub.body(cUserComponent.eC2SStatus.eC2SStatus_Offline.ordinal() - 1));
        assertEquals("Offline", ((TextView) s.activity.findViewById(R.id.C2SStatusText)).getText().toString());
    }

    @Test
    public void authSuccessOpensRulesWithMenuAndAccount() throws Exception
    {
        UISession s = new UISession(true);
        // The menu is taken before the status change and read afterwards, so the same items must
        // become visible.
        Menu menu = shadowOf(s.activity).getOptionsMenu();
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        assertEquals(eUIState.eUIState_Rules, s.activity.mUIState);
        assertTrue(menu.findItem(R.id.logout).isVisible());
        assertTrue(menu.findItem(R.id.syncrules).isVisible());
        // AuthSuccess also adds one account of the app's type.
        assertEquals(1, AccountManager.get(s.activity).getAccountsByType("com.qualcomm.RIDL").length);
    }

    @Test
    public void resetClearsRulesLogsAndNotifications() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        // The test expects registerRule to return 0.
        assertEquals(0, s.registerRule(7, UISession.button("Feedback", "Send"), UISession.sendRule("a")));
        // This upload report adds one entry to mLogsList.
        s.deliver(1, CoreStub.body(0, 7, 5L, "diag.bin"));
        assertEquals(1, s.activity.mLogsList.size());

        // ResetRules returns to the status screen and clears rules, logs and notifications.
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_ResetRules);
        assertEquals(eUIState.eUIState_Status, s.activity.mUIState);
        assertTrue(s.activity.mRuleMap.isEmpty());
        assertTrue(s.activity.mLogsList.isEmpty());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void destroyStopsTheSocketThreadWaitingToReconnect() throws Exception
    {
        UISession s = new UISession(false);
        Thread socket = s.activity.mSocketThread;
        // the link drops, and the thread waits before it reconnects
        s.activity.mSocketObj.Close();
        // Waits for the timed wait before a reconnect. Destroying the activity then has to end the
        // thread within the timeout.
        UISession.await(() -> socket.getState() == Thread.State.TIMED_WAITING);
        s.controller.pause().stop().destroy();
        socket.join(UISession.TIMEOUT);
        assertFalse(socket.isAlive());
    }

    @Test
    public void emptyBodyIsIgnoredAndTheLinkStays() throws Exception
    {
        UISession s = new UISession(false);
        assertEquals(0, s.registerRule(7, UISession.button("Feedback", "Send"), UISession.sendRule("a")));
        // A zero-length body is delivered. The GetVersion round trip after it shows the link is
        // still up.
        s.deliver(11, new byte[0]);
        s.send(0, new byte[0]);
        s.expect(0);
        UISession.idle();
        // After one registerRule call and the empty body, the test expects 2 entries in mRuleMap.
        assertEquals(2, s.activity.mRuleMap.size());
    }

    @Test
    public void allUploadsCompleteMovesStoredFilesToUploaded() throws Exception
    {
        UISession s = new UISession(false);
        s.deliver(1, CoreStub.body(0, 7, 5L, "/data/diag.bin"));
        cUserComponent.cLogItem log = s.activity.mLogsList.get(0);
        String stored = log.mStoredFileList;
        // The stored zip name keeps rule 7 and only the base name of "/data/diag.bin".
        assertTrue(stored, stored.endsWith("-7-diag.bin.zip"));

        // AllUploadsComplete moves the stored list into the upload list and leaves the stored list
        // empty.
        s.deliver(11, CoreStub.body(cUserComponent.eC2SStatus.eC2SStatus_AllUploadsComplete.ordinal() - 1));
        assertEquals("", log.mStoredFileList);
        assertEquals(stored, log.mUploadFileList);
    }

    @Test
    public void statusTextShownUntilItsTimeout() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        s.send(10, CoreStub.body(1, "Collecting logs"));
        UISession.await(() -> s.activity.mUIState == eUIState.eUIState_Status);
        assertEquals("Collecting logs", ((TextView) cUserComponent.mBody.getChildAt(0)).getText().toString());
        // The activity sends its own type 10 message. Once the looper runs the pending work, the
        // screen goes back to Rules.
        s.expect(10);
        UISession.idle();
        assertEquals(eUIState.eUIState_Rules, s.activity.mUIState);
    }
}
