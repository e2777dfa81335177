/*
 * Drives the rule processor with rules whose CONFIG elements query or download images and set
 * storage path, log path, Wi-Fi-only and upload retry, and checks each effect. A rule is
 * comma-joined JSON elements: a CONFIG, then optionally a CONDITION and a SendRule ACTION. The
 * test reads a type-5 message carrying the rule ID at body offset 4 and SUB_RULE at offset 16 as
 * that action having fired. The device must be registered and signalled 0 before any rule is sent.
 */
package com.qualcomm.android.riddle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class C2SRuleTest
{
    /**
     * The SendRule payload, compared with the length-prefixed string at offset 16 of each type-5
     * message.
     */
    static final String SUB_RULE = "{\"sub\":\"rule\"}";

    /**
     * The data is spliced in raw, so it must already be JSON.
     */
    static String element(String type, String name, String data)
    {
        return "{\"ELEMENT_TYPE\":\"" + type + "\",\"ELEMENT_NAME\":\"" + name + "\",\"ELEMENT_DATA\":" + data + "}";
    }

    /**
     * The leading comma lets it follow a condition element directly.
     */
    static final String SEND_RULE = "," + element("ACTION", "eC2SAction_SendRule", SUB_RULE);

    static String queryImage(String imageType)
    {
        return C2SSession.config("eC2SConfig_QueryImage", "{\"mWiFi\":false,\"mImageType\":\"" + imageType + "\"}")
                + "," + element("CONDITION", "eC2SCondition_ImageAvailable", "{}") + SEND_RULE;
    }

    static String downloadImage(String imageType, File path)
    {
        return C2SSession.config("eC2SConfig_DownloadImage", "{\"mWiFi\":false,\"mImageType\":\"" + imageType
                + "\",\"mPath\":\"" + path + "\",\"mRetry\":60}")
                + "," + element("CONDITION", "eC2SCondition_DownloadFailure", "{}") + SEND_RULE;
    }

    @Test
    public void imageRulesAndConfigsDoWhatTheySay() throws Exception
    {
        try (C2SSession s = new C2SSession(true))
        {
            byte[] image = "firmware image".getBytes();
            s.web.addImage("FW", image);
            s.start().registerDevice("alice", "secret");
            // Rules go out only after auth signal 0, so later expects are not confused by sign-in
            // traffic.
            assertEquals(0, s.next(6));

            // the server lacks the image: nothing is sent
            s.registerRule(301, queryImage("MODEM"));
            // The test has no MODEM image, so rule 301 must stay silent. A stray type-5 from it
            // would arrive first and fail the check for 302.
            s.registerRule(302, queryImage("FW"));
            CoreStub.Message sent = s.expect(5);
            assertEquals(302, sent.getInt(4));
            assertEquals(SUB_RULE, sent.getString(16));

            File path = new File(s.dir, "images/fw.bin");
            s.registerRule(303, downloadImage("FW", path));
            // Waits until the file has the full image length, then compares bytes.
            C2SSession.await(() -> path.length() == image.length);
            assertArrayEquals(image, Files.readAllBytes(path.toPath()));

            // MODEM is missing, so the download fails and the failure condition sends rule 304.
            s.registerRule(304, downloadImage("MODEM", new File(s.dir, "images/modem.bin")));
            assertEquals(304, s.expect(5).getInt(4));

            File logs = new File(s.dir, "logs");
            s.registerRule(305, C2SSession.config("eC2SConfig_SetStoragePaths", "{\"mStoragePaths\":\"" + logs + "/\"}"));
            // The storage path keeps its trailing slash, and the log path must equal it exactly.
            C2SSession.await(() -> (logs + "/").equals(RiddleDroidUtil.mC2SLogpath));
            s.registerRule(306, C2SSession.config("eC2SConfig_LogPath", "{\"mLogPath\":\"" + s.dir + "\"}"));
            // A later LogPath rule overrides the same field, with no trailing slash.
            C2SSession.await(() -> s.dir.getPath().equals(RiddleDroidUtil.mC2SLogpath));
            s.registerRule(307, C2SSession.config("eC2SConfig_WifiOnly", "{\"mWifiOnly\":true}"));
            C2SSession.await(() -> C2SRuleProcessor.mC2SWifiOnly);
            s.registerRule(308, C2SSession.config("eC2SConfig_RetryFailedUploads", "{\"mRetry\":30}"));
            C2SSession.await(() -> s.service.get().mRiddleSocketThread.mC2sRuleProcessor.mRiddleRetryFailedUploadThread.mRetry == 30);
        }
    }
}
