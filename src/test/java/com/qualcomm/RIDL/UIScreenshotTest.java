/*
 * Registers a rule whose condition is a screenshot and whose action uploads it, then shares an 8×8
 * PNG with the activity through ACTION_SEND. The app answers with a type-13 message that holds the
 * rule id at offset 4 and, at offset 16, the path of a JPEG it has written.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.qualcomm.RIDL.cUserComponent.eRIDLStatus;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UIScreenshotTest
{
    @Test
    public void sharedScreenshotIsStoredAndReported() throws Exception
    {
        UISession s = new UISession(false);
        s.setRIDLStatus(eRIDLStatus.eRIDLStatus_AuthSuccess);
        s.registerRule(21, UISession.element("eUserCondition_OnScreenshot", "{}"),
                UISession.element("eUserAction_UploadScreenshot", "{}"));

        File png = File.createTempFile("screen", ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // A real PNG is written so that the shared URI points to decodable image data.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        s.controller.newIntent(share);

        CoreStub.Message report = s.expect(13);
        assertEquals(21, report.getInt(4));
        File jpeg = new File(report.getString(16));
        // The name is UserData-21- followed by a number that may be negative, which is why a
        // second dash is optional.
        assertTrue(jpeg.getName(), jpeg.getName().matches("UserData-21--?\\d+\\.jpeg"));
        assertTrue(jpeg.length() > 0);
    }
}
