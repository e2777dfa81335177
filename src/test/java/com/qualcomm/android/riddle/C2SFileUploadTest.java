/*
 * Follows one log file through sign-in, upload and cleanup against the web service stub, then
 * shows that with uploads disabled a file is kept as a failed upload instead. The test waits on
 * status codes in type-8 messages: 3 once signed in, 4 right after the FileUpload and 5 once the
 * server holds the file.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class C2SFileUploadTest
{
    @Test
    public void uploadsAfterSignInAndKeepsWhenUploadsDisabled() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            // The type-0 message goes first, before registerDevice, so the sign-in sequence starts
            // from a running connection.
            s.start().send(0, new byte[0]);
            s.registerDevice("alice", "secret");
            while (s.next(8) != 3)
            {
                // signing in
            }

            File log = s.writeLog("diag.log");
            s.fileUpload(log, 42, 9L);
            assertEquals(4, s.next(8));
            s.expect(1);
            // "upload successful" only once the server holds it
            while (s.next(8) != 5)
            {
                // signed in (3) after the reply
            }
            assertEquals(1, s.web.uploads.size());
            WebServiceStub.Upload upload = s.web.uploads.get(0);
            // The uploaded name joins the event id, the rule id 42 and the original file name with
            // dashes, then adds .zip.
            assertEquals(upload.fields.get("event_id") + "-42-diag.log.zip", upload.fileName);
            assertEquals("42", upload.fields.get("rule_id"));
            assertEquals("7", upload.fields.get("comp_id"));
            assertEquals("device-1", upload.fields.get("device_id"));
            assertEquals(log.getPath(), upload.fields.get("origFileName"));
            assertTrue(upload.file.length() > 0);
            // After success the record is cleared, the source log deleted and the zip removed from
            // mC2SLogpath.
            C2SSession.await(() -> s.recordedUploads() == 0);
            assertFalse(log.exists());
            assertFalse(new File(RiddleDroidUtil.mC2SLogpath + upload.fileName).exists());

            // Rule 200 is a C2S config that turns uploads off; the next file is zipped and
            // recorded but not sent, so the upload count stays at 1.
            s.registerRule(200, C2SSession.config("eC2SConfig_DisableUploads", "{\"mDisable\":true}"));
            s.fileUpload(s.writeLog("second.log"), 43, 10L);
            C2SSession.await(() -> s.failedUploads().size() == 1);
            assertTrue(new File(s.failedUploads().get(0).getZippedFileName()).exists());
            assertEquals(1, s.web.uploads.size());
        }
    }
}
