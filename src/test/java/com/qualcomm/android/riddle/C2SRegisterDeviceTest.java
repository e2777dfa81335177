/*
 * Walks the sign-in sequence. A type-0 version request is answered with 1 on type 8 before
 * sign-in; registerDevice is answered with 0 on type 8 and acknowledged on type 2. Each server
 * rule then arrives as a type-5 message, 0 on type 6 ends the sync and 3 on type 8 marks the
 * device signed in. The token and rules databases are checked afterwards, and a wrong password
 * ends with 1 on type 6.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperRules;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;
import com.qualcomm.android.riddle.sqlite.RulesEntity;
import com.qualcomm.android.riddle.sqlite.TokenEntity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class C2SRegisterDeviceTest
{
    @Test
    public void signsInFetchesRulesAndRefusesWrongPassword() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            // The replacement puts non-ASCII letters and the ';' and '~' characters into the
            // second rule's text.
            String journal = C2SSession.RULE.replace("\"b\"", "\"Journal d'événements; niveau ~2\"");
            s.web.addRule("alice", "journal", 102, 3, journal);
            // the core asks for the version first, which reports "unable to reach server" (1)
            s.start().send(0, new byte[0]);
            assertEquals(1, s.next(8));
            s.registerDevice("alice", "secret");
            assertEquals(0, s.next(8));
            s.expect(2);
            CoreStub.Message rule = s.expect(5);
            // The rule id is at offset 4 and the rule text at offset 16.
            assertEquals(101, rule.getInt(4));
            assertEquals(C2SSession.RULE, rule.getString(16));
            // a rule outside ASCII is sized by its bytes, and kept whole across ';' and '~'
            assertEquals(journal, s.expect(5).getString(16));
            assertEquals(0, s.next(6));
            assertEquals(3, s.next(8));

            TokenEntity tokens = new DatabaseHelperToken(s.app, "RIDLC2S_Token.db").getTokenData();
            assertEquals("alice", tokens.getUserName());
            assertTrue(s.web.actions.contains("registerDevice"));
            List<RulesEntity> kept = new DatabaseHelperRules(s.app, "RIDLC2S_Rules.db").getPersistedRules();
            assertEquals(2, kept.size());
            // Both rules are persisted, 101 first.
            assertEquals(101, kept.get(0).getRuleID());

            s.registerDevice("alice", "wrong");
            assertEquals(1, s.next(6));
        }
    }
}
