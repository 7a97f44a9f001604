/*
 * Records a session: its id, the user id and app name bound to it, a count of activity and the
 * last active time. userType should hold one of the two constants, but setUserType stores any int.
 * Because the field starts at 0, a session whose type is never set matches neither constant.
 */
package org.norneto.common.circle.json;

public class SessionInfo {
    public static final int USER_TYPE_WECHAT = 1;
    public static final int USER_TYPE_SELF = 2;
    private String sessionId;
    private String bindUserId;
    private String bindAppName;
    /**
     * This class never changes the counter itself, so callers must set it and lastActiveTime
     * together to keep them consistent.
     */
    private int activeCount;
    private long lastActiveTime;

    //1:微信， 2：自有系统
    private int userType;

    public int getActiveCount() {
        return activeCount;
    }

    public String getBindAppName() {
        return bindAppName;
    }

    public String getBindUserId() {
        return bindUserId;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getUserType() {
        return userType;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    public void setBindAppName(String bindAppName) {
        this.bindAppName = bindAppName;
    }

    public void setBindUserId(String bindUserId) {
        this.bindUserId = bindUserId;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
