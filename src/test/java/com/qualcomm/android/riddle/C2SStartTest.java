/*
 * Checks the service start path. Rules stored before start are resent as type-5 messages, and a
 * type-0 request gets the version string under the same transaction ID. A second start command
 * keeps the running thread. Once the core goes away, destroying the service ends that thread.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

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

            // An empty body; the reply must carry s.tx, which is 101 after this send.
            s.send(0, new byte[0]);
            CoreStub.Message version = s.expect(0);
            assertEquals(s.tx, version.txID);
            assertEquals("C2S component 2.9", version.getString(0));

            // The stored rule: comp ID 3 at offset 0, rule ID 101 at offset 4, its JSON at 16.
            CoreStub.Message rule = s.expect(5);
            assertEquals(3, rule.getInt(0));
            assertEquals(101, rule.getInt(4));
            assertEquals(C2SSession.RULE, rule.getString(16));

            // a second start while the thread runs keeps that one thread
            Thread main = s.service.get().mRIDLC2S_Main;
            s.service.startCommand(0, 2);
            assertSame(main, s.service.get().mRIDLC2S_Main);

            // the core goes away, and the service stops while the thread waits for it
            s.core.close();
            // A timed wait after the core closes is taken as the thread waiting to reconnect, the
            // state destroy must interrupt.
            C2SSession.await(() -> main.getState() == Thread.State.TIMED_WAITING);
            s.service.destroy();
            main.join(C2SSession.TIMEOUT);
            assertFalse(main.isAlive());
        }
    }
}
