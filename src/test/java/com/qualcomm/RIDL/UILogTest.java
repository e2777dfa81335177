/*
 * Follows a log from an upload report through the screens, and checks notification clicks. An
 * upload report adds a log entry and a notification. The Storage button, a list click and back
 * keys then walk Logs, EventDetail, Logs and Rules. Clicking a notification delivers its saved
 * intent to the open activity, either opening Logs or firing a rule.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.RIDL.cUserComponent.eRIDLStatus;
import com.qualcomm.RIDL.cUserComponent.eUIState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UILogTest
{
    void back(UISession s)
    {
        // Sends a back key-up event to the activity.
        s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Delivers what a click on the notification sends. */
    void click(UISession s, Notification notification)
    {
        // Reads the intent saved in the notification's PendingIntent and delivers it to the
        // running activity through newIntent.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        s.controller.newIntent(intent);
    }

    @Test
    public void uploadReportAddsLogAndNotifiesAndScreensWalkBack() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        // An upload report for rule 9 whose file has the base name "diag.bin".
        s.deliver(1, CoreStub.body(0, 9, 3L, "/data/logs/diag.bin"));
        cUserComponent.cLogItem log = s.activity.mLogsList.get(0);
        assertEquals("DIAG", log.mComp);
        // The stored zip path is the file store plus event id, rule 9 and base name, for example
        // mFileStore + "E1-9-diag.bin.zip".
        assertEquals(s.activity.mFileStore + log.mEventID + "-9-diag.bin.zip", log.mStoredFileList);
        NotificationManager nm = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload notification uses id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        assertEquals("New logs uploaded", shadowOf(notification).getContentText());

        s.activity.findViewById(R.id.Storage).performClick();
        assertEquals(eUIState.eUIState_Logs, s.activity.mUIState);
        ListView list = (ListView) cUserComponent.mBody.getChildAt(0);
        // Clicks a view built for row 0 of the log list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(eUIState.eUIState_EventDetail, s.activity.mUIState);
        assertEquals("Event ID: " + log.mEventID, ((TextView) s.activity.findViewById(R.id.eventID)).getText().toString());

        back(s);
        assertEquals(eUIState.eUIState_Logs, s.activity.mUIState);
        // The second back goes from Logs to Rules.
        back(s);
        assertEquals(eUIState.eUIState_Rules, s.activity.mUIState);

        click(s, notification);
        // Clicking the upload notification from Rules opens the Logs screen.
        assertEquals(eUIState.eUIState_Logs, s.activity.mUIState);
    }

    @Test
    public void ruleNotificationClickFiresTheRule() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        // The AddNotify rule posts its notification under its rule id, 12, which is read below.
        s.registerRule(12, UISession.element("eUserConfig_AddNotify", "{\"mDescription\":\"Report now\"}"),
                UISession.element("eUserCondition_OnNotifyPressed", "{}"), UISession.sendRule("notified"));
        NotificationManager nm = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        click(s, shadowOf(nm).getNotification(12));
        assertEquals("{\"mTag\":\"notified\"}", s.expect(5).getString(16));
        // The rule has no repeat element, so firing once removes it from mRuleMap.
        assertTrue(s.activity.mRuleMap.isEmpty());
    }
}
