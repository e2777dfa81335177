/*
 * Exercises the type-22 command. With 1 it fetches rules again and sends the core only the rules
 * not sent before; with 0 it signs out and deletes the stored token. A later FileUpload then
 * uploads without a new registerDevice, and a resync while the server is closed leaves the rule
 * database untouched.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperRules;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class C2SCommandTest
{
    @Test
    public void resyncSendsOnlyChangedRulesAndLogoutDeletesTokens() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            s.start().registerDevice("alice", "secret");
            // The first rule after sign-in carries id 101 at offset 4.
            assertEquals(101, s.expect(5).getInt(4));
            assertEquals(0, s.next(6));

            // The second rule differs from the first only in its text, and its id is 102.
            s.web.addRule("alice", "second", 102, 3, C2SSession.RULE.replace("\"b\"", "\"c\""));
            s.send(22, CoreStub.body(1));
            s.expect(22);
            CoreStub.Message m;
            // Reads every message in arrival order up to the type-6 end of sync; any type-5 rule
            // in between must be 102, since rule 101 has not changed.
            while ((m = s.core.receive(C2SSession.TIMEOUT)).type != 6)
            {
                if (m.type == 5)
                {
                    assertEquals(102, m.getInt(4));
                }
            }
            assertEquals(0, m.getInt(0));

            s.send(22, CoreStub.body(0));
            // Signing out ends with 1 on type 6, and no token row is left.
            assertEquals(1, s.next(6));
            assertNull(new DatabaseHelperToken(s.app, "RIDLC2S_Token.db").getTokenData());

            // the next FileUpload does not sign the same user in again
            s.web.actions.clear();
            s.fileUpload(s.writeLog("after.log"), 3, 3L);
            s.expect(1);
            C2SSession.await(() -> s.web.actions.contains("uploadLogfile"));
            assertFalse(s.web.actions.toString(), s.web.actions.contains("registerDevice"));

            // a resync while the server can't be reached keeps the rules
            s.web.close();
            s.send(22, CoreStub.body(1));
            s.expect(22);
            // A type-0 round trip is awaited before the database is read, so the count is taken
            // after the app has answered a later message; both rules 101 and 102 remain.
            s.send(0, new byte[0]);
            s.expect(0);
            assertEquals(2, new DatabaseHelperRules(s.app, "RIDLC2S_Rules.db").getPersistedRules().size());
        }
    }
}
