/*
 * Drives one full start for manual inspection. It creates the marker file, seeds a WebServiceStub
 * with a user, a rule and an image, and opens a CoreStub before the app boots. After the boot
 * broadcast it runs RiddleSocketService from the queued intents, opens a UISession and waits for
 * the app to connect to the core stub. It then plays the core's side of each exchange and prints
 * every answer: GetVersion on the UI link, then GetVersion and RegisterDevice on the C2S link. It
 * also prints the rule and auth signal the app sends back, and the final screen.
 */
package com.qualcomm.RIDL;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.qualcomm.android.riddle.RiddleSocketService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.CoreStub;
import stubs.WebServiceStub;

/**
 * Starts the app as a device does, against the core and web service stand-ins, and prints what it
 * logs and answers: mvn -B test -Dtest=StartApp (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Routes the app's Log output to standard output, so it is printed in line with the
        // answers below.
        ShadowLog.stream = System.out;
        new File("/data/SelfHost").mkdirs();
        new File("/data/SelfHost/RIDL.txt").createNewFile();
        // A fresh temporary directory serves as the server's store on each run.
        WebServiceStub web = new WebServiceStub(Files.createTempDirectory("ridl-server").toFile());
        web.addUser("alice", "secret");
        web.addRule("alice", "feedback", 101, 3, "{\"ELEMENT_NAME\":\"eUserConfig_AddButton\",\"ELEMENT_DATA\":"
                + "{\"mButtonID\":\"Feedback\",\"mDescription\":\"Feedback\",\"mDefaultValue\":\"Send\",\"mSelectValue\":\"Send\"}}");
        web.addImage("FW", "firmware image".getBytes());
        CoreStub c2sCore = new CoreStub(5000);
        Application app = RuntimeEnvironment.getApplication();

        // boot: the receivers start cService (which opens the activity) and the uploader
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the looper delivers the boot broadcast. The services it starts are only queued,
        // not run.
        UISession.idle();
        Intent intent;
        // Only the RiddleSocketService intent is started. Other queued intents, cService's
        // included, are popped and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(RiddleSocketService.class.getName()))
            {
                Robolectric.buildService(RiddleSocketService.class, intent).create().startCommand(0, 1);
                break;
            }
        }
        UISession ui = new UISession(true);
        // Blocks until the app's C2S side connects to the core stub, up to UISession.TIMEOUT. The
        // C2S exchange below needs this connection.
        c2sCore.awaitConnection(UISession.TIMEOUT);

        ui.send(0, new byte[0]);
        System.out.println(">>> UI answered GetVersion: " + ui.expect(0).getString(0));
        c2sCore.send(0, 1, new byte[0]);
        System.out.println(">>> C2S answered GetVersion: " + c2sCore.receive(0, UISession.TIMEOUT).getString(0));
        // RegisterDevice carries the same credentials added to the web stub above. Its answer is
        // read as an int.
        c2sCore.send(2, 2, CoreStub.body("alice", "secret", "device-1", 1, 3, "3.1"));
        System.out.println(">>> C2S answered RegisterDevice: " + c2sCore.receive(2, UISession.TIMEOUT).getInt(0));
        // The rule and the auth signal both arrive after registration and are read in that order,
        // each with the same timeout.
        CoreStub.Message rule = c2sCore.receive(5, UISession.TIMEOUT);
        System.out.println(">>> C2S sent rule " + rule.getInt(4) + " from the server: " + rule.getString(16));
        System.out.println(">>> C2S auth signal: " + c2sCore.receive(6, UISession.TIMEOUT).getInt(0));
        System.out.println(">>> UI screen: " + ui.activity.mUIState + ", title " + ui.activity.getActionBar().getTitle()
                + ", text \"" + ((TextView) cUserComponent.mBody.getChildAt(0)).getText() + "\"");
        // Closes the server and removes the marker, so later tests in the same run start without
        // RIDL mode.
        web.close();
        new File("/data/SelfHost/RIDL.txt").delete();
    }
}
