/*
 * Checks two things. A .json file closed in the activity's store is zipped and posted, and both
 * files are removed. A zip left by a failed post is sent again after a connectivity broadcast.
 * close() calls the FileObserver's onEvent itself. Two WebServiceStub instances share one
 * directory, so the second acts as the server coming back.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.FileObserver;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class UIAccumUploadTest
{
    /** Writes a .json file into the store and reports it closed, as the device's kernel would. */
    File close(UISession s, String name) throws Exception
    {
        File json = new File(s.activity.mFileStore, name);
        Files.write(json.toPath(), "{\"metric\":1}".getBytes());
        // Calling onEvent directly runs the handler on the test thread, with no kernel event
        // involved.
        s.activity.mAccumUploadObj.mObs.onEvent(FileObserver.CLOSE_WRITE, name);
        return json;
    }

    @Test
    public void closedJsonIsZippedAndPostedAndRetriedOnConnectivity() throws Exception
    {
        File server = Files.createTempDirectory("accum").toFile();
        UISession s = new UISession(false);
        WebServiceStub web = new WebServiceStub(server);
        try
        {
            File json = close(s, "metrics.json");
            // This is checked straight after close(), so the test expects zipping and posting to
            // be done before onEvent returns.
            assertEquals(1, web.uploads.size());
            assertEquals("metrics.json.zip", web.uploads.get(0).fileName);
            assertTrue(web.uploads.get(0).file.length() > 0);
            assertFalse(json.exists());
            assertFalse(new File(json.getPath() + ".zip").exists());
        }
        finally
        {
            web.close();
        }

        // The first server is closed by now, so this post fails and the zip stays on disk.
        File json = close(s, "second.json");
        File zip = new File(json.getPath() + ".zip");
        assertTrue(zip.exists());

        WebServiceStub back = new WebServiceStub(server);
        try
        {
            s.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The retry is not finished when sendBroadcast returns, so await polls until the zip
            // is deleted.
            UISession.await(() -> !zip.exists());
            assertEquals("second.json.zip", back.uploads.get(0).fileName);
        }
        finally
        {
            back.close();
        }
    }
}
