/*
 * Checks that the logout and sync-rules menu items, and the RIDL.LOGOUT and RIDL.SYNCRULES
 * intents, each send the core a type-7 message whose first int is the ordinal of an
 * eNotifyCoreAction value.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualcomm.RIDL.cUserComponent.eRIDLStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIMenuTest
{
    /**
     * Expected values are read from the enum's ordinals, so they follow any reordering of
     * eNotifyCoreAction.
     */
    static final int FLUSH_RULES = cSocketThread.eNotifyCoreAction.eNotifyCoreAction_FlushRules.ordinal();
    static final int FLUSH_AND_REREGISTER = cSocketThread.eNotifyCoreAction.eNotifyCoreAction_FlushAndReRegister.ordinal();

    @Test
    public void menuAndIntentsNotifyTheCore() throws Exception
    {
        UISession s = new UISession(true);
        // The session is marked as signed in before any menu item is clicked.
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);

        shadowOf(s.activity).clickMenuItem(R.id.logout);
        assertEquals(FLUSH_AND_REREGISTER, s.expect(7).getInt(0));
        shadowOf(s.activity).clickMenuItem(R.id.syncrules);
        assertEquals(FLUSH_RULES, s.expect(7).getInt(0));

        // newIntent hands the intent to the already running activity, which must trigger the same
        // actions as the matching menu items.
        s.controller.newIntent(new Intent("RIDL.LOGOUT"));
        assertEquals(FLUSH_AND_REREGISTER, s.expect(7).getInt(0));
        s.controller.newIntent(new Intent("RIDL.SYNCRULES"));
        assertEquals(FLUSH_RULES, s.expect(7).getInt(0));
    }
}
