/*
 * Runs Robolectric checks on app start-up. A boot broadcast leads to cService and then to the
 * cUserComponent activity. The application binds its service and starts RiddleSocketService.
 * Destroying the activity schedules a delayed relaunch, and the receivers forward boot and
 * connectivity broadcasts to the uploader. Each test runs the main looper so receivers and posted
 * work finish before it asserts. Tests read queued service intents through nextStartedService, and
 * setUp and tearDown delete the marker file so each test starts in the mode without it.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;


import com.qualcomm.android.riddle.RiddleSocketService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    /**
     * The marker file whose presence switches the activity title from "LOGKIT II" to "RIDL App",
     * as the last test shows.
     */
    final File mRidlFile = new File("/data/SelfHost/RIDL.txt");

    @Before
    public void setUp()
    {
        // Creates the directory so that createNewFile can later succeed in
        // activityOpensOnStatusScreenInBothModes.
        new File("/data/SelfHost").mkdirs();
        mRidlFile.delete();
    }

    @After
    public void tearDown()
    {
        mRidlFile.delete();
    }

    /**
     * Pops started-service intents until one targets cls. Intents for other classes are consumed
     * and lost, and it returns null once the queue is empty.
     */
    Intent nextStartedService(Application app, Class<?> cls)
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(cls.getName()))
            {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void bootStartsServiceWhichOpensActivity()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first means only services started by this broadcast are seen.
        shadowOf(app).clearStartedServices();
        // an action string that is equal to the constant but not the same object, as from a parcel
        app.sendBroadcast(new Intent(new String(Intent.ACTION_BOOT_COMPLETED.toCharArray())));
        // Idling the main looper delivers the broadcast to the receivers.
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = nextStartedService(app, cService.class);
        // The intent carries the short action name, not the full system constant.
        assertEquals("BOOT_COMPLETED", start.getAction());
        // Flags 0 and start id 1. Running the start command is what opens the activity, which is
        // checked next.
        Robolectric.buildService(cService.class, start).create().startCommand(0, 1);
        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(cUserComponent.class.getName(), activity.getComponent().getClassName());
    }

    @Test
    public void appBindsServiceStartsUploaderAndRelaunchesActivity()
    {
        cApp app = (cApp) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is only expected to be set after the looper has run the bind.
        assertTrue(app.mbBound);
        Intent uploader = nextStartedService(app, RiddleSocketService.class);
        // Started from the application, the uploader gets no action, unlike the boot and
        // connectivity starts, which carry short action names.
        assertEquals(null, uploader.getAction());

        ActivityController<cUserComponent> controller = Robolectric.buildActivity(cUserComponent.class).setup();
        // Drops the activity start from setup, so the next checks see only the relaunch.
        shadowOf(app).clearNextStartedActivities();
        controller.pause().stop().destroy();
        // the relaunch waits 5 s without holding the main thread
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advancing the looper clock by 5 s runs the delayed relaunch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(cUserComponent.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void riddleReceiverStartsUploaderOnBootAndConnectivity()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The same boot broadcast also reaches the uploader's receiver, which starts
        // RiddleSocketService with the short action.
        assertEquals("BOOT_COMPLETED", nextStartedService(app, RiddleSocketService.class).getAction());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTIVITY_CHANGE", nextStartedService(app, RiddleSocketService.class).getAction());
    }

    String statusText(cUserComponent activity)
    {
        // The status screen puts its text in the first child of the static mBody.
        return ((TextView) cUserComponent.mBody.getChildAt(0)).getText().toString();
    }

    @Test
    public void activityOpensOnStatusScreenInBothModes() throws Exception
    {
        cUserComponent logkit = Robolectric.buildActivity(cUserComponent.class).setup().get();
        assertEquals(cUserComponent.eUIState.eUIState_Status, logkit.mUIState);
        // This text shows before any core link is up.
        assertEquals("Connecting to core", statusText(logkit));
        assertEquals("LOGKIT II", logkit.getActionBar().getTitle());
        String store = ((TextView) logkit.findViewById(R.id.StorageLocation)).getText().toString();
        assertTrue(store, store.endsWith("QCLogs/"));

        // The marker is created before the second activity is built, so only that one starts in
        // RIDL mode. Its status text stays the same.
        mRidlFile.createNewFile();
        cUserComponent ridl = Robolectric.buildActivity(cUserComponent.class).setup().get();
        assertEquals("RIDL App", ridl.getActionBar().getTitle());
        assertEquals("Connecting to core", statusText(ridl));
    }
}
