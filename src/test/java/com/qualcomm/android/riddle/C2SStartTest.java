package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperRules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class C2SStartTest
{
    @Test
    public void answersGetVersionAndResendsPersistedRules() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            // rules a previous run kept
            new DatabaseHelperRules(s.app, "RIDLC2S_Rules.db").insertRulesRecord(101, 3, C2SSession.RULE);
            s.start();

            s.send(0, new byte[0]);
            CoreStub.Message version = s.expect(0);
            assertEquals(s.tx, version.txID);
            assertEquals("C2S component 2.9", version.getString(0));

            CoreStub.Message rule = s.expect(5);
            assertEquals(3, rule.getInt(0));
            assertEquals(101, rule.getInt(4));
            assertEquals(C2SSession.RULE, rule.getString(16));
        }
    }
}
