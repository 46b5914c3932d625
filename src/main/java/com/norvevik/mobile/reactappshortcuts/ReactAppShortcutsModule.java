/*
 * Bridges Android launcher shortcuts to a React Native app. JavaScript passes items to
 * setShortcutItems, which caches them in mShortcutItems and, through refreshShortcutItems,
 * publishes them as dynamic shortcuts whose launch intents carry a random id, a type and JSON user
 * info as extras. The static onCreate and onResume hooks feed activity state in; a shortcut intent
 * is parsed into mLastShortcutSeen and either emitted at once as a "quickActionShortcut" event, if
 * start was called, or held pending for popInitialAction. The static instance and savedIntent
 * fields carry state from those hooks to the live module.
 */
package com.norvevik.mobile.reactappshortcuts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.PersistableBundle;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactAppShortcutsModule extends ReactContextBaseJavaModule  {

    /**
     * Most recently constructed module; the static hooks reach the module only through this
     * reference.
     */
    private static ReactAppShortcutsModule instance;
    /**
     * Intent that arrived before any module existed; the constructor replays it once and then
     * clears it.
     */
    private static Intent savedIntent;

    /**
     * Set by start, cleared by stop or onCreate; decides whether a parsed shortcut is emitted
     * immediately or left pending.
     */
    private boolean eventRegistered;
    /**
     * True while mLastShortcutSeen has been parsed but not yet handed to JavaScript by event or by
     * popInitialAction.
     */
    private boolean pendingLastShortcut;
    /**
     * Last shortcut parsed from an intent; its id stops the same launch intent from being handled
     * twice.
     */
    private ShortcutItem mLastShortcutSeen;
    /**
     * Cache of the published items; null means the next refresh rebuilds it from the system's
     * dynamic shortcuts.
     */
    private List<ShortcutItem> mShortcutItems;

    /**
     * Extra keys shared by the intents built in refreshShortcutItems and the parsing in
     * onNewIntent; SHORTCUT_ICON goes into the ShortcutInfo extras, not the intent.
     */
    private static final String SHORTCUT_ID = "SHORTCUT_ID";
    private static final String SHORTCUT_TYPE = "SHORTCUT_TYPE";
    private static final String SHORTCUT_ICON = "SHORTCUT_ICON";
    private static final String SHORTCUT_USER_INFO = "SHORTCUT_USER_INFO";

    /**
     * Resets delivery state on activity creation, so a shortcut arriving before JavaScript calls
     * start is held for popInitialAction.
     */
    public static void onCreate(Activity activity) {
        if (instance != null) {
            instance.eventRegistered = false;
            instance.pendingLastShortcut = false;
        }
    }

    /**
     * Without a module only the latest intent is kept, so an earlier unreplayed one is
     * overwritten.
     */
    public static void onResume(Intent intent) {
        if (instance != null) {
            instance.onNewIntent(intent);
        } else {
            savedIntent = intent;
        }
    }

    /**
     * The module registers itself before replaying, and replays with eventRegistered false, so a
     * saved shortcut intent ends up pending rather than emitted.
     */
    public ReactAppShortcutsModule(ReactApplicationContext reactContext) {
        super(reactContext);

        instance = this;
        this.eventRegistered = false;
        this.pendingLastShortcut = false;

        if (savedIntent != null) {
            this.onNewIntent(savedIntent);
            savedIntent = null;
        }
    }

    @ReactMethod
    public void start() {
        this.eventRegistered = true;
    }

    @ReactMethod
    public void stop() {
        this.eventRegistered = false;
    }

    private void onNewIntent(Intent intent) {
        // Handle Shortcut
        if (intent.hasExtra(SHORTCUT_ID)) {
            // Compared with the last seen id so that the same intent delivered again, such as on a
            // later onResume, is skipped.
            long shortcutId = intent.getLongExtra(SHORTCUT_ID, 0);

            // Check if we had already dealt with this shortcut
            if (mLastShortcutSeen != null && shortcutId == mLastShortcutSeen.id) {
                return;
            }

            try {
                // mLastShortcutSeen is replaced before parsing, so if the user info JSON fails to
                // parse it holds the new id and type without userInfo, and pendingLastShortcut
                // keeps its old value.
                mLastShortcutSeen = new ShortcutItem();
                mLastShortcutSeen.id = intent.getLongExtra(SHORTCUT_ID, 0);
                mLastShortcutSeen.type = intent.getStringExtra(SHORTCUT_TYPE);
                JSONObject userInfoJson = new JSONObject(intent.getStringExtra(SHORTCUT_USER_INFO));
                mLastShortcutSeen.userInfo = ShortcutItem.convertJsonToMap(userInfoJson);

                // After an emission the items are republished, which gives every shortcut a new
                // random id.
                if (eventRegistered) {
                    this.sendJSEvent(intent);
                    refreshShortcutItems();
                    pendingLastShortcut = false;
                } else {
                    pendingLastShortcut = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Pop latest seen shortcut
    @ReactMethod
    public void popInitialAction(Promise promise) {
        // Resolves once per pending shortcut. In every other case the promise resolves with null.
        if (pendingLastShortcut && mLastShortcutSeen != null) {
            pendingLastShortcut = false;
            this.refreshShortcutItems();
            promise.resolve(mLastShortcutSeen.toWritableMap());
        } else {
            promise.resolve(null);
        }
    }

    /**
     * Rebuilds every dynamic shortcut from mShortcutItems, targeting the current activity's class.
     * System ids are positional ("id0", "id1", ...), while SHORTCUT_ID gets a fresh random long on
     * each call, so a later tap carries an id different from mLastShortcutSeen.
     */
    private void refreshShortcutItems() {
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            return;
        }

        if(!isShortcutSupported()) {
            return;
        }

        // Grab shortcuts if we do not have them in memory
        if (mShortcutItems == null) {
            // Recovers the cache from the system's current dynamic shortcuts, reading type and
            // user info from each shortcut's intent and the icon name from its extras.
            ShortcutManager shortcutManager = getReactApplicationContext().getSystemService(ShortcutManager.class);
            List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();

            mShortcutItems = new ArrayList<ShortcutItem>();

            // Grab Item info from ShortcutInfo
            try {
                // A JSONException ends the loop, keeping the items parsed before it.
                for (ShortcutInfo shortcutInfo: shortcuts) {
                    ShortcutItem shortcutItem = new ShortcutItem();
                    shortcutItem.type = shortcutInfo.getIntent().getStringExtra(SHORTCUT_TYPE);
                    shortcutItem.title = (String) shortcutInfo.getShortLabel();
                    JSONObject userInfoJson = new JSONObject(shortcutInfo.getIntent().getStringExtra(SHORTCUT_USER_INFO));
                    shortcutItem.userInfo = ShortcutItem.convertJsonToMap(userInfoJson);
                    shortcutItem.icon = shortcutInfo.getExtras().getString(SHORTCUT_ICON);
                    mShortcutItems.add(shortcutItem);
                }
            } catch (JSONException e) {
                // Catch parsing exceptions
                e.printStackTrace();
            }

        }

        // Shortcuts launch the current activity
        Context context = getReactApplicationContext();
        List<ShortcutInfo> shortcuts = new ArrayList<ShortcutInfo>(mShortcutItems.size());

        for (int i = 0; i < mShortcutItems.size(); i++) {
            ShortcutItem shortcut = mShortcutItems.get(i);

            // Looks up the icon name as a drawable in the app's package; getIdentifier returns 0
            // when no such drawable exists.
            int shortcutImgResourceID = context.getResources().getIdentifier(shortcut.icon, "drawable", context.getPackageName());

            // Create Activity intent to dispatch the right action
            Intent launchApp = new Intent(context, activity.getClass());
            launchApp.setAction(Intent.ACTION_MAIN);
            launchApp.addCategory(Intent.CATEGORY_LAUNCHER);
            launchApp.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            shortcut.id = new Random().nextLong();
            launchApp.putExtra(SHORTCUT_ID, shortcut.id);
            launchApp.putExtra(SHORTCUT_TYPE, shortcut.type);

            // Set user Info
            try {
                launchApp.putExtra(SHORTCUT_USER_INFO, ShortcutItem.convertMapToJson(shortcut.userInfo).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set shortcut Icon in persistable
            PersistableBundle extras = new PersistableBundle();
            extras.putString(SHORTCUT_ICON, shortcut.icon);

            // Order from setShortcutItems fixes the ids; the title serves as both short and long
            // label.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, "id" + i)
                .setShortLabel(shortcut.title)
                .setLongLabel(shortcut.title)
                .setIcon(Icon.createWithResource(context, shortcutImgResourceID))
                .setIntent(launchApp)
                .setExtras(extras)
                .build();

            shortcuts.add(shortcutInfo);
        }

        // Removing first makes the published set match mShortcutItems exactly.
        getReactApplicationContext().getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
        getReactApplicationContext().getSystemService(ShortcutManager.class).setDynamicShortcuts(shortcuts);
    }

    // Set new shortcut items and delete previous ones
    @ReactMethod
    public void setShortcutItems(ReadableArray itemList) {
        // Without a current activity the new list is dropped, not queued.
        Activity activity = this.getCurrentActivity();
        if (activity == null) {
            return;
        }

        if (itemList == null || itemList.size() == 0) {
            this.clearShortcutItems();
            return;
        }

        mShortcutItems = new ArrayList<ShortcutItem>(itemList.size());
        for (int i = 0; i < itemList.size(); i++) {
            ShortcutItem item = ShortcutItem.fromReadableMap(itemList.getMap(i));
            mShortcutItems.add(item);
        }

        this.refreshShortcutItems();
    }

    @ReactMethod
    public void clearShortcutItems() {
        if (!isShortcutSupported()) {
            return;
        }

        getReactApplicationContext().getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
        // A null cache makes the next refresh reload from the system, which now holds no dynamic
        // shortcuts.
        mShortcutItems = null;
    }

    @ReactMethod
    public void isSupported(Callback callback) {
        if (callback != null) {
            callback.invoke(null, this.isShortcutSupported());
        }
    }

    /**
     * As written this returns true in every case.
     */
    private boolean isShortcutSupported() {
        return true;
    }

    /**
     * Emits mLastShortcutSeen as the event payload; the intent argument is not read.
     */
    private void sendJSEvent(Intent intent) {
        this.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("quickActionShortcut", mLastShortcutSeen.toWritableMap());
    }

    @Override
    public String getName() {
        return "ReactAppShortcuts";
    }

}
