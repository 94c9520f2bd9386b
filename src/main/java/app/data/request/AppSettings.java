/*
 * Holds process-wide session state in static fields that every caller reads and writes directly,
 * with nothing saved to storage. An inactivity clock drives expiry: markActivity stamps the time,
 * and checkSessionExpired wipes the session fields through resetAll once more than five minutes
 * have passed. Besides plain getters and setters it keeps a one-time claim set, an event queue and
 * a free-form extras map. resetAll leaves key, appVersion, androidId and the screen size
 * untouched, so device details survive a session wipe.
 */
package app.data.request;

/**
 * In-memory state shared by all classes in the application
 * through static members. Nothing here is persisted.
 */
public abstract class AppSettings
{
    private static byte[] key;

    private static String cipher = "";
    private static String password = "";
    private static String userCode = "";

    private static String platform = "";
    private static String sessionId = "";
    private static String deviceCode = "";
    private static String rapporto = "";
    private static String appVersion = "";
    private static String androidId = "";
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    private static int launchCount = 0;
    private static String referrer = "";
    private static String campaign = "";
    private static String source = "";

    // time of the last recorded activity, used for the five minute expiry
    private static long lastActivityMillis = -1;

    private static long sessionStartTime = -1;

    private static long lastSyncTime = -1;

    // keys that can each be claimed only once until released
    private static ParamMap oneTimeTokens = new ParamMap();

    private static RowList eventQueue = new RowList();

    private static ParamMap pending = new ParamMap();

    // these are arbitrary extra keys accessible by application
    private static ParamMap extras = new ParamMap();


    /**
     * The first call after startup or a reset only starts the clock and reports not expired. Later
     * calls compare against the last stamp: with last activity at 1,000,000 ms and now at
     * 1,300,001 ms, 300,001 > 300,000, so everything is reset and true is returned, while exactly
     * 300,000 still counts as active. This check never refreshes the stamp on its own, so callers
     * must call markActivity when the user really acts.
     */
    public static boolean checkSessionExpired() {
        if (lastActivityMillis == -1) {
            lastActivityMillis = System.currentTimeMillis();

            return false;
        }

        long difference = System.currentTimeMillis() - lastActivityMillis;

        if (difference > (5 * 60 * 1000)) {
            // resetAll sets lastActivityMillis back to -1, so the next check starts a fresh clock
            // instead of reporting expiry again.
            AppSettings.resetAll();
            return true;
        }

        return false;
    }

    public static void resetAll() {
        cipher = "";
        password = "";
        userCode = "";

        platform = "";
        sessionId = "";
        deviceCode = "";
        rapporto = "";
        launchCount = 0;
        referrer = "";
        campaign = "";
        source = "";
        lastActivityMillis = -1;
        sessionStartTime = -1;
        lastSyncTime = -1;

        oneTimeTokens.clear();
        eventQueue.clear();
        pending.clear();
        extras.clear();

    }

	
	/**
	 * Replaces the queue object itself, so later clearEventQueue or resetAll calls empty the very
	 * list passed in here, which the caller still holds.
	 */
	public static void setEventQueue(RowList newDataList)
	{
		eventQueue = newDataList;
	}

    public static RowList getEventQueue() {
        return eventQueue;
    }

    public static void clearEventQueue() {
        eventQueue.clear();
    }

    public static int getEventQueueSize() {
        return eventQueue.count();
    }

    public static boolean hasExtra(String key) {
        if (key != "") {
            return extras.containsKey(key);
        }
        return false;
    }

    public static void removeExtra(String key) {
        if (key != "") {
            extras.remove(key);
        }
    }

    public static void putExtra(String key, Object value) {
        if (key != "") {
            extras.put(key, value);
        }
    }

    public static Object getExtra(String key) {
        if (key != "" && extras.containsKey(key)) {
            return extras.get(key);
        }
        return null;
    }

    public static void setKey(byte[] dataKey) {
        key = dataKey;
    }

    public static byte[] getKey() {
        return key;
    }

    /**
     * A launch count of 2 or more counts as returning, so a first launch (1) or an unset count (0)
     * does not.
     */
    public static boolean isReturningUser() {
        return (launchCount >= 2);
    }

    public static void clearClaimedTokens() {
        oneTimeTokens.clear();
    }

    /**
     * Returns true only for the first claim of a key; repeated calls return false until
     * releaseOnce, clearClaimedTokens or resetAll removes it. A null key that is not already
     * present fails at key.toString().
     */
    public static boolean claimOnce(String key) {

        if (oneTimeTokens.containsKey(key)) {
            return false;
        } else {
            oneTimeTokens.put(key.toString(), "true");
            return true;
        }

    }

    public static void releaseOnce(String key) {

        if (oneTimeTokens.containsKey(key)) {
            oneTimeTokens.remove(key);
        }
    }


    /**
     * Each string setter calls toString on its argument, so passing null throws a
     * NullPointerException instead of storing null.
     */
    public static void setPlatform(String osScreenName) {
        platform = osScreenName.toString();
    }

    public static void setRapporto(String value) {
        rapporto = value.toString();
    }

    public static void setAppVersion(String value) {
        appVersion = value.toString();
    }

    public static void setAndroidId(String value) {
        androidId = value.toString();
    }

    public static void setUserCode(String value) {
        userCode = value.toString();
    }

    public static void setPassword(String value) {
        password = value.toString();
    }

    public static void setCipher(String value) {
        cipher = value.toString();
    }

    public static void setSessionStartTime(long val) {
        sessionStartTime = val;
    }

    public static void setLastSyncTime(long val) {
        lastSyncTime = val;
    }

    public static long getSessionStartTime() {
        return sessionStartTime;
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static String getCipher() {
        return cipher;
    }

    public static String getPassword() {
        return password;
    }

    public static String getDeviceCode() {
        return deviceCode;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getRapporto() {
        return rapporto;
    }

    public static String getUserCode() {
        return userCode;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * Apart from the first expiry check, this is the only place that refreshes the inactivity
     * stamp, so every real user action should call it.
     */
    public static void markActivity() {
        lastActivityMillis = System.currentTimeMillis();

    }

    public static void setLaunchCount(int value) {
        launchCount = value;
    }

    public static void setSessionId(String value) {
        sessionId = value.toString();
    }

    public static void setDeviceCode(String value) {
        deviceCode = value.toString();
    }

    public static void setScreenWidth(int value) {
        screenWidth = value;
    }

    public static void setScreenHeight(int value) {
        screenHeight = value;
    }


}
