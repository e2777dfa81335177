/*
 * Registers rules through type-3 messages and checks what the activity builds from them: buttons,
 * dropdown choices, switches, submenus from slash-separated names, and notifications. Rule bodies
 * are comma-joined JSON elements made by the UISession helpers and the two local builders. The
 * file also covers the status codes for refused rules and how storage paths are chosen. Type-23
 * tracking data and a type-1 file report then feed the log list and the event detail screen.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.qualcomm.RIDL.cUserComponent.eRIDLStatus;
import com.qualcomm.RIDL.cUserComponent.eUIState;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UIRuleTest
{
    /**
     * Builds an AddButton element whose default and selected values may differ; two rules sharing
     * one id with different mSelectValue end up as a single control whose button opens a dialog of
     * choices.
     */
    static String dropdownChoice(String id, String defaultValue, String value)
    {
        return UISession.element("eUserConfig_AddButton", "{\"mButtonID\":\"" + id + "\",\"mDescription\":\"" + id
                + "\",\"mDefaultValue\":\"" + defaultValue + "\",\"mSelectValue\":\"" + value + "\"}");
    }

    /**
     * Builds an AddSwitch element, off by default, with the id also used as its description so
     * find can locate the label.
     */
    static String addSwitch(String id)
    {
        return UISession.element("eUserConfig_AddSwitch", "{\"mSwitchID\":\"" + id + "\",\"mDescription\":\"" + id
                + "\",\"mbDefaultValue\":false}");
    }

    @Test
    public void registeredRulesShowTheirControls() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);

        // 0 is the accepted status that registerRule reads from the app's type-3 answer.
        assertEquals(0, s.registerRule(1, UISession.button("Feedback", "Send"), UISession.sendRule("a")));
        assertEquals(0, s.registerRule(2, dropdownChoice("Level", "Low", "Low"), UISession.sendRule("low")));
        assertEquals(0, s.registerRule(3, dropdownChoice("Level", "Low", "High"), UISession.sendRule("high")));
        assertEquals(0, s.registerRule(4, addSwitch("Wifi logs"), UISession.sendRule("w")));
        assertEquals(0, s.registerRule(5, UISession.button("Modem/Reset", "Go"), UISession.sendRule("m")));
        // Rule 6 carries three elements: a notify config, a repeat count of 2 and a send action.
        assertEquals(0, s.registerRule(6, UISession.element("eUserConfig_AddNotify", "{\"mDescription\":\"Tap to report\"}"),
                UISession.element("eUserConfig_Repeat", "{\"mRepeat\":2}"), UISession.sendRule("n")));

        assertNotNull(s.find("Feedback"));
        // The label and its Press button share a parent, so the lookup climbs one level from the
        // label and then searches by id; the button's tag holds the AlertDialog for picking a
        // value.
        Button level = (Button) ((View) s.find("Level").getParent()).findViewById(R.id.Press);
        assertEquals("Low", level.getText().toString());
        assertTrue(level.getTag() instanceof AlertDialog);
        assertTrue(((View) s.find("Wifi logs").getParent()).findViewById(R.id.OnOff) instanceof Switch);
        // "Modem/Reset" shows at top level only as a "Modem" menu entry with id MenuID; the full
        // name appears once the submenu is entered.
        TextView modem = (TextView) s.find("Modem");
        assertEquals(R.id.MenuID, modem.getId());
        NotificationManager nm = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the rule id 6 as its notification id.
        assertEquals("Tap to report", shadowOf(shadowOf(nm).getNotification(6)).getContentText());

        modem.performClick();
        assertEquals(eUIState.eUIState_Submenu, s.activity.mUIState);
        assertNotNull(s.find("Modem/Reset"));

        // A type-15 message naming rule 5 removes it; the activity leaves the submenu for the
        // Rules state, and the Modem entry, which only held rule 5, disappears.
        s.deliver(15, CoreStub.body(5));
        assertEquals(eUIState.eUIState_Rules, s.activity.mUIState);
        assertNull(s.find("Modem"));
    }

    @Test
    public void duplicateAndInvalidRulesAreRefused() throws Exception
    {
        UISession s = new UISession(false);
        assertEquals(0, s.registerRule(1, UISession.button("Feedback", "Send")));
        // A repeated rule id is refused with 17, while unknown or malformed elements are refused
        // with 22.
        assertEquals(17, s.registerRule(1, UISession.button("Other", "Send")));
        assertEquals(22, s.registerRule(2, UISession.element("eUserConfig_Unknown", "{}")));
        // a button press condition needs a button in its rule
        assertEquals(22, s.registerRule(3, UISession.element("eUserCondition_OnButtonPressed", "{}"), UISession.sendRule("x")));
        // an element that may come once per rule, twice
        assertEquals(22, s.registerRule(4, UISession.button("Twice", "Go"), UIActionTest.repeat(1), UIActionTest.repeat(2)));
    }

    @Test
    public void storageRulesSkipEmptyPathsAndTrimSpaces() throws Exception
    {
        UISession s = new UISession(false);
        File dir = Files.createTempDirectory("store").toFile();
        // An empty mStorage is skipped rather than chosen as the store.
        s.registerRule(20, UISession.element("eUserConfig_SetStorage", "{\"mStorage\":\"\"}"));
        // The path list has a leading space, an empty entry between commas and a trailing blank
        // entry. Only the trimmed directory, with its trailing slash kept, becomes mFileStore.
        s.registerRule(21, UISession.element("eUserConfig_SetStoragePaths", "{\"mStoragePaths\":\" " + dir + "/,, \"}"));
        assertEquals(dir + "/", s.activity.mFileStore);
    }

    @Test
    public void ruleTrackingSetsLogIconAndEventDetail() throws Exception
    {
        UISession s = new UISession(false);
        // rule 9 is tracked: name "App crash", type "CRASH"
        s.deliver(23, CoreStub.body(9, 9, 5, "App crashCRASH".getBytes()));
        // A type-1 file report for rule 9 adds an entry to the log list, and the entry takes its
        // icon from the tracked type.
        s.deliver(1, CoreStub.body(0, 9, 3L, "diag.bin"));

        // The Storage view switches to the Logs state, whose ListView is the body's first child.
        s.activity.findViewById(R.id.Storage).performClick();
        assertEquals(eUIState.eUIState_Logs, s.activity.mUIState);
        ListView list = (ListView) cUserComponent.mBody.getChildAt(0);
        View item = list.getAdapter().getView(0, null, list);
        ImageView icon = (ImageView) item.findViewById(R.id.logType);
        // The tracked type "CRASH" selects the log_crash drawable.
        assertEquals(R.drawable.log_crash, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Clicking the entry opens EventDetail with the tracked name and type filled in.
        list.performItemClick(item, 0, 0);
        assertEquals(eUIState.eUIState_EventDetail, s.activity.mUIState);
        assertEquals("App crash", ((TextView) s.activity.findViewById(R.id.desc)).getText().toString());
        assertEquals("CRASH", ((TextView) s.activity.findViewById(R.id.eventType)).getText().toString());
    }
}
