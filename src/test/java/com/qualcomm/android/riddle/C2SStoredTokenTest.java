/*
 * Seeds the token database with an access token the server refuses and a refresh token it accepts,
 * then expects sign-in to succeed and the access token to be replaced.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2SStoredTokenTest
{
    @Test
    public void signsInWithStoredTokensRefreshingARefusedOne() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            DatabaseHelperToken tokens = new DatabaseHelperToken(s.app, "RIDLC2S_Token.db");
            // an access token the server never issued, with a refresh token it did
            tokens.insertTokens("alice", "expired", s.web.issueTokens("alice")[1]);
            // The empty password matches no stored password, so sign-in can only come through the
            // stored tokens.
            s.start().registerDevice("alice", "");

            // Rule 101 arriving shows the rules request got through after the refusal.
            assertEquals(101, s.expect(5).getInt(4));
            assertEquals(0, s.next(6));
            assertNotEquals("expired", tokens.getTokenData().getAccessToken());
        }
    }
}
