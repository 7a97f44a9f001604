/*
 * Keeps the login session in PrefsHelper under four keys: session_id, user_type, app_id and
 * user_id. It therefore needs PrefsHelper.init to have run first.
 */
package org.norneto.common.util;

import org.norneto.common.circle.json.SessionInfo;

public class SessionManager {
    private static SessionManager instance = new SessionManager();

    private SessionManager() {

    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Copies the session id, user type, bound app name and bound user id from info, with one
     * commit each.
     */
    public void saveSession(SessionInfo info) {
        PrefsHelper.getInstance().putString("session_id", info.getSessionId());
        PrefsHelper.getInstance().putInt("user_type", info.getUserType());
        PrefsHelper.getInstance().putString("app_id", info.getBindAppName());
        PrefsHelper.getInstance().putString("user_id", info.getBindUserId());
    }

    /**
     * Compares all three stored values. Before any save the stored strings read as empty and the
     * type as 0.
     */
    public boolean isSameSession(String userId, String appId, int userType) {
        return getUserId().equals(userId) && getAppId().equals(appId) && getUserType() == userType;
    }
    public String getSessionId() {
        return PrefsHelper.getInstance().getString("session_id", "");
    }

    public int getUserType() {
        return PrefsHelper.getInstance().getInt("user_type");
    }

    public String getAppId() {
        return PrefsHelper.getInstance().getString("app_id", "");
    }

    public String getUserId() {
        return PrefsHelper.getInstance().getString("user_id", "");
    }

    /**
     * Logging out writes empty strings and user type 1, so afterwards getUserType returns 1, not
     * the 0 seen before any save.
     */
    public void clearSession() {
        PrefsHelper.getInstance().putString("session_id", "");
        PrefsHelper.getInstance().putInt("user_type", 1);
        PrefsHelper.getInstance().putString("app_id", "");
        PrefsHelper.getInstance().putString("user_id", "");
    }
}
