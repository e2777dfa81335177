/*
 * Switches the app's system watches on and off with core messages and checks what each reports:
 * battery changes and low battery, dropbox crash entries, Bluetooth state, location moves and
 * firmware download progress. Each watch is set by a delivered message whose first int is 1 for on
 * and 0 for off. broadcast then sends the system intent and runs the looper so the receivers fire
 * before the test looks for a report.
 */
package com.qualcomm.RIDL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.DropBoxManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.CoreStub;

@RunWith(RobolectricTestRunner.class)
public class UIWatchTest
{
    void broadcast(UISession s, Intent intent)
    {
        // Idling right after sendBroadcast runs the registered receivers before the test goes on.
        s.activity.sendBroadcast(intent);
        UISession.idle();
    }

    @Test
    public void batteryWatchesReportUntilStopped() throws Exception
    {
        UISession s = new UISession(false);
        // Type 16 switches the battery-change watch and type 17 the low-battery watch; their
        // reports come back as types 19 and 20.
        s.deliver(16, CoreStub.body(1));
        broadcast(s, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_PRESENT, true));
        CoreStub.Message changed = s.expect(19);
        // The level 42 is read at offset 4, and the present flag is read at offset 28 as 1.
        assertEquals(42, changed.getInt(4));
        assertEquals(1, changed.getInt(28));
        s.deliver(17, CoreStub.body(1));
        broadcast(s, new Intent(Intent.ACTION_BATTERY_LOW));
        s.expect(20);

        s.deliver(16, CoreStub.body(0));
        s.deliver(17, CoreStub.body(0));
        // With both watches off, the same broadcasts produce nothing within silent's one-second
        // window.
        broadcast(s, new Intent(Intent.ACTION_BATTERY_CHANGED));
        broadcast(s, new Intent(Intent.ACTION_BATTERY_LOW));
        assertTrue(s.silent(19));
        assertTrue(s.silent(20));
    }

    @Test
    public void appCrashWatchReportsDropboxCrashes() throws Exception
    {
        UISession s = new UISession(false);
        s.deliver(18, CoreStub.body(1));
        // These tags, in this order, are reported as 1, 2 and 3 in the first int of each type-21
        // message.
        String[] tags = { "SYSTEM_TOMBSTONE", "data_app_crash", "data_app_anr" };
        for (int i = 0; i < tags.length; i++)
        {
            broadcast(s, new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED).putExtra(DropBoxManager.EXTRA_TAG, tags[i]));
            assertEquals(i + 1, s.expect(21).getInt(0));
        }
        s.deliver(18, CoreStub.body(0));
        broadcast(s, new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED).putExtra(DropBoxManager.EXTRA_TAG, tags[0]));
        assertTrue(s.silent(21));
    }

    int snoopLogSettings()
    {
        int n = 0;
        // Counts the log lines the app writes under RIDL-UI each time it turns Bluetooth snoop
        // logging on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RIDL-UI"))
        {
            n += item.msg.equals("BT logging enabled") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bluetoothWatchSetsSnoopLogAgainWhenBluetoothTurnsOn() throws Exception
    {
        UISession s = new UISession(false);
        s.deliver(24, CoreStub.body(1));
        // Turning the watch on sets snoop logging once right away.
        assertEquals(1, snoopLogSettings());
        broadcast(s, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // STATE_ON while watching sets it again; once the watch is off, the same broadcast leaves
        // the count at 2.
        assertEquals(2, snoopLogSettings());
        s.deliver(24, CoreStub.body(0));
        broadcast(s, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(2, snoopLogSettings());
    }

    /**
     * Longitude, accuracy and provider stay fixed, so only latitude moves the point: 0.0005
     * degrees of latitude is about 55 m and 0.01 about 1.1 km.
     */
    Location at(double latitude)
    {
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(10);
        loc.setAccuracy(5);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    @Test
    public void locationWatchReportsMovesBeyondItsDistance() throws Exception
    {
        UISession s = new UISession(false);
        LocationManager lm = (LocationManager) s.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Type 25 turns the location watch on with 100 as the distance, so a 55 m move stays
        // silent and a 1.1 km move is reported; the 31 comes back at offset 32 of the type-26
        // report.
        s.deliver(25, CoreStub.body(1, 100, 0, 31));

        shadowOf(lm).simulateLocation(at(50.0));
        shadowOf(lm).simulateLocation(at(50.0005)); // about 55 m
        UISession.idle();
        assertTrue(s.silent(26));
        shadowOf(lm).simulateLocation(at(50.01)); // about 1.1 km
        CoreStub.Message moved = s.expect(26);
        assertEquals(1, moved.getInt(0));
        assertEquals(31, moved.getInt(32));
    }

    @Test
    public void downloadStatusShowsProgressUntilComplete() throws Exception
    {
        UISession s = new UISession(false);
        NotificationManager nm = (NotificationManager) s.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Type 28 with progress 40 posts a progress notification under id -1, and progress 100
        // cancels it.
        s.deliver(28, CoreStub.body(0, 40));
        Notification progress = shadowOf(nm).getNotification(-1);
        assertEquals(40, shadowOf(progress).getProgress());
        assertEquals("Firmware downloading", shadowOf(progress).getContentText());
        s.deliver(28, CoreStub.body(0, 100));
        assertNull(shadowOf(nm).getNotification(-1));
    }
}
