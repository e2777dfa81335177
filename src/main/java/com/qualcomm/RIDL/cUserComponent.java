/*
 * Runs the activity that turns rules received by a background socket thread into screens of
 * buttons, switches, submenus, message and form entries and notifications, and turns the user's
 * input back into reports and rule actions. Worker threads call the public methods such as
 * RegisterRule, SetRIDLStatus and UploadNotify. These wrap their arguments in a cData object and
 * post it to the static mHandler, so the Internal methods that change views run on the handler's
 * thread. Each rule lives as flat element entries in mRuleMap plus one cRuleStorage in
 * mPerRuleStorage. ProcessRules redraws the body from them, and FireActions runs a rule's actions
 * and then keeps or deletes the rule. GetFreeStorage picks the output folder and passes it to
 * mAccumUploadObj, so that object must exist before the first call.
 */
package com.qualcomm.RIDL;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextPaint;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cUserComponent extends Activity
{
    /**
     * When this file exists at start-up, onCreate clears mbIsLogKit. The flag then picks the
     * action bar title on every screen, and in LogKit mode it hides the C2S status line and lets
     * notification clicks work before authentication.
     */
    public final String RUNTIME_RIDL_FILE = "/data/SelfHost/RIDL.txt";
    public boolean mbIsLogKit = true;

//
// UI shared variables
//
    public final String STORAGE_DIR_NAME = "QCLogs";
    /**
     * Background of the whole screen: StatusScreen sets the splash image, and the rule, login and
     * entry screens paint it a flat grey.
     */
    protected RelativeLayout mViewport;
    /**
     * Container that every screen method empties with removeAllViews and refills. It is static, so
     * it is shared across instances and is set again by each onCreate.
     */
    protected static LinearLayout mBody = null;
    /**
     * Pixel width read from the bodyWidth integer resource. Single controls use it whole, paired
     * controls such as label and field use half each, and BreakLines wraps text to it.
     */
    static int mBodyWidth;
    /**
     * Folder that reports, screenshots and messages are written into. File names are appended
     * straight to it, which is why GetFreeStorage adds a trailing slash whenever it picks a
     * folder.
     */
    protected String mFileStore = "/data/SelfHost/QCLogs/";
    /**
     * Candidate storage folders, kept without trailing slashes. SetDefaultStoragePaths fills them
     * in onCreate, and SetStorage or SetStoragePaths rule elements replace the whole list.
     */
    protected ArrayList<String> mFileStorePaths = new ArrayList<String>();
    /**
     * Location watchers keyed by rule ID. InternalWatchLoc adds one the first time a rule asks and
     * removes it when the same rule sends provider 0.
     */
    LongSparseArray<cLocRule> mLocMap = new LongSparseArray<cLocRule>();

    /**
     * Held so InternalSetRIDLStatus can show the logout and sync items after AuthSuccess and hide
     * them on Auth or NoDeviceID. Both stay null until onCreateOptionsMenu runs, and the status
     * handler checks for that.
     */
    MenuItem mLogout = null;
    MenuItem mSyncRules = null;

    /**
     * Display name and type per rule ID, filled by StoreRuleTracking. The log list picks each
     * row's icon from the type, the detail screen shows name and type, and a reset status clears
     * the map.
     */
    Map<Long, cRuleTracking> mRuleTracking = new HashMap<Long, cRuleTracking>();

    protected TextView mC2SStatusText = null;
    protected TextView mRIDLStatusText = null;
    /**
     * Created by InternalGetInfo each time the login form is built; OnLoginClicked reads both
     * fields and refuses to run while either is still null.
     */
    protected EditText mUsernameField = null;
    protected EditText mPasswordField = null;
    /**
     * A single text box reused by every SendMessage rule. FireActions loads the rule's default
     * text into it before ShowTextEntry adds it to the body again.
     */
    protected EditText mTextEntryText = null;
    /**
     * Slash-separated path of the submenu being shown, empty at the root list. GoBack trims its
     * last segment, so "A/B" goes back to "A" and "A" goes back to the root.
     */
    String mCurrentSubmenu = "";
    /**
     * Rule whose message or form screen is open. Submit and Cancel find that rule's entries by
     * this ID, and InternalDeleteRule leaves the entry screen only when this rule is the one
     * deleted.
     */
    protected long mTextEntryRuleID;

//
// UI logs tracker variables
//
    protected List<cLogItem> mLogsList = new ArrayList<cLogItem>();
    /**
     * Built in onCreate over mLogsList; every change to the list must be followed by
     * notifyDataSetChanged, as the status and upload handlers do.
     */
    protected cLogListAdapter mAdapter;

//
// indicator variables between UI and core
//
    protected Vector<cRuleMapEntry> mRuleMap = new Vector<cRuleMapEntry>();
    /**
     * One entry per registered rule, holding the event ID the current firing shares and the
     * history list sent with reports. Its presence alone marks a rule ID as registered for the
     * duplicate check in InternalRegisterRule.
     */
    protected Vector<cRuleStorage> mPerRuleStorage = new Vector<cRuleStorage>();
    /**
     * Text shown by StatusScreen. An empty value passed to InternalSetStatusText shows the rules
     * list instead, and the reset statuses overwrite it with their own message.
     */
    protected String mStatusText;
    /**
     * Created in onCreate with this activity. The handler sends rule replies through it, and the
     * UI sends reports, rules, cancels, location changes, login data and notify actions through
     * it.
     */
    protected cSocketThread mSocketObj;
    protected Thread mSocketThread;
    /**
     * Receives the chosen folder from GetFreeStorage through SetFileStore, so it has to be
     * constructed before that method first runs.
     */
    protected cAccumUploadThread mAccumUploadObj;
    protected Thread mAccumUploadThread;
    /**
     * Set on AuthSuccess and cleared on Init. Unless in LogKit mode, onNewIntent ignores
     * notification clicks, shared images and menu intents until it is set.
     */
    protected boolean mbAuthenticated;

////////////////////////////////////////////
//
// Definitions
//
////////////////////////////////////////////

    class cDropdownStorage
    {
        /**
         * Tag of a dropdown's list view, so the item click handler can close the dialog and tell
         * OnRuleSelected which button ID the choice belongs to.
         */
        public String mButtonID;
        public AlertDialog mDialog;
    }

    /**
     * SetC2SStatus adds one to the core's number before indexing, so core value 0 becomes Auth and
     * 7 becomes LogAgingFailure. Only values 0 to 7 pass; Begin and End only bound the range.
     */
    enum eC2SStatus
    {
        eC2SStatus_Begin,
        eC2SStatus_Auth,
        eC2SStatus_Offline,
        eC2SStatus_Downloading,
        eC2SStatus_Running,
        eC2SStatus_Uploading,
        eC2SStatus_AllUploadsComplete,
        eC2SStatus_LogsAged,
        eC2SStatus_LogAgingFailure,
        eC2SStatus_End
    }

    /**
     * SetRIDLStatus adds one to the core's number before indexing, so core value 0 becomes Init
     * and 10 becomes NoDeviceID. Values outside 0 to 10 are logged and dropped.
     */
    enum eRIDLStatus
    {
        eRIDLStatus_Begin,
        eRIDLStatus_Init,
        eRIDLStatus_Auth,
        eRIDLStatus_AuthSuccess,
        eRIDLStatus_RegisterRules,
        eRIDLStatus_CancelRules,
        eRIDLStatus_Running,
        eRIDLStatus_Uploading,
        eRIDLStatus_ResetFatal,
        eRIDLStatus_ResetAuth,
        eRIDLStatus_ResetRules,
        eRIDLStatus_NoDeviceID,
        eRIDLStatus_End
    }

    /**
     * Which screen mBody shows. GoBack, InternalDeleteRule and InternalRegisterRule read it to
     * decide what to redraw; ShowFormEntry also uses TextEntry so that Back cancels a form.
     */
    enum eUIState
    {
        eUIState_Begin,
        eUIState_Status,
        eUIState_Login,
        eUIState_Rules,
        eUIState_TextEntry,
        eUIState_Logs,
        eUIState_EventDetail,
        eUIState_Submenu,
        eUIState_End
    }

    protected eUIState mUIState;

    /**
     * Name and type stored per rule by StoreRuleTracking. Either may be null or empty, and the
     * adapter and detail screen check both before using them.
     */
    class cRuleTracking
    {
        public String mRuleName;
        public String mRuleType;
    }

    /**
     * The payload classes from here on carry one call's arguments through mHandler. mParent is
     * needed because the handler is static and has no activity of its own.
     */
    public class cDataRegisterRule
    {
        public cUserComponent mParent;
        public long mRuleID;
        public long mEventID;
        public String mRule;
        /**
         * The caller's history list. InternalRegisterRule appends a type-3 entry to it and keeps
         * the same list in the new cRuleStorage, so later reports send it with that entry
         * included.
         */
        public List<cSocketThread.cRuleHistory> mHistory;
    }

    public class cDataDeleteRule
    {
        public cUserComponent mParent;
        public long mRuleID;
    }

    public class cDataSetStatusText
    {
        public cUserComponent mParent;
        public String mText;
    }

    public class cDataSetRIDLStatus
    {
        public cUserComponent mParent;
        public eRIDLStatus mStatus;
    }

    public class cDataSetC2SStatus
    {
        public cUserComponent mParent;
        public eC2SStatus mStatus;
    }

    /**
     * mType is the component number that InternalUploadNotify maps to a label; mEventID stays a
     * string and is matched against cLogItem.mEventID.
     */
    public class cDataUploadNotify
    {
        public cUserComponent mParent;
        public long mType;
        public long mRuleID;
        public String mEventID;
        public String mFilename;
    }

    /**
     * mProvider is a bit set: bit 1 asks for network updates and bit 2 for GPS. A value of 0 for a
     * rule that is already watched removes its watcher.
     */
    public class cDataWatchLoc
    {
        public cUserComponent mParent;
        public long mProvider;
        public long mDistance;
        public long mTime;
        public long mRuleID;
    }

    /**
     * mComplete is a percentage. At 100 the download's progress notification is cancelled, and
     * below that it is updated.
     */
    public class cDataDownloadStatus
    {
        public cUserComponent mParent;
        public long mType;
        public long mComplete;
    }

    /**
     * Ordinals serve as Message.what. The posting methods and handleMessage both read the enum, so
     * inserting a value keeps them matched as long as the app is rebuilt as a whole.
     */
    enum eMsgType
    {
        eMsgType_Begin,
        eMsgType_GetInfo,
        eMsgType_RegisterRule,
        eMsgType_DeleteRule,
        eMsgType_SetStatusText,
        eMsgType_SetRIDLStatus,
        eMsgType_SetC2SStatus,
        eMsgType_UploadNotify,
        eMsgType_WatchLoc,
        eMsgType_UpdateDownloadStatus,
        eMsgType_End
    }

    public class cRuleStorage
    {
        public long mRuleID;
        public long mEventID;
        public List<cSocketThread.cRuleHistory> mHistory;
    }

    public class cRuleMapEntry
    {
        public long mRuleID;
        public int mElementType;
        public Object mData;
    }

    /**
     * Static handler built without an explicit looper, so it is bound to the thread that first
     * initialises the class. Every branch below casts obj to the payload its poster put in and
     * calls back on that payload's parent activity.
     */
    static Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == eMsgType.eMsgType_GetInfo.ordinal())
            {
                // GetInfo posts the activity itself rather than a payload, since the login screen
                // needs no arguments.
                cUserComponent data = (cUserComponent)msg.obj;
                data.InternalGetInfo();
            }
            else if (msg.what == eMsgType.eMsgType_RegisterRule.ordinal())
            {
                cDataRegisterRule data = (cDataRegisterRule)msg.obj;
                // The status InternalRegisterRule returns, 0 on success, 17 for an ID already
                // registered or 22 for a malformed or invalid rule, is sent back to the socket
                // object once the rule has been handled.
                int status = data.mParent.InternalRegisterRule(data.mRuleID, data.mEventID, data.mRule, data.mHistory);
                data.mParent.mSocketObj.SendRuleRsp(status);
            }
            else if (msg.what == eMsgType.eMsgType_DeleteRule.ordinal())
            {
                cDataDeleteRule data = (cDataDeleteRule)msg.obj;
                data.mParent.InternalDeleteRule(data.mRuleID);
            }
            else if (msg.what == eMsgType.eMsgType_SetStatusText.ordinal())
            {
                cDataSetStatusText data = (cDataSetStatusText)msg.obj;
                data.mParent.InternalSetStatusText(data.mText);
            }
            else if (msg.what == eMsgType.eMsgType_SetRIDLStatus.ordinal())
            {
                cDataSetRIDLStatus data = (cDataSetRIDLStatus)msg.obj;
                data.mParent.InternalSetRIDLStatus(data.mStatus);
            }
            else if (msg.what == eMsgType.eMsgType_SetC2SStatus.ordinal())
            {
                cDataSetC2SStatus data = (cDataSetC2SStatus)msg.obj;
                data.mParent.InternalSetC2SStatus(data.mStatus);
            }
            else if (msg.what == eMsgType.eMsgType_UploadNotify.ordinal())
            {
                cDataUploadNotify data = (cDataUploadNotify)msg.obj;
                data.mParent.InternalUploadNotify(data.mType, data.mRuleID, data.mEventID, data.mFilename);
            }
            else if (msg.what == eMsgType.eMsgType_WatchLoc.ordinal())
            {
                cDataWatchLoc data = (cDataWatchLoc)msg.obj;
                data.mParent.InternalWatchLoc(data.mProvider, data.mDistance, data.mTime, data.mRuleID);
            }
            else if (msg.what == eMsgType.eMsgType_UpdateDownloadStatus.ordinal())
            {
                cDataDownloadStatus data = (cDataDownloadStatus)msg.obj;
                data.mParent.InternalUpdateDownloadStatus(data.mType, data.mComplete);
            }
            else
            {
                // A what value outside the known ordinals is only logged, and its obj is dropped.
                Log.e("RIDL-UI", "bad msg type " + msg.what);
            }
        }
    };

    /**
     * Set from the mType strings of form elements in InternalRegisterRule; ShowFormEntry picks the
     * row layout from it, and an unknown type stops the form from being built.
     */
    public enum eFormFieldType
    {
        eFormFieldType_Begin,
        eFormFieldType_SingleLineText,
        eFormFieldType_MultiLineText,
        eFormFieldType_Dropdown,
        eFormFieldType_End
    }

    /**
     * For text fields mValue is the preset text. For a dropdown it is the comma-separated option
     * list, so "Low,Mid,High" gives three choices.
     */
    public class cFormElement
    {
        public eFormFieldType mType;
        public String mTitle;
        public String mValue;
    }

    /**
     * mbTextShown alternates on each FireActions call: false shows the form and sets it, and true
     * clears it and lets the rule's actions run.
     */
    public class cUserAction_SendFormField
    {
        public Vector<cFormElement> mElements = new Vector<cFormElement>();
        public boolean mbTextShown;
    }

    /**
     * getValue places actions after all configs and conditions: ordinal plus 8 plus 9. SendRule is
     * 1+17=18 and SendFormField 5+17=22, and Begin and End give -1.
     */
    enum eUserAction
    {
        eUserAction_Begin,
        eUserAction_SendRule,
        eUserAction_CancelRule,
        eUserAction_SendMessage,
        eUserAction_UploadScreenshot,
        eUserAction_SendFormField,
        eUserAction_End;

        public int getValue()
        {
            // The range test gives -1 for the Begin and End markers, so these can never match a
            // real mElementType.
            if (ordinal() > eUserAction_Begin.ordinal() && ordinal() < eUserAction_End.ordinal())
            {
                return ordinal() + eUserConfig.eUserConfig_End.ordinal() + eUserCondition.eUserCondition_End.ordinal();
            }

            return -1;
        }
    }

    public class cUserAction_SendRule
    {
        /**
         * The ELEMENT_DATA object of the element, re-serialised to JSON text by
         * InternalRegisterRule and passed unchanged to the socket object's SendRule.
         */
        public String mRule;
    }

    /**
     * mDefaultText is loaded into the shared text box each time the entry opens. mbTextShown
     * alternates like the form's flag, so the first firing shows the box and the next one sends.
     */
    public class cUserAction_SendMessage
    {
        public boolean mbTextShown;
        public String mDefaultText;
    }

    /**
     * Both values come from the element's JSON and are passed unchanged to the socket object's
     * CancelRule.
     */
    public class cUserAction_CancelRule
    {
        public long mType;
        public long mRuleID;
    }

    /**
     * getValue is ordinal plus 8, the ordinal of eUserConfig_End. That gives OnButtonPressed 9
     * through OnPauseButton 16, so condition values never collide with config values 0 to 6 or
     * action values 18 to 22.
     */
    enum eUserCondition
    {
        eUserCondition_Begin,
        eUserCondition_OnButtonPressed,
        eUserCondition_OnNotifyPressed,
        eUserCondition_OnScreenshot,
        eUserCondition_SwitchEnabled,
        eUserCondition_SwitchDisabled,
        eUserCondition_OnStartButton,
        eUserCondition_OnStopButton,
        eUserCondition_OnPauseButton,
        eUserCondition_End;

        public int getValue()
        {
            if (ordinal() > eUserCondition_Begin.ordinal() && ordinal() < eUserCondition_End.ordinal())
            {
                return ordinal() + eUserConfig.eUserConfig_End.ordinal();
            }

            return -1;
        }
    }


    public class cUserCondition_SwitchEnabled
    {
        /**
         * Matched with equals against the AddSwitch mSwitchID, which is the full slash path, so
         * submenu switches must be named by their whole path.
         */
        public String mSwitchID;
    }

    public class cUserCondition_SwitchDisabled
    {
        public String mSwitchID;
    }


    /**
     * getValue is ordinal minus 1: AddButton 0 through SetStoragePaths 6. These numbers, not the
     * ordinals, are what cRuleMapEntry.mElementType holds.
     */
    enum eUserConfig
    {
        eUserConfig_Begin,
        eUserConfig_AddButton,
        eUserConfig_AddNotify,
        eUserConfig_Repeat,
        eUserConfig_SetStorage,
        eUserConfig_ShowStartStopPause,
        eUserConfig_AddSwitch,
        eUserConfig_SetStoragePaths,
        eUserConfig_End;

        public int getValue()
        {
            if (ordinal() > eUserConfig_Begin.ordinal() && ordinal() < eUserConfig_End.ordinal())
            {
                return ordinal() - 1;
            }

            return -1;
        }
    }

    /**
     * Several rules may share one mButtonID; ProcessRules then shows a single dropdown listing
     * each rule's mSelectValue. mDefaultValue is the label shown on the button, and OnRuleSelected
     * rewrites it on every entry with that ID.
     */
    public class cUserConfig_AddButton
    {
        public String mButtonID;
        public String mDescription;
        public String mDefaultValue;
        public String mSelectValue;
    }

    /**
     * mbNotifyShown makes ProcessRules post the rule's notification only once, however often the
     * list is redrawn.
     */
    public class cUserConfig_AddNotify
    {
        public String mDescription;
        public boolean mbNotifyShown;
    }

    public class cUserConfig_Repeat
    {
        /**
         * Firings left after the current one. FireActions keeps the rule while the count is above
         * 0 and decrements it each time, except that 0xffffffff is never decremented, so such a
         * rule keeps repeating.
         */
        public long mRepeat;
    }

    public class cUserConfig_AddSwitch
    {
        /**
         * mbDefaultValue is the switch's current state, not only its first one. OnSwitchClicked
         * and the submenu long press update it, and FireButton and the submenu marker read it.
         */
        public String mSwitchID;
        public String mDescription;
        public boolean mbDefaultValue;
    }

    /**
     * mStoredFileList holds newline-separated zip names not yet confirmed uploaded.
     * AllUploadsComplete appends them to mUploadFileList and empties the stored list; the defaults
     * keep the string fields from being null.
     */
    public class cLogItem
    {
        public String mComp = "";
        public long mRuleID = -1;
        public String mEventID = "";
        public String mDate = "";
        public String mStoredFileList = "";
        public String mUploadFileList = "";
    }

    /**
     * Session button state, named for what a click does next. Start shows the play icon and a
     * click starts the session; Pause shows the pause icon and a click pauses; a long press from
     * either enters Off, and from Off any press goes back to Start through OnPauseButton.
     */
    enum eButtonState
    {
        eButtonState_Begin,
        eButtonState_Start,
        eButtonState_Pause,
        eButtonState_Off,
        eButtonState_End
    }

    protected eButtonState mButtonState;

    /**
     * Adapter over the same list object as mLogsList, so notifyDataSetChanged after editing that
     * list is enough to refresh the rows.
     */
    public class cLogListAdapter extends ArrayAdapter<cLogItem>
    {
        protected Context mContext;
        protected int mTextResourceID;
        protected List<cLogItem> mItems;

        public cLogListAdapter(Context context, int textResourceID, List<cLogItem> objects)
        {
            super(context, textResourceID, objects);
            mContext = context;
            mTextResourceID = textResourceID;
            mItems = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused when offered; only a fresh row is inflated, which is why
            // every field is set again below.
            View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(mTextResourceID, null);
            }

            cLogItem item = mItems.get(position);
            if (item != null)
            {
                TextView title = (TextView)v.findViewById(R.id.logTitle);
                TextView body = (TextView)v.findViewById(R.id.logBody);
                TextView time = (TextView)v.findViewById(R.id.logTime);
                ImageView type = (ImageView)v.findViewById(R.id.logType);

                title.setText(item.mEventID);
                // The row body shows the numeric rule ID; the title shows the event ID string.
                body.setText(String.valueOf(item.mRuleID));
                time.setText(item.mDate);

                // a recycled row starts without the icon of the log it showed before
                type.setImageDrawable(null);
                // Items whose rule was never tracked, or whose type is empty or unknown, keep the
                // cleared icon.
                cRuleTracking track = mRuleTracking.get(item.mRuleID);
                if (track != null)
                {
                    if (track.mRuleType != null && track.mRuleType.length() > 0)
                    {
                        if (track.mRuleType.equals("INFOMETRICS"))
                        {
                            type.setImageResource(R.drawable.log_info);
                        }
                        else if (track.mRuleType.equals("PROBFAIL"))
                        {
                            type.setImageResource(R.drawable.log_problem);
                        }
                        else if (track.mRuleType.equals("FEEDBACK"))
                        {
                            type.setImageResource(R.drawable.log_feedback);
                        }
                        else if (track.mRuleType.equals("CRASH"))
                        {
                            type.setImageResource(R.drawable.log_crash);
                        }
                        else
                        {
                            Log.i("RIDL-UI", "invalid log type " + track.mRuleType);
                        }
                    }
                }
            }

            return v;
        }
    };

//
//
//
//////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////
//
// Constructor/Destructor
//
////////////////////////////////////////////
//
//
//////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets up views and flags, shows the status screen, wires the session button and storage
        // bar, then starts the socket and upload threads. Every later screen depends on the views
        // looked up here.
        Log.i("RIDL-UI", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlayout);
        
        // Sends the task to the background right after the layout is set, so the app starts
        // without coming to the front; InternalGetInfo later starts the activity again for login.
        moveTaskToBack(true);

        mBody = (LinearLayout)findViewById(R.id.WindowBody);
        mC2SStatusText = (TextView)findViewById(R.id.C2SStatusText);
        mRIDLStatusText = (TextView)findViewById(R.id.RIDLStatusText);
        mLogSessionButton = (ImageView)findViewById(R.id.LogSessionButton);
        mProgressBar = (ProgressBar)findViewById(R.id.StorageProgressBar);
        mClock = (TextView)findViewById(R.id.clock);
        mViewport = (RelativeLayout)findViewById(R.id.Viewport);
        mStorageView = (LinearLayout)findViewById(R.id.Storage);
        mButtonBar = (LinearLayout)findViewById(R.id.ButtonBar);
        mProfilesHeader = (LinearLayout)findViewById(R.id.ProfilesHeader);

        // Any missing view ends setup here, before any thread or storage is set up, so the
        // activity stays on the bare layout.
        if (mBody == null ||
            mC2SStatusText == null ||
            mRIDLStatusText == null ||
            mLogSessionButton == null ||
            mProgressBar == null ||
            mClock == null ||
            mViewport == null ||
            mStorageView == null ||
            mButtonBar == null ||
            mProfilesHeader == null)
        {
            Log.i("RIDL-UI", "error finding members");
            return;
        }

        try
        {
            // A missing or non-integer bodyWidth resource also stops setup, because every screen
            // sizes its controls from this width.
            mBodyWidth = getResources().getInteger(R.integer.bodyWidth);
        }
        catch (Exception e)
        {
            Log.i("RIDL-UI", "Unable to parse body width");
            return;
        }

        if (new java.io.File(RUNTIME_RIDL_FILE).exists())
        {
            mbIsLogKit = false;
        }

        Log.i("RIDL-UI", "LogKit II is " + (mbIsLogKit ? "enabled" : "disabled"));

        // Created once here and re-added to the body by each ShowTextEntry, so a rule's typed text
        // lives in one place.
        mTextEntryText = new EditText(this);
        mbAuthenticated = false;

        ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.nav_app_icon);

        if (mbIsLogKit)
        {
            actionBar.setTitle("LOGKIT II");
            mC2SStatusText.setVisibility(View.GONE);
        }
        else
        {
            actionBar.setTitle("RIDL App");
        }

        mC2SStatusText.setText("C2S Init");
        mRIDLStatusText.setText("Init");

        // The first screen is the status screen with the "Connecting to core" text until the core
        // reports a status.
        mUIState = eUIState.eUIState_Status;
        mStatusText = "Connecting to core";
        StatusScreen();

        mButtonState = eButtonState.eButtonState_Start;

        // A click starts the session from Start, and pauses it from Pause or Off; both of the
        // latter go through OnPauseButton.
        mLogSessionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                switch (mButtonState)
                {
                    case eButtonState_Start:
                        OnStartButton();
                        break;
                    case eButtonState_Off:
                    case eButtonState_Pause:
                        OnPauseButton();
                        break;
                    default:
                        break;
                }
            }
        });

        // A long press stops the session from Start or Pause and leaves Off through OnPauseButton;
        // returning true keeps the long press from also counting as a click.
        mLogSessionButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                switch (mButtonState)
                {
                    case eButtonState_Start:
                    case eButtonState_Pause:
                        OnStopButton();
                        break;
                    case eButtonState_Off:
                        OnPauseButton();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        // Tapping the storage bar opens the log list from whatever screen shows it.
        mStorageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ShowLogs();
            }
        });

        Log.i("RIDL-UI", "layout initialized successfully");

        // After a restart mRuleMap is empty, so leftover rule notifications would fire IDs that
        // have no elements; all of them are cleared before the threads start.
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // cancel all rule notifications
        notificationManager.cancelAll();

        // Construction order matters: GetFreeStorage calls mAccumUploadObj.SetFileStore, so the
        // upload object must exist first, and the threads start only after a storage folder is
        // chosen.
        mSocketObj = new cSocketThread(this);
        mSocketThread = new Thread(mSocketObj, "SocketThread");
        mAccumUploadObj = new cAccumUploadThread(this, mFileStore);
        mAccumUploadThread = new Thread(mAccumUploadObj, "AccumUploadThread");
        mAdapter = new cLogListAdapter(this, R.layout.log_item_view, mLogsList);

        SetDefaultStoragePaths();
        GetFreeStorage(null);

        mSocketThread.start();
        mAccumUploadThread.start();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent)
    {
        // Handles intents reaching the running activity: notification links, shared screenshots,
        // and the logout and sync actions. All of them are ignored before authentication unless in
        // LogKit mode.
        String dataString = intent.getDataString();
        Log.i("RIDL-UI", "onNewIntent " + dataString);

        if (mbIsLogKit || mbAuthenticated)
        {
            if (dataString != null && dataString.indexOf("ridl://clicknotify/") != -1 && dataString.length() > "ridl://clicknotify/".length())
            {
                String notifyID = dataString.substring("ridl://clicknotify/".length());
                int notifyIDInt;

                try
                {
                    notifyIDInt = Integer.parseInt(notifyID);
                }
                catch (Exception e)
                {
                    Log.i("RIDL-UI", "Unable to parse notification ID " + notifyID);
                    return;
                }

                // ID 0 is used by the upload notification and opens the log list. Any other ID is
                // the rule ID given to a rule's notification and fires that rule; -1 is skipped.
                if (notifyIDInt == 0)
                {
                    ShowLogs();
                }
                else if (notifyIDInt != -1)
                {
                    FireActions(notifyIDInt);
                }
            }
            else
            {
                // screen shot handler
                Bundle extras = intent.getExtras();

                // Shared images arrive as an EXTRA_STREAM URI with no data string, and that URI
                // then stands in for the data string in the test below.
                if (dataString == null && extras != null)
                {
                    Uri extraData = (Uri)extras.get("android.intent.extra.STREAM");
                    if (extraData != null)
                    {
                        Log.i("RIDL-UI", "onNewIntent extra data " + extraData.toString());
                        dataString = extraData.toString();
                    }
                }

                // Only media-provider or file URIs are decoded. A stream that cannot be opened or
                // decoded to a bitmap ends the handling, and no rule fires.
                if (dataString != null && (dataString.indexOf("content://media/") != -1 || dataString.indexOf("file://") != -1))
                {
                    Bitmap screen;

                    try
                    {
                        InputStream in = getContentResolver().openInputStream(Uri.parse(dataString));
                        screen = BitmapFactory.decodeStream(in);
                        in.close();

                        if (screen == null)
                        {
                            Log.e("RIDL-UI", "Error null bitmap");
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("RIDL-UI", "read file IO exception " + e);
                        return;
                    }

                    // Collects rules with an OnScreenshot condition and, separately, rules with an
                    // UploadScreenshot action. Every OnScreenshot rule fires, but only those in
                    // both lists save and report the image first.
                    List<Long> rules = new ArrayList<Long>();
                    List<Long> screenRules = new ArrayList<Long>();
                    for (int i = 0; i < mRuleMap.size(); i++)
                    {
                        if (mRuleMap.get(i).mElementType == eUserCondition.eUserCondition_OnScreenshot.getValue())
                        {
                            rules.add(mRuleMap.get(i).mRuleID);
                        }

                        if (mRuleMap.get(i).mElementType == eUserAction.eUserAction_UploadScreenshot.getValue())
                        {
                            screenRules.add(mRuleMap.get(i).mRuleID);
                        }
                    }

                    for (int i = 0; i < rules.size(); i++)
                    {
                        long ruleID = rules.get(i);

                        if (screenRules.contains(ruleID))
                        {
                            String path = "UserData-";
                            long eventID = GenerateEventID();
                            List<cSocketThread.cRuleHistory> ruleHistory = new ArrayList<cSocketThread.cRuleHistory>();

                            // Takes the rule's open event ID or stores the fresh one, so the
                            // report sent here and the actions FireActions runs below share one
                            // event ID.
                            for (int j = 0; j < mPerRuleStorage.size(); j++)
                            {
                                if (mPerRuleStorage.get(j).mRuleID == ruleID)
                                {
                                    cRuleStorage entry = mPerRuleStorage.get(j);
                                    if (entry.mEventID == 0)
                                    {
                                        // new instance
                                        entry.mEventID = eventID;
                                        mPerRuleStorage.set(j, entry);
                                    }
                                    else
                                    {
                                        eventID = entry.mEventID;
                                    }

                                    ruleHistory = entry.mHistory;
                                    break;
                                }
                            }

                            // A private copy of the candidate list. GetFreeStorage removes entries
                            // from it as writes fail, so retries move on to other folders, and the
                            // loop ends once it reports no free storage.
                            ArrayList<String> filestorePaths = new ArrayList<String>(mFileStorePaths);
                            boolean bTryAgain = true;

                            while (bTryAgain == true)
                            {
                                bTryAgain = false;
                                // For rule 5 this gives mFileStore followed by
                                // UserData-5-<eventID>.jpeg. It is rebuilt on each pass because a
                                // retry may have changed mFileStore.
                                String filename = mFileStore + path + ruleID + "-" + eventID + ".jpeg";
                                try
                                {
                                    FileOutputStream to = new FileOutputStream(filename);
                                    // JPEG at quality 70; a false return means the bitmap was not
                                    // written, which is treated like a write error and may trigger
                                    // a retry.
                                    boolean bRtn = screen.compress(Bitmap.CompressFormat.JPEG, 70, to);
                                    to.close();

                                    if (bRtn == true)
                                    {
                                        Log.i("RIDL-UI", "written to " + filename);
                                    }
                                    else
                                    {
                                        // could not write bitmap
                                        if (GetFreeStorage(filestorePaths) == true)
                                        {
                                            Log.i("RIDL-UI", "GetFreeStorage true. Try again" );
                                            bTryAgain = true;
                                        }
                                    }

                                    // The report is sent only when the image was written. Without
                                    // a socket object the file stays on disk unreported, and the
                                    // rule still fires below.
                                    if (mSocketObj == null)
                                    {
                                        Log.i("RIDL-UI", "no socket");
                                    }
                                    else if (bRtn == true)
                                    {
                                        mSocketObj.SendReport(ruleID, eventID, filename, ruleHistory);
                                    }
                                }
                                catch (Exception e)
                                {
                                    Log.e("RIDL-UI", "write file IO exception " + e);
                                    if (GetFreeStorage(filestorePaths) == true)
                                    {
                                        Log.i("RIDL-UI", "GetFreeStorage true. Try again" );
                                        bTryAgain = true;
                                    }
                                }
                            }
                        }

                        // Fires every OnScreenshot rule, including those that do not upload the
                        // image, after any file for it has been written.
                        FireActions(ruleID);
                    }
                }

                // The logout and sync actions are only checked in this branch, that is, for
                // intents that are not notification links.
                String action = intent.getAction();
                Log.i("RIDL-UI", "action " + action);
                if (action != null && action.equals("RIDL.LOGOUT") == true)
                {
                    Log.i("RIDL-UI", "logout button pressed");
                    // Same notify actions as the options menu items, so the intents and the menu
                    // behave alike.
                    mSocketObj.SendNotify(cSocketThread.eNotifyCoreAction.eNotifyCoreAction_FlushAndReRegister);
                }
                else if (action != null && action.equals("RIDL.SYNCRULES") == true)
                {
                    Log.i("RIDL-UI", "sync button pressed");
                    mSocketObj.SendNotify(cSocketThread.eNotifyCoreAction.eNotifyCoreAction_FlushRules);
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Closes the socket object before interrupting its thread. The upload thread is only
        // interrupted, so both run methods must stop when interrupted for the threads to end.
        if (mSocketThread != null)
        {
            mSocketObj.Close();
            mSocketThread.interrupt();
        }

        if (mAccumUploadThread != null)
        {
            mAccumUploadThread.interrupt();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.i("RIDL-UI", "menu creation");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.menu_items, menu);

        // The items are kept so InternalSetRIDLStatus can toggle them; a status arriving before
        // this runs finds null and leaves the menu alone.
        mLogout = menu.findItem(R.id.logout);
        mSyncRules = menu.findItem(R.id.syncrules);

        if (mLogout == null || mSyncRules == null)
        {
            Log.i("RIDL-UI", "null menu items");
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean GoBack()
    {
        // Steps one screen up and returns true, or returns false when the rules list, status or
        // login screen is showing. dispatchKeyEvent then sends the task to the back instead of
        // closing it.
        boolean bRtn = false;

        if (mUIState == eUIState.eUIState_Logs)
        {
            ProcessRules(null);
            bRtn = true;
        }
        else if (mUIState == eUIState.eUIState_Submenu)
        {
            // Example: submenu "A/B" returns to "A", and "A", having no slash, returns to the root
            // list.
            int pos = mCurrentSubmenu.lastIndexOf("/");
            if (pos == -1)
            {
                ProcessRules(null);
            }
            else
            {
                mCurrentSubmenu = mCurrentSubmenu.substring(0, pos);
                ProcessRules(mCurrentSubmenu);
            }
            bRtn = true;
        }
        else if (mUIState == eUIState.eUIState_EventDetail)
        {
            ShowLogs();
            bRtn = true;
        }
        else if (mUIState == eUIState.eUIState_TextEntry)
        {
            // Leaving a message or form entry goes through OnCancelClicked, so the entry's shown
            // flag is reset and the next press opens it again.
            OnCancelClicked();
            bRtn = true;
        }

        return bRtn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bRtn;

        // The action bar's up arrow acts like Back; the item is consumed even when GoBack finds
        // nothing to do.
        if (item.getItemId() == android.R.id.home)
        {
            bRtn = true;
            GoBack();
        }
        else
        {
            // The logout item flushes and re-registers and the sync item flushes rules. Both then
            // fall through to the default menu handling.
            if (item.getItemId() == R.id.logout)
            {
                Log.i("RIDL-UI", "logout clicked");
                mSocketObj.SendNotify(cSocketThread.eNotifyCoreAction.eNotifyCoreAction_FlushAndReRegister);
            }
            else if (item.getItemId() == R.id.syncrules)
            {
                Log.i("RIDL-UI", "sync clicked");
                mSocketObj.SendNotify(cSocketThread.eNotifyCoreAction.eNotifyCoreAction_FlushRules);
            }

            bRtn = super.onOptionsItemSelected(item);
        }

        return bRtn;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean bRtn = true;

        // Only the key-up of Back is handled, and it is consumed; the key-down and every other key
        // go to the default handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            if (GoBack() == false)
            {
                moveTaskToBack(true);
            }

            Log.i("RIDL-UI", "back pressed");
        }
        else
        {
            bRtn =  super.dispatchKeyEvent(event);
        }

        return bRtn;
    }

//////////////////////////////////////////////////////////////////////////////

//////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////
//
// Accum management
//
////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    protected ImageView mLogSessionButton;
    /**
     * Session clock text; the mTicker runnable updates it every second while the session is
     * running.
     */
    protected ProgressBar mProgressBar;
    protected TextView mClock;
    /**
     * Looked up in SetStoragePath, which must succeed before UpdateProgressBar writes into these
     * views.
     */
    protected TextView mStorageUsedText;
    protected TextView mStorageAvailableText;
    /**
     * Progress drawables swapped by UpdateProgressBar at 70 percent use; both are loaded in
     * SetStoragePath.
     */
    protected Drawable mNormalBackground;
    protected Drawable mShortageBackground;
    protected LinearLayout mStorageView;
    protected LinearLayout mButtonBar;
    protected LinearLayout mProfilesHeader;
    /**
     * Folder whose file system UpdateProgressBar measures. It is set only when all storage views
     * were found.
     */
    protected String mStoragePath;

    public void SetDefaultStoragePaths()
    {
         // Adds the SelfHost folder and /storage/sdcard0 to sdcard9. Card folders that cannot be
         // made are dropped without an error by GetFreeStorage. This appends, so a second call
         // would repeat every entry.
         mFileStorePaths.add("/data/SelfHost/" + STORAGE_DIR_NAME);

        for (int i = 0; i < 10; i++)
        {
            mFileStorePaths.add("/storage/sdcard" + i + "/" + STORAGE_DIR_NAME);
        }
    }

    public boolean GetFreeStorage(ArrayList<String> filestorePaths)
    {
        // Picks the candidate folder with the most free space, makes it mFileStore and hands it to
        // the upload thread and the storage views, then makes sure a link to it exists. Returns
        // false only when no candidate reports free space; otherwise it returns true.
        boolean bRtn = true;

        // With null, mFileStore is cleared and all of mFileStorePaths is tried, so any folder,
        // even the current one, may be picked. With a list, as after a failed write, that list is
        // edited in place and the folder in use is skipped.
        if (filestorePaths == null)
        {
            mFileStore = "";
            filestorePaths = new ArrayList<String>(mFileStorePaths);
        }

        for (int i = 0; i < filestorePaths.size(); i++)
        {
            try
            {
                String filename = filestorePaths.get(i);
                File f = new File(filename);

                // might exist already, so don't care of return value
                if (f.mkdirs() || f.exists())
                {
                    ;
                }
                else
                {
                    // Card slots that don't exist are expected to fail, so only failures on other
                    // paths are logged as errors.
                    if (filename.contains("/storage/sdcard") == false)
                    {
                        Log.e("RIDL-UI", "Failed to create storage " + filename);
                    }

                    // don't use this entry anymore
                    filestorePaths.remove(i);
                    // Stepping back keeps the loop from skipping the entry that shifted into the
                    // removed slot.
                    i--;
                }
            }
            catch (Exception e)
            {
                Log.i("RIDL-UI", "could not get path exception " + e);
            }
        }

        // then try to find the storage with the largest available space
        String freeStore = "";
        boolean bFoundNewStorage = false;

        // Repeats only when the largest folder is the one already in use: that folder is removed
        // and the search runs again over the rest.
        while (bFoundNewStorage == false)
        {
            int storageID = -1;
            long freeSpaceOnNewStore = 0;

            for (int i = 0; i < filestorePaths.size(); i++)
            {
                String filename = filestorePaths.get(i);
                File f = new File(filename);

                // getFreeSpace gives 0 for a path that names no partition, and only a strictly
                // larger value wins, so a folder with 0 is never chosen. With 500 MB and 2 GB
                // free, the second is picked.
                long freeSpace = f.getFreeSpace();
                if (freeSpaceOnNewStore < freeSpace)
                {
                    storageID = i;
                    freeSpaceOnNewStore = freeSpace;
                }

                Log.i("RIDL-UI", "file: " + filename + " spc: " + freeSpace );
            }

            if (storageID == -1)
            {
                Log.e("RIDL-UI", "Error: Could not find free storage");
                return false;
            }

            freeStore = filestorePaths.get(storageID);
            // Adds the trailing slash that file names are appended after, and makes the comparison
            // with mFileStore line up.
            if (freeStore.lastIndexOf("/") != freeStore.length() - 1)
            {
                freeStore = freeStore + "/";
            }

            // Only reachable with a caller's list, since a null argument cleared mFileStore. For
            // example, after a failed write to the current folder, that folder is removed here if
            // it still looks largest, and the next largest is taken.
            if (freeStore.compareTo(mFileStore) == 0)
            {
                Log.e("RIDL-UI", "Error: Already set to this storage\n");
                // remove this entry and find the next largest available space
                filestorePaths.remove(storageID);
                continue;
            }

            bFoundNewStorage = true;
        }

        mFileStore = freeStore;
        mAccumUploadObj.SetFileStore(mFileStore);

        // Also restarts the storage bar refresh on the new folder's file system.
        SetStoragePath(mFileStore);

        // create symbolic link
        try
        {
            // A link already exists when any directory under the link folder resolves to the same
            // canonical path as the store; getCanonicalPath follows the links, so this finds links
            // with any name.
            File link = new File("/data/SelfHost/storage/");
            // If the link folder is missing, listFiles gives null, the loop throws, the outer
            // handler logs it, and a link is still attempted below.
            File[] paths = link.listFiles();
            String freeStoreCanon = new File(mFileStore).getCanonicalPath();

            for (File file : paths)
            {
                if (file.isDirectory() == true)
                {
                    try
                    {
                        String path = file.getCanonicalPath();
                        if (path.compareTo(freeStoreCanon) == 0)
                        {
                            Log.i("RIDL-UI", "found symbolic link " + path );
                            return bRtn;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.i("RIDL-UI", "could not get path for " + file.getName() + ": exception " + e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.i("RIDL-UI", "could not get path exception " + e);
        }

        // symlink not there
        DateFormat df = new SimpleDateFormat("MM-dd.HH.mm-ss-SSSSSS", Locale.US);
        String date = df.format(new Date());

        List<String> cmd = new ArrayList<String>();
        try
        {
            // Runs ln -s from the chosen folder to a stamped name under the link folder; a failure
            // is only logged and the method still returns true.
            cmd.add("ln");
            cmd.add("-s");
            cmd.add(freeStore);
            cmd.add("/data/SelfHost/storage/" + STORAGE_DIR_NAME + "-" + date);
            ProcessBuilder builder = new ProcessBuilder().command(cmd);
            // Merges stderr into stdout so one reader drains both. Reading to the end before
            // waitFor keeps the child from blocking on a full pipe.
            builder.redirectErrorStream(true);

            Process proc = builder.start();
            InputStream stdout = proc.getInputStream();
            InputStreamReader in = new InputStreamReader(stdout);
            BufferedReader read = new BufferedReader(in);

            String text;
            while ((text = read.readLine()) != null)
            {
                Log.i("RIDL-UI", "stdOut " + text);
            }

            int exitStatus = proc.waitFor();
            Log.i("RIDL-UI", "symbolic link created " + cmd + " exitValue = " + exitStatus);
        }
        catch (Exception e)
        {
            Log.i("RIDL-UI", "could not exec cmd " + cmd + ": exception " + e);
        }

        return bRtn;
    }

    public String GetVersion()
    {
        // Fixed version text; nothing here sends it.
        return "Java User Component 1.5 strings";
    }

    public void WatchLoc(long provider, long distance, long time, long ruleID)
    {
        // Posted through mHandler so the location listener is created on the handler's thread;
        // InternalWatchLoc decides whether to add, keep or remove the watcher.
        cDataWatchLoc data = new cDataWatchLoc();
        data.mParent = this;
        data.mProvider = provider;
        data.mDistance = distance;
        data.mTime = time;
        data.mRuleID = ruleID;

        Message msg = new Message();
        msg.what = eMsgType.eMsgType_WatchLoc.ordinal();
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void GetInfo()
    {
        // Asks for the login form; the handler calls InternalGetInfo with this activity.
        Message msg = new Message();
        msg.what = eMsgType.eMsgType_GetInfo.ordinal();
        msg.obj = this;
        mHandler.sendMessage(msg);
    }

    public void RegisterRule(long ruleID, long eventID, String rule, List<cSocketThread.cRuleHistory> history)
    {
        // The handler replies to the socket object with the registration status, so the caller
        // learns the result asynchronously rather than from this call.
        Message msg = new Message();
        msg.what = eMsgType.eMsgType_RegisterRule.ordinal();
        cDataRegisterRule data = new cDataRegisterRule();
        data.mParent = this;
        data.mRuleID = ruleID;
        data.mEventID = eventID;
        data.mRule = rule;
        data.mHistory = history;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void DeleteRule(long ruleID)
    {
        // Removal runs on the handler's thread like registration, so it cannot interleave with a
        // redraw of the rule list.
        Message msg = new Message();
        msg.what = eMsgType.eMsgType_DeleteRule.ordinal();
        cDataDeleteRule data = new cDataDeleteRule();
        data.mParent = this;
        data.mRuleID = ruleID;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void SetStatusText(String text)
    {
        // Empty text later switches to the rules list and any other text to the status screen; see
        // InternalSetStatusText.
        Message msg = new Message();
        msg.what = eMsgType.eMsgType_SetStatusText.ordinal();
        cDataSetStatusText data = new cDataSetStatusText();
        data.mParent = this;
        data.mText = text;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void SetRIDLStatus(long status)
    {
        // Example: core value 2 becomes 3, AuthSuccess; -1 becomes 0 and 11 becomes 12, and both
        // fail the range test and are logged.
        status += 1;
        if (status > eRIDLStatus.eRIDLStatus_Begin.ordinal() && status < eRIDLStatus.eRIDLStatus_End.ordinal())
        {
            Message msg = new Message();
            msg.what = eMsgType.eMsgType_SetRIDLStatus.ordinal();
            cDataSetRIDLStatus data = new cDataSetRIDLStatus();
            data.mParent = this;
            data.mStatus = eRIDLStatus.values()[(int)status];
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
        else
        {
            Log.e("RIDL-UI", "Bad RIDL status");
        }
    }

    public void SetC2SStatus(long status)
    {
        // Example: core value 5 becomes 6, AllUploadsComplete; 8 becomes End and is rejected.
        status += 1;
        if (status > eC2SStatus.eC2SStatus_Begin.ordinal() && status < eC2SStatus.eC2SStatus_End.ordinal())
        {
            Message msg = new Message();
            msg.what = eMsgType.eMsgType_SetC2SStatus.ordinal();
            cDataSetC2SStatus data = new cDataSetC2SStatus();
            data.mParent = this;
            data.mStatus = eC2SStatus.values()[(int)status];
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
        else
        {
            Log.e("RIDL-UI", "Bad C2S status");
        }
    }

    public void UploadNotify(long compType, long ruleID, String eventID, String name)
    {
        // compType is a component number, and name may carry a directory; InternalUploadNotify
        // maps the number to a label and keeps only the last path part.
        Message msg = new Message();
        msg.what = eMsgType.eMsgType_UploadNotify.ordinal();
        cDataUploadNotify data = new cDataUploadNotify();
        data.mParent = this;
        data.mType = compType;
        data.mRuleID = ruleID;
        data.mEventID = eventID;
        data.mFilename = name;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void UpdateDownloadStatus(long type, long complete)
    {
        // Posted so the progress notification is built on the handler's thread.
        Message msg = new Message();
        msg.what = eMsgType.eMsgType_UpdateDownloadStatus.ordinal();
        cDataDownloadStatus data = new cDataDownloadStatus();
        data.mParent = this;
        data.mType = type;
        data.mComplete = complete;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public void StoreRuleTracking(long ruleID, String name, String type)
    {
        // Runs on the caller's thread, unlike the posted methods, and a later call for the same
        // rule ID replaces the earlier name and type.
        cRuleTracking obj = new cRuleTracking();
        obj.mRuleName = name;
        obj.mRuleType = type;
        mRuleTracking.put(ruleID, obj);
    }

    protected void StatusScreen()
    {
        // Shows mStatusText centred on the splash background, with the button bar, profiles header
        // and storage bar hidden and the up arrow off.
        mUIState = eUIState.eUIState_Status;

        mButtonBar.setVisibility(View.GONE);
        mProfilesHeader.setVisibility(View.GONE);
        mStorageView.setVisibility(View.GONE);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        if (mbIsLogKit)
        {
            actionBar.setTitle("LOGKIT II");
        }
        else
        {
            actionBar.setTitle("RIDL App");
        }

        // Every screen starts by emptying the body, so old rows and listeners are dropped rather
        // than stacked.
        mBody.removeAllViews();
        mBody.setGravity(Gravity.CENTER);
        mViewport.setBackgroundResource(R.drawable.splashscreen);
        
        TextView help = new TextView(this);
        help.setText(mStatusText);
        help.setTextColor(Color.parseColor("white"));
        help.setTextSize(20);
        help.setWidth(LayoutParams.MATCH_PARENT);
        help.setGravity(Gravity.CENTER);
        // The text gets weight 8 and an empty view weight 1, so spare height is shared 8 to 1 and
        // the message sits above the lower edge.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(mBodyWidth, LayoutParams.WRAP_CONTENT, 8);
        help.setLayoutParams(tvParams);

        TextView dummy = new TextView(this);
        tvParams = new LinearLayout.LayoutParams(mBodyWidth, LayoutParams.WRAP_CONTENT, 1);
        dummy.setLayoutParams(tvParams);

        mBody.addView(help);
        mBody.addView(dummy);
    }

    protected void InternalGetInfo()
    {
        // Builds a two-row login form with a Login button that calls OnLoginClicked, then brings
        // the activity forward.
        mUIState = eUIState.eUIState_Login;

        mBody.removeAllViews();
        mBody.setGravity(Gravity.CENTER);
        mViewport.setBackgroundColor(Color.parseColor("#e5e5e5"));

        LinearLayout entryLayout = new LinearLayout(this);
        entryLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(mBodyWidth, LayoutParams.WRAP_CONTENT);
        entryLayout.setLayoutParams(llParams);

        TextView username = new TextView(this);
        username.setText("Username:");
        username.setTextColor(Color.parseColor("black"));
        username.setTextSize(15);
        username.setWidth(mBodyWidth/2);
        username.setGravity(Gravity.CENTER);
        entryLayout.addView(username);

        mUsernameField = new EditText(this);
        // Typed fields are read only when OnLoginClicked runs; nothing here checks them.
        mUsernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mUsernameField.setWidth(mBodyWidth/2);
        mUsernameField.setGravity(Gravity.CENTER);
        entryLayout.addView(mUsernameField);
        mBody.addView(entryLayout);

        entryLayout = new LinearLayout(this);
        entryLayout.setOrientation(LinearLayout.HORIZONTAL);
        entryLayout.setLayoutParams(llParams);

        TextView password = new TextView(this);
        password.setText("Password:");
        password.setTextColor(Color.parseColor("black"));
        password.setTextSize(15);
        password.setWidth(mBodyWidth/2);
        password.setGravity(Gravity.CENTER);
        entryLayout.addView(password);

        mPasswordField = new EditText(this);
        mPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mPasswordField.setWidth(mBodyWidth/2);
        mPasswordField.setGravity(Gravity.CENTER);
        entryLayout.addView(mPasswordField);
        mBody.addView(entryLayout);

        Button b = new Button(this);
        b.setText("Login");
        b.setGravity(Gravity.CENTER);
        b.setLayoutParams(new LinearLayout.LayoutParams(mBodyWidth/2, LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnLoginClicked();
            }
        });
        
        mBody.addView(b);

        // Starts this same activity with a launcher intent, so the login form is brought to the
        // front after onCreate had sent the task to the back.
        Intent intent = new Intent(cUserComponent.this, cUserComponent.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);

        Log.i("RIDL-UI", "Switched to login layout");
    }

    public void ProcessRules(String submenu)
    {
        // Redraws the rule screen for the root list (null or empty) or for one submenu path, from
        // the current mRuleMap. It also posts pending rule notifications and shows the session
        // buttons when a rule asks for them.
        int i, j;
        boolean bFound;

        if (submenu == null || submenu.length() == 0)
        {
            mCurrentSubmenu = "";
            mUIState = eUIState.eUIState_Rules;

            // The root list shows the profiles header and storage bar. The button bar stays hidden
            // until a ShowStartStopPause element is met below, which is why it is not set here.
            mProfilesHeader.setVisibility(View.VISIBLE);
            mStorageView.setVisibility(View.VISIBLE);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);

            if (mbIsLogKit)
            {
                actionBar.setTitle("LOGKIT II");
            }
            else
            {
                actionBar.setTitle("RIDL App");
            }
        }
        else
        {
            mCurrentSubmenu = submenu;
            mUIState = eUIState.eUIState_Submenu;

            // Submenus hide the bars, turn on the up arrow and use the submenu path as the title.
            mButtonBar.setVisibility(View.GONE);
            mProfilesHeader.setVisibility(View.GONE);
            mStorageView.setVisibility(View.GONE);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(mCurrentSubmenu);
        }

        mBody.removeAllViews();
        mBody.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mViewport.setBackgroundColor(Color.parseColor("#e5e5e5"));

        // TreeMap keys are the button or switch IDs, so entries come out sorted by ID and all
        // rules sharing one ID fall under one key.
        Map<String, Vector<cRuleMapEntry>> map = new TreeMap<String, Vector<cRuleMapEntry>>();

        for (i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_AddButton.getValue())
            {
                cUserConfig_AddButton data = (cUserConfig_AddButton)mRuleMap.get(i).mData;

                if (mCurrentSubmenu.length() > 0)
                {
                    // In submenu "Net" only IDs starting with "Net/" are kept, so "Net/Scan" stays
                    // and "Network" is skipped.
                    if (data.mButtonID.indexOf(mCurrentSubmenu + "/") != 0)
                    {
                        // skip this button
                        continue;
                    }
                }

                // Several rules with the same button ID become one list, which later turns into a
                // dropdown.
                if (map.containsKey(data.mButtonID))
                {
                    Vector<cRuleMapEntry> list = map.get(data.mButtonID);
                    list.add(mRuleMap.get(i));
                    map.put(data.mButtonID, list);
                }
                else
                {
                    Vector<cRuleMapEntry> list = new Vector<cRuleMapEntry>();
                    list.add(mRuleMap.get(i));
                    map.put(data.mButtonID, list);
                }
            }
            else if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
            {
                cUserConfig_AddSwitch data = (cUserConfig_AddSwitch)mRuleMap.get(i).mData;

                 if (mCurrentSubmenu.length() > 0)
                 {
                     if (data.mSwitchID.indexOf(mCurrentSubmenu + "/") != 0)
                     {
                         continue;
                     }
                 }

                if (map.containsKey(data.mSwitchID))
                {
                    Vector<cRuleMapEntry> list = map.get(data.mSwitchID);
                    list.add(mRuleMap.get(i));
                    map.put(data.mSwitchID, list);
                }
                else
                {
                    Vector<cRuleMapEntry> list = new Vector<cRuleMapEntry>();
                    list.add(mRuleMap.get(i));
                    map.put(data.mSwitchID, list);
                }
            }
            else if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_AddNotify.getValue())
            {
                cUserConfig_AddNotify data = (cUserConfig_AddNotify)mRuleMap.get(i).mData;
                // Posts the rule's notification only the first time any redraw meets it; the
                // notification ID is the rule ID, so a click fires this rule.
                if (data.mbNotifyShown == false)
                {
                    SendNotify(mRuleMap.get(i).mRuleID, data.mDescription);
                    data.mbNotifyShown = true;
                }
            }
            else if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_ShowStartStopPause.getValue())
            {
                // Shown only at the root; a submenu has already hidden the button bar above.
                if (mUIState == eUIState.eUIState_Rules)
                {
                    mButtonBar.setVisibility(View.VISIBLE);
                }
            }
        }

        // keep a list of the sub-menu names we have put buttons for
        List<String> submenus = new ArrayList<String>();
        // Keyed by the visible description, so the rows come out sorted by label; two entries with
        // the same description leave only the last.
        Map<String, View> uiMap = new TreeMap<String, View>();

        for (Map.Entry<String, Vector<cRuleMapEntry>> entry : map.entrySet())
        {
            String key = entry.getKey();
            Vector<cRuleMapEntry> value = entry.getValue();

            String description;

            if (mCurrentSubmenu.length() > 0)
            {
                // The key starts with the submenu path and a slash, so cutting that prefix leaves
                // the part below this submenu: "Net/WiFi/Scan" in "Net" gives "WiFi/Scan".
                description = key.substring(mCurrentSubmenu.length() + 1);
            }
            else
            {
                description = key;
            }

            if (description.indexOf("/") >= 0)
            {
                // A description that still has a slash belongs to a deeper submenu; "WiFi/Scan"
                // gives the row "WiFi", shown once however many keys share it.
                String submenu_piece = description.substring(0, description.indexOf("/"));

                bFound = false;

                for (i = 0; i < submenus.size(); i++)
                {
                    if (submenus.get(i).equals(submenu_piece))
                    {
                        // skip already visited submenu names
                        bFound = true;
                        break;
                    }
                }

                if (bFound == true)
                {
                    continue;
                }

                submenus.add(submenu_piece);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.submenu, null);
                TextView help = (TextView) v.findViewById(R.id.MenuID);
                help.setText(submenu_piece);

                // The tag is the full path of the deeper submenu, here "Net/WiFi", which the click
                // handler passes back to ProcessRules.
                String id = mCurrentSubmenu;
                if (mCurrentSubmenu.length() > 0)
                {
                    id += "/";
                }
                id += submenu_piece;
                help.setTag(id);

                // mark the submenu when one of its switches is on
                for (j = 0; j < mRuleMap.size() && mButtonState != eButtonState.eButtonState_Off; j++)
                {
                    // Prefix match on the full submenu path against every switch; the check is
                    // skipped while the session button is Off, so no submenu is marked then.
                    if (mRuleMap.get(j).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
                    {
                        cUserConfig_AddSwitch switchData = (cUserConfig_AddSwitch) mRuleMap.get(j).mData;
                        if (switchData.mSwitchID.indexOf(id) == 0 && switchData.mbDefaultValue == true)
                        {
                            View item = v.findViewById(R.id.Circle);
                            item.setBackgroundResource(R.layout.circle_blue);
                            break;
                        }
                    }
                }

                // A tap opens the submenu named by the row's tag.
                help.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Tag is the submenu text
                        String submenu = (String)v.getTag();
                        ProcessRules(submenu);
                    }
                });


                // A long press turns off every switch under this submenu without firing their
                // switch actions, then redraws the parent level.
                help.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        String id = (String)v.getTag();

                        for (int i = 0; i < mRuleMap.size(); i++)
                        {
                            if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
                            {
                                cUserConfig_AddSwitch data = (cUserConfig_AddSwitch)mRuleMap.get(i).mData;

                                // contains rather than a prefix test, so any switch whose ID has
                                // this path followed by a slash anywhere is turned off.
                                if (data.mSwitchID.contains(id + "/"))
                                {
                                    data.mbDefaultValue = false;
                                }
                            }
                        }

                        int pos = id.lastIndexOf("/");
                        if (pos == -1)
                        {
                            ProcessRules(null);
                        }
                        else
                        {
                            id = id.substring(0, pos);
                            ProcessRules(id);
                        }

                        return true;
                    }
                });

                mBody.addView(v);
                continue;
            }

            // The first entry's type decides the row kind; keys come only from buttons or
            // switches, so one of the two branches always applies.
            if (value.get(0).mElementType == eUserConfig.eUserConfig_AddButton.getValue())
            {
                cUserConfig_AddButton data = (cUserConfig_AddButton)value.get(0).mData;

                LayoutInflater buttonInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View buttonItem = buttonInflater.inflate(R.layout.button_item, null);
                TextView help = (TextView) buttonItem.findViewById(R.id.DescriptionText);
                help.setText(data.mDescription);

                Button b = (Button) buttonItem.findViewById(R.id.Press);
                b.setText(data.mDefaultValue);
                // One rule for this button ID: a plain button whose tag is the rule ID, firing
                // that rule directly.
                if (value.size() == 1)
                {
                    b.setTag(value.get(0).mRuleID);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // Tag is the Rule ID
                            Long ruleID = (Long) v.getTag();
                            OnRuleClicked(ruleID);
                        }
                    });
                }
                else
                {
                    // Several rules share this ID: the button opens a dialog listing each rule's
                    // mSelectValue, and the button shows mDefaultValue.
                    List<String> dropdownList = new ArrayList<String>();
                    boolean bDefaultExists = false;

                    for (i = 0; i < value.size(); i++)
                    {
                        data = (cUserConfig_AddButton)value.get(i).mData;
                        if (data.mSelectValue.equals(data.mDefaultValue))
                        {
                            bDefaultExists = true;
                        }

                        dropdownList.add(data.mSelectValue);
                    }

                    // Without an entry whose mSelectValue equals mDefaultValue the button is left
                    // out entirely, so the screen never shows a label that matches no rule.
                    if (bDefaultExists == false)
                    {
                        Log.i("RIDL-UI", "missing default value for button " + data.mDescription);
                        continue;
                    }

                    // Colours and sizes each row so the items read on the dialog's background.
                    ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, dropdownList)
                    {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                            View view = super.getView(position, convertView, parent);
                            ((TextView) view).setTextColor(Color.parseColor("black"));
                            ((TextView) view).setTextSize(15);
                            return view;
                        }
                    };

                    ListView alertList = new ListView(this);
                    alertList.setAdapter(adapter);
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(mBodyWidth / 2, LayoutParams.WRAP_CONTENT);
                    alertList.setLayoutParams(llParams);
                    alertList.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // The list view carries the cDropdownStorage tag, so the click needs
                            // no outer variables to find the dialog and button ID.
                            ListView owner = (ListView) view.getParent();
                            cDropdownStorage obj = (cDropdownStorage) owner.getTag();
                            obj.mDialog.dismiss();
                            String selectedValue = (String) owner.getItemAtPosition(position);
                            OnRuleSelected(obj.mButtonID, selectedValue);
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(data.mDescription);
                    builder.setView(alertList);
                    AlertDialog alert = builder.create();

                    cDropdownStorage obj = new cDropdownStorage();
                    obj.mDialog = alert;
                    obj.mButtonID = data.mButtonID;
                    alertList.setTag(obj);

                    // The dialog is kept on the button's tag and shown on each tap; it is rebuilt
                    // on every redraw.
                    b.setBackgroundResource(android.R.drawable.btn_dropdown);
                    b.setTag(alert);
                    b.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Log.i("RIDL-UI", "show popup");
                            AlertDialog alert1 = (AlertDialog) v.getTag();
                            alert1.show();
                        }
                    });
                }

                // Added by description rather than straight to the body, so buttons and switches
                // come after the submenu rows and in label order.
                uiMap.put(data.mDescription, buttonItem);
            }
            else if (value.get(0).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
            {
                cUserConfig_AddSwitch data = (cUserConfig_AddSwitch)value.get(0).mData;

                LayoutInflater switchInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View switchItem = switchInflater.inflate(R.layout.switch_item, null);
                TextView help = (TextView) switchItem.findViewById(R.id.DescriptionText);
                help.setText(data.mDescription);

                Switch toggle = (Switch) switchItem.findViewById(R.id.OnOff);
                toggle.setChecked(data.mbDefaultValue);
                // The tag is the full switch ID, the map key, which OnSwitchClicked matches
                // against switch conditions.
                toggle.setTag(key);

                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        String id = (String) buttonView.getTag();
                        OnSwitchClicked(id, isChecked);
                    }
                });

                uiMap.put(data.mDescription, switchItem);
            }
        }

        for (Map.Entry<String, View> entry : uiMap.entrySet())
        {
            // Submenu rows were added to the body during the loop, so these rows always follow
            // them.
            mBody.addView(entry.getValue());
        }

        Log.i("RIDL-UI", "Switched to rule layout");
    }


    protected void ShowTextEntry()
    {
        // Shows the shared text box filled in by FireActions, with Cancel and Submit buttons
        // beneath.
        mUIState = eUIState.eUIState_TextEntry;

        // Emptying the body also detaches the shared text box from any earlier screen, so adding
        // it again below is allowed.
        mBody.removeAllViews();
        mViewport.setBackgroundColor(Color.parseColor("#e5e5e5"));

        mButtonBar.setVisibility(View.GONE);
        mStorageView.setVisibility(View.GONE);
        mProfilesHeader.setVisibility(View.GONE);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        if (mbIsLogKit)
        {
            actionBar.setTitle("LOGKIT II");
        }
        else
        {
            actionBar.setTitle("RIDL App");
        }

        mTextEntryText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE |
                                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mTextEntryText.setWidth(mBodyWidth);
        mTextEntryText.setGravity(Gravity.TOP);
        mTextEntryText.setSelectAllOnFocus(true);

        // Weight 1 with MATCH_PARENT height lets the box take the space left above the button row.
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(mBodyWidth, LayoutParams.MATCH_PARENT, 1);
        mTextEntryText.setLayoutParams(llParams);
        mBody.addView(mTextEntryText);

        LinearLayout buttonGroup = new LinearLayout(this);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        buttonGroup.setGravity(Gravity.BOTTOM);
        buttonGroup.setLayoutParams(new LinearLayout.LayoutParams(mBodyWidth, LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setGravity(Gravity.CENTER);
        llParams = new LinearLayout.LayoutParams(mBodyWidth / 2, LayoutParams.WRAP_CONTENT);
        cancel.setLayoutParams(llParams);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnCancelClicked();
            }
        });
        buttonGroup.addView(cancel);

        Button submit = new Button(this);
        submit.setText("Submit");
        submit.setGravity(Gravity.CENTER);
        submit.setLayoutParams(llParams);
        submit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnSubmitClicked();
            }
        });
        buttonGroup.addView(submit);

        mBody.addView(buttonGroup);
    }

    protected void ShowFormEntry()
    {
        // Uses the TextEntry state, so Back and deleting the rule behave as for a message entry,
        // and Cancel and Submit work the same way.
        mUIState = eUIState.eUIState_TextEntry;

        mBody.removeAllViews();
        mViewport.setBackgroundColor(Color.parseColor("#e5e5e5"));

        mButtonBar.setVisibility(View.GONE);
        mStorageView.setVisibility(View.GONE);
        mProfilesHeader.setVisibility(View.GONE);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        if (mbIsLogKit)
        {
            actionBar.setTitle("LOGKIT II");
        }
        else
        {
            actionBar.setTitle("RIDL App");
        }

        cUserAction_SendFormField formList = null;
        for (int i = 0; i < mRuleMap.size(); i++)
        {
            // The form comes from the SendFormField element of mTextEntryRuleID, which FireActions
            // set just before calling here.
            if (mRuleMap.get(i).mRuleID == mTextEntryRuleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendFormField.getValue())
            {
                formList = (cUserAction_SendFormField)mRuleMap.get(i).mData;
                break;
            }
        }

        if (formList == null)
        {
            Log.i("RIDL-UI", "Cannot find matching form\n");
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < formList.mElements.size(); i++)
        {
            cFormElement element = formList.mElements.get(i);

            View item = null;

            switch (element.mType)
            {
                case eFormFieldType_SingleLineText:
                    item = layoutInflater.inflate(R.layout.form_single_line_text, null);
                    ((TextView) item.findViewById(R.id.title)).setText(element.mTitle);
                    ((EditText) item.findViewById(R.id.value)).setText(element.mValue);
                    break;
                case eFormFieldType_MultiLineText:
                    item = layoutInflater.inflate(R.layout.form_multi_line_text, null);
                    ((TextView) item.findViewById(R.id.title)).setText(element.mTitle);
                    ((EditText) item.findViewById(R.id.value)).setText(element.mValue);
                    break;
                case eFormFieldType_Dropdown:
                    item = layoutInflater.inflate(R.layout.form_dropdown, null);
                    ((TextView) item.findViewById(R.id.title)).setText(element.mTitle);

                    List<String> dropdownList = new ArrayList<String>();
                    String allValues = element.mValue;

                    // Splits the option list on commas with no escape handling: "Low,Mid,High"
                    // gives "Low" and "Mid" in the loop and "High" after it.
                    while (allValues.contains(","))
                    {
                        int listPos = allValues.indexOf(",");
                        String value = allValues.substring(0, listPos);
                        dropdownList.add(value);

                        allValues = allValues.substring(listPos + 1);
                    }

                    dropdownList.add(allValues);

                    Spinner spinner = (Spinner) item.findViewById(R.id.value);
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                                                                                   android.R.layout.simple_spinner_item,
                                                                                   dropdownList);

                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerAdapter);
                    break;
                // An unknown field type leaves the rows built so far and returns before the
                // buttons are added.
                default:
                    Log.i("RIDL-UI", "form type not found " + element.mType.ordinal());
                    return;
            }

            if (item != null)
            {
                mBody.addView(item);
            }
        }

        // The button row carries neither the title nor the value ID, so OnSubmitClicked reads only
        // the field rows.
        LinearLayout buttonGroup = new LinearLayout(this);
        buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
        buttonGroup.setGravity(Gravity.BOTTOM);
        buttonGroup.setLayoutParams(new LinearLayout.LayoutParams(mBodyWidth, LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(mBodyWidth / 2, LayoutParams.WRAP_CONTENT);
        cancel.setLayoutParams(llParams);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnCancelClicked();
            }
        });
        buttonGroup.addView(cancel);

        Button submit = new Button(this);
        submit.setText("Submit");
        submit.setGravity(Gravity.CENTER);
        submit.setLayoutParams(llParams);
        submit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnSubmitClicked();
            }
        });
        buttonGroup.addView(submit);

        mBody.addView(buttonGroup);
    }

    protected void ShowLogs()
    {
        // Shows mLogsList in a list view with the storage bar visible; a tap opens that entry's
        // details.
        mUIState = eUIState.eUIState_Logs;

        mButtonBar.setVisibility(View.GONE);
        mStorageView.setVisibility(View.VISIBLE);
        mProfilesHeader.setVisibility(View.GONE);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Logs");

        mBody.removeAllViews();
        mBody.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        ListView canvas = new ListView(this);
        // The same adapter is reused on every visit, so the list reflects later changes to
        // mLogsList.
        canvas.setAdapter(mAdapter);
        mBody.addView(canvas);

        canvas.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                ShowEventDetail(position);
            }
        });
    }

    /**
     * Wraps text to mBodyWidth by inserting line breaks, measured with the text view's paint.
     * Example: 25 characters of which 10 fit gives a 9-character line plus a newline, and the
     * remaining 16 characters are wrapped the same way.
     */
    protected String BreakLines(TextView tv, String text)
    {
        int oldlen, num, pos;
        String breaks = "";
        String line = "";

        oldlen = text.length();
        TextPaint textPaint = tv.getPaint();

        while (oldlen > 0)
        {
            // Counts how many characters from the start fit in mBodyWidth.
            num = textPaint.breakText(text, true, mBodyWidth, null);
            pos = text.indexOf("\n");

            // An existing newline inside the fitting part ends the line just after it, so original
            // breaks are kept.
            if (pos != -1 && pos < num)
            {
                // lookahead in case there is a newline in the current chunk of chars
                num = pos + 1;
            }

            // When more text follows and no newline ended the line, one character is held back and
            // a newline added; the held-back character starts the next line, so no text is lost.
            if (num != text.length() && (pos == -1 || pos >= num))
            {
                // there are more lines to process, so tack on new line so we don't split words
                num--;
                line = text.substring(0, num);
                line += "\n";
            }
            else
            {
                line = text.substring(0, num);
            }

            breaks += line;
            text = text.substring(num);
            oldlen = text.length();
        }

        return breaks;
    }

    protected void ShowEventDetail(int position)
    {
        // A negative position is ignored; otherwise the position indexes mLogsList directly, which
        // is the adapter's own list.
        if (position < 0)
        {
            return;
        }

        cLogItem item = mLogsList.get(position);

        mUIState = eUIState.eUIState_EventDetail;

        mButtonBar.setVisibility(View.GONE);
        mStorageView.setVisibility(View.GONE);
        mProfilesHeader.setVisibility(View.GONE);

        mBody.setVisibility(View.VISIBLE);
        mBody.removeAllViews();
        mBody.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Event detail");

        LayoutInflater detailsInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View details = detailsInflater.inflate(R.layout.log_details_view, null);

        TextView descPtr = (TextView) details.findViewById(R.id.desc);
        TextView eventIDPtr = (TextView) details.findViewById(R.id.eventID);
        TextView ruleIDPtr = (TextView) details.findViewById(R.id.ruleId);
        TextView ruleTypePtr = (TextView) details.findViewById(R.id.eventType);
        TextView timePtr = (TextView) details.findViewById(R.id.eventTime);

        TextView storedFileListPtr = (TextView) details.findViewById(R.id.StoredFileList);
        TextView uploadFileListPtr = (TextView) details.findViewById(R.id.UploadedFileList);

        cRuleTracking metaRule = mRuleTracking.get(item.mRuleID);
        // Name and type are shown only when both are known for the rule; otherwise both lines are
        // hidden.
        if (metaRule == null || metaRule.mRuleName == null || metaRule.mRuleName.length() == 0 ||
                                metaRule.mRuleType == null || metaRule.mRuleType.length() == 0)
        {
            descPtr.setVisibility(View.GONE);
            ruleTypePtr.setVisibility(View.GONE);
        }
        else
        {
            descPtr.setText(metaRule.mRuleName);
            ruleTypePtr.setText(metaRule.mRuleType);
        }

        eventIDPtr.setText("Event ID: " + item.mEventID);
        ruleIDPtr.setText("Rule ID: " + String.valueOf(item.mRuleID));
        timePtr.setText(item.mDate);

        // The stored list is shown only while files are pending; the uploaded list is always
        // filled, even when empty.
        if (item.mStoredFileList.length() > 0) // in progress
        {
            String breaks = BreakLines(storedFileListPtr, item.mStoredFileList);
            storedFileListPtr.setText(breaks);
        }
        else
        {
            storedFileListPtr.setVisibility(View.GONE);
        }
        String breaks = BreakLines(storedFileListPtr, item.mUploadFileList);
        uploadFileListPtr.setText(breaks);

        mBody.addView(details);
    }

//////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////
//
// Event management
//
////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    protected void OnLoginClicked()
    {
        // Hides the keyboard, shows the status screen, and sends the typed credentials to the
        // socket object; the core's reply arrives later as a status.
        if (mUsernameField == null || mPasswordField == null)
        {
            Log.e("RIDL-UI", "username and password fields not initiated");
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mPasswordField.getWindowToken(), 0);

        StatusScreen();
        String username = mUsernameField.getText().toString();
        String password = mPasswordField.getText().toString();

        mSocketObj.SendInfo(username, password);
    }

    /**
     * Records the switch's new state and fires every rule whose switch condition matches that
     * state, except rules tied to the session buttons, which FireButton handles.
     */
    protected void OnSwitchClicked(String switchID, boolean bIsChecked)
    {
        Log.i("RIDL-UI", "OnSwitchClicked " + switchID + " to " + bIsChecked);

        List<Long> rules = new ArrayList<Long>();
        List<Long> buttonRules = new ArrayList<Long>();

        for (int i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
            {
                cUserConfig_AddSwitch data = (cUserConfig_AddSwitch)mRuleMap.get(i).mData;
                // Every AddSwitch entry with this ID is updated, so rules sharing a switch see the
                // same state.
                if (data.mSwitchID.equals(switchID))
                {
                    // update the switch state
                    data.mbDefaultValue = bIsChecked;
                }
            }
            else if (mRuleMap.get(i).mElementType == eUserCondition.eUserCondition_SwitchEnabled.getValue() && bIsChecked == true)
            {
                cUserCondition_SwitchEnabled data = (cUserCondition_SwitchEnabled)mRuleMap.get(i).mData;
                if (data.mSwitchID.equals(switchID))
                {
                    rules.add(mRuleMap.get(i).mRuleID);
                }
            }
            else if (mRuleMap.get(i).mElementType == eUserCondition.eUserCondition_SwitchDisabled.getValue() && bIsChecked == false)
            {
                cUserCondition_SwitchDisabled data = (cUserCondition_SwitchDisabled)mRuleMap.get(i).mData;
                if (data.mSwitchID.equals(switchID))
                {
                    rules.add(mRuleMap.get(i).mRuleID);
                }
            }
            else if (mRuleMap.get(i).mElementType == eUserCondition.eUserCondition_OnStartButton.getValue() ||
                     mRuleMap.get(i).mElementType == eUserCondition.eUserCondition_OnStopButton.getValue() ||
                     mRuleMap.get(i).mElementType == eUserCondition.eUserCondition_OnPauseButton.getValue())
            {
                buttonRules.add(mRuleMap.get(i).mRuleID);
            }
        }

        // Rules with a start, stop or pause condition are removed here; FireButton fires them
        // later only if the switch state then allows it.
        rules.removeAll(buttonRules);

        for (int i = 0; i < rules.size(); i++)
        {
            Long ruleID = rules.get(i);
            FireActions(ruleID);
        }
    }

    protected void OnRuleClicked(long ruleID)
    {
        // Clears mCurrentSubmenu before firing, so a message or form screen and a later GoBack
        // start from the root list.
        Log.i("RIDL-UI", "OnRuleClicked " + ruleID);

        mCurrentSubmenu = "";
        FireActions(ruleID);
    }

    protected void OnRuleSelected(String buttonID, String item)
    {
        // Makes the chosen value the label of every entry with this button ID and fires the rule
        // whose mSelectValue matches it; with no match FireActions runs with -1.
        Log.i("RIDL-UI", "OnRuleSelected " + buttonID + " item " + item);

        long existingRule = -1;

        for (int i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_AddButton.getValue())
            {
                cUserConfig_AddButton data = (cUserConfig_AddButton)mRuleMap.get(i).mData;
                if (data.mButtonID.equals(buttonID))
                {
                    // update the default value
                    if (data.mSelectValue.equals(item))
                    {
                        existingRule = mRuleMap.get(i).mRuleID;
                    }

                    // Updated on every entry, so the next redraw shows the chosen label whichever
                    // rule's entry becomes the first in the group.
                    data.mDefaultValue = item;
                }
            }
        }

        mCurrentSubmenu = "";
        FireActions(existingRule);
    }

    protected void OnSubmitClicked()
    {
        // Writes the message text or the filled form to a file, reports it with the rule's event
        // ID and history, then fires the rule, which this time runs its actions because the shown
        // flag is set.
        String entered = "";
        cUserAction_SendMessage action = null;
        cUserAction_SendFormField formList = null;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        // A rule is expected to have a SendMessage or a SendFormField element; the first one found
        // decides which kind of data is gathered.
        for (int i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mRuleID == mTextEntryRuleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendMessage.getValue())
            {
                action = (cUserAction_SendMessage)mRuleMap.get(i).mData;
                break;
            }
            else if (mRuleMap.get(i).mRuleID == mTextEntryRuleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendFormField.getValue())
            {
                formList = (cUserAction_SendFormField) mRuleMap.get(i).mData;
                break;
            }
        }

        if (action != null)
        {
            entered = mTextEntryText.getText().toString();
        }
        else
        {
            if (formList == null)
            {
                Log.i("RIDL-UI", "Cannot find matching message\n");
                return;
            }

            // comma separated titles, a newline, then comma separated values; commas inside are escaped
            String titles = "";
            String values = "";

            View v;
            // Walks the body's rows; each form row has a title view and a value view, and the
            // button row has neither, so it adds nothing.
            for (int i = 0; i < mBody.getChildCount(); i++)
            {
                View item = mBody.getChildAt(i);
                v = item.findViewById(R.id.title);
                if (v instanceof TextView)
                {
                    if (i > 0)
                    {
                        titles += ",";
                    }
                    String title = ((TextView) v).getText().toString();
                    title = title.replace(",", "\\,");
                    titles += title;
                }

                v = item.findViewById(R.id.value);
                if (v instanceof EditText)
                {
                    if (i > 0)
                    {
                        values += ",";
                    }
                    String value = ((EditText) v).getText().toString();
                    value = value.replace(",", "\\,");
                    values += value;
                }
                else if (v instanceof Spinner)
                {
                    if (i > 0)
                    {
                        values += ",";
                    }
                    String value = ((String) ((Spinner) v).getSelectedItem());
                    value = value.replace(",", "\\,");
                    values += value;
                }
            }

            // Example: titles "Name" and "Size, mm" with values "x" and "3,4" give "Name,Size\,
            // mm", a newline, then "x,3\,4".
            entered = titles + "\n" +values;
        }

        Log.i("RIDL-UI", "submitted text " + entered);

        long eventID = GenerateEventID();
        List<cSocketThread.cRuleHistory> ruleHistory = new ArrayList<cSocketThread.cRuleHistory>();

        // Takes the rule's open event ID or stores the fresh one, so the file name, the report and
        // the FireActions call below share it.
        for (int i = 0; i < mPerRuleStorage.size(); i++)
        {
            if (mPerRuleStorage.get(i).mRuleID == mTextEntryRuleID)
            {
                cRuleStorage entry = mPerRuleStorage.get(i);
                if (entry.mEventID == 0)
                {
                    // new instance
                    entry.mEventID = eventID;
                    mPerRuleStorage.set(i, entry);
                }
                else
                {
                    eventID = entry.mEventID;
                }

                ruleHistory = entry.mHistory;
                break;
            }
        }

        String path = "UserMsg-";
        ArrayList<String> filestorePaths = new ArrayList<String>(mFileStorePaths);
        boolean bTryAgain = true;

        while (bTryAgain == true)
        {
            bTryAgain = false;
            // One file per event: mFileStore followed by UserMsg-<eventID>.txt; it is rebuilt on
            // each pass because a retry may move mFileStore.
            String filename = mFileStore + path + eventID + ".txt";
            try
            {
                PrintWriter writer = new PrintWriter(new FileWriter(filename));
                writer.print(entered);
                writer.close();
                // The report is sent only after the file is written and closed; a failure goes to
                // the retry below instead.
                mSocketObj.SendReport(mTextEntryRuleID, eventID, filename, ruleHistory);
            }
            catch (Exception e)
            {
                Log.e("RIDL-UI", "file IO exception" + e);
                if (GetFreeStorage(filestorePaths) == true)
                {
                    Log.i("RIDL-UI", "GetFreeStorage true. Try again" );
                    bTryAgain = true;
                }
            }
        }

        // With the shown flag still set this call clears it and runs the rule's actions; a
        // repeating rule then gets a new event ID next time.
        FireActions(mTextEntryRuleID);
    }

    protected void OnCancelClicked()
    {
        // Closes the entry without sending by clearing the rule's shown flags, so the next press
        // opens the entry again, then shows the root list.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        for (int i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mRuleID == mTextEntryRuleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendMessage.getValue())
            {
                cUserAction_SendMessage action = (cUserAction_SendMessage)mRuleMap.get(i).mData;
                action.mbTextShown = false;
            }

            if (mRuleMap.get(i).mRuleID == mTextEntryRuleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendFormField.getValue())
            {
                cUserAction_SendFormField formList = (cUserAction_SendFormField)mRuleMap.get(i).mData;
                formList.mbTextShown = false;
            }
        }

        ProcessRules(null);
    }

    protected void FireButton(int index)
    {
        // Fires every rule holding the element type given by index, which is the start, stop or
        // pause condition value. A rule tied to a switch fires only when that switch is in the
        // matching state; the root list is redrawn at the end.
        int i, j;
        List<Long> rules = new ArrayList<Long>();

        for (i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mElementType == index)
            {
                long ruleID = mRuleMap.get(i).mRuleID;

                boolean bHasSwitch = false;

                // Scans the same rule's elements for switch conditions and looks up the named
                // switch's current state.
                for (j = 0; j < mRuleMap.size(); j++)
                {
                    if (mRuleMap.get(j).mRuleID == ruleID && mRuleMap.get(j).mElementType == eUserCondition.eUserCondition_SwitchEnabled.getValue())
                    {
                        bHasSwitch = true;
                        cUserCondition_SwitchEnabled data = (cUserCondition_SwitchEnabled)mRuleMap.get(j).mData;
                        String switchID = data.mSwitchID;
                        for (int k = 0; k < mRuleMap.size(); k++)
                        {
                            if (mRuleMap.get(k).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
                            {
                                cUserConfig_AddSwitch switchData = (cUserConfig_AddSwitch)mRuleMap.get(k).mData;
                                if (switchData.mSwitchID.equals(switchID))
                                {
                                    if (switchData.mbDefaultValue == true)
                                    {
                                        rules.add(ruleID);
                                    }
                                    // Stops at the first switch with that ID; a condition naming
                                    // an unknown switch adds nothing but still marks the rule as
                                    // switch-bound, so it does not fire.
                                    break;
                                }
                            }
                        }
                    }

                    if (mRuleMap.get(j).mRuleID == ruleID && mRuleMap.get(j).mElementType == eUserCondition.eUserCondition_SwitchDisabled.getValue())
                    {
                        bHasSwitch = true;
                        cUserCondition_SwitchDisabled data = (cUserCondition_SwitchDisabled)mRuleMap.get(j).mData;
                        String switchID = data.mSwitchID;
                        for (int k = 0; k < mRuleMap.size(); k++)
                        {
                            if (mRuleMap.get(k).mElementType == eUserConfig.eUserConfig_AddSwitch.getValue())
                            {
                                cUserConfig_AddSwitch switchData = (cUserConfig_AddSwitch)mRuleMap.get(k).mData;
                                if (switchData.mSwitchID.equals(switchID))
                                {
                                    if (switchData.mbDefaultValue == false)
                                    {
                                        rules.add(ruleID);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // A rule with no switch condition fires on every press of its button.
                if (bHasSwitch == false)
                {
                    rules.add(ruleID);
                }
            }
        }

        for (i = 0; i < rules.size(); i++)
        {
            long ruleID = rules.get(i);
            FireActions(ruleID);
        }

        // Redraws the root list, since FireActions may have deleted rules or changed their state.
        ProcessRules(null);
    }

    protected void OnStartButton()
    {
        // Moves to the Pause state, starts the clock from zero, and fires the rules with an
        // OnStartButton condition.
        mLogSessionButton.setImageResource(R.drawable.pausebutton);
        mButtonState = eButtonState.eButtonState_Pause;

        TextView text = (TextView) findViewById(R.id.LogCollectionText);
        if (text != null)
        {
            text.setText("Automated Log Collection - ON\nPress and hold to turn off.");
        }

        StartTimer();

        mClock.setTextColor(Color.parseColor("black"));
        FireButton(eUserCondition.eUserCondition_OnStartButton.getValue());
    }

    protected void OnStopButton()
    {
        // Moves to the Off state, stops and zeroes the clock in grey, and fires the OnStopButton
        // rules; an Off state also leaves submenus unmarked.
        mLogSessionButton.setImageResource(R.drawable.off);
        mButtonState = eButtonState.eButtonState_Off;

        TextView text = (TextView) findViewById(R.id.LogCollectionText);
        if (text != null)
        {
            text.setText("Automated Log Collection - OFF\nPress and hold to turn on.");
        }

        StopTimer();

        mClock.setText("00:00:00");
        mClock.setTextColor(Color.parseColor("grey"));

        FireButton(eUserCondition.eUserCondition_OnStopButton.getValue());
    }

    protected void OnPauseButton()
    {
        // Back to the Start state with the play icon and the clock stopped where it was, then
        // fires the OnPauseButton rules.
        mLogSessionButton.setImageResource(R.drawable.playbutton);
        mButtonState = eButtonState.eButtonState_Start;

        TextView text = (TextView) findViewById(R.id.LogCollectionText);
        if (text != null)
        {
            text.setText("Automated Log Collection - AUTO\nPress and hold to turn off.");
        }

        StopTimer();

        mClock.setTextColor(Color.parseColor("black"));
        FireButton(eUserCondition.eUserCondition_OnPauseButton.getValue());
    }

    public class cLocRule
    {
        /**
         * Watches location for one rule and reports a fix to the socket object only when it has
         * moved far enough from the last kept fix, allowing for both fixes' accuracy.
         */
        private LocationListener mLocListener = null;
        private LocationManager mLocManager = null;
        private long mRuleID = 0;
        private Location mLastLoc;
        private boolean mbFirstLocRcvd = false;
        private long mDistance = 0;

        public cLocRule(long provider, long distance, long time, long ruleID)
        {
            mbFirstLocRcvd = false;
            mRuleID = ruleID;
            mDistance = distance;
            // The provider bits select which updates are asked for below; time and distance go to
            // the location manager as its own minimum interval and distance.
            mLocManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            mLocListener = new LocationListener()
            {
                public void onLocationChanged(Location loc)
                {
                    Log.i("RIDL-UI", "location changed");

                    if (mbFirstLocRcvd == false)
                    {
                        // first location is only kept as reference, not reported
                        mbFirstLocRcvd = true;
                        mLastLoc = loc;
                    }
                    else
                    {
                        float distance = mLastLoc.distanceTo(loc);
                        float accuracy = loc.getAccuracy();
                        float oldAccuracy = mLastLoc.getAccuracy();
                        // The larger accuracy radius is added to the minimum distance: with a
                        // minimum of 50 m and accuracies of 10 m and 25 m, only a move of 75 m or
                        // more is reported.
                        float cumulativeError = accuracy > oldAccuracy ? accuracy : oldAccuracy;

                        if (distance < (mDistance + cumulativeError))
                        {
                            // ignore moves less than min distance
                            Log.i("RIDL-UI", "ignoring location " + distance + " " + accuracy + " " + oldAccuracy + " " + mDistance + " " + mLastLoc.getLatitude() + " " + mLastLoc.getLongitude() + " " + loc.getLatitude() + " " + loc.getLongitude());

                            // A move that is too short still replaces the reference when the new
                            // fix is at least as precise as the old one.
                            if (accuracy <= oldAccuracy)
                            {
                                // lower accuracy is favored
                                mLastLoc = loc;
                            }
                        }
                        else
                        {
                            // The reported fix becomes the new reference, so distances are always
                            // measured from the last reported or refined fix.
                            mSocketObj.LocChanged(loc, mRuleID);
                            mLastLoc = loc;
                        }
                    }
                }

                public void onProviderDisabled(String provider)
                {
                    Log.i("RIDL-UI", "provider disabled " + provider);
                }

                public void onProviderEnabled(String provider)
                {
                    Log.i("RIDL-UI", "provider enabled " + provider);
                }

                public void onStatusChanged(String provider, int status, Bundle extras)
                {
                    Log.i("RIDL-UI", "onStatusChanged " + provider + " status " + status);
                }
            };

            // Bit 1 asks for network updates and bit 2 for GPS, so 3 registers the same listener
            // with both.
            if ((provider & 0x01) == 1)
            {
                mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time, distance, mLocListener);
                Log.i("RIDL-UI", "Added Network location listener");
            }

            if ((provider & 0x02) == 2)
            {
                mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, distance, mLocListener);
                Log.i("RIDL-UI", "Added GPS location listener");
            }
        }

        public void Unregister()
        {
            // Removes the listener from every provider it was registered with; the object is not
            // usable afterwards.
            mLocManager.removeUpdates(mLocListener);
            mLocListener = null;
            Log.i("RIDL-UI", "Removed location listener");
        }
    }

    protected void SendNotify(long eventID, String message)
    {
        Intent notificationIntent = new Intent(this, cUserComponent.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The link is what onNewIntent parses, and since the data is part of intent matching, each
        // ID keeps its own pending intent despite the shared request code.
        notificationIntent.setData(Uri.parse("ridl://clicknotify/" + eventID));
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle("RIDL");
        builder.setContentText(message);
        builder.setContentIntent(intent);

        Notification notification = builder.getNotification();
        // The notification disappears when clicked, so each click fires the rule once per posting.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // safety to make sure notification is fired by cancelling same event ID first
        notificationManager.cancel((int) eventID);
        // The notification ID is the same value cut to int, so posting again for one ID replaces
        // the earlier one.
        notificationManager.notify((int) eventID, notification);
    }

//////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////
//
// Rule management
//
////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    protected void InternalDeleteRule(long ruleID)
    {
        // Removes all of the rule's elements and storage, clears its notification, and redraws if
        // the user is looking at something that showed the rule.
        int i;
        for (i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mRuleID == ruleID)
            {
                mRuleMap.remove(i);
                // Steps back after a removal so the entry shifted into this slot is checked too.
                i--;
            }
        }

        for (i = 0; i < mPerRuleStorage.size(); i++)
        {
            if (mPerRuleStorage.get(i).mRuleID == ruleID)
            {
                mPerRuleStorage.remove(i);
                i--;
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // just safety in case the notification was generated from this rule
        notificationManager.cancel((int)ruleID);

        // A rules or submenu screen always redraws at the root; an entry screen returns to the
        // list only when its own rule was deleted.
        if (mUIState == eUIState.eUIState_Rules || mUIState == eUIState.eUIState_Submenu)
        {
            ProcessRules(null);
        }
        else if (mUIState == eUIState.eUIState_TextEntry)
        {
            if (mTextEntryRuleID == ruleID)
            {
                ProcessRules(null);
            }
        }
    }

    protected void FireActions(long ruleID)
    {
        // Runs one rule. If it has a message or form element the first call only opens the entry
        // screen; otherwise, or on the call after Submit, it sends sub-rules and cancels, then
        // keeps the rule if it repeats or deletes it, and redraws the root list.
        Log.i("RIDL-UI", "FireActions " + ruleID);

        boolean bInitTextEntry = true;

        for (int i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mRuleID == ruleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendMessage.getValue())
            {
                cUserAction_SendMessage action = (cUserAction_SendMessage)mRuleMap.get(i).mData;
                // The shown flag alternates: false opens the entry and returns so no action runs
                // yet, true is cleared and the actions below run.
                bInitTextEntry = action.mbTextShown ? false : true;

                if (bInitTextEntry)
                {
                    mTextEntryRuleID = ruleID;
                    mTextEntryText.setText(action.mDefaultText);
                    ShowTextEntry();
                    action.mbTextShown = true;
                    return;
                }
                else
                {
                    action.mbTextShown = false;
                }
            }

            if (mRuleMap.get(i).mRuleID == ruleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendFormField.getValue())
            {
                cUserAction_SendFormField action = (cUserAction_SendFormField)mRuleMap.get(i).mData;
                bInitTextEntry = action.mbTextShown ? false : true;

                if (bInitTextEntry)
                {
                    mTextEntryRuleID = ruleID;
                    ShowFormEntry();
                    action.mbTextShown = true;
                    return;
                }
                else
                {
                    action.mbTextShown = false;
                }
            }
        }

        // Takes the rule's open event ID, or stores this new one, so every action of this firing
        // shares one event ID.
        long eventID = GenerateEventID();
        List<cSocketThread.cRuleHistory> ruleHistory = new ArrayList<cSocketThread.cRuleHistory>();

        for (int i = 0; i < mPerRuleStorage.size(); i++)
        {
            if (mPerRuleStorage.get(i).mRuleID == ruleID)
            {
                cRuleStorage entry = mPerRuleStorage.get(i);
                if (entry.mEventID == 0)
                {
                    // new instance
                    entry.mEventID = eventID;
                    mPerRuleStorage.set(i, entry);
                }
                else
                {
                    eventID = entry.mEventID;
                }

                ruleHistory = entry.mHistory;
                break;
            }
        }

        // A rule is deleted after firing unless it has a Repeat element with a count above 0.
        boolean bDeleted = true;

        for (int i = 0; i < mRuleMap.size(); i++)
        {
            if (mRuleMap.get(i).mRuleID == ruleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_SendRule.getValue())
            {
                cUserAction_SendRule data = (cUserAction_SendRule)mRuleMap.get(i).mData;
                // Sub-rules are sent with this firing's event ID and the rule's history, so the
                // core can link them to this event.
                mSocketObj.SendRule(eventID, data.mRule, ruleHistory);
            }

            if (mRuleMap.get(i).mRuleID == ruleID && mRuleMap.get(i).mElementType == eUserAction.eUserAction_CancelRule.getValue())
            {
                cUserAction_CancelRule data = (cUserAction_CancelRule)mRuleMap.get(i).mData;
                mSocketObj.CancelRule(data.mType, data.mRuleID);
            }

            // Example: a count of 2 fires and keeps the rule at 1, fires again at 0, and is
            // deleted on the third firing.
            if (mRuleMap.get(i).mRuleID == ruleID && mRuleMap.get(i).mElementType == eUserConfig.eUserConfig_Repeat.getValue())
            {
                cUserConfig_Repeat data = (cUserConfig_Repeat)mRuleMap.get(i).mData;
                if (data.mRepeat > 0)
                {
                    bDeleted = false;
                    if (data.mRepeat != 0xffffffffL)
                    {
                        data.mRepeat--;
                    }
                }
            }
        }

        if (bDeleted == false)
        {
            // reset the event id so the next repeat gets a new one
            for (int i = 0; i < mPerRuleStorage.size(); i++)
            {
                if (mPerRuleStorage.get(i).mRuleID == ruleID)
                {
                    cRuleStorage entry = mPerRuleStorage.get(i);
                    entry.mEventID = 0;
                    mPerRuleStorage.set(i, entry);
                    break;
                }
            }
        }
        else
        {
            InternalDeleteRule(ruleID);
        }

        // Redraws the root list even after a deletion, so a submenu the user was in is left.
        ProcessRules(null);
    }

    protected void InternalSetStatusText(String text)
    {
        // Empty text means the core is ready and shows the rules list; any other text shows the
        // status screen with that message.
        mStatusText = text;

        if (mStatusText.length() == 0)
        {
            ProcessRules(null);
        }
        else
        {
            StatusScreen();
        }
    }

    protected void InternalSetRIDLStatus(eRIDLStatus status)
    {
        String text = "";

        // Every status call first marks the account as not syncable for the contacts authority,
        // before the switch handles the status.
        AccountManager am = AccountManager.get(this);
        Account account = new Account("RIDL", "com.qualcomm.RIDL");
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);

        switch (status)
        {
            case eRIDLStatus_Init:
                text = "Init";
                mStatusText = "Connecting to core";
                mbAuthenticated = false;
                StatusScreen();
                break;
            case eRIDLStatus_Auth:
                text = "Auth";
                // Removes the account and hides the logout and sync items while the core asks for
                // authentication.
                am.removeAccount(account, null, null);

                if (mLogout != null && mSyncRules != null)
                {
                    Log.i("RIDL-UI", "remove menu buttons");
                    mLogout.setVisible(false);
                    mSyncRules.setVisible(false);
                }

                break;
            case eRIDLStatus_AuthSuccess:
                text = "Auth Success";
                // Marks the session authenticated and shows the rules list. Outside LogKit mode it
                // also adds the account and shows the logout and sync items.
                mbAuthenticated = true;

                if (mbIsLogKit == false)
                {
                    if (am.addAccountExplicitly(account, null, null))
                    {
                        Log.i("RIDL-UI", "Account addded\n");
                    }
                    else
                    {
                        Log.i("RIDL-UI", "Account add failure\n");
                    }

                    // Authentication success - bring up menu
                    if (mLogout != null && mSyncRules != null)
                    {
                        Log.i("RIDL-UI", "Showing menu buttons\n");
                        mLogout.setVisible(true);
                        mSyncRules.setVisible(true);
                    }
                }

                ProcessRules(null);
                break;
            case eRIDLStatus_RegisterRules:
                text = "Registering Rules";
                break;
            case eRIDLStatus_CancelRules:
                text = "Canceling Rules";
                break;
            case eRIDLStatus_Running:
                text = "Running";
                break;
            case eRIDLStatus_Uploading:
                text = "Uploading";
                break;
            case eRIDLStatus_ResetFatal:
                // Only the message is set here; the reset block below shows the status screen and
                // clears the rule state.
                text = "Restart";
                mStatusText = "Reconnecting to core";
                break;
            case eRIDLStatus_ResetAuth:
                text = "Auth error";
                mStatusText = "ReAuthentication required";
                break;
            case eRIDLStatus_ResetRules:
                text = "Reset rules";
                mStatusText = "Updating rules from server";
                break;
            case eRIDLStatus_NoDeviceID:
                text = "Init";
                mStatusText = "Cannot get serial number\nPlease check device";
                // Like Auth, removes the account and hides the menu items, then shows the device
                // message on the status screen.
                am.removeAccount(account, null, null);

                if (mLogout != null && mSyncRules != null)
                {
                    Log.i("RIDL-UI", "remove menu buttons");
                    mLogout.setVisible(false);
                    mSyncRules.setVisible(false);
                }

                StatusScreen();
                break;
            default:
                Log.i("RIDL-UI", "invalid RIDL status " + status);
                return;
        }

        // The three reset statuses drop all rules, logs, per-rule storage, tracking and
        // notifications, so the core can register rules again from scratch.
        if (status == eRIDLStatus.eRIDLStatus_ResetFatal ||
                status == eRIDLStatus.eRIDLStatus_ResetAuth ||
                status == eRIDLStatus.eRIDLStatus_ResetRules)
        {
            StatusScreen();
            mRuleMap.clear();
            mLogsList.clear();
            mPerRuleStorage.clear();
            mAdapter.notifyDataSetChanged();
            mRuleTracking.clear();

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        // Reached for every handled status; invalid ones return early and keep the old text.
        mRIDLStatusText.setText(text);
    }

    protected void InternalSetC2SStatus(eC2SStatus status)
    {
        // Shows the C2S state as text; the upload-complete state also moves every log's pending
        // files into its uploaded list.
        String text = "";

        switch (status)
        {
            case eC2SStatus_Auth:
                text = "Auth";
                break;
            case eC2SStatus_Offline:
                text = "Offline";
                break;
            case eC2SStatus_Downloading:
                text = "Downloading";
                break;
            case eC2SStatus_Running:
                text = "Running";
                break;
            case eC2SStatus_Uploading:
                text = "Uploading";
                break;
            case eC2SStatus_AllUploadsComplete:
                text = "Uploads Complete";

                // move inprogress uploads to complete
                for (int i = 0; i < mLogsList.size(); i++)
                {
                    cLogItem item = mLogsList.get(i);
                    // Joins with a newline only when both lists are non-empty: "a.zip" uploaded
                    // plus "b.zip" pending gives "a.zip", a newline, then "b.zip".
                    if (item.mUploadFileList.length() > 0 &&
                            item.mStoredFileList.length() > 0)
                    {
                        item.mUploadFileList += "\n";
                    }

                    item.mUploadFileList += item.mStoredFileList;
                    item.mStoredFileList = "";

                    mLogsList.set(i, item);
                    mAdapter.notifyDataSetChanged();
                }

                break;
            case eC2SStatus_LogsAged:
                text = "Logs aged, no space";
                break;
            case eC2SStatus_LogAgingFailure:
                text = "Log aging failure";
                break;
            default:
                Log.i("RIDL-UI", "invalid C2S status " + status);
                return;
        }

        mC2SStatusText.setText(text);
    }

    protected void InternalUploadNotify(long type, long ruleID, String eventID, String name)
    {
        // Records an uploaded file against its event in the log list, creating the entry if the
        // event is new, then posts the upload notification.
        String compType = "";

        // Component numbers 0 to 4, 10 and 13 have labels; any other number is logged and the file
        // is not recorded.
        switch ((int) type)
        {
            case 0:
                compType = "DIAG";
                break;
            case 1:
                compType = "HLOS";
                break;
            case 2:
                compType = "QMI";
                break;
            case 3:
                compType = "USER";
                break;
            case 4:
                compType = "C2S";
                break;
            case 13:
                compType = "MainCore";
                break;
            case 10:
                compType = "ACCUM";
                break;
            default:
                Log.i("RIDL-UI", "unknown component type " + type);
                return;
        }

        // Keeps only the last path part: "/x/y/HLOS_1" becomes "HLOS_1"; a name ending in a slash
        // is kept whole.
        int posSlash = name.lastIndexOf("/");
        if (posSlash != -1 && posSlash + 1 < name.length())
        {
            name = name.substring(posSlash + 1);
        }

        // Shown name of the file: mFileStore, then event ID, rule ID and name joined by hyphens,
        // with .zip at the end.
        String filename = mFileStore + eventID + "-" + ruleID + "-" + name + ".zip";

        boolean bFound = false;
        for (int i = 0; i < mLogsList.size(); i++)
        {
            cLogItem item = mLogsList.get(i);
            if (eventID.equals(item.mEventID))
            {
                bFound = true;

                // Names containing SendRule are only used to create or find the entry; no file
                // name is added for them.
                if (name.contains("SendRule") == false)
                {
                    if (item.mStoredFileList.length() > 0)
                    {
                        item.mStoredFileList += "\n" + filename;
                    }
                    else
                    {
                        item.mStoredFileList = filename;
                    }

                    mLogsList.set(i, item);
                }

                break;
            }
        }

        if (bFound == false)
        {
            cLogItem item = new cLogItem();
            item.mComp = compType;
            item.mRuleID = ruleID;
            item.mEventID = eventID;

            if (name.contains("SendRule") == false)
            {
                item.mStoredFileList = filename;
            }

            DateFormat df = new SimpleDateFormat("dd MMMM, yyyy HH:mm:ss", Locale.US);
            item.mDate = df.format(new Date());

            // New events go to the top, so the list stays newest first.
            mLogsList.add(0, item);
        }

        mAdapter.notifyDataSetChanged();

        // ID 0 is reserved for this notice; clicking it opens the log list rather than firing a
        // rule.
        SendNotify(0, "New logs uploaded");
    }

    protected void InternalUpdateDownloadStatus(long type, long complete)
    {
        // Shows a progress notification per image type and removes it when the download reaches
        // 100 percent.
        Log.i("RIDL-UI", "UpdateDownloadStatus " + type + ", " + complete + "%");
        String message = "";

        // Types 0 to 3 have labels; others are logged and produce no notification.
        switch ((int)type)
        {
            case 0:
                message = "Firmware";
                break;
            case 1:
                message = "RIDL client";
                break;
            case 2:
                message = "MCFG HW";
                break;
            case 3:
                message = "MCFG SW";
                break;
            default:
                Log.i("RIDL-UI", "unknown image type " + type);
                return;
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (complete == 100)
        {
            // Type 0 uses ID -1 and type 3 uses -4, below every rule ID and the upload notice's 0,
            // so these never replace rule notifications.
            notificationManager.cancel(-1 - (int)type);
        }
        else
        {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(R.drawable.icon);
            builder.setContentTitle("RIDL");
            builder.setContentText(message + " downloading");
            builder.setProgress(100, (int) complete, false);

            Notification notification = builder.getNotification();
            // Auto-cancel is cleared so a tap does not remove the progress while the download is
            // running.
            notification.flags &= ~Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(-1 - (int) type, notification);
        }
    }

//
// return status to rule
//
    protected int IsValidRule(long ruleID, Vector<cRuleMapEntry> rule)
    {
        // Checks one rule's parsed elements: returns 22 when a single-use element appears twice,
        // or when a condition or action lacks the element it needs; otherwise returns 0. For
        // example, UploadScreenshot without OnScreenshot gives 22.
        int retVal = 0;
        int i, j;
        Set<Integer> lastSendMessage = new HashSet<Integer>();

        for (i = 0; i < rule.size(); i++)
        {
            Set<Integer> allowed = new HashSet<Integer>();
            Set<Integer> needed = new HashSet<Integer>();
            int type = rule.get(i).mElementType;

            // These element types may appear any number of times and need no partner.
            if (type == eUserConfig.eUserConfig_AddButton.getValue() ||
                type == eUserConfig.eUserConfig_AddSwitch.getValue() ||
                type == eUserAction.eUserAction_CancelRule.getValue() ||
                type == eUserAction.eUserAction_SendRule.getValue() ||
                type == eUserCondition.eUserCondition_OnScreenshot.getValue() ||
                type == eUserCondition.eUserCondition_OnStartButton.getValue() ||
                type == eUserCondition.eUserCondition_OnStopButton.getValue() ||
                type == eUserCondition.eUserCondition_OnPauseButton.getValue())
            {
                // these are valid in any context
            }
            else if (type == eUserConfig.eUserConfig_SetStoragePaths.getValue() ||
                    type == eUserConfig.eUserConfig_AddNotify.getValue() ||
                    type == eUserConfig.eUserConfig_Repeat.getValue() ||
                    type == eUserConfig.eUserConfig_ShowStartStopPause.getValue() ||
                    type == eUserAction.eUserAction_SendMessage.getValue() ||
                    type == eUserAction.eUserAction_SendFormField.getValue() ||
                    type == eUserConfig.eUserConfig_SetStorage.getValue())
            {
                // The second Repeat, SendMessage, SendFormField, AddNotify or ShowStartStopPause
                // element in one rule makes it invalid; storage elements never reach this list,
                // since registration applies and skips them.
                if (lastSendMessage.contains(type) == true)
                {
                    Log.e("RIDL-UI", "duplicate element found " + type);
                    retVal = 22;
                    break;
                }

                lastSendMessage.add(type);
            }
            else if (type == eUserCondition.eUserCondition_OnNotifyPressed.getValue())
            {
                // A notify condition needs an AddNotify element, a switch condition an AddSwitch,
                // a button condition an AddButton, and a screenshot upload an OnScreenshot
                // condition, in the same rule.
                needed.add(eUserConfig.eUserConfig_AddNotify.getValue());
            }
            else if (type == eUserCondition.eUserCondition_SwitchEnabled.getValue() ||
                    type == eUserCondition.eUserCondition_SwitchDisabled.getValue())
            {
                needed.add(eUserConfig.eUserConfig_AddSwitch.getValue());
            }
            else if (type == eUserCondition.eUserCondition_OnButtonPressed.getValue())
            {
                needed.add(eUserConfig.eUserConfig_AddButton.getValue());
            }
            else if (type == eUserAction.eUserAction_UploadScreenshot.getValue())
            {
                needed.add(eUserCondition.eUserCondition_OnScreenshot.getValue());
            }

            // Looks through the rule's other elements for the needed type; any one match is
            // enough.
            boolean bFound = false;
            for (j = 0; j < rule.size(); j++)
            {
                if (j != i)
                {
                    int otherType = rule.get(j).mElementType;

                    if (allowed.contains(otherType) == true)
                    {
                        Log.i("RIDL-UI", "Conflicting element found " + type + " " + otherType);
                        return 22;
                    }

                    if (needed.contains(otherType) == true)
                    {
                        bFound = true;
                    }
                }
            }

            if (needed.size() > 0 && bFound == false)
            {
                Log.i("RIDL-UI", "Required element not found for " + type);
                retVal = 22;
                break;
            }
        }

        return retVal;
    }

    protected int InternalRegisterRule(long ruleID, long eventID, String rule, List<cSocketThread.cRuleHistory> ruleHistory)
    {
        int j;

        // Parses the rule's JSON elements into entries, checks them with IsValidRule, and only
        // then adds them to mRuleMap and creates the rule's storage. Storage elements are applied
        // at once during parsing, even if a later element makes the rule fail.
        for (int i = 0; i < mPerRuleStorage.size(); i++)
        {
            if (mPerRuleStorage.get(i).mRuleID == ruleID)
            {
                Log.i("RIDL-UI", "duplicate rule registered " + ruleID);
                // A rule ID already in mPerRuleStorage returns 17 without parsing, so a rule must
                // be deleted before it is registered again.
                return 17;
            }
        }

        // The core sends the elements as a comma-separated list of objects; wrapping them builds
        // one JSON document with a RULE_ELEMENTS array.
        String completeRule = "{\"RULE_ELEMENTS\": [" + rule + "]}";

        try
        {
            Vector<cRuleMapEntry> newRules = new Vector<cRuleMapEntry>();

            JSONObject obj = new JSONObject(completeRule);
            JSONArray jsonDefs = obj.getJSONArray("RULE_ELEMENTS");

            for (int i = 0; i < jsonDefs.length(); i++)
            {
                cRuleMapEntry entry = new cRuleMapEntry();
                entry.mRuleID = ruleID;

                JSONObject elem = jsonDefs.getJSONObject(i);
                String name = elem.getString("ELEMENT_NAME");
                JSONObject data = elem.getJSONObject("ELEMENT_DATA");

                // Both names give the same element; all four text fields must be present or a
                // JSONException ends the registration with 22.
                if (name.equals("eUserConfig_AddButton") || name.equals("eUserConfig_AddButton_v1.3"))
                {
                    cUserConfig_AddButton config = new cUserConfig_AddButton();
                    config.mButtonID = data.getString("mButtonID");
                    config.mDescription = data.getString("mDescription");
                    config.mDefaultValue = data.getString("mDefaultValue");
                    config.mSelectValue = data.getString("mSelectValue");

                    entry.mElementType = eUserConfig.eUserConfig_AddButton.getValue();
                    entry.mData = config;
                }
                else if (name.equals("eUserConfig_AddNotify"))
                {
                    cUserConfig_AddNotify config = new cUserConfig_AddNotify();
                    config.mDescription = data.getString("mDescription");
                    config.mbNotifyShown = false;

                    entry.mElementType = eUserConfig.eUserConfig_AddNotify.getValue();
                    entry.mData = config;
                }
                else if (name.equals("eUserConfig_Repeat"))
                {
                    cUserConfig_Repeat config = new cUserConfig_Repeat();
                    config.mRepeat = data.getLong("mRepeat");

                    entry.mElementType = eUserConfig.eUserConfig_Repeat.getValue();
                    entry.mData = config;
                }
                else if (name.equals("eUserConfig_SetStorage"))
                {
                    String path = data.getString("mStorage");
                    path = path.trim();

                    // One trailing slash is dropped because GetFreeStorage adds its own, so
                    // "/sd/x/" is kept as "/sd/x".
                    if (path.endsWith("/"))
                    {
                        path = path.substring(0, path.length() - 1);
                    }

                    if (path.isEmpty() == false)
                    {
                        Log.i("RIDL-UI", "extract path " + path);
                        // Replaces all candidates with this one folder and switches storage now; a
                        // later failure of the rule does not undo it.
                        mFileStorePaths.clear();
                        mFileStorePaths.add(path);
                        GetFreeStorage(null);
                    }
                    else
                    {
                        Log.e("RIDL-UI", "error empty path");
                    }

                    // storage settings are applied directly and not kept as rule elements
                    continue;
                }
                else if (name.equals("eUserConfig_ShowStartStopPause"))
                {
                    entry.mElementType = eUserConfig.eUserConfig_ShowStartStopPause.getValue();
                }
                else if (name.equals("eUserConfig_AddSwitch"))
                {
                    cUserConfig_AddSwitch config = new cUserConfig_AddSwitch();
                    config.mSwitchID = data.getString("mSwitchID");
                    config.mDescription = data.getString("mDescription");
                    config.mbDefaultValue = data.getBoolean("mbDefaultValue");

                    entry.mElementType = eUserConfig.eUserConfig_AddSwitch.getValue();
                    entry.mData = config;
                }
                else if (name.equals("eUserConfig_SetStoragePaths"))
                {
                    String allPaths = data.getString("mStoragePaths");
                    allPaths = allPaths.trim();

                    if (allPaths.isEmpty() == true)
                    {
                        Log.e("RIDL-UI", "error empty path");
                    }
                    else
                    {
                        mFileStorePaths.clear();

                        // Splits on commas, trimming each part and dropping one trailing slash:
                        // "a/, b ,c" gives "a", "b" and "c", and a trailing comma adds no empty
                        // entry.
                        while (allPaths.length() > 0)
                        {
                            int pos = allPaths.indexOf(",");
                            String path;
                            if (pos == -1)
                            {
                                path = allPaths;
                            }
                            else
                            {
                                path = allPaths.substring(0, pos);
                                pos++;
                            }
                            path = path.trim();

                            if (path.endsWith("/"))
                            {
                                path = path.substring(0, path.length() - 1);
                            }

                            Log.i("RIDL-UI", "extract path " + path);
                            mFileStorePaths.add(path);
                            if (pos == -1)
                            {
                                break;
                            }
                            allPaths = allPaths.substring(pos, allPaths.length());
                        }

                        // Switches storage to the best of the new list at once, like SetStorage.
                        GetFreeStorage(null);
                    }

                    // storage settings are applied directly and not kept as rule elements
                    continue;
                }
                else if (name.equals("eUserCondition_OnButtonPressed"))
                {
                    entry.mElementType = eUserCondition.eUserCondition_OnButtonPressed.getValue();
                }
                else if (name.equals("eUserCondition_OnNotifyPressed"))
                {
                    entry.mElementType = eUserCondition.eUserCondition_OnNotifyPressed.getValue();
                }
                else if (name.equals("eUserCondition_OnScreenshot"))
                {
                    entry.mElementType = eUserCondition.eUserCondition_OnScreenshot.getValue();
                }
                else if (name.equals("eUserCondition_SwitchEnabled"))
                {
                    cUserCondition_SwitchEnabled condition = new cUserCondition_SwitchEnabled();
                    condition.mSwitchID = data.getString("mSwitchID");

                    entry.mElementType = eUserCondition.eUserCondition_SwitchEnabled.getValue();
                    entry.mData = condition;
                }
                else if (name.equals("eUserCondition_SwitchDisabled"))
                {
                    cUserCondition_SwitchDisabled condition = new cUserCondition_SwitchDisabled();
                    condition.mSwitchID = data.getString("mSwitchID");

                    entry.mElementType = eUserCondition.eUserCondition_SwitchDisabled.getValue();
                    entry.mData = condition;
                }
                else if (name.equals("eUserCondition_OnStartButton"))
                {
                    entry.mElementType = eUserCondition.eUserCondition_OnStartButton.getValue();
                }
                else if (name.equals("eUserCondition_OnPauseButton"))
                {
                    entry.mElementType = eUserCondition.eUserCondition_OnPauseButton.getValue();
                }
                else if (name.equals("eUserCondition_OnStopButton"))
                {
                    entry.mElementType = eUserCondition.eUserCondition_OnStopButton.getValue();
                }
                else if (name.equals("eUserAction_SendRule"))
                {
                    cUserAction_SendRule action = new cUserAction_SendRule();
                    // The element's data object is kept as JSON text and sent unchanged as a
                    // sub-rule when the rule fires.
                    action.mRule = data.toString();
                    Log.i("RIDL-UI", "SubRule " + action.mRule);

                    entry.mElementType = eUserAction.eUserAction_SendRule.getValue();
                    entry.mData = action;
                }
                else if (name.equals("eUserAction_CancelRule"))
                {
                    cUserAction_CancelRule action = new cUserAction_CancelRule();
                    action.mType = data.getLong("mType");
                    action.mRuleID = data.getLong("mRuleID");

                    entry.mElementType = eUserAction.eUserAction_CancelRule.getValue();
                    entry.mData = action;
                }
                else if (name.equals("eUserAction_SendMessage"))
                {
                    cUserAction_SendMessage action = new cUserAction_SendMessage();
                    action.mDefaultText = data.getString("mDefaultText");
                    action.mbTextShown = false;

                    entry.mElementType = eUserAction.eUserAction_SendMessage.getValue();
                    entry.mData = action;
                }
                else if (name.equals("eUserAction_UploadScreenshot"))
                {
                    entry.mElementType = eUserAction.eUserAction_UploadScreenshot.getValue();
                }
                else if (name.equals("eUserAction_SendFormField"))
                {
                    cUserAction_SendFormField formList = new cUserAction_SendFormField();

                    // Each form element needs mType, mTitle and mValue; an unknown mType ends the
                    // whole registration with 22.
                    JSONArray elementsList = data.getJSONArray("mElements");
                    for (j = 0; j < elementsList.length(); j++)
                    {
                        JSONObject object = elementsList.getJSONObject(j);
                        cFormElement element = new cFormElement();

                        String type = object.getString("mType");
                        if ("eFormFieldType_SingleLineText".equals(type))
                        {
                            element.mType = eFormFieldType.eFormFieldType_SingleLineText;
                        }
                        else if ("eFormFieldType_MultiLineText".equals(type))
                        {
                            element.mType = eFormFieldType.eFormFieldType_MultiLineText;
                        }
                        else if ("eFormFieldType_Dropdown".equals(type))
                        {
                            element.mType = eFormFieldType.eFormFieldType_Dropdown;
                        }
                        else
                        {
                            Log.i("RIDL-UI", "invalid eFormFieldType " + type);
                            return 22;
                        }

                        element.mTitle = object.getString("mTitle");
                        element.mValue = object.getString("mValue");
                        formList.mElements.add(element);
                    }

                    formList.mbTextShown = false;

                    entry.mElementType = eUserAction.eUserAction_SendFormField.getValue();
                    entry.mData = formList;
                }
                else
                {
                    Log.e("RIDL-UI", "Bad element name " + name);
                    return 22;
                }

                newRules.add(entry);
            }

            // Nothing is added to the rule map unless the whole rule passes, so a bad rule leaves
            // no partial entries behind.
            int ret = IsValidRule(ruleID, newRules);
            if (ret != 0)
            {
                Log.e("RIDL-UI", "IsValidRule error " + ruleID);
                return ret;
            }

            mRuleMap.addAll(newRules);

            // Appends a type-3 entry for this rule to the caller's history list, which is then
            // kept as the rule's history and sent with its reports.
            cSocketThread.cRuleHistory history = new cSocketThread.cRuleHistory();
            history.mType = 3;
            history.mRuleID = ruleID;
            ruleHistory.add(history);

            cRuleStorage newRule = new cRuleStorage();

            newRule.mRuleID = ruleID;
            // The event ID from the core starts the rule; 0 means the first firing creates one.
            newRule.mEventID = eventID;
            newRule.mHistory = ruleHistory;
            mPerRuleStorage.addElement(newRule);
        }
        catch (JSONException e)
        {
            Log.e("RIDL-UI", "JSON exception on rule " + ruleID + " = " + rule, e);
            return 22;
        }

        // Only the rules and submenu screens redraw; an open entry or log screen is left as it is.
        if (mUIState == eUIState.eUIState_Rules || mUIState == eUIState.eUIState_Submenu)
        {
            ProcessRules(null);
        }

        return 0;
    }

    protected static long GenerateEventID()
    {
        // current time in 100ns units since 1601, read back as a little endian long
        long retVal = 0;
        // A present-day clock gives a value of about 1.3e17, which toByteArray returns as eight
        // big-endian bytes including the sign bit.
        Date now = new Date();

        Long curtime = new Long(now.getTime());
        BigInteger cvttime = new BigInteger(curtime.toString());
        cvttime = cvttime.add(new BigInteger("11644473600000"));
        cvttime = cvttime.multiply(new BigInteger("10000"));

        byte[] bytes = cvttime.toByteArray();

        // More than eight bytes cannot fit a long, so every bit is set instead.
        if (bytes.length > 8)
        {
            retVal = 0xffffffffffffffffL;
        }
        else
        {
            ByteBuffer b1 = ByteBuffer.wrap(bytes);
            while (b1.limit() < 8)
            {
                b1.put((byte) 0);
            }

            b1.rewind();
            b1.order(ByteOrder.LITTLE_ENDIAN);
            // The big-endian bytes are read back in little-endian order, so the returned long is
            // the byte-reversed form of the time value.
            retVal = b1.getLong();
        }

        return retVal;
    }

    protected String FormatTimeCount(long count)
    {
        // Formats a millisecond count as HH:MM:SS with two digits each. Counts of 100 hours or
        // more show zeros. Example: 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, that is
        // "01:02:05".
        if (count >= 100*60*60*1000)
        {
            return "00:00:00";
        }

        long hours = count/(60 * 60 * 1000);
        // Prefixing a zero and keeping the last two characters pads single digits: 5 becomes "05",
        // 12 stays "12".
        String hrStr = "0" + hours;
        hrStr = hrStr.substring(hrStr.length()-2,hrStr.length());
        count -= hours * 60 * 60 * 1000;

        long minutes = count/(60 * 1000);
        count -= minutes * 60 * 1000;
        String minStr = "0" + minutes;
        minStr = minStr.substring(minStr.length()-2,minStr.length());

        long seconds = count/1000;
        count -= seconds * 1000;
        String secStr = "0" + seconds;
        secStr = secStr.substring(secStr.length()-2,secStr.length());

        return hrStr + ":" + minStr + ":" + secStr;
    }

    /**
     * Wall-clock start of the session; the ticker shows the time elapsed since it.
     */
    protected long mStartTime = 0;
    protected long mPauseTime = 0;
    protected Handler mTimerHandler = new Handler();

    /**
     * Updates the clock and schedules itself for the next whole second of uptime, so ticks stay
     * aligned rather than drifting by the run time.
     */
    protected Runnable mTicker = new Runnable()
    {
        @Override
        public void run()
        {
            final long curTime = System.currentTimeMillis();
            long timeSinceStart = curTime - mStartTime;
            String timeCount = FormatTimeCount(timeSinceStart);
            mClock.setText(timeCount);

            long now = SystemClock.uptimeMillis();
            // With uptime at 12,345 ms the next tick is set for 13,000 ms.
            long next = now + (1000 - now % 1000);

            mTimerHandler.postAtTime(mTicker, next);
        }
    };

    protected void StartTimer()
    {
        // Sets the start before running the ticker, so the first display is 00:00:00 and the chain
        // of ticks begins at once.
        mStartTime = System.currentTimeMillis();
        mTicker.run();
    }

    protected void StopTimer()
    {
        // Removing the pending callback ends the chain of ticks, since each tick only schedules
        // the next one.
        mStartTime = 0;
        mPauseTime = 0;
        mTimerHandler.removeCallbacks(mTicker);
    }

    protected Handler mStorageHandler = new Handler();
    /**
     * Refreshes the storage bar now and then every 5 seconds of uptime, for as long as
     * SetStoragePath leaves the chain running.
     */
    protected Runnable mUpdateProgressBar = new Runnable()
    {
        @Override
        public void run()
        {
            UpdateProgressBar();
            mStorageHandler.postAtTime(mUpdateProgressBar, SystemClock.uptimeMillis() + 5000);
        }
    };

    protected void UpdateProgressBar()
    {
        // Shows how full the storage file system is as a bar and two percentage labels; a path
        // that cannot be read leaves the display unchanged.
        int size;
        StatFs stat;

        try
        {
            stat = new StatFs(mStoragePath);
        }
        catch (Exception e)
        {
            Log.i("RIDL-UI", "Unable to stat path " + mStoragePath);
            return;
        }

        size = stat.getBlockCount();
        int consumed = size - stat.getAvailableBlocks();
        mProgressBar.setMax(size);
        mProgressBar.setProgress(consumed);

        // Integer percent of used blocks. At 45 percent the labels read "45% Used" and "55%
        // Available"; below 10 percent the used label is blank, and above 90 percent the available
        // label is blank.
        int usedStorage = (int)(((float)consumed / (float)size) * 100);
        if (usedStorage >= 10 && usedStorage < 30)
        {
            mStorageUsedText.setText("  " + usedStorage + "%");
        }
        else if (usedStorage >= 30)
        {
            mStorageUsedText.setText("  " + usedStorage + "% Used");
        }
        else
        {
            mStorageUsedText.setText("");
        }

        if (usedStorage > 70 && usedStorage <= 90)
        {
            mStorageAvailableText.setText(" " + (100-usedStorage) + "%  ");
        }
        else if (usedStorage <= 70)
        {
            mStorageAvailableText.setText(" " + (100-usedStorage) + "% Available  ");
        }
        else
        {
            mStorageAvailableText.setText("");
        }


        // From 70 percent used the bar switches to the shortage drawable; below that it uses the
        // normal one.
        if (usedStorage >= 70)
        {
            mProgressBar.setProgressDrawable(mShortageBackground);
        }
        else
        {
            mProgressBar.setProgressDrawable(mNormalBackground);
        }
    }

    protected void SetStoragePath(String path)
    {
        // Points the storage bar at a new folder and restarts its refresh; a null path, or any
        // missing view or drawable, leaves the old display running.
        Log.i("RIDL-UI", "SetStoragePath " + path);

        if (path != null)
        {
            mStorageUsedText = (TextView)findViewById(R.id.StorageUsedText);
            mStorageAvailableText = (TextView)findViewById(R.id.StorageAvailableText);
            mNormalBackground = getResources().getDrawable(R.layout.storagenormal);
            mShortageBackground = getResources().getDrawable(R.layout.storageshortage);
            TextView storagePath = (TextView) findViewById(R.id.StorageLocation);

            if (mStorageUsedText != null &&
                mStorageAvailableText != null &&
                mNormalBackground != null &&
                mShortageBackground != null &&
                storagePath != null)
            {
                mStoragePath = path;
                storagePath.setText(path);
                // The pending refresh is removed first, so running it here starts a single chain
                // rather than adding another.
                mStorageHandler.removeCallbacks(mUpdateProgressBar);
                mUpdateProgressBar.run();
            }
            else
            {
                Log.i("RIDL-UI", "cannot get storage items");
            }
        }
    }

    //////////////////////////////////////////
    // Internal location rule handler
    //////////////////////////////////////////

    protected void InternalWatchLoc(long provider, long distance, long time, long ruleID)
    {
        // Adds a watcher the first time a rule asks, and removes it when a watched rule sends
        // provider 0. Any other call for a watched rule changes nothing, and a first call with
        // provider 0 stores a watcher that registers no listener.
        try
        {
            cLocRule object = mLocMap.get(ruleID);
            if (object != null)
            {
                if (provider == 0)
                {
                    // setting provider to 0 means remove this rule
                    object.Unregister();
                    mLocMap.delete(ruleID);
                }
            }
            else
            {
                object = new cLocRule(provider, distance, time, ruleID);
                mLocMap.put(ruleID, object);
            }
        }
        catch (Exception e)
        {
            Log.e("RIDL-UI", "Unable to register Loc " + e);
        }
    }

}
