/*
 * Boots the app as a device would and gives each test one activity connected to a CoreStub on port
 * 5001. The constructor sets or clears the RIDL flag file, starts cService with BOOT_COMPLETED,
 * builds the activity from the intent the service started, and then waits for the connection.
 * Tests talk over that connection: send numbers each message with a fresh transaction id, expect
 * and silent poll for the app's messages while running the main looper, and deliver combines a
 * send with its echo. The CoreStub sits in a static field and is shared by every session in the
 * JVM.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.CoreStub;

/** The activity as the app opens it, its socket thread on the core stand-in's port 5001. */
class UISession
{
    /**
     * Milliseconds allowed for each wait: the connection, expect and await.
     */
    static final int TIMEOUT = 20000;
    /**
     * Created on the first session only; later sessions call forgetConnection first, so the
     * previous activity's connection is not mistaken for the new one.
     */
    static CoreStub core;

    ActivityController<cUserComponent> controller;
    cUserComponent activity;
    /**
     * The last transaction id used; send increments it before sending, so a session's first
     * message goes out as 101.
     */
    int tx = 100;

    UISession(boolean ridlMode) throws Exception
    {
        // The flag file is set up before the service boots, so the activity finds it in the
        // requested state from its first run: present when ridlMode is true, absent otherwise.
        new File("/data/SelfHost").mkdirs();
        File ridl = new File("/data/SelfHost/RIDL.txt");
        if (ridlMode)
        {
            ridl.createNewFile();
        }
        else
        {
            ridl.delete();
        }
        if (core == null)
        {
            core = new CoreStub(5001);
        }
        core.forgetConnection();

        // boot: cService opens the activity
        Intent boot = new Intent(RuntimeEnvironment.getApplication(), cService.class).setAction("BOOT_COMPLETED");
        // startCommand runs the boot path, which starts the activity; that started intent is then
        // taken from the application's shadow and used to build the activity under test.
        Robolectric.buildService(cService.class, boot).create().startCommand(0, 1);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs the activity through create, start and resume before the connection is
        // awaited.
        controller = Robolectric.buildActivity(cUserComponent.class, open).setup();
        activity = controller.get();
        assertTrue(core.awaitConnection(TIMEOUT));
    }

    static void idle()
    {
        // Runs the tasks queued on the main looper; work posted to the UI from other threads only
        // happens during these calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void send(int type, byte[] body) throws Exception
    {
        core.send(type, ++tx, body);
    }

    /** Waits for the app's next message of this type, running the main looper meanwhile. */
    CoreStub.Message expect(int type) throws Exception
    {
        // Polls in 50 ms slices, idling the looper between them so the app can produce its
        // message; on timeout assertNotNull(null) always throws with the type in its message, so
        // the return null after it is never reached.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end)
        {
            idle();
            CoreStub.Message m = core.receive(type, 50);
            if (m != null)
            {
                return m;
            }
        }
        assertNotNull("no message of type " + type, null);
        return null;
    }

    /** Nothing of this type comes within a second. */
    boolean silent(int type) throws Exception
    {
        // 20 polls of 50 ms make the one-second window; any message of the type ends it early with
        // false.
        for (int i = 0; i < 20; i++)
        {
            idle();
            if (core.receive(type, 50) != null)
            {
                return false;
            }
        }
        return true;
    }

    static void await(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is checked before the first idle, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    /** Registers a rule and returns the status the app answers. */
    int registerRule(long ruleID, String... elements) throws Exception
    {
        // The cast narrows the rule id to int, so ids beyond int range wrap; the elements are
        // joined with commas into a single JSON list body.
        send(3, CoreStub.body((int) ruleID, 0L, String.join(",", elements), 0));
        return expect(3).getInt(0);
    }

    /** Sends a message the socket thread answers empty, and runs what it hands the activity. */
    void deliver(int type, byte[] body) throws Exception
    {
        send(type, body);
        // Waiting for the echo first puts the idle after the socket thread has had the message, so
        // the work it posts is already queued.
        expect(type);
        idle();
    }

    void setRIDLStatus(cUserComponent.eRIDLStatus status) throws Exception
    {
        // The wire value is the ordinal minus one, so the enum's first constant is sent as -1.
        deliver(12, CoreStub.body(status.ordinal() - 1));
    }

    static String element(String name, String data)
    {
        // name and data are inserted without escaping, so data must itself be valid JSON and
        // neither may contain unescaped quotes.
        return "{\"ELEMENT_NAME\":\"" + name + "\",\"ELEMENT_DATA\":" + data + "}";
    }

    static String button(String id, String value)
    {
        // The id is used both as button id and as description, the text find searches for; the
        // value is used as both default and selected value.
        return element("eUserConfig_AddButton", "{\"mButtonID\":\"" + id + "\",\"mDescription\":\"" + id
                + "\",\"mDefaultValue\":\"" + value + "\",\"mSelectValue\":\"" + value + "\"}");
    }

    static String sendRule(String tag)
    {
        return element("eUserAction_SendRule", "{\"mTag\":\"" + tag + "\"}");
    }

    /** The view in the body that shows this text, searching the whole tree. */
    View find(String text)
    {
        return find(cUserComponent.mBody, text);
    }

    static View find(View v, String text)
    {
        // Depth-first, parent before children: the first TextView whose text matches exactly wins,
        // and this includes Buttons and Switches, which extend TextView.
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString()))
        {
            return v;
        }
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
