package com.qualcomm.android.riddle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.FileUploadEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.CoreStub;
import stubs.WebServiceStub;

/**
 * One C2S session for a test class: the core stand-in on port 5000, the web service stand-in,
 * and RiddleSocketService started with the intent the app starts it with.
 */
class C2SSession implements AutoCloseable
{
    /**
     * 20 seconds, shared by expect, await and the connection wait in start.
     */
    static final int TIMEOUT = 20000;
    static final String RULE = "{\"ELEMENT_TYPE\":\"CONFIG\",\"ELEMENT_NAME\":\"eUserConfig_AddButton\",\"ELEMENT_DATA\":{\"mButtonID\":\"b\"}}";

    final Application app = RuntimeEnvironment.getApplication();
    final CoreStub core;
    final WebServiceStub web;
    final File dir;
    ServiceController<RiddleSocketService> service;
    /**
     * Pre-incremented on each send, so the first message carries 101 and s.tx always holds the
     * last ID sent.
     */
    int tx = 100;

    C2SSession(boolean ridlMode) throws Exception
    {
        network(true);
        // The parent must exist, or createNewFile throws.
        new File("/data/SelfHost").mkdirs();
        File ridl = new File("/data/SelfHost/RIDL.txt");
        if (ridlMode)
        {
            ridl.createNewFile();
        }
        else
        {
            // Removing the marker makes the non-RIDL case hold even if an earlier run left the
            // file.
            ridl.delete();
        }
        dir = Files.createTempDirectory("c2s").toFile();
        core = new CoreStub(5000);
        web = new WebServiceStub(new File(dir, "server"));
        web.addUser("alice", "secret");
        web.addRule("alice", "button", 101, 3, RULE);
    }

    /** Puts the device on Wi-Fi, or off any network. */
    void network(boolean wifi)
    {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set by reflection so that getTypeName reports "WIFI".
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        // A null active network means no network at all, not just no Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi ? info : null);
    }

    /** Starts the service as cApp does and waits for its thread to reach the core. */
    C2SSession start() throws Exception
    {
        Intent intent;
        do
        {
            // Pops the app's started-service intents in order, skipping others until
            // RiddleSocketService's; running out fails the assertNotNull.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(intent);
        } while (!intent.getComponent().getClassName().equals(RiddleSocketService.class.getName()));
        // Flags 0 and start ID 1; C2SStartTest sends start ID 2 as the second start.
        service = Robolectric.buildService(RiddleSocketService.class, intent).create().startCommand(0, 1);
        // Only a connection to port 5000 lets later sends reach the service.
        assertTrue(core.awaitConnection(TIMEOUT));
        return this;
    }

    void send(int type, byte[] body) throws Exception
    {
        core.send(type, ++tx, body);
    }

    CoreStub.Message expect(int type) throws Exception
    {
        // Messages of other types that arrive first are dropped.
        CoreStub.Message m = core.receive(type, TIMEOUT);
        assertNotNull("no message of type " + type, m);
        return m;
    }

    /** The value of the next status indicator (8) or auth signal (6). */
    int next(int type) throws Exception
    {
        // The int at body offset 0 of the next message of that type.
        return expect(type).getInt(0);
    }

    void registerDevice(String user, String password) throws Exception
    {
        // Type 2, with user and password as length-prefixed strings ahead of the device fields.
        send(2, CoreStub.body(user, password, "device-1", 1, 3, "3.1"));
    }

    File writeLog(String name) throws Exception
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), ("log of " + name).getBytes());
        return f;
    }

    void fileUpload(File f, int ruleID, long eventID) throws Exception
    {
        // The long event ID is written big-endian, the other fields little-endian.
        send(1, CoreStub.body(7, ruleID, eventID, f.getPath()));
    }

    void registerRule(int ruleID, String ruleData) throws Exception
    {
        send(3, CoreStub.body(ruleID, 5L, ruleData));
        // Waiting for the type-3 reply makes sure the rule is registered before the caller sends
        // more or waits on its effect.
        expect(3);
    }

    static String config(String name, String data)
    {
        return "{\"ELEMENT_TYPE\":\"CONFIG\",\"ELEMENT_NAME\":\"" + name + "\",\"ELEMENT_DATA\":" + data + "}";
    }

    List<FileUploadEntity> failedUploads()
    {
        // Opens the app's upload database by name on each call, so each result reflects the
        // current rows.
        return new DatabaseHelperFileUpload(app, "RIDLC2S_FileUpload.db").getAllFailedFileUpload();
    }

    int recordedUploads()
    {
        return new DatabaseHelperFileUpload(app, "RIDLC2S_FileUpload.db").getCountofPendingFileUploads();
    }

    /** Waits until the condition holds. */
    static void await(java.util.function.BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is checked first, so one that already holds returns at once; otherwise it
        // polls every 100 ms until TIMEOUT fails the test.
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws Exception
    {
        core.close();
        web.close();
        // Deleted regardless of ridlMode; deleting a missing file just returns false.
        new File("/data/SelfHost/RIDL.txt").delete();
    }
}
