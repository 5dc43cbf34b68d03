package com.zhuge.analysis.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zhuge.analysis.util.ZGJSONObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings for one app key, and its preferences.
 */
public class ZhugeConfig {

    /**
     * Static, so one switch serves every config in the process; when false, debug() logs nothing.
     */
    static boolean debug = false;
    //上次会话结束时间，-1 表示会话已退出
    long preSessionEnd = -1;
    private final String appKey;
    private final SharedPreferences globalSP;

    public ZhugeConfig(Context context, String appKey) {
        this.appKey = appKey;
        // Every instance opens this same preferences file whatever its app key, so values kept
        // here are not separated per app key.
        this.globalSP = context.getSharedPreferences("zhuge_analysis", Context.MODE_PRIVATE);
    }

    SharedPreferences getGlobalSP() {
        return globalSP;
    }

    void debug(String msg) {
        if (debug) {
            Log.d("ZhugeSDK", msg);
        }
    }

    /**
     * Seconds between two activity checks.
     */
    static int getPeriod_time() {
        return 30;
    }

    int getUpload_per_day() {
        return 1000;
    }

    String getTotaldayKey() {
        return "today_total";
    }

    String getConfig_info() {
        return "init_info_time";
    }

    String getConfig_account() {
        return "init_account_time";
    }

    String getConfig_pkg() {
        return "init_pkg_time";
    }

    String getConfig_Cuid() {
        return "cuid";
    }

    String getLastSession() {
        return "last_session";
    }

    /**
     * The start of the current session, from the "start|end" value kept under getLastSession(),
     * or now when no session is kept.
     */
    long getSessionTime() {
        String last = globalSP.getString(getLastSession(), "");
        if ("".equals(last)) {
            return System.currentTimeMillis();
        }
        // Only the text before the first '|' is read: "1000|4000" gives 1000. A value that is not
        // numeric there throws NumberFormatException.
        return Long.parseLong(last.split("\\|")[0]);
    }

    /**
     * The upload body: the app key and the events, given as the text of a JSON array.
     */
    JSONObject wrapData(String events) {
        try {
            JSONObject data = new JSONObject();
            data.put("ak", appKey);
            data.put("data", new JSONArray(events));
            return data;
        } catch (JSONException e) {
            // Events text that is not a JSON array is reported as the caller's error.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The session-end event of the session kept under getLastSession().
     */
    ZGJSONObject completeLastSession(int state, int eventCount) {
        long start = getSessionTime();
        String last = globalSP.getString(getLastSession(), "");
        // With no kept session, end equals start and duration is 0. "1000|4000" gives start 1000,
        // end 4000, duration 3000. A kept value without '|' throws ArrayIndexOutOfBoundsException.
        long end = "".equals(last) ? start : Long.parseLong(last.split("\\|")[1]);
        ZGJSONObject event = new ZGJSONObject();
        try {
            event.put("type", "session_end");
            event.put("start", start);
            event.put("end", end);
            event.put("duration", end - start);
            event.put("event_count", eventCount);
            event.put("state", state);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return event;
    }
}
