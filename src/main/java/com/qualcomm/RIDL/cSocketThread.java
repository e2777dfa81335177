/*
 * Keeps a TCP connection open to a local server on port 5001, reads framed requests from it,
 * answers them, and also sends its own unsolicited messages on the same stream. Every frame starts
 * with a 12-byte header of three little-endian 32-bit values: message type (an eSocketMsg
 * ordinal), transaction ID and body length. The body follows the header. run() passes each request
 * to a handler, which decodes the body and forwards it to the parent component. Most requests are
 * answered at once by echoing the header with length zero. GetInfo and RegisterRule store their
 * transaction ID so that SendInfo or SendRuleRsp can reply later. The outbound methods build
 * frames with a fresh mTransID and write them to the shared mOs, so they only reach the peer while
 * a connection is open.
 */
package com.qualcomm.RIDL;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.DropBoxManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class cSocketThread extends Thread implements Runnable 
{
	/**
	 * Type and rule ID pair, carried as two consecutive ULONGs in rule history lists: written by
	 * SendRule and SendReport, and parsed by RegisterRule.
	 */
	public static class cRuleHistory
	{
		public long mType;
		public long mRuleID;
	};
	 
	/**
	 * Each ordinal is the 32-bit action code SendNotify puts in the NotifyCore body, so the order
	 * of these values must not change.
	 */
	enum eNotifyCoreAction
	{
		eNotifyCoreAction_FlushRules,
		eNotifyCoreAction_FlushAndReRegister,
		
		eNotifyCoreAction_End
	};
	
	/**
	 * Ordinals are the message type codes on the wire. For example, a header whose first ULONG is
	 * 23 is dispatched as eSocketMsg_RuleTracking. Inserting or reordering values shifts every
	 * later code. eSocketMsg_End (ordinal 29) is the upper bound run() accepts.
	 */
	enum eSocketMsg
	{
		eSocketMsg_GetVersion,
		eSocketMsg_UploadReport,
		eSocketMsg_UnusedRegisterDevice,
		eSocketMsg_RegisterRule,
		eSocketMsg_UnusedExitClient,
		eSocketMsg_SendRule,
		eSocketMsg_UnusedRegisterDeviceStats,
		eSocketMsg_NotifyCore,
		eSocketMsg_UnusedSendStatus,
		eSocketMsg_GetInfo,
		eSocketMsg_SendStatusText,
		eSocketMsg_SendC2SStatus,
		eSocketMsg_SendRIDLStats,
		eSocketMsg_SendReport,
		eSocketMsg_CancelRule,
		eSocketMsg_DeleteRule,
		eSocketMsg_WatchBatteryChanged,
		eSocketMsg_WatchBatteryLow,
		eSocketMsg_WatchAppCrash,
		eSocketMsg_BatteryChanged,
		eSocketMsg_BatteryLow,
		eSocketMsg_AppCrash,
		eSocketMsg_SendC2SCommand,
		eSocketMsg_RuleTracking,
		eSocketMsg_WatchBluetooth,
		eSocketMsg_WatchLocation,
		eSocketMsg_LocationChanged,
		eSocketMsg_UnusedSendDownloadStatus,
		eSocketMsg_UpdateDownloadStatus,
		
		eSocketMsg_End
	};
	
	protected cUserComponent 	  mParent = null;
	/**
	 * A separate receiver instance for each watched broadcast, each given this thread so it can
	 * call back into BatteryChanged, BatteryLow or DropboxEntryAdded. Separate instances let each
	 * watch be registered and unregistered on its own.
	 */
	protected cHLOSBroadcastReceiver mReceiverBatteryChanged = null;
	protected cHLOSBroadcastReceiver mReceiverDropBox = null;
	protected cHLOSBroadcastReceiver mReceiverBatteryLow = null;
	
    // Create a BroadcastReceiver for Bluetooth State changes.
    // Enables HCI snoop logging when Bluetooth turns on while logging is requested.
    private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() 
    {  
		@Override  
        public void onReceive(Context context, Intent intent) 
		{
        	final String action 	 = intent.getAction();
        	final int state      	 = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            // Reacts only when the adapter has just switched on and a WatchBluetooth request set
            // the flag, so the snoop mode is applied again each time Bluetooth comes on.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && 
                (state == BluetoothAdapter.STATE_ON) && 
                mbBTLogEnabled) 
            {
                BluetoothAdapter adapterBT = BluetoothAdapter.getDefaultAdapter(); 
                if (adapterBT == null)
                	Log.i("RIDL-UI", "No bluetooth adapter");
                else	
                {
                	Log.i("RIDL-UI", "BT logging enabled");
        			// Catches Error rather than Exception, so a linkage error from this call is
        			// logged instead of propagating out of onReceive.
        			try {
        				adapterBT.setBluetoothHciSnoopLoggingMode(mbBTLogEnabled ? BluetoothAdapter.BT_SNOOP_LOG_MODE_FULL : BluetoothAdapter.BT_SNOOP_LOG_MODE_DISABLED);
        			} catch (Error e) {
        				Log.i("RIDL-UI", "Exception finding setBluetoothHciSnoopLoggingMode " + e);
        			}
                }
            }
        }		
	};	
	
	/**
	 * Set and cleared only by SetWatchBluetooth; also read by mBTReceiver on the thread that
	 * delivers broadcasts.
	 */
	protected boolean    	 	  mbBTLogEnabled = false;
	/**
	 * Transaction ID for messages this side starts. Every outbound builder uses the current value
	 * and post-increments it, starting from 1.
	 */
	protected int				  mTransID = 1;
	/**
	 * Transaction ID of the GetInfo request still waiting for SendInfo, or -1 when none is
	 * pending. A second GetInfo overwrites an unanswered one, so only the latest request gets a
	 * reply.
	 */
	long						  mGetInfoTxID = -1;
	/**
	 * Transaction ID of the RegisterRule request waiting for SendRuleRsp, or -1 when none is
	 * pending; it follows the same single-pending rule as mGetInfoTxID.
	 */
	long						  mRegisterRuleTxID = -1;
	
	
	/**
	 * All three fields are null while disconnected. Close() resets them, and run() reopens the
	 * socket first and then the streams.
	 */
	protected Socket             mClient 				= null;
	protected InputStream        mIs 					= null;
	protected OutputStream       mOs 					= null;
	
	
	public cSocketThread(cUserComponent parent)
	{
		super();
		mParent = parent;
		mReceiverBatteryChanged = new cHLOSBroadcastReceiver(this);
		mReceiverBatteryLow		= new cHLOSBroadcastReceiver(this); 
		mReceiverDropBox 		= new cHLOSBroadcastReceiver(this);			
	}
	
	// This will be the 'main' loop of the application. In general will run blocking read calls into readble. If invalid then delay and re-try. If valid data then handle the RPC call.
	@Override
	public void run()
	{
		boolean bFirstTime = true;
		
		Log.i("RIDL-UI", "socket thread started");

		//Default socket value is non-connected
		eSocketMsg msg = eSocketMsg.eSocketMsg_SendRIDLStats;

		// Each pass makes sure a connection exists, then reads and handles exactly one request.
		// Any failure closes the connection, and the next pass reconnects.
		while (!Thread.currentThread().isInterrupted())
		{
			// Open socket if not already open
			if(mClient == null)
			{
				// msg still holds the type of the last request handled. A dropped connection
				// therefore reports a reset status to the parent, unless the last message was a
				// RIDL status update or no message has arrived yet (the initial value).
				if (msg != eSocketMsg.eSocketMsg_SendRIDLStats)
				{
					
					mParent.SetRIDLStatus(cUserComponent.eRIDLStatus.eRIDLStatus_ResetFatal.ordinal() - 1);
				}

				// Don't delay first time through the loop
				try {
					// The first connection attempt is immediate. Later attempts wait 10 seconds,
					// so an absent server is polled rather than retried in a tight loop.
					if (bFirstTime == false)
					{
						Thread.sleep(10000);
					}
					else
					{
						bFirstTime = false;
					}
					mClient=new Socket("localhost",5001);
				}
				// Interrupted while waiting: the thread is being stopped
				catch(InterruptedException ex)
				{
					// An interrupt during the wait ends the thread rather than retrying.
					break;
				}
				// Any other error: retry the connection
				catch(Exception ex)
				{
					// mClient stays null, so the next pass sleeps and tries again.
					continue;
				}
			}
			
			if (mIs == null || mOs == null)
			{
				// Any error is fatal. Close the socket and re-attempt connection
				try
				{
					mIs = mClient.getInputStream();
					mOs = mClient.getOutputStream();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					Log.e("RIDL-UI", "Error Creating/Accessing Socket/Streams", ex);
					Close();
					continue;
				}
			}
			
			// Now read the next RPC call
			try
			{
				byte[] header = new byte[12];
				// The header may arrive in more than one read
				int count = 0, part;
				// A read may return fewer bytes than requested, so this keeps reading until 12
				// bytes arrive or the stream ends (-1). For example, reads of 5 and 7 bytes fill
				// the header in two calls.
				while (count < 12 && (part = mIs.read(header, count, 12 - count)) > 0)
				{
					count += part;
				}
				if (count < 12)
				{
					Log.e("RIDL-UI", "too few bytes in header");
					Close();
					continue;
				}
				Log.i("RIDL-UI", "header " + Arrays.toString(header));

				// Parse the header to find the message type and overall length
				long Raw_msg = GetULONG(header, 0);
				long txID    = GetULONG(header, 4);
				long size    = GetULONG(header, 8);
				// Raw_msg is unsigned, so any value of 29 or more is rejected before it is used as
				// an index into values(). Rejection closes the connection.
				if (Raw_msg >= eSocketMsg.eSocketMsg_End.ordinal())
				{
					Log.e("RIDL-UI", "Bad msg value " + Raw_msg);
					// It's fatal if we receive and invalid message type
					Close();
					continue;
				}

				// Keeps the later int casts from going negative. For example, a length of
				// 0x80000000 (2147483648) would cast to a negative int.
				if (size > Integer.MAX_VALUE)
				{
					Log.e("RIDL-UI", "Bad msg size " + size);
					Close();
					continue;
				}

                // Read in the rest of the message
				byte[] body = new byte[0];
				if (size > 0)
				{
					// Grow the body as data arrives rather than trusting the declared size up front
					ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
					// Chunks are at most 4096 bytes, so a 10000-byte body arrives in pieces of at
					// most 4096, 4096 and 1808. The buffer grows only with bytes actually
					// received.
					byte[] chunk = new byte[(int)Math.min(size, 4096)];
					
					count = 0;
					while(count < size)
					{
						int read = mIs.read(chunk, 0, (int)Math.min(chunk.length, size - count));
						// End of stream before the declared length throws, and the catch below
						// resets the connection.
						if (read < 0)
						{
							// The peer closed the connection mid-message
							throw new IOException("socket closed while reading body");
						}
						bodyStream.write(chunk, 0, read);
						count += read;
						if (count < size)
						{
							Log.i("RIDL-UI", "read " + count + "/" + size);
						}
					}
					body = bodyStream.toByteArray();
					Log.i("RIDL-UI", "body " + Arrays.toString(body));
				}
				
				// Now handle the request
				byte[] rsp = null;
				// Cannot go out of range, because Raw_msg was checked against eSocketMsg_End
				// above.
				msg = eSocketMsg.values()[(int)Raw_msg];
				switch(msg)
				{
					case eSocketMsg_GetVersion:					        rsp = GetVersion();                        break;
					case eSocketMsg_UploadReport:					    UploadReport(body);                        break;
					// continue skips the reply. The answer goes out later from SendInfo using the
					// stored transaction ID.
					case eSocketMsg_GetInfo:					        GetInfo(txID);
																		continue;  // No response, sent later
					// Reply is deferred the same way; SendRuleRsp later answers with the stored
					// transaction ID.
					case eSocketMsg_RegisterRule:					    RegisterRule(txID, body);
																		continue;  // No response, sent later
					case eSocketMsg_SendC2SStatus:				        SendC2SStatus(body);                       break;
					case eSocketMsg_SendStatusText:						SendStatusText(body);                      break;
					case eSocketMsg_SendRIDLStats:						SendRIDLStatus(body);                      break;
					case eSocketMsg_DeleteRule:							DeleteRule(body);                          break;
					case eSocketMsg_WatchBatteryChanged:				SetWatchBatteryChanged(body);              break;
					case eSocketMsg_WatchBatteryLow:					SetWatchBatteryLow(body);                  break;
					case eSocketMsg_WatchAppCrash:						SetWatchAppCrash(body);                    break;
					case eSocketMsg_RuleTracking:						SendRuleTracking(body);                    break;
					case eSocketMsg_WatchBluetooth:						SetWatchBluetooth(body);                   break;
					case eSocketMsg_WatchLocation:						SetWatchLocation(body);                    break;
					case eSocketMsg_UpdateDownloadStatus:				UpdateDownloadStatus(body);                break;
					
					// These types only flow outward. If one is received it is dropped with no
					// reply. The Unused types and SendC2SCommand reach the default branch, which
					// logs them and also sends no reply.
					case eSocketMsg_NotifyCore:					// Only sent to core, should never be received by UI

					case eSocketMsg_SendRule:                   //
					case eSocketMsg_SendReport:					//
					case eSocketMsg_CancelRule:					//
					case eSocketMsg_BatteryChanged:				//	These messages will never be received by the UI.
					case eSocketMsg_BatteryLow: 				//
					case eSocketMsg_AppCrash:					//
					case eSocketMsg_LocationChanged:			//

						continue;

					default:
						Log.e("RIDL-UI", "Unsupported message type " + Raw_msg);
						continue;
				}
				
				// Clean up and write the response
				// If there was not response then clear the response length (i.e. len bytes from current position)
				if (rsp == null)
				{
					SetULONG(header, 8, 0);
					mOs.write(header, 0, header.length);
					continue;
				}
				
				// The response needs to be added to the header
				byte[] tmp = new byte[header.length + rsp.length];
				System.arraycopy(header,  0, tmp, 0, header.length);
				System.arraycopy(rsp, 0, tmp, header.length, rsp.length);
				SetULONG(tmp, 8, rsp.length);				

				// Write the response to the socket
				mOs.write(tmp, 0, tmp.length);
				continue;
			}
			catch(Exception ex)
			{
				Log.e("RIDL-UI", "socket Error - Resetting", ex);
				Close();
			}
		}
	}

	// Close the socket - do not assume any are already connected
	public void Close()
	{
		// Each field is nulled after closing so run() will reopen it. Exceptions are ignored, so
		// Close can be called in any state. Closing a Socket also closes its streams, so the later
		// stream closes have no further effect.
		Log.i("RIDL-UI", "Closing socket");
		try
		{
			if (mClient != null)
			{
				mClient.close();
				mClient = null;
			}

			if (mOs != null)
			{
				mOs.close();
				mOs = null;
			}
			
			if (mIs != null)
			{
				mIs.close();
				mIs = null;
			}			
		}
		catch(Exception ex)
		{
		}
	}

	// This will be called by the main service to send a notify to the core
	public void SendNotify(eNotifyCoreAction action)
	{
		// 16-byte frame: header with length 4, followed by the action's ordinal.
		byte[] rsp = new byte[16];

		SetULONG(rsp, 0, eSocketMsg.eSocketMsg_NotifyCore.ordinal());
		SetULONG(rsp, 4, mTransID++);
		SetULONG(rsp, 8, 4);
		SetULONG(rsp, 12, action.ordinal());
		
		// If no connection is open, mOs is null; the resulting exception is caught and logged, and
		// the notify is lost rather than queued.
		try
		{
			mOs.write(rsp, 0, rsp.length);
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "SendNotify write exception ", ex);

		}
	}
	
	// This will be sent by the main service to return the result of a get login info request
	public void SendInfo(String username, String password)
	{
		// Replies only while a GetInfo is pending. The pending ID is cleared before the write, so
		// each request is answered at most once.
		if (mGetInfoTxID == -1)
		{ 
			Log.e("RIDL-UI", "login button pressed with no outstanding GetInfo");
			return;
		}
		
		long txID = mGetInfoTxID;
		mGetInfoTxID = -1;
		
		// Response is 5 x ULONGs plus the two strings
		byte[] user = username.getBytes(), pass = password.getBytes();
		byte[] rsp = new byte[12+8+user.length+pass.length];
		SetULONG(rsp, 0, eSocketMsg.eSocketMsg_GetInfo.ordinal());
		SetULONG(rsp, 4, txID);
		SetULONG(rsp, 8, rsp.length-12);
		SetULONG(rsp, 12, user.length);
		SetULONG(rsp, 16, pass.length);
		System.arraycopy(user, 0, rsp, 8+12, user.length);
		System.arraycopy(pass, 0, rsp, 8+12+user.length, pass.length);
		
		try
		{
			mOs.write(rsp, 0, rsp.length);
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "SendInfo write exception ", ex);
		}	
	}
	
	public void SendRule(long eventID, String protobufText, List<cRuleHistory> rules)
	{
		byte[] protobuf = protobufText.getBytes();
		// Body layout: bytes 12–19 stay zero, 8-byte event ID at 20, text length at 28, text from
		// 32, rule count at 32+len, then type/ruleID pairs. For example, 10 bytes of text with 2
		// rules gives 36+10+16 = 62 bytes.
		byte[] rsp = new byte[12+8+8+4+4+protobuf.length+8*rules.size()];

		SetULONG(rsp, 0, eSocketMsg.eSocketMsg_SendRule.ordinal());
		SetULONG(rsp, 4, mTransID++);
		SetULONG(rsp, 8, rsp.length-12);
		
		ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(eventID);
		b.order(ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(b.array(), 0, rsp, 8+12, 8);
	
		// Add the protocol buffer string
		SetULONG(rsp, 28, protobuf.length);
		System.arraycopy(protobuf, 0, rsp, 32, protobuf.length);
		
		SetULONG(rsp, 32+protobuf.length, rules.size());
		for(int x=0; x<rules.size(); ++x)
		{
			SetULONG(rsp, (36+protobuf.length)+x*8, rules.get(x).mType);
			SetULONG(rsp, (40+protobuf.length)+x*8, rules.get(x).mRuleID);
		}
		
		try
		{
			mOs.write(rsp, 0, rsp.length);
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "SendRule write exception ", ex);
		}
	}
	
	
	void SendReport(long ruleID, long eventID, String filename, List<cRuleHistory> rules)
	{
		// Same frame shape as SendRule, except the value 3 is stored at 12, the rule ID at 16, and
		// the filename takes the place of the protobuf text.
		byte[] rsp = new byte[12+8+8+4+4+filename.length()+8*rules.size()];

		SetULONG(rsp, 0, eSocketMsg.eSocketMsg_SendReport.ordinal());
		SetULONG(rsp, 4, mTransID++);
		SetULONG(rsp, 8, rsp.length-12);
		
		SetULONG(rsp, 12, 3);
		
		SetULONG(rsp, 16, ruleID);
		ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(eventID);
		b.order(ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(b.array(), 0, rsp, 8+12, 8);
	
		// Add the filename string
		SetULONG(rsp, 28, filename.length());
		System.arraycopy(filename.getBytes(), 0, rsp, 32, filename.length());
		
		SetULONG(rsp, 32+filename.length(), rules.size());
		for(int x=0; x<rules.size(); ++x)
		{
			SetULONG(rsp, (36+filename.length())+x*8, rules.get(x).mType);
			SetULONG(rsp, (40+filename.length())+x*8, rules.get(x).mRuleID);
		}
		
		try
		{
			mOs.write(rsp, 0, rsp.length);
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "SendReport write exception ", ex);
		}		
	}
	
	public void CancelRule(long type, long rule_ID)
	{
		// 20-byte frame: header with length 8, then the type and rule ID as ULONGs.
		byte[] rsp = new byte[12+8];

		SetULONG(rsp, 0, eSocketMsg.eSocketMsg_CancelRule.ordinal());
		SetULONG(rsp, 4, mTransID++);
		SetULONG(rsp, 8, 8);
		SetULONG(rsp, 12, type);
		SetULONG(rsp, 16, rule_ID);
		
		try
		{
			mOs.write(rsp, 0, rsp.length);
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "SendReport write exception ", ex);
		}			
	}	
	
	public void BatteryChanged (int health, int level, int plugged, int scale, int status, int temperature, int voltage, boolean present)
    {
        // 44-byte frame: header with length 32, then eight little-endian ints in the order
        // written, with present sent as 1 or 0. Header and body share one buffer, so they go out
        // in a single write.
        ByteBuffer b = ByteBuffer.allocate(12+32);
        b.clear();
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(eSocketMsg.eSocketMsg_BatteryChanged.ordinal());
        b.putInt(mTransID++);
        b.putInt(32);
        b.putInt(health);
        b.putInt(level);  
        b.putInt(plugged);
        b.putInt(scale);
        b.putInt(status);
        b.putInt(temperature);
        b.putInt(voltage);
        b.putInt(present == true ? 1 : 0);      
        
        try
        {
            mOs.write(b.array(), 0, b.array().length);
        }
        catch (Exception ex) 
        {
            Log.i("RIDL-UI", "error writing BatteryChanged ",ex);
            return;
        }
        Log.i("RIDL-UI", "Success writing BatteryChanged");  
    }

	public void BatteryLow ()
    {
        // no data used
        byte[] rsp = new byte[12+0];
        // Header-only frame with length 0; the message type alone carries the event.
        SetULONG(rsp, 0, eSocketMsg.eSocketMsg_BatteryLow.ordinal());
        SetULONG(rsp, 4, mTransID++);
        SetULONG(rsp, 8,    0);
        
        try
        {
            mOs.write(rsp, 0, rsp.length);
        }
        catch (Exception ex) 
        {
            Log.i("RIDL-UI", "error writing BatteryLow ", ex);
            return;
        }
        Log.i("RIDL-UI", "Success writing BatteryLow");  
    }
	
	public void DropboxEntryAdded (cHLOSBroadcastReceiver.eHLOSAppCrash type)
    {
        // 16-byte frame whose 4-byte body is the crash type's ordinal.
        byte[] rsp = new byte[12 + 4];
        SetULONG(rsp, 0, eSocketMsg.eSocketMsg_AppCrash.ordinal());
        SetULONG(rsp, 4, mTransID++);
        SetULONG(rsp, 8, 4);
        SetULONG(rsp, 12, type.ordinal());
        try
        {
            mOs.write(rsp, 0, rsp.length);
        }
        catch (Exception ex) 
        {
            Log.i("RIDL-UI", "error writing DropboxEntryAdded ", ex);
            return;
        }
        Log.i("RIDL-UI", "Success writing DropboxEntryAdded");  
    }
	    
    public void LocChanged (Location loc, long ruleID)
    {
        long   time      = loc.getTime();
        double longitude = loc.getLongitude();
        double latitude  = loc.getLatitude();
        float  accuracy  = loc.getAccuracy();
        String prov      = loc.getProvider();

        // 48-byte frame with a 36-byte body: provider code 4, longitude 8, latitude 8, fix time 8,
        // accuracy 4, rule ID 4. These fields exactly fill the buffer. Every field is
        // little-endian.
        ByteBuffer b = ByteBuffer.allocate(12 + 36);
        b.clear();
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(eSocketMsg.eSocketMsg_LocationChanged.ordinal());
        b.putInt(mTransID++);
        b.putInt(36);
        // Provider names map to codes: 1 for "network", 2 for "gps", 0 for anything else.
        if (prov.equals("network"))
        {
            b.putInt(1);    // "network" provider
        }
        else if (prov.equals("gps"))
        {
            b.putInt(2);    // "gps" provider
        }
        else
        {
            b.putInt(0);    // unknown provider
        }
        b.putDouble(longitude);
        b.putDouble(latitude);     
        b.putLong(time);
        b.putFloat(accuracy);
        // pack in ULONG  ruleID
        byte[] ruleIDbuf = new byte[4];
        // Packs the low 32 bits of the rule ID the same way as every other ULONG field.
        SetULONG(ruleIDbuf, 0, ruleID);
        b.put(ruleIDbuf);
        
        try
        {
            mOs.write(b.array(), 0, b.array().length);
        }
        catch (Exception ex) 
        {
            Log.i("RIDL-UI", "error writing LocChanged ", ex);
            return;
        }
        Log.i("RIDL-UI", "Success writing LocChanged  " + time + " " + prov + " " + latitude + " " + longitude + " " + accuracy + " " + ruleID);
            
    }
    
	/**
	 * Returns only the body; run() adds the header. The body is a 4-byte length followed by the
	 * version characters, so "1.2" gives 7 bytes.
	 */
	protected byte[] GetVersion()
	{
		// Response is a ULONG plus a char buffer
		String ver = mParent.GetVersion();
		byte[] rsp = new byte[4+ver.length()];
		
		// Add the header
		try
		{
			SetULONG(rsp, 0, ver.length());
		}
		catch(Exception ex)
		{
			Log.e("RIDL-UI", "Error setting ULONG ", ex);
			return null;
		}
		// And the body
		System.arraycopy(ver.getBytes(), 0, rsp, 4, ver.length());
		return rsp;
	}
	
	// When C2S receives a new report it will send us a message to upload it
	protected byte[] UploadReport(byte[] body)
	{
		// Invalid body should never happen. Just ignore the message
		if (body.length < 8+8+4)
		{
			Log.e("RIDL-UI", "UploadReport body too small");
			return null;
		}

		// Parse the header
		long reportType  = GetULONG(body, 0);
		long ruleType    = GetULONG(body, 4);
 
		// wrap reads big-endian (the ByteBuffer default). Writing the value back little-endian
		// reverses the bytes, and BigInteger(1, …) reads them as an unsigned big-endian magnitude.
		// The net effect is that the body bytes are read as an unsigned little-endian number:
		// bytes 01 00 00 00 00 00 00 00 give "1", and all FF bytes give 18446744073709551615
		// instead of -1.
		ByteBuffer b = ByteBuffer.wrap(body, 8, 8);
		long longEventID = b.getLong();
		
		// Convert the event ID to a non-negative BigInteger so it shows up correctly
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(longEventID);		
		String eventID = new BigInteger(1, bb.array()).toString();			
		
		long nameLength =  GetULONG(body, 16);

		// The name must fit entirely after offset 20 before it is decoded; a shorter body drops
		// the message.
		if (body.length < 8+8+4+nameLength)
		{
			Log.e("RIDL-UI", "UploadReport body too small for string");
			return null;
		}
		String name;
		try
		{
			name = new String(body, 20, (int)nameLength, "UTF-8");
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "string convert failure", ex);
			return null;
		}

		{
			mParent.UploadNotify(reportType, ruleType, eventID, name);
		}
		return null;
	}
	
	// Pass the rule and its history to the parent
    protected byte[] RegisterRule(long txID, byte[] body)
	{
		// Invalid body should never happen. Just ignore the message
		if (body.length < 8+8)
		{
			Log.e("RIDL-UI", "RegisterRule body too small");
			return null;
		}		
		
		// Get the rule ID and event ID
		long ruleType    = GetULONG(body, 0);
 
		ByteBuffer b = ByteBuffer.wrap(body, 4, 8);
		long eventID = b.getLong();

		long protobufLength = GetULONG(body, 12);

		if(body.length < 16+protobufLength)
		{
			Log.e("RIDL-UI", "RegisterRule body too small for rule "  + body.length + "/" + (16+protobufLength));
			return null;
		}

		String protobuf = new String(body, 16, (int)protobufLength);
		
		List<cRuleHistory> rules = new ArrayList<cRuleHistory>();
		// History is read only when 4 count bytes follow the text. A pair that does not fit stops
		// the loop, so a short list gives fewer rules rather than an error. For example, with 10
		// bytes of text, the count at 26 needs 30 bytes; pair 0 at 30 and 34 needs 38.
		if (body.length >= 12+8+protobufLength)
		{
			long Numhistory =  GetULONG(body, (int)(12+4+protobufLength));

			for(long x=0; x<Numhistory; ++x)
			{
				if(body.length < 12+8+protobufLength+8+x*8)
					break;
				
				cRuleHistory rule = new cRuleHistory();
				
				rule.mType   = GetULONG(body, (int)(12+8+protobufLength+x*8));
				rule.mRuleID = GetULONG(body, (int)(12+12+protobufLength+x*8));
				rules.add(rule);
			}
		}
		
		// Stored before the parent is called, so a SendRuleRsp made from inside that call still
		// finds the pending ID.
		mRegisterRuleTxID = txID;
		mParent.RegisterRule(ruleType, eventID, protobuf, rules);		
		return null;
	}
    
    
    // The calling function has acquired the SendRule request so handle the response
    public void SendRuleRsp(int status)
    {
		// Answers only while a RegisterRule is pending, and clears the ID before writing so the
		// request is answered at most once.
		if (mRegisterRuleTxID == -1)
		{ 
			Log.e("RIDL-UI", "SendRuleRsp with no outstanding RegisterRule");
			return;
		}
		
		long txID = mRegisterRuleTxID;
		mRegisterRuleTxID = -1;
		
		// Response is 1 x ULONGs
		byte[] rsp = new byte[12+4];
		// 16-byte frame carrying the original RegisterRule type and transaction ID, with the
		// status as its body.
		SetULONG(rsp,  0, eSocketMsg.eSocketMsg_RegisterRule.ordinal());
		SetULONG(rsp,  4, txID);
		SetULONG(rsp,  8, 4);
		SetULONG(rsp, 12, status);
		
		try
		{
			mOs.write(rsp, 0, rsp.length);
		}
		catch (Exception ex) 
		{
			Log.e("RIDL-UI", "SendRuleRsp write exception ", ex);
		}    	
    }

	// The client has received the C2S status
	protected byte[] SendC2SStatus(byte[] body)
	{
		// A ULONG for the status
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "SendC2SStatus body too small");
			return null;
		}
		
		// Only the first ULONG is used; any extra body bytes are ignored.
		long status = GetULONG(body, 0);

		mParent.SetC2SStatus(status);
		return null;
	}
	
	// This handler will store the pending TX ID, then notify the parent class which will handle the UI based on that
	protected byte[] GetInfo(long txID)
	{
		// Returns no body; run() skips the reply, and the parent later calls SendInfo, which uses
		// this ID.
		mGetInfoTxID = txID;
		mParent.GetInfo();
		
		return null;
	}

	// Handle the status update by showing text on the UI to the user for the desired timeout.
	protected byte[] SendStatusText(byte[] body)
	{
		// A ULONG for the timeout, a ULONG for the text length and the text
		if (body.length < 8)
		{
			Log.e("RIDL-UI", "SendStatusText body too small");
			return null;
		}
		
		// Body: timeout in seconds at 0, text length at 4, text from 8.
		long timeout    = GetULONG(body, 0);
		long textLength = GetULONG(body, 4);

		String text = "";
		if (textLength > 0)
		{
			text = new String(body, 8, (int)textLength);
		}
		Log.i("RIDL-UI", "status text " + text + " to " + timeout);

		// Set the status text
		mParent.SetStatusText(text);

		// And hide after the timeout. If zero leave it visible until the next message
		if (timeout != 0)
		{
			try
			{
				Thread.sleep(1000*timeout);
			}
			catch(Exception ex)
			{
				Log.e("RIDL-UI", "delay failed", ex);
			}

			// Runs even if the sleep fails, so the text is still cleared.
			mParent.SetStatusText("");
		}
		return null;
	}
	
	// The client has received the RIDL status
	protected byte[] SendRIDLStatus(byte[] body)
	{
		// A ULONG for the status
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "SendRIDLStatus body too small");
			return null;
		}
		
		// Status is the first ULONG; extra body bytes are ignored.
		long status = GetULONG(body, 0);

		mParent.SetRIDLStatus(status);
		return null;
	}
	
	// Called when the core deletes a rule.
	protected byte[] DeleteRule(byte[] body)
	{
		// Invalid body should never happen. Just ignore the message
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "DeleteRule body too small");
			return null;
		}		
		// The rule ID is the first ULONG; it is forwarded to the parent unchanged.
		long ruleID = GetULONG(body, 0);
		mParent.DeleteRule(ruleID);
		return null;		
	}
	
	// Register to listen for battery changed notifications
	protected byte[] SetWatchBatteryChanged(byte[] body)
	{
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "SetWatchBatteryChanged body too small");
			return null;
		}

		try
		{
			try {
				// A non-zero first ULONG registers the receiver, and zero unregisters it. Android
				// throws IllegalArgumentException when unregistering a receiver that is not
				// registered; swallowing it makes repeated disables harmless.
				if (GetULONG(body, 0) == 0)
				{
					mParent.unregisterReceiver(mReceiverBatteryChanged);
				}
				else
				{
					IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					mParent.registerReceiver(mReceiverBatteryChanged, intentFilter);
				}
			} catch (IllegalArgumentException ex) {
			}
		}
		catch(Exception ex)
		{
			Log.i("RIDL-UI", "Error registering battery changed receiver " + ex);
		}
		return null;
	}
	
	
	// Register to listen for battery low notifications
	protected byte[] SetWatchBatteryLow(byte[] body)
	{
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "SetWatchBatteryLow body too small");
			return null;
		}

		try
		{
			try {
				// Same enable and disable rule as the battery-changed watch, applied to the
				// battery-low broadcast.
				if (GetULONG(body, 0) == 0)
				{
					mParent.unregisterReceiver(mReceiverBatteryLow);
				}
				else
				{
					IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
					mParent.registerReceiver(mReceiverBatteryLow, intentFilter);
				}
			} catch (IllegalArgumentException ex) {
			}
		}
		catch(Exception ex)
		{
			Log.i("RIDL-UI", "Error registering battery low receiver " + ex);
		}
		return null;
	}
	
	// Register to listen for dropbox entry (app crash) notifications
	protected byte[] SetWatchAppCrash(byte[] body)
	{
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "SetWatchAppCrash body too small");
			return null;
		}

		try
		{
			try {
				// Same enable and disable rule, applied to dropbox entry broadcasts.
				if (GetULONG(body, 0) == 0)
				{
					mParent.unregisterReceiver(mReceiverDropBox);
				}
				else
				{
					IntentFilter intentFilter  = new IntentFilter (DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED);
					mParent.registerReceiver(mReceiverDropBox, intentFilter);
				}
			} catch (IllegalArgumentException ex) {
			}
		}
		catch(Exception ex)
		{
			Log.i("RIDL-UI", "Error registering App Crash receiver " + ex);
		}
		return null;
	}	
	
	// Called when the C2S is informed that a rule transitioned from NOT_TRACKED to TRACKED
	protected byte[] SendRuleTracking(byte[] body)
	{
		if (body.length < 4+4+4)
		{
			Log.e("RIDL-UI", "SendRuleTracking body too small");
			return null;
		}
		
		// Body: rule ID, name length, type length, name from 12, type directly after. For example,
		// lengths 4 and 3 put the name at 12–15 and the type at 16–18. Zero lengths leave the
		// strings empty.
		long ruleID = GetULONG(body, 0);
		long nameLength = GetULONG(body, 4);
		long typeLength = GetULONG(body, 8);
		String ruleName = "";
		if (nameLength > 0)
		{
			ruleName = new String(body, 12, (int)nameLength);
		}		
		String ruleType = "";
		if(typeLength > 0)
		{
			ruleType = new String(body,  (int)(12 + nameLength), (int)typeLength);
		}

		mParent.StoreRuleTracking(ruleID, ruleName, ruleType);
		return null;
	}
	
	// Register to listen for bluetooth changed notifications
	protected byte[] SetWatchBluetooth(byte[] body)
	{
		if (body.length < 4)
		{
			Log.e("RIDL-UI", "SetWatchBluetooth body too small");
			return null;
		}

		try
		{
			try {
				if (GetULONG(body, 0) == 0)
				{
					// The flag changes before the receiver is registered or removed, so
					// mBTReceiver always sees the current request.
					mbBTLogEnabled = false;
					mParent.unregisterReceiver(mBTReceiver);
				}
				else
				{
					mbBTLogEnabled = true;
					IntentFilter intentFilter  = new IntentFilter (BluetoothAdapter.ACTION_STATE_CHANGED);
					mParent.registerReceiver(mBTReceiver, intentFilter);			
				}
				// Applies the snoop mode immediately. mBTReceiver then reapplies it each time the
				// adapter turns on while enabled.
				BluetoothAdapter adapterBT = BluetoothAdapter.getDefaultAdapter(); 
		        if (adapterBT == null)
		        	Log.i("RIDL-UI", "No bluetooth adapter");
		        else	
		        {
		        	Log.i("RIDL-UI", "BT logging " + (mbBTLogEnabled ? "enabled" : "disabled"));
	               
	                try {
			        	adapterBT.setBluetoothHciSnoopLoggingMode(mbBTLogEnabled ? BluetoothAdapter.BT_SNOOP_LOG_MODE_FULL : BluetoothAdapter.BT_SNOOP_LOG_MODE_DISABLED);
	                } catch (Error e) {
	                	Log.i("RIDL-UI", "Bluetooth error " + e);
	                }
		        }
			} catch (IllegalArgumentException ex) {
			}
		}
		catch(Exception ex)
		{
			Log.i("RIDL-UI", "Error registering bluetooth changed receiver " + ex);
		}
		return null;
	}
	
	// Register to listen for WatchLocation notifications
	protected byte[] SetWatchLocation(byte[] body)
	{
		if (body.length < 16)
		{
			Log.e("RIDL-UI", "SetWatchLocation body too small");
			return null;
		}

		try
		{
            // Four ULONGs: provider, distance, time and rule ID. They are passed to the parent
            // without conversion.
            long   provider     = GetULONG(body, 0);
            long distance = GetULONG(body, 4);
            long    time     = GetULONG(body, 8);
            long ruleID   = GetULONG(body, 12);
            
            mParent.WatchLoc(provider, distance, time, ruleID);
		}
		catch(Exception ex)
		{
			Log.e("RIDL-UI", "Error registering location listener " + ex);
		}
		return null;
	}
	
	// Pass the download status to the parent
	protected byte[] UpdateDownloadStatus(byte[] body)
	{
		if (body.length < 8)
		{
			Log.e("RIDL-UI", "UpdateDownloadStatus body too small");
			return null;
		}

		try
		{
		    // Type at 0 and completion value at 4; any further body bytes are ignored.
		    long type     = GetULONG(body, 0);
		    long complete = GetULONG(body, 4);

		    mParent.UpdateDownloadStatus(type, complete);
		}
		catch(Exception ex)
		{
			Log.i("RIDL-UI", "Error registering location listener " + ex);
		}
		return null;
	}
	
	/********************************** UTILITY FUNCTIONS *****************************/
	
	// Set a ULONG in little endian
	protected void SetULONG(byte[] buffer, int start, long val) throws BufferOverflowException
	{
		// Refuses to write if fewer than 4 bytes remain from start. Every frame builder's field
		// offsets therefore fail loudly rather than silently truncating.
		if (buffer.length < start+4)
		{
			throw new BufferOverflowException();
		}

		// Stores the low 32 bits least significant byte first; for non-negative values the
		// divisions act as shifts. For example, 513 is written as 01 02 00 00.
		buffer[start+0] = (byte)(val & 0xff);
		buffer[start+1] = (byte)((val / 256) & 0xff);
		buffer[start+2] = (byte)((val / 65536) & 0xff);
		buffer[start+3] = (byte)((val / 16777216) & 0xff);
	}

	// Get a ULONG in little endian
	protected long GetULONG(byte[] buffer, int start) throws BufferUnderflowException
	{
		if (buffer.length < 4)
		{
			throw new BufferUnderflowException();
			
		}
		// Reads 4 bytes as an unsigned little-endian value: 01 02 00 00 gives 513, and FF FF FF FF
		// gives 4294967295. The last factor is a long so the top byte does not overflow an int.
		return (long)(buffer[start+0] & 0xff) + ((buffer[start+1] & 0xff)*256) + ((buffer[start+2] & 0xff)*65536) + ((buffer[start+3] & 0xff)*16777216L);
	}
}
