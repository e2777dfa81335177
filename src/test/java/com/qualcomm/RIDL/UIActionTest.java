/*
 * Exercises rule widgets on the Rules screen and the messages they send to the core through
 * UISession. Each test registers rules built from elements, then acts on the views: buttons, a
 * dropdown dialog, a text entry screen, a form, switches and the start/pause/stop button. It then
 * reads the next message of the expected type, or checks that none came. Most rules end with
 * sendRule, so the rule text read by sentRule shows which rule fired. repeat(n) decides whether a
 * rule stays after it fires.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.qualcomm.RIDL.cUserComponent.eRIDLStatus;
import com.qualcomm.RIDL.cUserComponent.eUIState;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UIActionTest
{
    /**
     * This condition makes a rule fire when its row's Press button is clicked.
     */
    static final String PRESSED = UISession.element("eUserCondition_OnButtonPressed", "{}");

    static String repeat(int count)
    {
        return UISession.element("eUserConfig_Repeat", "{\"mRepeat\":" + count + "}");
    }

    /**
     * An AuthSuccess status puts the activity on the Rules screen, where the rule widgets are
     * shown.
     */
    UISession rulesScreen() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        return s;
    }

    /**
     * Finds the label by its text, climbs to its row and clicks that row's Press button, so the
     * rule is driven through its view.
     */
    void press(UISession s, String description)
    {
        ((View) s.find(description).getParent()).findViewById(R.id.Press).performClick();
    }

    /**
     * Waits for the next message of type 5 and returns its string field, the rule text sent to the
     * core.
     */
    String sentRule(UISession s) throws Exception
    {
        return s.expect(5).getString(16);
    }

    @Test
    public void buttonsSendAndCancelRulesAndRepeatKeepsThem() throws Exception
    {
        UISession s = rulesScreen();
        // With repeat(1) the Report rule fires twice in total, and the button is removed after the
        // second press.
        s.registerRule(1, UISession.button("Report", "Send"), PRESSED, UISession.sendRule("a"), repeat(1));
        s.registerRule(2, UISession.button("Stop", "Stop"), PRESSED,
                UISession.element("eUserAction_CancelRule", "{\"mType\":1,\"mRuleID\":77}"));

        press(s, "Report");
        assertEquals("{\"mTag\":\"a\"}", sentRule(s));
        assertNotNull(s.find("Report"));
        press(s, "Report");
        assertEquals("{\"mTag\":\"a\"}", sentRule(s));
        assertNull(s.find("Report"));

        press(s, "Stop");
        // CancelRule produces a message of type 14 that carries the element's mType and mRuleID,
        // here 1 and 77.
        CoreStub.Message cancel = s.expect(14);
        assertEquals(1, cancel.getInt(0));
        assertEquals(77, cancel.getInt(4));
    }

    @Test
    public void dropdownChoiceFiresTheChosenValuesRule() throws Exception
    {
        UISession s = rulesScreen();
        // Both rules share the "Level" dropdown and differ only in the last dropdownChoice
        // argument.
        s.registerRule(2, UIRuleTest.dropdownChoice("Level", "Low", "Low"), UISession.sendRule("low"));
        s.registerRule(3, UIRuleTest.dropdownChoice("Level", "Low", "High"), UISession.sendRule("high"));
        Button level = (Button) ((View) s.find("Level").getParent()).findViewById(R.id.Press);
        level.performClick();
        UISession.idle();
        // The Press button keeps the dialog it opened in its tag.
        AlertDialog dialog = (AlertDialog) level.getTag();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) UISession.find(dialog.getWindow().getDecorView(), "High").getParent();
        // Position 1 in the list is "High", so rule 3 fires.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("{\"mTag\":\"high\"}", sentRule(s));
    }

    @Test
    public void textEntryWritesUserMessageAndReportsIt() throws Exception
    {
        UISession s = rulesScreen();
        s.registerRule(4, UISession.button("Describe", "Write"), PRESSED,
                UISession.element("eUserAction_SendMessage", "{\"mDefaultText\":\"What happened?\"}"));
        press(s, "Describe");
        // The text entry screen replaces the rules screen.
        assertEquals(eUIState.eUIState_TextEntry, s.activity.mUIState);
        s.find("Cancel").performClick();
        assertEquals(eUIState.eUIState_Rules, s.activity.mUIState);
        // Cancel returns to Rules without sending a type 13 report.
        assertTrue(s.silent(13));

        press(s, "Describe");
        assertEquals("What happened?", s.activity.mTextEntryText.getText().toString());
        s.activity.mTextEntryText.setText("Call dropped");
        s.find("Submit").performClick();
        CoreStub.Message report = s.expect(13);
        // The report names rule 4.
        assertEquals(4, report.getInt(4));
        String file = report.getString(16);
        // The pattern accepts a signed number after the dash, for example "UserMsg-123.txt" or
        // "UserMsg--123.txt".
        assertTrue(file, new File(file).getName().matches("UserMsg--?\\d+\\.txt"));
        // The file sits directly in mFileStore, whose path ends in "/".
        assertEquals(s.activity.mFileStore, new File(file).getParent() + "/");
        assertEquals("Call dropped", new String(Files.readAllBytes(new File(file).toPath())));
    }

    @Test
    public void formWritesTitlesLineAndValuesLine() throws Exception
    {
        UISession s = rulesScreen();
        s.registerRule(5, UISession.button("Survey", "Fill"), PRESSED, UISession.element("eUserAction_SendFormField",
                "{\"mElements\":[{\"mType\":\"eFormFieldType_SingleLineText\",\"mTitle\":\"Name\",\"mValue\":\"\"},"
                + "{\"mType\":\"eFormFieldType_MultiLineText\",\"mTitle\":\"Steps\",\"mValue\":\"a, b\"},"
                + "{\"mType\":\"eFormFieldType_Dropdown\",\"mTitle\":\"Severity\",\"mValue\":\"low,high\"}]}"));
        press(s, "Survey");
        ((EditText) ((View) s.find("Name").getParent()).findViewById(R.id.value)).setText("Bob");
        s.find("Submit").performClick();
        String file = s.expect(13).getString(16);
        // The first line holds the titles. On the second, the entered name comes first, "a, b" is
        // written with its comma escaped as "a\, b", and the dropdown's "low,high" gives its first
        // option, "low".
        assertEquals("Name,Steps,Severity\nBob,a\\, b,low", new String(Files.readAllBytes(new File(file).toPath())));
    }

    @Test
    public void switchFiresItsEnabledAndDisabledRules() throws Exception
    {
        UISession s = rulesScreen();
        String sw = UIRuleTest.addSwitch("Wifi logs");
        // Both rules watch the same switch. repeat(5) keeps each one after it fires, so both are
        // still there when the switch is turned back.
        s.registerRule(6, sw, UISession.element("eUserCondition_SwitchEnabled", "{\"mSwitchID\":\"Wifi logs\"}"),
                UISession.sendRule("on"), repeat(5));
        s.registerRule(7, sw, UISession.element("eUserCondition_SwitchDisabled", "{\"mSwitchID\":\"Wifi logs\"}"),
                UISession.sendRule("off"), repeat(5));
        ((Switch) ((View) s.find("Wifi logs").getParent()).findViewById(R.id.OnOff)).setChecked(true);
        // Turning the switch on fires only the enabled rule.
        assertEquals("{\"mTag\":\"on\"}", sentRule(s));
        ((Switch) ((View) s.find("Wifi logs").getParent()).findViewById(R.id.OnOff)).setChecked(false);
        assertEquals("{\"mTag\":\"off\"}", sentRule(s));
    }

    @Test
    public void ruleGatedOnASharedSwitchFiresOnce() throws Exception
    {
        UISession s = rulesScreen();
        String sw = UIRuleTest.addSwitch("BT snoop");
        String enabled = UISession.element("eUserCondition_SwitchEnabled", "{\"mSwitchID\":\"BT snoop\"}");
        s.registerRule(11, sw, enabled, UISession.sendRule("on"), repeat(5));
        // Rule 12 needs both the start button and the switch to be on.
        s.registerRule(12, sw, UISession.element("eUserConfig_ShowStartStopPause", "{}"),
                UISession.element("eUserCondition_OnStartButton", "{}"), enabled, UISession.sendRule("gated"), repeat(5));
        ((Switch) ((View) s.find("BT snoop").getParent()).findViewById(R.id.OnOff)).setChecked(true);
        // Switching on fires only rule 11, even though rule 12 also lists the enabled condition.
        assertEquals("{\"mTag\":\"on\"}", sentRule(s));
        s.activity.findViewById(R.id.LogSessionButton).performClick();
        // Pressing start with the switch already on fires rule 12.
        assertEquals("{\"mTag\":\"gated\"}", sentRule(s));
        // No further rule message arrives, so each rule fired exactly once.
        assertTrue(s.silent(5));
    }

    @Test
    public void startPauseStopButtonFiresItsRulesAndRunsTheClock() throws Exception
    {
        UISession s = rulesScreen();
        // ShowStartStopPause shows the ButtonBar. The same button starts on the first click,
        // pauses on the second and stops on a long click.
        s.registerRule(8, UISession.element("eUserConfig_ShowStartStopPause", "{}"),
                UISession.element("eUserCondition_OnStartButton", "{}"), UISession.sendRule("start"), repeat(5));
        s.registerRule(9, UISession.element("eUserCondition_OnPauseButton", "{}"), UISession.sendRule("pause"), repeat(5));
        s.registerRule(10, UISession.element("eUserCondition_OnStopButton", "{}"), UISession.sendRule("stop"), repeat(5));
        View button = s.activity.findViewById(R.id.LogSessionButton);
        TextView clock = (TextView) s.activity.findViewById(R.id.clock);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.ButtonBar).getVisibility());

        button.performClick();
        assertEquals("{\"mTag\":\"start\"}", sentRule(s));
        // Moves both real time and the main looper's clock forward by a second before the display
        // is read.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The pattern allows 1 to 9 seconds, so a slow run still passes.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("00:00:0[1-9]"));

        button.performClick();
        assertEquals("{\"mTag\":\"pause\"}", sentRule(s));
        button.performLongClick();
        assertEquals("{\"mTag\":\"stop\"}", sentRule(s));
        // Stop resets the clock to zero.
        assertEquals("00:00:00", clock.getText().toString());
    }
}
