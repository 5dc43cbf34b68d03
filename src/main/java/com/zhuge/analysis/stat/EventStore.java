/*
 * Queues analytics events onto one background thread per application context, stores them in a
 * local database and uploads them in compressed batches. Callers post a JSON event with a message
 * code through addEventToHandler. The handler stores it, records session and init timestamps in
 * shared preferences, and decides whether to upload. A periodic check-active message is re-armed
 * after most messages; while the app is in the foreground it uploads once enough events are
 * stored. Once the app leaves the foreground, a thirty-second exit check closes the session.
 * Non-debug uploads are capped per day, and the day's count is persisted as "day|total".
 */
package com.zhuge.analysis.stat;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.zhuge.analysis.util.ActivityServicesUtils;
import com.zhuge.analysis.util.HttpServices;
import com.zhuge.analysis.util.ZGJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

class EventStore {

	/**
	 * One store per application context: getInstance keys on getApplicationContext, so every
	 * activity of the app shares one handler thread.
	 */
	private static final Map<Context, EventStore> sInstances = new HashMap<Context, EventStore>();
	private EventHandler eventHandler;
    /**
     * Message codes used as Message.what; handleMessage switches on them.
     */
    static final int MESSAGE_START_SESSION = 0;
    static final int MESSAGE_COMPLETE_SESSION = 1;
    static final int MESSAGE_FLUSH = 2;
    static final int MESSAGE_INIT_INFO = 3;
    static final int MESSAGE_INIT_ACCOUNTS = 4;
    static final int MESSAGE_INIT_APPLIST = 5;
    static final int MESSAGE_CUSTOM_EVENT = 6;
    static final int MESSAGE_IDENTIFY_EVENT = 7;
    static final int MESSAGE_PUSH_MSG = 8;
    static final int MESSAGE_CHECK_ACTIVE = 9;
    static final int MESSAGE_WILL_EXIT = 10;
    /**
     * Preferences key for the number of events added in the current session; reset to 0 when a
     * session completes, flushes or exits.
     */
    private static final String sessionEventCount = "session_event_count";
    private final Context mContext;
    private ZhugeConfig config;

    /**
     * A dedicated max-priority HandlerThread processes every message in order, so the handler's
     * fields are only touched from that thread and need no locking.
     */
    private EventStore(Context context, ZhugeConfig config) {
        HandlerThread thread = new HandlerThread(EventStore.class.getCanonicalName());
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        this.mContext = context;
        this.config = config;
        eventHandler = new EventHandler(thread.getLooper());
    }

    /**
     * Synchronized on the map so two concurrent first calls cannot create two threads; the config
     * passed on later calls is ignored once an instance exists.
     */
    static EventStore getInstance(Context context, ZhugeConfig config) {
        synchronized(sInstances) {
            Context appContext = context.getApplicationContext();
            EventStore ret;
            if(!sInstances.containsKey(appContext)) {
                ret = new EventStore(appContext, config);
                sInstances.put(appContext, ret);
            } else {
                ret = sInstances.get(appContext);
            }
            return ret;
        }
    }

	/**
	 * Asynchronous: the caller returns before the event is stored, and events are handled in
	 * posting order.
	 */
	void addEventToHandler(ZGJSONObject info,int message_state){
		Message message = eventHandler.obtainMessage(message_state);
		message.obj = info;
		message.sendToTarget();
	}

	/**
	 * Falls back to 0 when the key has never been written.
	 */
	int getEventCount(){
		return config.getGlobalSP().getInt(sessionEventCount, 0);
	}


	private class EventHandler extends Handler{
		private ZhugeDbAdapter mDb;
        private final int mFlushInterval;
        private HttpServices httpServices;
        private ActivityServicesUtils asUtils;
        private final String myPackageName;
        private boolean inCheck = false;
        //今天已经上报的数据量
		private int todayTotal = 0;
        //todayTotal 所属的日期
        private long totalDay = (System.currentTimeMillis() / 1000) / 86400L;
        //数据库中的数据量
        private int localSize = 0;
        //当次会话中数据量
        private int sessionCount = 0;

        public EventHandler(Looper looper){
            super(looper);
            // Period is in seconds, so 30 becomes 30000 ms between activity checks.
            mFlushInterval = ZhugeConfig.getPeriod_time() * 1000;
            asUtils = new ActivityServicesUtils(mContext);
            myPackageName = mContext.getPackageName();
			// The stored value is "day|total"; the total is restored only when the stored day
			// equals today, otherwise the count starts at 0.
			String todayInfo = config.getGlobalSP().getString(config.getTotaldayKey(), "");
			if(!"".equals(todayInfo)){
				String[] toInfo = todayInfo.split("\\|");
				if((System.currentTimeMillis() / 1000) / 86400L - Integer.parseInt(toInfo[0]) != 0){
					todayTotal = 0;
				}else{
					todayTotal = Integer.parseInt(toInfo[1]);
				}
			}
            // The database adapter is created lazily on the first message, so it is opened on the
            // handler thread.
            mDb = null;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message arriving while an exit check is pending cancels that check, treating new
            // events as the app being active again.
            if (inCheck && hasMessages(MESSAGE_WILL_EXIT)) {
                removeMessages(MESSAGE_WILL_EXIT);
                inCheck = false;
                config.debug("重新活跃，移除退出检测");
            }
            if (null == mDb) {
                mDb = new ZhugeDbAdapter(mContext);
            }
			switch (msg.what){
				case MESSAGE_START_SESSION:
                    ZGJSONObject seStart = (ZGJSONObject) msg.obj;
                    addEvent(seStart);
                    updateSessionTime(false);
					break;
                case MESSAGE_COMPLETE_SESSION:
					ZGJSONObject info = (ZGJSONObject)msg.obj;
                    addEvent(info);
                    resetSessionEventCount();
					break;
				case MESSAGE_FLUSH:
                    ZGJSONObject flush = (ZGJSONObject) msg.obj;
                    updateSessionTime(true);
                    addEvent(flush);
                    resetSessionEventCount();
                    // Passing true skips the minimum-batch threshold, so the session's events are
                    // sent immediately.
                    flushEvent(true);
                    if (hasMessages(MESSAGE_CHECK_ACTIVE)) {
                        removeMessages(MESSAGE_CHECK_ACTIVE);
                    }
                    config.debug("flush，退出会话");
					// Returns without re-arming the periodic check, so checking stays off until
					// the next message arrives.
					return;
				case MESSAGE_INIT_INFO:
                    ZGJSONObject initInfo = (ZGJSONObject) msg.obj;
                    addEvent(initInfo);
                    updateInitInfo();
					break;
				case MESSAGE_INIT_ACCOUNTS:
                    ZGJSONObject init_acc = (ZGJSONObject) msg.obj;
                    addEvent(init_acc);
					updateInitAccount();
					break;
				case MESSAGE_INIT_APPLIST:
                    ZGJSONObject init_app = (ZGJSONObject) msg.obj;
                    addEvent(init_app);
					updateInitPkg();
					break;
				case MESSAGE_CUSTOM_EVENT:
                    ZGJSONObject customEvent = (ZGJSONObject) msg.obj;
                    addEvent(customEvent);
                    updateSessionTime(false);
					break;
				case MESSAGE_IDENTIFY_EVENT:
                    ZGJSONObject identify = (ZGJSONObject) msg.obj;
                    addEvent(identify);
                    // The identify event is uploaded first; the customer id is saved afterwards.
                    flushEvent(true);
                    updateCid(identify);
					break;
				case MESSAGE_PUSH_MSG:
                    ZGJSONObject channel = (ZGJSONObject) msg.obj;
                    addEvent(channel);
					flushEvent(true);
					break;
                case MESSAGE_CHECK_ACTIVE:
                    updateSessionTime(false);
                    if (!checkActive()) {
                        inCheck = true;
                        config.debug("不在活跃状态，发送退出检测");
                        // Returns early so no periodic check is re-armed while the exit check is
                        // pending; the 30-second delay lets the app come back to the foreground.
                        sendEmptyMessageDelayed(MESSAGE_WILL_EXIT, 30 * 1000);
                        return;
                    }
                    // Still active: in non-debug mode this uploads only when at least five events
                    // are stored.
                    flushEvent(false);
                    break;
                case MESSAGE_WILL_EXIT:
                    inCheck = false;
                    if (checkActive()) {
                        config.debug("退出检测不成立，继续");
                        // Falling through to the end re-arms the periodic check.
                        break;
                    }
                    if (hasMessages(MESSAGE_CHECK_ACTIVE)) {
                        removeMessages(MESSAGE_CHECK_ACTIVE);
                    }
                    // The completion event carries this session's event count, read before
                    // resetSessionEventCount clears it.
                    ZGJSONObject json = config.completeLastSession(0, getEventCount());
                    updateSessionTime(true);
                    addEvent(json);
                    resetSessionEventCount();
                    flushEvent(true);
                    config.debug("退出检测成立，退出会话");
                    return;
				default:
					break;
			}
            // hasMessages keeps at most one periodic check queued, so checks never stack up.
            if (!inCheck && !hasMessages(MESSAGE_CHECK_ACTIVE)) {
                sendEmptyMessageDelayed(MESSAGE_CHECK_ACTIVE, mFlushInterval);
            }
		}
        private void resetSessionEventCount() {
            config.getGlobalSP().edit().putInt(sessionEventCount, 0).apply();
            sessionCount = 0;
        }
        private boolean checkActive() {
            String presentPackage = asUtils.getForegroundPackage();
            // Uses a substring match, so a foreground package whose name contains ours also
            // counts; a null foreground package counts as inactive.
            if (null != presentPackage && presentPackage.contains(myPackageName)) {
                return true;
            } else {
                return false;
            }
        }
        private void updateInitInfo() {
            config.getGlobalSP().edit().putLong(config.getConfig_info(), System.currentTimeMillis()).apply();
        }
        private void updateInitAccount() {
            config.getGlobalSP().edit().putLong(config.getConfig_account(), System.currentTimeMillis()).apply();
        }
        private void updateInitPkg() {
            config.getGlobalSP().edit().putLong(config.getConfig_pkg(), System.currentTimeMillis()).apply();
        }
        /**
         * If "cuid" is missing the error is logged and the stored id stays unchanged.
         */
        private void updateCid(ZGJSONObject identify) {
            try {
                String uid = identify.getString("cuid");
                config.getGlobalSP().edit().putString(config.getConfig_Cuid(), uid).apply();
            } catch (JSONException e) {
                config.debug("更新用户ID出错：" + identify.toString() + "\n" + e.getMessage());
            }
        }
        /**
         * exit=true clears the last-session record and sets preSessionEnd to -1; otherwise it
         * stores "sessionTime|now" as the latest activity.
         */
        private void updateSessionTime(boolean exit) {
            if (exit) {
                config.preSessionEnd = -1;
                config.getGlobalSP().edit().putString(config.getLastSession(), "").apply();
                return;
            }
            long now = System.currentTimeMillis();
            config.preSessionEnd = now;
            String updateSession = config.getSessionTime() + "|" + now;
            config.getGlobalSP().edit().putString(config.getLastSession(), updateSession).apply();
        }
		private void addEvent(ZGJSONObject info){
            // At 400 or more, new events are dropped silently and not counted; localSize only
            // shrinks after a successful upload, so accepting events again needs a successful
            // upload.
            if (localSize >= 400){
                return;
            }
            config.getGlobalSP().edit().putInt(sessionEventCount, ++sessionCount).apply();
			// localSize takes whatever value mDb.addEvent returns.
			localSize = mDb.addEvent(info);
		}
        /**
         * flush逻辑
         * debug情况下，直接flush
         * debug情况下，不考虑网络状态
         * 退出时flush
         * 达到建议上报数量上限时flush
         * 达到总上报数量上限时，控制台显示，不上报
         */
        private void flushEvent(boolean flush){
        	// In debug mode the batch threshold, network check and daily cap are all skipped.
        	if(!ZhugeConfig.debug) {
                if (!flush && localSize < 5) { return;  }
				if(!HttpServices.isOnline(mContext)){
					config.debug("网络链接不可用，退出发送。");
                    return;
				}
				long day = (System.currentTimeMillis() / 1000) / 86400L;
				// The daily total resets when the day index changes, even if the process stayed
				// alive across midnight.
				if(day != totalDay){ todayTotal = 0; totalDay = day; }
				// The comparison is strictly greater, so when the total equals the cap one more
				// batch is still sent, and a batch can push the total past the cap.
				if(todayTotal > config.getUpload_per_day()){
					config.debug("数据超过每日上传限制。");
                    return;
				}
			}
			if(httpServices == null){
				httpServices = new HttpServices();
			}
			// dbData holds [0] the key passed to removeEvent, [1] the payload, and [2] the event
			// count; null means nothing to send.
			String[] dbData = mDb.getData();
			if(null ==  dbData){ return;}
            Map<String,Object> postMap=new HashMap<String, Object >();
            JSONObject postData = config.wrapData(dbData[1]);
            // The payload is deflated and then Base64-encoded; line breaks are stripped because
            // Base64.DEFAULT wraps lines.
            String data = Base64.encodeToString(compress(postData.toString().getBytes()), Base64.DEFAULT).replace("\r","").replace("\n","");
            postMap.put("method","event_statis_srv.upload");
            postMap.put("compress","1");
            postMap.put("event",data);
            byte[] returnByte = httpServices.requestApi("https://apipool.zhugeio.com/APIPOOL/", postMap, true);
			JSONObject responseDict=null;
			try {
				// A null or non-JSON response leaves responseDict null, so the rows stay in the
				// database and are retried on a later flush.
				responseDict = new JSONObject(new String(returnByte,"UTF-8"));
			} catch (Exception e) {
				config.debug("返回数据无法正确处理."+e.getMessage());
			}
			if(null != responseDict){
				if(responseDict.optInt("return_code") == 0){
					config.debug("发送成功:" + responseDict.toString());
					todayTotal += Integer.parseInt(dbData[2]);
                    //debug模式下不更统计数量
                    if(!ZhugeConfig.debug)
                        updateEventCount();
					// Rows are removed and localSize lowered only after a success code, so failed
					// uploads are resent later.
					localSize -= Integer.parseInt(dbData[2]);
					mDb.removeEvent(dbData[0]);
				}else{
					config.debug("发送失败，返回码：" + responseDict.optInt("return_code"));
				}
			}
        }
		private void updateEventCount(){
			int day = (int)((System.currentTimeMillis() / 1000) / 86400L);
			// Uses synchronous commit, unlike the apply calls elsewhere, so the daily total is
			// written before returning.
			config.getGlobalSP().edit()
					.putString(config.getTotaldayKey(), day + "|" + todayTotal)
					.commit();
		}

        /**
         * Zlib-deflates the bytes; if compression throws, it returns the input uncompressed.
         */
        private byte[] compress(byte[] b) {
            byte[] output = new byte[0];

            Deflater compresser = new Deflater();

            compresser.reset();
            compresser.setInput(b);
            compresser.finish();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
            try {
                // The buffer is one byte larger than the input; each deflate call's output is
                // appended until the stream is finished.
                byte[] buf = new byte[b.length + 1];
                while (!compresser.finished()) {
                    int i = compresser.deflate(buf);
                    bos.write(buf, 0, i);
                }
                output = bos.toByteArray();
            } catch (Exception e) {
                output = b;
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // end releases the Deflater's native memory, which is otherwise held until
            // finalization.
            compresser.end();
            return output;
        }
	}

}
