/*
 * Sends user-action strings to the server from the IntentService worker thread and uses a database
 * table as an offline buffer. Callers queue a list through startActionSendActivity. When offline,
 * the handler stores the list. Otherwise it merges in the stored actions, clears the table and
 * posts everything as one comma-joined string. If no app module is loaded or the post throws
 * IOException, the merged list is written back so it is retried on the next send.
 */
package com.solrafen.snappii.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.application.UserCredentialsProvider;
import com.solrafen.snappii.database.orm.UserActionsRecord;
import com.solrafen.snappii.database.orm.UserActionsTableHelper;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserActivitySenderService extends IntentService {

    private static final String TAG = UserActivitySenderService.class.getSimpleName();

    public static final String ACTION_PREFIX = UserActivitySenderService.class.getName();
    private static final String ACTION_SEND_ACTIVITY = ACTION_PREFIX + ".action.sendActivity";
    private static final String SEND_ACTIVITY_EXTRA = ACTION_PREFIX + ".extra.activity";

    public UserActivitySenderService() {
        super("UserActivitySenderService");
    }

    public static void startActionSendActivity(Context context, List<String> userActivity) {
        Intent intent = new Intent(context, UserActivitySenderService.class);
        intent.setAction(ACTION_SEND_ACTIVITY);
        // The list is copied because the extra needs an ArrayList; a null list throws here, in the
        // caller's thread.
        intent.putStringArrayListExtra(SEND_ACTIVITY_EXTRA, new ArrayList<>(userActivity));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_ACTIVITY.equals(action)) {
                ArrayList<String> userActivity = intent.getStringArrayListExtra(SEND_ACTIVITY_EXTRA);
                performSendActivity(userActivity);
            }
        }
    }

    private void performSendActivity(ArrayList<String> userActivity) {
        if (!Utils.isConnected()) {
            storeInfoToDatabase(userActivity);
        } else {
            // A copy, so adding stored rows leaves the intent's list unchanged.
            List<String> fullUserActivity = new ArrayList<>(userActivity);
            //try to add stored info from database
            addStoredInfoFromDatabase(fullUserActivity);
            Log.v(TAG, "Sending user actions:\n" + StringUtils.join(fullUserActivity, "\n"));
            NewSnappiiRequestor ro = NewSnappiiRequestor.getSharedInstance();
            boolean needStoredInfo = false;
            try {
                SnappiiAppModule appModule = SnappiiApplication.getInstance().getAppModule();
                if (appModule != null) {
                    UserCredentialsProvider userCredentialsProvider = appModule.getUserCredentialsProvider();
                    // For example, new actions a and b plus stored action c are posted as "a,b,c"
                    // together with the current user's ID.
                    ro.postActions(StringUtils.join(fullUserActivity, ","), userCredentialsProvider.getUserInfo().getID());
                } else {
                    // The app is not loaded yet: the actions are kept for the next send.
                    needStoredInfo = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "User actions not sent due to error. They will be stored in database");
                // Of the exceptions only IOException leads to re-storing; others propagate out of
                // the handler.
                needStoredInfo = true;
            }
            // The table was cleared when the stored rows were merged, so writing the full list
            // back restores them along with the new actions without duplicating them.
            if (needStoredInfo) {
                storeInfoToDatabase(fullUserActivity);
            }
        }
    }

    private void addStoredInfoFromDatabase(List<String> userActivity) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        // The count of the caller's own actions marks where stored rows begin, so the catch can
        // drop exactly those rows.
        int ownActions = userActivity.size();
        try {
            List<UserActionsRecord> userActionsRecords = helper.selectAll();
            for (UserActionsRecord record : userActionsRecords) {
                userActivity.add(record.getUserAction());
            }
            // Cleared only after every row has been read; if selectAll or clear throws, the catch
            // drops the appended rows.
            helper.clear();
        } catch (SQLException e) {
            Log.e(TAG, "Error while retrieving stored user action from database", e);
            // Rows that stay stored are not sent now, so no action is sent twice.
            userActivity.subList(ownActions, userActivity.size()).clear();
        } finally {
            helper.close();
        }
    }

    private void storeInfoToDatabase(List<String> userActivity) {
        UserActionsTableHelper helper = UserActionsTableHelper.getHelper(this);
        try {
            // Failures are only logged, so actions that cannot be stored are lost.
            helper.addAll(userActivity);
        } catch (Exception e) {
            Log.e(TAG, "Can't store user action to database", e);
        } finally {
            helper.close();
        }
    }
}
