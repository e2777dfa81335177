/*
 * Drives the login screen over the core connection: an empty type-9 message from the core puts the
 * activity into the Login state, and pressing Login answers with a type-9 reply that reuses that
 * message's transaction id. The reply body holds the username's byte length at offset 0 and the
 * password's byte length at offset 4. Both strings then follow back to back from offset 8.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.qualcomm.RIDL.cUserComponent.eUIState;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UILoginTest
{
    @Test
    public void loginAnswersGetInfoWithWhatWasTyped() throws Exception
    {
        UISession s = new UISession(true);
        s.send(9, new byte[0]);
        UISession.await(() -> s.activity.mUIState == eUIState.eUIState_Login);
        // send pre-increments tx before sending, so tx now holds the id of the message just sent,
        // which the reply must echo.
        int getInfo = s.tx;
        s.activity.mUsernameField.setText("alice");
        s.activity.mPasswordField.setText("secret");
        ((Button) s.find("Login")).performClick();
        CoreStub.Message reply = s.expect(9);
        assertEquals(getInfo, reply.txID);
        assertEquals(5, reply.getInt(0));
        assertEquals(6, reply.getInt(4));
        // Two length ints fill the first 8 bytes, then 5 + 6 = 11 bytes of "alice" followed by
        // "secret".
        assertEquals("alicesecret", new String(reply.body, 8, 11));
        assertEquals(eUIState.eUIState_Status, s.activity.mUIState);

        // an empty field sends an empty string
        s.send(9, new byte[0]);
        UISession.await(() -> s.activity.mUIState == eUIState.eUIState_Login);
        s.activity.mUsernameField.setText("bob");
        ((Button) s.find("Login")).performClick();
        reply = s.expect(9);
        assertEquals(3, reply.getInt(0));
        assertEquals(0, reply.getInt(4));
        // 8 header bytes plus 3 for "bob" plus 0 for the untouched password field gives 11.
        assertEquals(11, reply.body.length);
    }

    @Test
    public void namesOutsideAsciiAreSentByTheirBytes() throws Exception
    {
        UISession s = new UISession(true);
        s.send(9, new byte[0]);
        UISession.await(() -> s.activity.mUIState == eUIState.eUIState_Login);
        s.activity.mUsernameField.setText("zoë");
        s.activity.mPasswordField.setText("pässwort");
        ((Button) s.find("Login")).performClick();
        CoreStub.Message reply = s.expect(9);
        // "zoë" is 4 UTF-8 bytes because ë takes two, and "pässwort" is 9, so the lengths count
        // bytes, not characters; 4 + 9 = 13 bytes are decoded below.
        assertEquals(4, reply.getInt(0));
        assertEquals(9, reply.getInt(4));
        assertEquals("zoëpässwort", new String(reply.body, 8, 13, StandardCharsets.UTF_8));
    }
}
