/*
 * Runs a thread that keeps a TCP connection to a local MainClient service, reads binary requests
 * from it and answers them, and hands device registration, rule fetching and file uploads to a
 * remote server through RiddleDroidUtil. run() connects, then loops socketListeningMode(), which
 * frames each message into mReceivedReqBuffer and passes it to processCommand() to dispatch by
 * message type. Every message starts with a 12-byte little-endian header (type, transaction ID,
 * body length). Replies echo the request's first 8 bytes, while messages this thread starts take a
 * fresh mTransactionID. Rules fetched from the server are compared with those kept in the SQLite
 * rules database and pushed to MainClient, and mAuthenticated and mLastStatusSent carry the login
 * state and last reported status across all these steps. Every socket write goes through
 * LOCK_MUTEX, and any read or write failure drops and reopens the connection.
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperRules;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;
import com.qualcomm.android.riddle.sqlite.RulesEntity;
import com.qualcomm.android.riddle.sqlite.TokenEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * The same instance is handed to C2SRuleProcessor and to each RiddleUploadThread, so its methods
 * can be reached through those objects as well as from its own run loop.
 */
public class RiddleSocketThread extends Thread implements Runnable {

    /**
     * Modes for flushRules. YES replaces the stored rules and tells MainClient to flush. REAUTH
     * only clears the fetched rules and sends notify 1. Any other value does nothing.
     */
    final int FLUSH_RULES_NO = -1;
    final int FLUSH_RULES_YES = 0;
    final int FLUSH_RULES_REAUTH = 1;
    /**
     * Separates fields in the server's rule list and in mCompList. fetchMyRules quotes it, so the
     * whole three-character sequence is the separator rather than each character.
     */
    final String DELIMITER = ";~;";

    /**
     * Counts successful connections and is used only in the log entry of createSocketConnection.
     */
    int mReconnected2MainClient = 0;
    /**
     * Sequence number for messages this thread starts (rules, notify, status, auth). Replies reuse
     * the requester's ID instead. It is incremented before use, so the first message gets 1.
     */
    int mTransactionID = 0;
    /**
     * Holds the whole current request with its header. processCommand and the parsers read fields
     * from it by offset, so it must be filled before processCommand runs.
     */
    byte[] mReceivedReqBuffer = null;
    byte[] mSendReqBuffer = null;
    byte[] mRulesReqBuffer = null;
    byte[] mRespBuffer = null;

    /**
     * MainClient listens on this local endpoint, and createSocketConnection retries it until it
     * answers.
     */
    final String SERVERIP = "localhost";
    final int SERVERPORT = 5000;

    Socket mSocketClient = null;
    InputStream mInputStream = null;
    OutputStream mOutputStream = null;

    DatabaseHelperRules mDbHelperRules;
    DatabaseHelperFileUpload mDbHelperUpload;
    DatabaseHelperToken mDbHelperToken;
    C2SRuleProcessor mC2sRuleProcessor;
    RiddleDroidUtil mDroidUtil;

    Thread RIDLC2S_Upload = null;

    /**
     * Static, so writes from every instance and every thread calling the send methods are
     * serialized and whole messages never interleave on the stream.
     */
    private static final Object LOCK_MUTEX = new Object();

    String mUserID = null;
    String mPassword = null;
    String mPasswordHex = null;
    String mDeviceID = null;

    /**
     * Static, so the state is shared by all instances. registerDeviceStatus yields only 0, 1 or 3,
     * and no method here assigns 4 again.
     */
    static int mAuthenticated = 4; // 0-Authenticated, 1-Authentication Failed, 3-Unable to reach server, 4-Initial Values
    String mAccessToken = null;
    String mRefreshToken = null;
    Context mContext = null;
    AndroidService mAndroidService = null;
    /**
     * mFetchedRules holds the last server list from fetchMyRules. mPersistedRules mirrors the rows
     * of the rules database and is kept in step by persistMyRules.
     */
    List<RulesEntity> mFetchedRules;
    List<RulesEntity> mPersistedRules;
    /**
     * True once MainClient has the stored rule set for the current connection.
     * createSocketConnection resets it, so a new connection gets the rules again at the next
     * version request.
     */
    boolean mPersistedRulesAlreadySent = false;
    /**
     * Starts true and turns false only when a version request finds stored rules. While it is
     * true, registration blocks and waits for the server.
     */
    boolean mPersistedRulesEmpty = true;
    /**
     * Component numbers and versions from the last registration, joined with DELIMITER, and passed
     * to the server by registerDeviceStatus.
     */
    String mCompList;
    /**
     * Rules that MainClient registered through message type 3, stored with compID -1.
     * deleteRuleFromC2S removes them by rule ID.
     */
    List<RulesEntity> mC2SRuleMap;
    /**
     * Last status code sent, so each status goes out only once in a row. It defaults to 0, which
     * is also the code for attempting authentication.
     */
    int mLastStatusSent;
    /**
     * Chosen for each upload request in processCommand and passed to RiddleUploadThread.
     */
    boolean mSqliteUpdateOnly = true;
    /**
     * When true, every upload request takes the SQLite-only path without first retrying
     * authentication.
     */
    boolean mIsUploadDisabled = false;

    // send the rules to MainClient Service via socket
    public boolean sendRulesToMainClient(List<RulesEntity> rules) {
        // Null or empty input sends nothing and returns false.
        if (rules == null || rules.size() < 1) {
            return false;
        }
        for (int i = 0; i < rules.size(); i++) {
            RulesEntity rulesEntity = rules.get(i);
            int ruleID = rulesEntity.getRuleID();
            String ruleData = rulesEntity.getRuleData();
            int compID = rulesEntity.getCompID();
            // Counts bytes rather than chars. The same getBytes() call fills the buffer below, so
            // the declared length matches the data sent.
            int ruleDataLen = ruleData.getBytes().length;
            boolean sendRules = true;
            // A rule ID of -1 is skipped with an alert, and the loop moves on to the next rule.
            if (ruleID == -1) {
                sendRules = false;
                Log.e("RIDLC2S", "Invalid ruleID, ruleData: " + ruleData);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Null Rule ID, Rule Data: " + ruleData, null);
            }
            try {
                if (sendRules) {
                    // Layout is the 12-byte header, compID, ruleID, an 8-byte event ID (always 0),
                    // a 4-byte data length, then the data. With 3 bytes of rule data the message
                    // is 35 bytes and the header's body length is 23.
                    int reqBufferLen = 32 + ruleDataLen;
                    mRulesReqBuffer = null;
                    mRulesReqBuffer = new byte[reqBufferLen];
                    // Type 5 carries a rule to MainClient. processCommand only logs an incoming
                    // type 5.
                    zCopyToRulesBuffer(0, 4, zGetLong2NBytes(4, 5)); //Message Type
                    zCopyToRulesBuffer(4, 4, zGetLong2NBytes(4, ++mTransactionID)); // Message Sequence/Transaction ID
                    zCopyToRulesBuffer(8, 4, zGetLong2NBytes(4, reqBufferLen - 12)); // Body Length
                    zCopyToRulesBuffer(12, 4, zGetLong2NBytes(4, compID)); // CompID
                    zCopyToRulesBuffer(16, 4, zGetLong2NBytes(4, ruleID)); // RuleID
                    zCopyToRulesBuffer(20, 8, zGetLong2NBytes(8, 0)); // EventID
                    zCopyToRulesBuffer(28, 4, zGetLong2NBytes(4, ruleDataLen));
                    zCopyToRulesBuffer(32, ruleDataLen, ruleData.getBytes());
                    // The whole message is written under the shared lock so it cannot interleave
                    // with another message.
                    synchronized (LOCK_MUTEX) {
                        mOutputStream.write(mRulesReqBuffer, 0, reqBufferLen);
                    }
                }
            } catch (Exception e) {
                // A failed write reconnects, abandons the remaining rules and returns false.
                releaseSocket();
                createSocketConnection();
                Log.e("RIDLC2S", "RiddleSocketThread: sendRulesFromServerToMainClient Error writing ruleID/compID: " + ruleID + "/" + compID, e);
                zWriteStackTrace(e);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread: sendRulesFromServerToMainClient Error writing ruleID/compID: " + ruleID + "/" + compID + ": " , e);
                return false;
            }
        }
        return true;
    }

    /**
     * A null androidService or droidUtil is replaced by a new instance. If the rules database
     * cannot be opened, the constructor returns early and leaves the upload and token helpers null
     * too, so run() exits without connecting.
     */
    public RiddleSocketThread(Context context, DatabaseHelperFileUpload dbHelperFileUpload,
            DatabaseHelperToken dbHelperToken, AndroidService androidService, RiddleDroidUtil droidUtil) {
        try {
            mContext = context;
            if (androidService == null) {
                mAndroidService = new AndroidService(mContext);
            } else {
                mAndroidService = androidService;
            }
            // SQLite Database Initialization
            try {
                // Copy the RIDLC2S Rules Database into the app's databases directory
                if(mAndroidService.mbIsLogKit) {
                    try {
                        File sdcard = new File("/data/SelfHost/RIDLC2S_Rules.db");
                        File data = new File("/data/data/com.qualcomm.android.riddle/databases/RIDLC2S_Rules.db");
                        int readBytes = -1;
                        if (sdcard.exists() && sdcard.canRead()) {
                            if (!data.exists()) {
                                data.getParentFile().mkdirs();
                                data.createNewFile();
                            }

                            FileInputStream is = new FileInputStream(sdcard);
                            FileOutputStream os = new FileOutputStream(data);

                            byte[] buf = new byte[1024];
                            readBytes = is.read(buf);
                            while (readBytes > 0) {
                                os.write(buf, 0, readBytes);
                                readBytes = is.read(buf);
                            }
                            is.close();
                            os.close();
                        }
                        // Delete the source Rules DB file
                        sdcard.delete();
                    } catch (Exception e) {
                        // A copy failure is only logged, and construction goes on to create
                        // DatabaseHelperRules.
                        Log.i("RIDLC2S", "exception in copyingfile", e);
                    }
                }

                mDbHelperRules = new DatabaseHelperRules(mContext, "RIDLC2S_Rules.db");
            } catch (Exception e) {
                Log.e("RIDLC2S", "FATAL - Error Creating/Accessing SQLite Rules Database", e);
                return;
            }
            if (droidUtil == null) {
                mDroidUtil = new RiddleDroidUtil(mAndroidService, dbHelperToken);
            } else {
                mDroidUtil = droidUtil;
            }
            mFetchedRules = new ArrayList<RulesEntity>();
            mPersistedRules = new ArrayList<RulesEntity>();
            mC2SRuleMap = new ArrayList<RulesEntity>();
            mDbHelperUpload = dbHelperFileUpload;
            mDbHelperToken = dbHelperToken;
            // The processor receives this instance, so it can call back into it.
            mC2sRuleProcessor = new C2SRuleProcessor(this, mContext, mDbHelperUpload, mAndroidService, mDbHelperToken, mDroidUtil);
        } catch (Exception e) {
            Log.e("RIDLC2S", "FATAL - Error Initializing RiddleSocketThread", e);
        }
    }

    // C2S Listening Mode
    public void run() {
        // StrictMode policies apply per thread. Permitting everything lets this thread do socket
        // and database I/O without policy violations.
        if(Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        if(mDbHelperRules != null && mDbHelperUpload != null ) {
           // Uploads left pending by an earlier run are marked failed before any new request is
           // handled.
           mDbHelperUpload.setAllPendingFileUploadToFailed();
           boolean socketConnected = false;
           // Waits 1 s and then calls createSocketConnection, which itself retries every 10 s. An
           // interrupt ends the loop as if connected, so the thread falls through to cleanup.
           while (!socketConnected) {
               releaseSocket();
               try {
                   Thread.sleep(1000);
               } catch (Exception e) {
                   Log.wtf("RIDLC2S", "RiddleSocketThread - Waiting for 1 sec before retrying to establish socket", e);
                   Thread.currentThread().interrupt();
               }
               socketConnected = createSocketConnection();
               if(Thread.currentThread().isInterrupted()) {
                   socketConnected = true;
               }
           }

           // socketListeningMode returns when there is no socket or after an interrupt, and this
           // loop re-enters it until the thread is interrupted.
           while(!Thread.currentThread().isInterrupted()) {
                socketListeningMode();
           }
           releaseSocket();
            Log.wtf("RIDLC2S", "RiddleSocketThread - C2S is killed or Terminated");
            try {
                // Close files and databases
                if (RIDLC2S_Upload != null) {
                    RIDLC2S_Upload.join(2000);
                    if (RIDLC2S_Upload.isAlive()) {
                        Log.i("RIDLC2S", "RIDLC2S_Upload Thread is Alive, Interrupting it now");
                        RIDLC2S_Upload.interrupt();
                    }
                    mDbHelperUpload.close();
                }
                mDbHelperRules.close();
                // Clears the static flag that keeps RiddleRetryFailedUploadThread retrying.
                RiddleRetryFailedUploadThread.mRetryContinue = false;
            } catch (InterruptedException e) {
                Log.e("RIDLC2S", "RIDLC2S_Upload Thread is Alive, Cannot Interrupt", e);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RIDLC2S_Upload Thread is Alive, Cannot Interrupt: ", e);
            } catch (Exception e) {
                Log.e("RIDLC2S", "Stopping C2S", e);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "Stopping C2S: ", e);
            }
       } else {
            Log.wtf("RIDLC2S", "RiddleSocketThread - Terminating C2S - Error accessing SQLite");
       }
    }

    /**
     * Reads one framed message at a time and dispatches it. It returns at once when there is no
     * socket, and after an interrupt it breaks out and closes the socket.
     */
    void socketListeningMode() {
        int len = -1;
        int messageSize = 0;
        // The header is 12 bytes: type, transaction ID and body length, each 4 bytes
        // little-endian.
        byte[] tempBuffer = new byte[12];
        while (true) {
        try {
                if (mSocketClient != null) {
                    // Read the socket length to the Temporary Buffer
                    len = mInputStream.read(tempBuffer, 0, 12);
                    // The header may arrive in more than one segment
                    if (len > 0 && len < 12) {
                        // A short read is topped up. If the stream ends first, the rest is
                        // shorter, len stays below 12, and the bad-header branch logs it.
                        byte[] rest = zReadMessageBody(12 - len);
                        System.arraycopy(rest, 0, tempBuffer, len, rest.length);
                        len += rest.length;
                    }
                    if (len == 12 ) {
                        // Get the message size from the Temporary buffer
                        messageSize = zGetBytesDecimalValueAsInt(tempBuffer, 8, 4);
                        // A top byte of 0x80 or more makes the decoder clamp to Integer.MAX_VALUE,
                        // which this check rejects, along with any size whose 12-byte-longer
                        // buffer would overflow.
                        if (messageSize < 0 || messageSize > Integer.MAX_VALUE - 12) {
                            Log.e("RIDLC2S", "Bad Header: " + len + ", Message Size: " + messageSize);
                        } else {
                            // Read the remaining message as it arrives
                            byte[] body = zReadMessageBody(messageSize);
                            // Instantiate the Request Buffer with the entire length
                            // 12 for the Header size and the body length
                            mReceivedReqBuffer = new byte[body.length + 12];
                            // Copy the Temporary buffer to the Received Buffer to avoid unnecessary read
                            zCopyToReceivedReqBuffer(0, 12, tempBuffer);
                            // The body goes right after the header, so parser offsets count from
                            // the header start and body fields begin at 12. The buffer was sized
                            // from the bytes actually read, so a body cut short by end of stream
                            // gives a shorter request.
                            System.arraycopy(body, 0, mReceivedReqBuffer, 12, body.length);
                            // processCommand runs on this thread, so a long handler, such as the
                            // registration wait, stops reading until it returns.
                            processCommand();
                        }

                    // An error when trying to create SocketConnection leaves mInputStream and Socket as Null and hence handled
                    } else if ((len > 0) && mSocketClient != null && mInputStream != null && mOutputStream != null){
                        // Reached when fewer than 12 header bytes arrived while the streams are
                        // still set. Nothing is dispatched, and the next read starts a new header.
                        Log.e("RIDLC2S", "Bad Header: " + len + ", Message Size: " + messageSize);
                    } else {
                            // A len of -1 means MainClient closed the connection, and 0 also lands
                            // here. The thread reconnects every second until connected or
                            // interrupted.
                            boolean socketConnected = false;
                            while (!socketConnected && !Thread.currentThread().isInterrupted()) {
                                releaseSocket();
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    Log.wtf("RIDLC2S", "RiddleSocketThread - Waiting for 1 sec before retrying to establish socket", e);
                                    Thread.currentThread().interrupt();
                                }
                                socketConnected = createSocketConnection();
                            }
                        }

                } else {
                    return;
                }
                if(Thread.currentThread().isInterrupted()) {
                    break;
                }
            } catch (Exception e) {
                // Any read or dispatch exception resets the connection, and the loop continues
                // with the next header.
                releaseSocket();
                createSocketConnection();
                Log.e("RIDLC2S", "RiddleSocketThread - Error Reading is.read(), Socket - Resetting", e);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Reading mInputStream.read(), Socket - Resetting: ", e);
            }
        }
        releaseSocket();
        Log.wtf("RIDLC2S", "RiddleSocketThread - RiddleService: Thread Interrupted - C2S Service was stopped");
    }

    /**
     * Removes only the first entry with this rule ID. An unknown ID leaves the list unchanged.
     */
    void deleteRuleFromC2S(int ruleID) {
        try {
            // remove the rule from the C2S rule map
            for (int i = 0; i < mC2SRuleMap.size(); i++) {
                RulesEntity c2sRule = mC2SRuleMap.get(i);
                int c2sRuleID = c2sRule.getRuleID();
                if(ruleID == c2sRuleID) {
                    mC2SRuleMap.remove(i);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("RIDLC2S", "RiddleSocketThread: deleteRuleFromC2S failed for " + ruleID, e);
        }
    }

    /**
     * Sends status 5 when no uploads are pending and 5 was not the last status sent. A database
     * error leaves the count at -1, so nothing is sent.
     */
    void checkUploadStatus() {
        int numUploads = -1;
        try {
            numUploads = mDbHelperUpload.getCountofPendingFileUploads();
        } catch (Exception e) {
            Log.e("RIDLC2S", "checkUploadStatus: Error Accessing SQLite Database - dbHelperUpload", e);
        }
        if (numUploads == 0 && mLastStatusSent != 5) {
            sendStatusIndicators2MainClient(5); //Upload Successful
            mLastStatusSent = 5;
        }
    }

    // receive the response message from MainClient
    boolean processCommand() {
        // Dispatches on the type in the first 4 bytes of mReceivedReqBuffer, and each handler
        // reads its own fields and replies. After the switch the result is overridden: only states
        // 0 and 3 can return true, and they also send status 3 or 1 when it changed.
        boolean isSuccess = false;
        int messageType = getMessageType();

        switch(messageType){
            // Ping Request Response to respond
            case 0:
                Log.i("RIDLC2S", "RiddleSocketThread - processCommand: GetVersion");
                isSuccess = getVersion();
                // The first version request before any registration reports status 1.
                if (mAuthenticated == 4 && mLastStatusSent != 1) {
                    sendStatusIndicators2MainClient(1);
                    mLastStatusSent = 1;
                }
                // Stored rules go to MainClient once per connection. If the database has none,
                // mPersistedRulesEmpty stays true and the next version request tries again.
                if (!mPersistedRulesAlreadySent) {
                    mPersistedRules = this.mDbHelperRules.getPersistedRules();
                    if (mPersistedRules.size() > 0) {
                        mPersistedRulesEmpty = false;
                        sendRulesToMainClient(mPersistedRules);
                        mPersistedRulesAlreadySent = true;
                    }
                }
                break;

            // File Upload Request
            case 1:
                Log.i("RIDLC2S", "RiddleSocketThread - processCommand: FileUpload");
                // LogKit mode never contacts the server here. The state is forced to 3 and the
                // upload is SQLite-only.
                if(mAndroidService.mbIsLogKit) {
                    mSqliteUpdateOnly = true;
                    mAuthenticated = 3;
                    isSuccess = fileUpload(mSqliteUpdateOnly);
                    break;
                }
                else if (mIsUploadDisabled) {
                    mSqliteUpdateOnly = true;
                    isSuccess = fileUpload(mSqliteUpdateOnly);
                    break;
                }
                // Check Server Connectivity before processing new events
                if (mAndroidService.isNetworkAvailable()) {
                    if((mAuthenticated == 3 || mAuthenticated == 4)) {
                        mSqliteUpdateOnly = true;
                    } else {
                        mSqliteUpdateOnly = false;
                    }
                } else {
                    mSqliteUpdateOnly = true;
                }
                // States 0 and 4 upload straight away. States 1 and 3 first retry authentication
                // with the credentials or stored tokens.
                if(mAuthenticated == 0 || mAuthenticated == 4) {
                        isSuccess = fileUpload(mSqliteUpdateOnly);
                } else {
                    // The SQLite-only flag was chosen above, before this retry, so a successful
                    // retry does not change how this event is handled.
                    mAuthenticated = registerDeviceStatus();
                    // If User has been Authenticated during the runtime, bring the event to the upload folder and try uploading again
                    if (mAuthenticated == 0) {
                        if (fetchMyRules()) {
                            compareRulesFetched2Persisted();
                        } else {
                            mAuthenticated = 3;
                        }
                    }
                    isSuccess = fileUpload(mSqliteUpdateOnly);
                    // Clear Rules in Memory on Authentication failures
                    if (mAuthenticated == 1) {
                        // A failed login clears the fetched rules and tells MainClient to flush
                        // its rules with notify 1.
                        flushRules(FLUSH_RULES_REAUTH, null);
                    }
                }
                checkUploadStatus();
                break;

            // Register Device Request Response
            case 2:
                Log.i("RIDLC2S", "RiddleSocketThread - processCommand: RegisterDevice");
                // Status 0 (attempting authentication) is sent unless it was the last status sent.
                if (mLastStatusSent != 0) {
                    sendStatusIndicators2MainClient(0);     // Attempting Authentication
                    mLastStatusSent = 0;
                }
                try {
                    // registerDevice parses the credentials, replies, and outside LogKit mode
                    // authenticates with the server. Its result is 0, 1 or 3.
                    mAuthenticated = registerDevice();
                    if(!mAndroidService.mbIsLogKit) {
                        if (mAuthenticated == 0) {
                            // After a successful login, earlier failed uploads are retried before
                            // the rules are fetched.
                            mC2sRuleProcessor.retryFailedUploads(900, mUserID, mDeviceID);
                            isSuccess = fetchMyRules();
                            if (isSuccess) {
                                compareRulesFetched2Persisted();
                            } else {
                                mAuthenticated = 3;
                            }
                        }
                        if (mAuthenticated == 3) {
                            // Check if Persisted Rules is empty and
                            // Infinitely loop and retry getting valid rules
                            // - because, this means this the first time and C2S cannot continue without rules
                            if (mLastStatusSent != 1) {
                                sendStatusIndicators2MainClient(1);     // Authentication Failure - Unable to reach server
                                mLastStatusSent = 1;
                            }
                            // With no stored rules there is nothing to run on, so this thread
                            // blocks here and retries authentication with waits of 20, 30, 40 and
                            // 50 s, then 60 s each, until the result is not 3. No messages are
                            // read meanwhile.
                            if (mPersistedRulesEmpty == true) {
                                int wait = 10;
                                mPersistedRulesAlreadySent = false;
                                mAuthenticated = registerDeviceStatus();
                                while (mAuthenticated == 3) {
                                    if (wait < 60) {
                                        wait = wait + 10;
                                    }
                                    Log.i("RIDLC2S", "RiddleSocketThread - waiting to reconnect (seconds): " + wait);
                                    Thread.sleep(wait * 1000);
                                    mAuthenticated = registerDeviceStatus();
                                }
                                // Reports the result to MainClient. On 0 the rules are fetched,
                                // and a failed fetch is treated as a failed login (notify 1).
                                this.sendAuthSignal2MainClient(mAuthenticated);
                                if (mAuthenticated == 0) {
                                    isSuccess = fetchMyRules();
                                    if (isSuccess) {
                                        compareRulesFetched2Persisted();
                                    } else {
                                        mAuthenticated = 1;
                                        sendNotifySignal2MainClient(1);
                                        mPersistedRulesAlreadySent = false;
                                    }
                                }

                            } else {
                                // Go with Persisted Rules until you reconnect
                                mPersistedRulesAlreadySent = true;
                                // Stored rules exist, so MainClient is told to proceed, and those
                                // rules stay in use until the server is reached.
                                sendAuthSignal2MainClient(0);
                            }
                        } else if (mAuthenticated == 1) {
                            Log.i("RIDLC2S", "RiddleSocketThread - Authentication Failed: To be handled by MainClient");
                        } else {
                            Log.i("RIDLC2S", "RiddleSocketThread - Authentication Status: " + mAuthenticated);
                        }
                    }
                } catch (Exception e) {
                    // Any exception during registration is reported to MainClient as a failed
                    // login, and the rules are marked unsent.
                    mAuthenticated = 1;
                    this.sendAuthSignal2MainClient(mAuthenticated);
                    mPersistedRulesAlreadySent = false;
                    Log.e("RIDLC2S", "registerDevice", e);
                    RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, true, "registerDevice: ", e);
                }
                break;

            //Register Rule Request to be Processed by C2S
            case 3:
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: RegisterRuleToServer, messageType: "
                        + messageType + " &  Request Buffer: ", mReceivedReqBuffer, 12);
                // registerRuleToC2S sends the reply before the rule is processed.
                isSuccess = registerRuleToC2S();
                break;

            // Exit C2S - Deprecated
            case 4:
                // Type 4 is accepted but only logged.
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: Exit C2S - Deprecated, messageType: "
                        + messageType + " &  Request Buffer: ", mReceivedReqBuffer, 12);
                break;

            // Respond RegisterRuleFromServer
            case 5:
                // Types 5 to 8 are MainClient's answers to messages this thread sent (rules, auth,
                // notify, status), and they are only logged.
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: RegisterRuleFromServer Response Received, messageType: "
                        + messageType + " &  Request Buffer: ", mReceivedReqBuffer, 12);
                break;

            // Respond RegisterDeviceStatus
            case 6:
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: RegisterDeviceStatus Response Received, messageType: "
                        + messageType + " &  Request Buffer: ", mReceivedReqBuffer, 12);
                break;

            // Respond NotifyMainClient
            case 7:
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: NotifyMainClient Response Received, messageType: "
                        + messageType + " &  Request Buffer: ", mReceivedReqBuffer, 12);
                break;

            // Respond StatusIndicator
            case 8:
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: StatusIndicator Response Received, messageType: "
                        + messageType + " &  Request Buffer: ",  mReceivedReqBuffer, 12);
                break;

            // SendC2SCommand Request
            case 22:
                // Acknowledged first, so MainClient gets its reply before the command runs.
                sendEmptyResponse();
                // The command type is the first 4 bytes of the body.
                int commandType = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, 12, 4);
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: SendC2SCommand Request Received, messageType: "
                        + messageType + " , commandType: " + commandType + " , Request Buffer: ", mReceivedReqBuffer, 12);
                if (commandType == 0) {
                    // Logout of C2S
                    this.mAuthenticated = 1;
                    mPassword = null;
                    mPasswordHex = null;
                    mAccessToken = null;
                    mRefreshToken = null;
                    mDbHelperToken.deleteTokens();
                    mPersistedRulesAlreadySent = false;
                    sendAuthSignal2MainClient(this.mAuthenticated);
                } else if (commandType == 1) {
                    // rules that could not be fetched leave the kept rules as they are
                    if (fetchMyRules()) {
                        compareRulesFetched2Persisted();
                    }
                } else {
                    zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: INVALID SendC2SCommand Request Received: "
                            + commandType, mReceivedReqBuffer, 12);
                }
                break;

            // reserved 9-12, 14-21, 23 and above
            default:
                zWriteLogs("RIDLC2S", "RiddleSocketThread - processCommand: 9-12, 14-21, 23 and above - reserved messageType: "
                        + messageType + " &  Request Buffer: " , mReceivedReqBuffer, 12);
                break;
        }
        // Final status step: state 0 reports status 3 and state 3 reports status 1. States 1 and 4
        // force a false result even if the handler succeeded.
        if(mAuthenticated == 0) {
            if(mLastStatusSent != 3) {
                sendStatusIndicators2MainClient(3);     // Authentication Successful
                mLastStatusSent = 3;
            }
        } else if(mAuthenticated == 3) {
               if(mLastStatusSent != 1) {
                   sendStatusIndicators2MainClient(1);     // Authentication Failure - Unable to reach server
                   mLastStatusSent = 1;
               }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * The message type is the first 4 header bytes, read little-endian.
     */
    int getMessageType() {
        return zGetBytesDecimalValueAsInt(mReceivedReqBuffer, 0, 4);
    }

    // Ping Request Response to MainClient
    boolean getVersion() {
        // The reply body is a 4-byte length followed by this string. The string is 17 bytes, so
        // the reply is 33 bytes with body length 21.
        String version = "C2S component 2.9";
        int len = 12 + 4 + version.length();
        int i = 0;
        mRespBuffer = new byte[len];
        // Echoing the request's type and transaction ID lets MainClient match the reply to its
        // request.
        zCopyToResponseBuffer(i, 8, mReceivedReqBuffer);
        i += 8;
        zCopyToResponseBuffer(i, 4, zGetLong2NBytes(4, len - 12));
        i += 4;
        zCopyToResponseBuffer(i, 4, zGetLong2NBytes(4, version.length()));
        i += 4;
        zCopyToResponseBuffer(i, len - 12 - 4, version.getBytes());

        try {
            synchronized (LOCK_MUTEX) {
                mOutputStream.write(mRespBuffer, 0, len);
            }
        } catch (Exception e) {
            releaseSocket();
            createSocketConnection();
            Log.e("RIDLC2S", "RiddleSocketThread - Error Writing Socket (getVersion) - Resetting", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Writing Socket (getVersion) - Resetting: ", e);
            return false;
        }
        // Only a successful write is logged, as hex of the full reply.
        zWriteLogs("RIDLC2S", "RiddleSocketThread: getVersion", mRespBuffer, len);
        return true;
    }

    /**
     * Reads compID, ruleID, an 8-byte event ID and a length-prefixed file name from the body. It
     * starts a RiddleUploadThread for the file, then acknowledges with an empty reply and returns
     * that reply's result.
     */
    boolean fileUpload(boolean sqliteUpdateOnly) {
        // Status 4 or 1 is sent before the upload, depending on the state.
        if (mAuthenticated == 0 && mLastStatusSent != 4) {
            sendStatusIndicators2MainClient(4);     // Upload Initiated
            mLastStatusSent = 4;
        }
        if (mAuthenticated == 3 && mLastStatusSent != 1) {
            sendStatusIndicators2MainClient(1);     // Authentication Failure - Unable to reach Server
            mLastStatusSent = 1;
        }
        int i = 12;
        int compID = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        int ruleID = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        // The event ID is read big-endian and written back little-endian, which reverses the
        // bytes, so BigInteger reads the wire bytes as an unsigned little-endian value. The bytes
        // 01 00 00 00 00 00 00 00 give "1", and IDs above Long.MAX_VALUE stay positive.
        ByteBuffer longBuf = ByteBuffer.wrap(mReceivedReqBuffer, i, 8);
        long longEventID = longBuf.getLong();
        longBuf = ByteBuffer.allocate(8);
        longBuf.order(ByteOrder.LITTLE_ENDIAN);
        longBuf.putLong(longEventID);
        String eventID = new BigInteger(1, longBuf.array()).toString();
        i += 8;
        int fileNameLength = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        String fileName = zGetReqStringValue(mReceivedReqBuffer, i, fileNameLength, "fileName");
        Log.d("RIDLC2S", "RiddleSocketThread - fileUpload: uploading file " + fileName);
        try {
            RiddleUploadThread riddleUploadThread = new RiddleUploadThread(this, mContext, fileName, mDeviceID, eventID, ruleID,
                    compID, mUserID, sqliteUpdateOnly, mDbHelperUpload, mAndroidService, mDroidUtil);
            // RIDLC2S_Upload always points to the latest upload thread, and run() joins only that
            // one on shutdown.
            RIDLC2S_Upload = new Thread(riddleUploadThread, "RIDLC2S_Upload");
            RIDLC2S_Upload.start();
        } catch (Exception e) {
            Log.e("RIDLC2S", "RiddleSocketThread - Error Forking Upload Thread", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, true, "RiddleSocketThread - Error Forking Upload Thread: ", e);
        }
        // The acknowledgement does not wait for the upload to finish.
        return sendEmptyResponse();
    }

    /**
     * YES sends notify 0, replaces the stored rules with the given list and resets
     * mPersistedRulesAlreadySent, so the next version request sends them from the database. REAUTH
     * clears mFetchedRules and sends notify 1 without touching the database.
     */
    void flushRules(int flushRulesNotifier, List<RulesEntity> rules) {
        Log.i("RIDLC2S", "RiddleSocketThread - flushRules - flushRules (0,1): " + flushRulesNotifier);
        if (flushRulesNotifier == FLUSH_RULES_YES) {
            sendNotifySignal2MainClient(0); //Flush the Rules in Main Client
            mPersistedRulesAlreadySent = false;
            persistMyRules(rules, true);
        } else if (flushRulesNotifier == FLUSH_RULES_REAUTH) {
            mFetchedRules.clear();
            this.sendNotifySignal2MainClient(1); //Flush the Rules in Main Client
        }
    }

    /**
     * Closes the streams, then closes the socket in finally so it is closed even if a stream
     * fails. All three fields are always nulled, because createSocketConnection opens a new socket
     * only when mSocketClient is null.
     */
    void releaseSocket() {
        try {
            if (this.mInputStream != null) {
                this.mInputStream.close();
            }
            if (this.mOutputStream != null) {
                this.mOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("RIDLC2S", "RiddleSocketThread - Error Closing Streams", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Closing Streams: ", e);
        } finally {
            try {
                if (this.mSocketClient != null) {
                    this.mSocketClient.close();
                }
            } catch (IOException e) {
                Log.e("RIDLC2S", "RiddleSocketThread - Error Closing Socket", e);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Closing Socket: ", e);
            }
        }
        this.mInputStream = null;
        this.mOutputStream = null;
        this.mSocketClient = null;
    }

    /**
     * Blocks until a socket opens, retrying every 10 s. An interrupt during a wait returns false
     * with the interrupt flag set again, so the callers' loops stop. An existing socket is reused,
     * and only its streams are fetched.
     */
    boolean createSocketConnection()
    {
        boolean isConnected = false;
        // Any new connection needs the stored rules again, and they are sent at the next version
        // request.
        mPersistedRulesAlreadySent = false;
        while (mSocketClient == null) {
            try {
                mSocketClient = new Socket(SERVERIP, SERVERPORT);
            } catch (Exception e) {
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException ie) {
                    Log.e("RIDLC2S", "RiddleSocketThread - Waiting for MainClient to start - 10 sec", ie);
                    // keep the interrupt, so the thread stops
                    Thread.currentThread().interrupt();
                    return isConnected;
                } catch (Exception excep) {
                    Log.e("RIDLC2S", "RiddleSocketThread - C2S Service Stopped / Killed", excep);
                    RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - C2S Service Stopped / Killed: ", excep);
                }

            }
        }
        try {
            mInputStream = mSocketClient.getInputStream();
            mOutputStream = mSocketClient.getOutputStream();
            if (mSocketClient != null && mInputStream != null && mOutputStream != null) {
                isConnected = true;
                Log.i("RIDLC2S", "RiddleSocketThread - (Re)connected to MainClient: " + ++mReconnected2MainClient);
            } else {
                Log.d("RIDLC2S", "RiddleSocketThread - FATAL ERROR: Cannot Connect to MainClient");
            }
        } catch (IOException e) {
            Log.e("RIDLC2S", "RiddleSocketThread InputStream: Error Creating/Accessing Socket/Streams", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread InputStream: Error Creating/Accessing Socket/Streams: ", e);
        }
        return isConnected;
    }

    /**
     * The body holds the user ID length and bytes, the password length and bytes, the device ID
     * length and bytes, and a component count. Each component then has a 4-byte number and a
     * length-prefixed version. All lengths are 4-byte little-endian.
     */
    int registerDevice() {
        int i = 12;
        int userIDLength = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        this.mUserID = zGetReqStringValue(mReceivedReqBuffer, i, userIDLength, "UserID");
        i += userIDLength;
        int passwordLength = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        this.mPassword = zGetReqStringValue(mReceivedReqBuffer, i, passwordLength, "Password");
        // A blank password keeps the previous mPasswordHex. Otherwise the password is hex-encoded,
        // two lowercase digits per byte.
        if (!"".equals(this.mPassword.trim())) {
            this.mPasswordHex = zByteArrayToHexString(this.mPassword.getBytes());
        }
        i += passwordLength;
        int deviceIDLength = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        this.mDeviceID = zGetReqStringValue(mReceivedReqBuffer, i, deviceIDLength, "DeviceID");
        i += deviceIDLength;
        int numComp = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        // Components 1 with version "a" and 2 with version "b" produce "1;~;a;~;2;~;b".
        mCompList = "";
        for (int idx = 0; idx < numComp; idx++) {
            if (idx > 0) {
                mCompList += DELIMITER;
            }
            String compNo = String.valueOf(zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4));
            i += 4;
            int verLen = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
            i += 4;
            String ver = zGetReqStringValue(mReceivedReqBuffer, i, verLen, "CompVersion" + idx);
            mCompList += compNo + DELIMITER + ver;
            i += verLen;
        }
        // The reply holds the echoed type and ID, body length 4 and a 4-byte status. LogKit mode
        // reports 0, and otherwise 3 is reported until the server check below.
        int receiveMessageSize = 16;
        mRespBuffer = new byte[receiveMessageSize];
        i = 0;
        zCopyToResponseBuffer(i, 8, mReceivedReqBuffer);
        i += 8;
        zCopyToResponseBuffer(i, 4, zGetLong2NBytes(4, receiveMessageSize - 12));
        i += 4;
        if (mAndroidService.mbIsLogKit) {
            this.mAuthenticated = 3; // For a LogKit, report C2S as authenticated to MainClient
            zCopyToResponseBuffer(i, 4, zGetLong2NBytes(4, 0));
        } else {
            this.mAuthenticated = 3;
            zCopyToResponseBuffer(i, 4, zGetLong2NBytes(4, this.mAuthenticated));
        }
        try {
            synchronized (LOCK_MUTEX) {
                mOutputStream.write(mRespBuffer, 0, receiveMessageSize);
            }
        } catch (Exception e) {
            // A failed write resets the connection and sets the state to 1. Outside LogKit mode
            // the server result below overwrites it.
            releaseSocket();
            createSocketConnection();
            this.mAuthenticated = 1;
            Log.e("RIDLC2S", "RiddleSocketThread - Error Writing Socket (registerDevice)", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Writing Socket (registerDevice): ", e);
        }
        // Authenticate with the Server
        if (!mAndroidService.mbIsLogKit) {
            // A result of 1 is forwarded to MainClient at once, and the rules are marked unsent.
            this.mAuthenticated = registerDeviceStatus();
            if (this.mAuthenticated == 1) {
                this.sendAuthSignal2MainClient(this.mAuthenticated);
                mPersistedRulesAlreadySent = false;
            }
        }
        return this.mAuthenticated;
    }

    // Authenticate with device with Server during C2S startup
    int registerDeviceStatus() {
        // Returns 0 when the server accepts and 1 when it rejects or no usable tokens exist. It
        // returns 3 when the server was not reached, sent an unknown answer, or an exception
        // occurred.
        int regDeviceReturned = 3;   //Authentication Cannot Be Performed
        String regDeviceResponse = null;
        TokenEntity tokenEntity;
        try {
            // Login-ed into C2S via Ridle Client
            if(mUserID != null && mPassword != null && !mUserID.trim().equals("") && !mPassword.trim().equals("")) {
                // With a user name and a non-blank password, new tokens are requested first. The
                // stored token row is read either way.
                mDroidUtil.getTokensFromOauth(mUserID, mPassword);
            }
            tokenEntity = mDbHelperToken.getTokenData();
            // Without a password, fall back to the stored tokens
            if (mPasswordHex == null) {
                // Without a password hex, the stored row supplies the user name and both tokens,
                // and a missing row or token returns 1 without contacting the server. With a
                // password hex, the in-memory tokens are used as they are.
                if (tokenEntity == null) {
                    return 1;
                }
                mUserID = tokenEntity.getUserName();
                mAccessToken = tokenEntity.getAccessToken();
                mRefreshToken = tokenEntity.getRefreshToken();
                if (mAccessToken == null || mRefreshToken == null) {
                    return 1;
                }
            }
            // With no network the response stays null, which maps to 3.
            if (mAndroidService.isNetworkAvailable()) {
                regDeviceResponse = mDroidUtil.registerDevice(mUserID, mDeviceID, mCompList,
                        mPasswordHex, mAccessToken, mRefreshToken);
            }
            if (regDeviceResponse == null) {
                regDeviceReturned = 3;
            } else if ("0".equals(regDeviceResponse)) {
                regDeviceReturned = 0;
            } else if ("1".equals(regDeviceResponse)) {
                regDeviceReturned = 1;
            } else {
                regDeviceReturned = 3;
            }
        } catch (Exception e1) {
            Log.i("RIDLC2S","RiddleSocketThread - Unable to authenticate to Server: " +
                    "(registerDeviceStatus) - Will retry later: " , e1);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false,
                    "RiddleSocketThread - Error Authenticating (registerDeviceStatus) - Retry later: ", e1);
            regDeviceReturned = 3;
        }
        return regDeviceReturned;
    }

    // Run through persisted rules and check if rules have been modified or deleted or updated
    void compareRulesFetched2Persisted() {
        // Two rules match only when rule ID, component ID and data are all equal. For example,
        // stored {A,B} with fetched {A,B,C} sends and appends C, while fetched {A,C} lacks B and
        // flushes everything.
        boolean NoMatchFound = true;
        List<RulesEntity> newEntries = new ArrayList<RulesEntity>();
        // First check if Persisted Rules is populated
        // After persisting rules to MainClient once, persisted rules will not be sent
        if (mPersistedRulesAlreadySent == false || mPersistedRules.isEmpty()) {
            // No Persisted Rules, first time
            // Update SQLite and send to MainClient
            sendRulesToMainClient(mFetchedRules);
            // On the first load for this connection, or with no stored rules, the fetched list is
            // sent whole and replaces the database.
            persistMyRules(mFetchedRules, true);
            mPersistedRulesAlreadySent = true;
            sendAuthSignal2MainClient(0);
            return;
        }
        // Check if there are any Rules deleted/modified
        for (int i = 0; i < mPersistedRules.size(); i++) {
            // Every stored rule must still be on the server list, and a change in any field counts
            // as a deletion.
            NoMatchFound = true;
            RulesEntity p_rulesEntity = mPersistedRules.get(i);
            int p_ruleID = p_rulesEntity.getRuleID();
            String p_ruleData = p_rulesEntity.getRuleData();
            int p_compID = p_rulesEntity.getCompID();
            for (int j = 0; j < mFetchedRules.size() && NoMatchFound; j++) {
                RulesEntity f_rulesEntity = mFetchedRules.get(j);
                int f_ruleID = f_rulesEntity.getRuleID();
                String f_ruleData = f_rulesEntity.getRuleData();
                int f_compID = f_rulesEntity.getCompID();
                if ((p_ruleID == f_ruleID) && (p_compID == f_compID) && (p_ruleData.equals(f_ruleData))) {
                    NoMatchFound = false;
                }
            }
            // found a RuleID deleted / updated. Flush all rules
            if (NoMatchFound) {
                Log.i("RIDDLC2S", "RuleID Deleted or Updated: " + p_ruleID);
                // A flush does not send the new rules here. They go out from the database at the
                // next version request, and no auth signal 0 is sent on this path.
                flushRules(FLUSH_RULES_YES, mFetchedRules);
                return;
            }
        }
        // Compare for New Rules
        for (int i = 0; i < mFetchedRules.size(); i++) {
            // Second pass: fetched rules that are not stored are new. Both passes compare every
            // pair of rules.
            NoMatchFound = true;
            RulesEntity f_rulesEntity = mFetchedRules.get(i);
            int f_ruleID = f_rulesEntity.getRuleID();
            String f_ruleData = f_rulesEntity.getRuleData();
            int f_compID = f_rulesEntity.getCompID();
            for (int j = 0; j < mPersistedRules.size() && NoMatchFound; j++) {
                RulesEntity p_rulesEntity = mPersistedRules.get(j);
                int p_ruleID = p_rulesEntity.getRuleID();
                String p_ruleData = p_rulesEntity.getRuleData();
                int p_compID = p_rulesEntity.getCompID();
                if ((f_ruleID == p_ruleID) && (f_compID == p_compID) && (f_ruleData.equals(p_ruleData))) {
                    NoMatchFound = false;
                }
            }
            // found a new RuleID
            if (NoMatchFound) {
                Log.i("RIDDLC2S", "New RuleID Added: " + f_ruleID);
                newEntries.add(f_rulesEntity);
            }
        }
        // Update SQLite
        if (newEntries.size() > 0) {
            // New rules are sent and appended without clearing the database.
            sendRulesToMainClient(newEntries);
            persistMyRules(newEntries, false);
        }
        // MainClient is told to proceed whether or not there were new rules.
        sendAuthSignal2MainClient(0);
    }

    // Receive RegisterRuleToServer from MainClient
    boolean registerRuleToC2S()
    {
        // The body holds the ruleID, an 8-byte event ID, then length-prefixed rule data. The
        // request is acknowledged before processing, so a processing failure shows only in the
        // return value.
        int i = 12;
        int ruleID = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        ByteBuffer longBuf = ByteBuffer.wrap(mReceivedReqBuffer, i, 8);
        long eventID = longBuf.getLong();
        // A zero or negative event ID, read in ByteBuffer's default big-endian order, is replaced
        // by the current time in milliseconds.
        if (eventID < 1) {
            eventID = System.currentTimeMillis();
        }
        i += 8;
        int ruleDataLength = zGetBytesDecimalValueAsInt(mReceivedReqBuffer, i, 4);
        i += 4;
        String ruleData = zGetReqStringValue(mReceivedReqBuffer, i, ruleDataLength, "MyRuleData");
        sendEmptyResponse();
        boolean isSuccess = false;
        try {
            // Kept with compID -1 so deleteRuleFromC2S can later remove it by rule ID. The
            // processor then gets the current credentials and tokens.
            RulesEntity c2sRule = new RulesEntity(ruleID, -1, ruleData);
            mC2SRuleMap.add(c2sRule);
            this.mC2sRuleProcessor.processRules(ruleID, eventID, ruleData, this.mUserID, this.mDeviceID, this.mPasswordHex,
                    this.mAccessToken, this.mRefreshToken);
            isSuccess = true;
        } catch (Exception e) {
            Log.e("RIDLC2S", "RiddleSocketThread (registerRuleToServer) - Error Processing Rules", e);
            e.printStackTrace();
        }
        return isSuccess;
    }

    // send the empty body message to MainClient
    boolean sendEmptyResponse() {
        // Replies with the request's type and transaction ID and a zero body length. It returns
        // false only when the write fails, after resetting the connection.
        boolean success = false;
        int len = 12;
        mRespBuffer = new byte[len];
        zCopyToResponseBuffer(0, 8, mReceivedReqBuffer);
        zCopyToResponseBuffer(8, 4, zGetLong2NBytes(4, 0));
        try {
            synchronized (LOCK_MUTEX) {
                mOutputStream.write(mRespBuffer, 0, len);
                success = true;
            }
        } catch (Exception e) {
            releaseSocket();
            createSocketConnection();
            Log.e("RIDLC2S", "RiddleSocketThread - Error Writing to Socket (sendEmptyResponse)", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Writing to Socket (sendEmptyResponse) - Resetting: ", e);
        }
        return success;
    }

    // send the NotifyMainClient message to MainClient
    void sendNotifySignal2MainClient(int signal) {
        // Notify (type 7), status (type 8) and auth (type 6) messages share this 16-byte form: the
        // header, then the 4-byte value. Status 3 encodes as 08 00 00 00, the transaction ID, 04
        // 00 00 00, 03 00 00 00.
        int len = 16;
        mSendReqBuffer = new byte[len];
        zCopyToSendReqBuffer(0, 4, zGetLong2NBytes(4, 7));
        zCopyToSendReqBuffer(4, 4, zGetLong2NBytes(4, ++mTransactionID));
        zCopyToSendReqBuffer(8, 4, zGetLong2NBytes(4, len - 12));
        zCopyToSendReqBuffer(12, 4, zGetLong2NBytes(4, signal));
        try {
            synchronized (LOCK_MUTEX) {
                mOutputStream.write(mSendReqBuffer, 0, len);
            }
        } catch (Exception e) {
            releaseSocket();
            createSocketConnection();
            Log.e("RIDLC2S", "RiddleSocketThread - Error Writing to  Socket (sendNotifySignal2MainClient)", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Writing to Socket (sendNotifySignal2MainClient): ", e);
        }
    }

    // send the StatusIndicators message to MainClient
    void sendStatusIndicators2MainClient(int status) {
        // Status codes sent: 0 attempting authentication, 1 server unreachable, 2 registering
        // rules, 3 authenticated, 4 upload started, 5 no uploads pending.
        int len = 16;
        mSendReqBuffer = new byte[len];
        zCopyToSendReqBuffer(0, 4, zGetLong2NBytes(4, 8));
        zCopyToSendReqBuffer(4, 4, zGetLong2NBytes(4, ++mTransactionID));
        zCopyToSendReqBuffer(8, 4, zGetLong2NBytes(4, len - 12));
        zCopyToSendReqBuffer(12, 4, zGetLong2NBytes(4, status));
        try {
            synchronized (LOCK_MUTEX) {
                mOutputStream.write(mSendReqBuffer, 0, len);
            }
        } catch (Exception e) {
            releaseSocket();
            createSocketConnection();
            Log.e("RIDLC2S", "RiddleSocketThread - Error Writing to Socket (sendStatusIndicators2MainClient)", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Writing to Socket (sendStatusIndicators2MainClient): ", e);
        }
    }

    // send the AuthSignal message to MainClient
    public void sendAuthSignal2MainClient(int signal) {
        // Public, so objects holding this instance can report authentication. Signal 0 tells
        // MainClient to proceed, and 1 reports a failed login.
        int len = 16;
        mSendReqBuffer = new byte[len];
        zCopyToSendReqBuffer(0, 4, zGetLong2NBytes(4, 6));
        zCopyToSendReqBuffer(4, 4, zGetLong2NBytes(4, ++mTransactionID));
        zCopyToSendReqBuffer(8, 4, zGetLong2NBytes(4, len - 12));
        zCopyToSendReqBuffer(12, 4, zGetLong2NBytes(4, signal));
        try {
            synchronized (LOCK_MUTEX) {
                mOutputStream.write(mSendReqBuffer, 0, len);
            }
        } catch (Exception e) {
            releaseSocket();
            createSocketConnection();
            Log.e("RIDLC2S", "RiddleSocketThread - Error Writing to Socket (sendAuthSignal2MainClient)", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Error Writing to Socket (sendAuthSignal2MainClient): ", e);
        }
    }

    // fetch rules from server
    boolean fetchMyRules() {
        // Returns true only when the server sent a list that parsed completely. mFetchedRules is
        // cleared first, so a failure leaves it empty or holding only the rules parsed before the
        // error.
        if (mLastStatusSent != 2) {
            sendStatusIndicators2MainClient(2); // Registering Rules
            mLastStatusSent = 2;
        }
        boolean IsSuccess = false;
        int ruleID = 0;
        mFetchedRules.clear();
        try {
            String rulesData = mDroidUtil.registerMyRulesFromServer(mUserID, mDeviceID, mPasswordHex,
                    mAccessToken, mRefreshToken);
            if (rulesData == null) {
                IsSuccess = false;
            } else if("1".equals(rulesData)) {
                this.sendAuthSignal2MainClient(1);
                IsSuccess = false;
            }
            else {
                // split on the whole delimiter, not on each of its characters
                Scanner rulesTokens = new Scanner(rulesData).useDelimiter(Pattern.quote(DELIMITER));
                // Each rule has four fields: a first token that is skipped, the rule ID, the
                // component ID and the content, so "x;~;12;~;3;~;data" yields rule 12 for
                // component 3. Too few tokens make next() throw, which ends in the general catch
                // and returns false.
                while (rulesTokens.hasNext()) {
                    rulesTokens.next();
                    String strRuleID = rulesTokens.next();

                    if (strRuleID == null) {
                        ruleID = -1;
                    } else {
                        ruleID = Integer.parseInt(strRuleID);
                    }
                    int compID = Integer.parseInt(rulesTokens.next());
                    String ruleContent = rulesTokens.next();
                    RulesEntity rulesEntity = new RulesEntity(ruleID, compID, ruleContent);
                    mFetchedRules.add(rulesEntity);
                }
                IsSuccess = true;
            }
        }
        catch (NumberFormatException nfe) {
            // The alert reports the last rule ID that parsed, or 0 if none did.
            Log.e("RIDLC2S", "RiddleSocketThread - fetchMyRules - Invalid RuleID: " , nfe);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, true, "RiddleSocketThread - fetchMyRules - Invalid RuleID: "
                                                                            + ruleID, nfe);
            IsSuccess = false;
        }
        catch (Exception e) {
            Log.i("RIDLC2S", "RiddleSocketThread - Unable to get rules from server (fetchMyRules) - ", e);
            zWriteStackTrace(e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - Unable to get rules"
                    + " from server (fetchMyRules) -", e);
            return false;
        }
        return IsSuccess;
    }

    // Persist rules requested by MainClient to SQLite
    void persistMyRules(List<RulesEntity> rules, boolean deleteOldRules) {
        // Keeps the database table and mPersistedRules in step. With deleteOldRules both are
        // emptied first, then each rule is inserted and appended. An exception stops the loop and
        // leaves the rules inserted so far.
        try {
            if (deleteOldRules) {
                this.mDbHelperRules.deleteRulesRecords();
                mPersistedRules.clear();
            }
            for (int idx = 0; idx < rules.size(); idx++) {
                RulesEntity rulesEntity = rules.get(idx);
                int ruleID = rulesEntity.getRuleID();
                String ruleContent = rulesEntity.getRuleData();
                int compID = rulesEntity.getCompID();
                this.mDbHelperRules.insertRulesRecord(ruleID, compID, ruleContent);
                mPersistedRules.add(rulesEntity);
            }
            Log.i("RIDLC2S", "DatabaseHelper - Table Rules: new entries created - " + rules.size());
        } catch(Exception e) {
            Log.e("RIDLC2S", "fileUpload - Error accessing SQLite Database", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, true, "Error accessing Rules SQLite Database: ", e);
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first, so the bytes 0x4A 0x05 give "4a05".
     * Masking with 0x0f keeps the sign extension of negative bytes out of the digits.
     */
    private String zByteArrayToHexString(byte[] b) {
        int len = b.length;
        String data = new String();
        for (int i = 0; i < len; i++) {
            data += Integer.toHexString((b[i] >> 4) & 0x0f);
            data += Integer.toHexString(b[i] & 0x0f);
        }
        return data;
    }

    /**
     * Little-endian decode: the powers 16^0, 16^2, 16^4 and 16^6 weight each byte by 1, 256, 65536
     * and 16777216, so 04 01 00 00 gives 260. Reading stops at the buffer end, so missing bytes
     * count as zero. The += narrows a double sum, so a top byte of 0x80 or more clamps to
     * Integer.MAX_VALUE.
     */
    private int zGetBytesDecimalValueAsInt(byte[] buf, int offset, int len) {
        int n = 0;
        for (int i = 0, j = 0; i < len && (offset + i) < buf.length; i++, j += 2) {
            n += (buf[offset + i] & 0xff) * Math.pow(16, j);
        }

        return n;
    }

    /**
     * Little-endian encode of the low bytes of decimalValue: 260 in 4 bytes gives 04 01 00 00, and
     * -1 gives FF FF FF FF.
     */
    private byte[] zGetLong2NBytes(int noOfBytesRequired, long decimalValue) {
        byte[] bytes = new byte[noOfBytesRequired];
        for (int i = 0; i < noOfBytesRequired; i++) {
            bytes[i] = (byte) ((decimalValue >> 8 * i) & 0xFF);
        }
        return bytes;
    }

    /**
     * Copies at most len bytes, stopping at the buffer end, and decodes them together with the
     * platform default charset. A zero or negative len yields an empty string.
     */
    private String zGetReqStringValue(byte[] bytes, int offset, int len, String variableName) {
        // the bytes are gathered and decoded together, so a character may take several bytes
        ByteArrayOutputStream value = new ByteArrayOutputStream();

        for (int i = 0; i < len && (offset + i) < bytes.length; i++) {
            try {
                value.write(bytes[offset + i]);
            } catch (Exception e) {
                Log.e("RIDLC2S","RiddleSocketThread - getReqStringValue of " + variableName + ", Exception: ", e);
                RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, false, "RiddleSocketThread - getReqStringValue of " + variableName + ", Exception: ", e);
                return "";
            }
        }

        return value.toString();
    }

    /**
     * Reads until messageSize bytes arrive or the stream ends, in chunks of at most 4 KB, so 10000
     * bytes take at least three reads (4096, 4096, 1808). The starting capacity is capped, so a
     * large declared size allocates nothing up front. A shorter result means the stream ended.
     */
    private byte[] zReadMessageBody(int messageSize) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(messageSize, 4096));
        byte[] chunk = new byte[4096];
        int remaining = messageSize;
        while (remaining > 0) {
            int read = mInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                break;
            }
            body.write(chunk, 0, read);
            remaining -= read;
        }
        return body.toByteArray();
    }

    /**
     * Logs the whole trace as a single error entry.
     */
    private void zWriteStackTrace(Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        Log.e("RIDLC2S","RiddleSocketThread: Stack Trace" +errors.toString());
    }

    /**
     * Logs the message with the first len bytes of the buffer in hex. A shorter buffer adds a note
     * instead, and a null buffer ends in the catch with a debug entry.
     */
    private void zWriteLogs(String tag, String message, byte[] buffer, int len) {
        int i = 0;
        byte[] b = null;
        try {
            if (buffer.length >= len) {
                b = new byte[len];
                while (i < len) {
                    b[i] = buffer[i++];
                }
            } else {
                message += " - The buffer is smaller than the bytes asked to be written to Logcat";
            }
            if (b == null) {
                message += " - The buffer is empty";
            } else {
                message += " - " + zByteArrayToHexString(b);
            }
            Log.i(tag, message);
        } catch (Exception e) {
            Log.d(tag, message + " - Error wrting the buffer");
        }
    }

    /**
     * The copy helpers share one rule: a null source or one shorter than len copies nothing and
     * logs. Otherwise bytes are copied until len or the end of the target, so overruns are
     * clipped.
     */
    private void zCopyToReceivedReqBuffer(int offset, int len,
                                          byte[] bufferToBeCopied) {
        int i;
        if (bufferToBeCopied == null || (bufferToBeCopied.length < len)) {
            Log.d("RIDLC2S", "RiddleSocketThread: zCopyToReceivedReqBuffer - bufferToBeCopied null or too small");
            return;
        }

        for (i = 0; i < len && (offset + i) < mReceivedReqBuffer.length; i++) {
            mReceivedReqBuffer[offset + i] = bufferToBeCopied[i];
        }
    }

    /**
     * The target is mRespBuffer, which the caller must allocate at the reply's full size first.
     */
    private void zCopyToResponseBuffer(int offset, int len,
            byte[] bufferToBeCopied) {
        int i;
        if (bufferToBeCopied == null || (bufferToBeCopied.length < len)) {
            Log.d("RIDLC2S", "RiddleSocketThread: zCopyToResponseBuffer - bufferToBeCopied null or too small");
            return;
        }

        for (i = 0; i < len && (offset + i) < mRespBuffer.length; i++) {
            mRespBuffer[offset + i] = bufferToBeCopied[i];
        }
    }

    /**
     * The target is mRulesReqBuffer, allocated per rule in sendRulesToMainClient.
     */
    private void zCopyToRulesBuffer(int offset, int len,
            byte[] bufferToBeCopied) {
        int i;
        if (bufferToBeCopied == null || (bufferToBeCopied.length < len)) {
            Log.d("RIDLC2S", "RiddleSocketThread: zCopyToRulesBuffer - bufferToBeCopied null or too small");
            return;
        }

        for (i = 0; i < len && (offset + i) < mRulesReqBuffer.length; i++) {
            mRulesReqBuffer[offset + i] = bufferToBeCopied[i];
        }
    }

    /**
     * The target is mSendReqBuffer, allocated at 16 bytes by each signal method.
     */
    private void zCopyToSendReqBuffer(int offset, int len,
            byte[] bufferToBeCopied) {
        int i;
        if (bufferToBeCopied == null || (bufferToBeCopied.length < len)) {
            Log.d("RIDLC2S", "RiddleSocketThread: zCopyToSendReqBuffer - bufferToBeCopied null or too small");
            return;
        }

        for (i = 0; i < len && (offset + i) < mSendReqBuffer.length; i++) {
            mSendReqBuffer[offset + i] = bufferToBeCopied[i];
        }
    }
}
