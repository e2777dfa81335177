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
            s.start().registerDevice("alice", "secret");
            assertEquals(0, s.next(6));
            s.fileUpload(new File(s.dir, "missing.log"), 5, 5L);
            C2SSession.await(() -> s.web.alerts.size() == 1);
            assertEquals("alice", s.web.alerts.get(0).get("USERID"));
            assertTrue(s.web.alerts.get(0).get("ALERTMESSAGE").contains("FileNotFoundException"));
        }
    }
}
