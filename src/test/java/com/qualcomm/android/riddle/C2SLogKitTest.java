/*
 * With C2SSession(false) the app works without a server: registerDevice is still answered with 0
 * on type 2. A FileUpload is acknowledged on type 1 but only kept as a failed upload, with its zip
 * on disk. The web stub sees no action and no upload.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualcomm.android.riddle.sqlite.FileUploadEntity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class C2SLogKitTest
{
    @Test
    public void answersWithoutServerAndKeepsUploads() throws Exception
    {
        try (C2SSession s = new C2SSession(false))
        {
            s.start().registerDevice("alice", "secret");
            assertEquals(0, s.expect(2).getInt(0));

            File log = s.writeLog("diag.log");
            s.fileUpload(log, 42, 9L);
            s.expect(1);
            // The record appears after the type-1 acknowledgement, so it is awaited rather than
            // read at once.
            C2SSession.await(() -> s.failedUploads().size() == 1);
            FileUploadEntity record = s.failedUploads().get(0);
            assertTrue(new File(record.getZippedFileName()).exists());
            assertTrue(s.web.actions.isEmpty());
            assertTrue(s.web.uploads.isEmpty());
        }
    }
}
