/*
 * Checks that failures in the C2S path reach the server's alert list. A rule served with id -1
 * produces a "Null Rule ID" alert that carries the rule data. A FileUpload naming a file that
 * doesn't exist produces an alert with the user id and a FileNotFoundException message.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2SAlertTest
{
    @Test
    public void failedUploadIsReportedToServer() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            // an alert without an exception: the server's rule has no id
            s.web.addRule("alice", "broken", -1, 3, C2SSession.RULE);
            s.start().registerDevice("alice", "secret");
            // Sign-in still ends with 0 on type 6 despite the rule without an id.
            assertEquals(0, s.next(6));
            C2SSession.await(() -> s.web.alerts.size() == 1);
            assertEquals("RiddleSocketThread - Null Rule ID, Rule Data: " + C2SSession.RULE, s.web.alerts.get(0).get("ALERTMESSAGE"));

            // missing.log is never written in s.dir, so reading it for the upload fails.
            s.fileUpload(new File(s.dir, "missing.log"), 5, 5L);
            C2SSession.await(() -> s.web.alerts.size() == 2);
            assertEquals("alice", s.web.alerts.get(1).get("USERID"));
            assertTrue(s.web.alerts.get(1).get("ALERTMESSAGE").contains("FileNotFoundException"));
        }
    }
}
