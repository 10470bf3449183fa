/*
 * Records game analytics events and uploads them in batches. Each public send method builds a
 * JSONObject with a numeric "type", checkParams validates it, and addItem stamps shared ids and a
 * time before writing it as its own file under logDir. Timers started by init add heartbeat
 * records and call uploadEvents, which reads every file, adds user and device fields, sorts by
 * clientTimestamp and posts them in one request, deleting the files only when the reply contains
 * "success". init must run before any send method, because config, logDir and prilaraPre are set
 * there. processAppHide and processAppShow toggle isSleep, which pauses the periodic uploads, and
 * report session duration directly without a file.
 */
package com.prilara.sdk;

import android.content.Context;
import android.os.Build;

import com.prilara.sdk.http.HttpManager;
import com.prilara.sdk.http.UrlResponse;
import com.prilara.sdk.tools.Logger;
import com.prilara.sdk.tools.TaskExecutor;
import com.prilara.sdk.tools.preference.Preference;
import com.prilara.sdk.tools.preference.PreferenceManager;
import com.prilara.sdk.util.CommonUtil;
import com.prilara.sdk.util.FileUtil;
import com.prilara.sdk.util.JSONHelper;
import com.prilara.sdk.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One eagerly created singleton whose fields are read and written by the caller's thread, the
 * TaskExecutor tasks and the time-offset thread.
 */
public class PrilaraManager {

    private Context context;
    private static PrilaraManager instance = new PrilaraManager();
    /**
     * Sent as "sdkVersion" in every record.
     */
    private final static int sdkVersion = 18;
    private PrilaraConfig config = null;
    /**
     * Used by getUserId only when config.useOpen is set, and only until currentUserId has been
     * cached.
     */
    private String openId;

    private String model;
    private String manufacture;
    private String osType;
    private String osCode;
    /**
     * Cache filled on the first getLocalUserId call.
     */
    private String localUserId;

    public static PrilaraManager getInstance() {
        return instance;
    }

    /**
     * Once non-empty, getUserId returns this cached value, so a later setOpenId no longer changes
     * the reported userId.
     */
    private String currentUserId;//当前用户ID
    private String sessionId;
    private String prePageId;
    /**
     * Starts as "root" in initBaseInfo, is replaced by sendPage and is sent in every heartbeat.
     */
    private String currentPageId;

    /**
     * With config.useOpen, call this before the first upload, because the resulting userId is
     * cached from then on.
     */
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * An empty argument keeps the previous value: sendPage("", "shop") leaves prePageId unchanged
     * and sets currentPageId to "shop". Both stored ids are written into the type 10 record.
     */
    public void sendPage(String prePageId, String pageId) {
        try {
            if(StringUtil.isNotEmpty(prePageId)){
                this.prePageId = prePageId;
            }
            if(StringUtil.isNotEmpty(pageId)){
                this.currentPageId = pageId;
            }

            JSONObject data = new JSONObject();
            data.put("type", 10);
            data.put("prePageId", this.prePageId);
            data.put("pageId", this.currentPageId);
            data.put("event", "");
            data.put("eventParam", new JSONObject());
            checkParams(data);
            addItem(data);
        }catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }

    }

    /**
     * In org.json, putting a null value removes the key, so a null eventParam fails checkParams'
     * has("eventParam") test; the exception is logged and the event is dropped.
     */
    public void sendEvent(String event, JSONObject eventParam) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", 4);
            data.put("event", event);
            data.put("eventParam", eventParam);
            checkParams(data);
            addItem(data);
        }catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }
    }

    /**
     * The stage id is stored under the "pageId" key, which checkParams checks for types 6 and 8.
     */
    public void sendStage(String stageId, String event, JSONObject eventParam) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", 6);
            data.put("pageId", stageId);
            data.put("event", event);
            data.put("eventParam", eventParam);
            checkParams(data);
            addItem(data);
        }catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }

    }

    /**
     * Type 7 records must carry levelId, event and eventParam, or checkParams rejects them.
     */
    public void sendLevel(String levelId, String event, JSONObject eventParam) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", 7);
            data.put("levelId", levelId);
            data.put("event", event);
            data.put("eventParam", eventParam);
            checkParams(data);
            addItem(data);
        }catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }

    }

    /**
     * Type 8 needs both pageId and levelId, so this is the only send method checked against all
     * four of those keys.
     */
    public void sendPay(String stageId, String levelId, String event, JSONObject eventParam) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", 8);
            data.put("pageId", stageId);
            data.put("levelId", levelId);
            data.put("event", event);
            data.put("eventParam", eventParam);
            checkParams(data);
            addItem(data);
        }catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }

    }


    public void init(Context context, PrilaraConfig config) {
        this.context = context;
        this.config = config;
        if(config!=null){
            // With a null config the logger flag keeps its current value.
            Logger.isLogger = config.useLogger;
        }
        Logger.info(JSONHelper.toJsonString(this.config));

        // The preference store must be ready before gameStart and the timers run, because
        // getUserId and the time-offset thread both read and write prilaraPre.
        PreferenceManager.getInstance().setContext(this.context);
        prilaraPre = PreferenceManager.getInstance().getCustomPreference("prilara_sdk");

        initBaseInfo();
        initConfigInfo();
        initListener();
        gameStart();

        // The uploads at 1s, 3s and 5s retry early. uploadEvents silently skips a pass until the
        // server time offset has been fetched or restored.
        TaskExecutor.getInstance().executeDelay(new Runnable() {
            @Override
            public void run() {
                // Each pass first queues a heartbeat file, so that heartbeat is already part of
                // the batch the upload reads.
                sendHeartBeat(1);
                uploadEvents();
            }
        }, 1000);
        TaskExecutor.getInstance().executeDelay(new Runnable() {
            @Override
            public void run() {
                sendHeartBeat(1);
                uploadEvents();
            }
        }, 3000);
        TaskExecutor.getInstance().executeDelay(new Runnable() {
            @Override
            public void run() {
                sendHeartBeat(1);
                uploadEvents();
            }
        }, 5000);

        // Runs from time 0 and then every 10 s. It does nothing between processAppHide and
        // processAppShow.
        TaskExecutor.getInstance().addScheduled(new Runnable() {
            @Override
            public void run() {
                if(!isSleep){
                    sendHeartBeat(1);
                    uploadEvents();
                }
            }
        },0,10000, TimeUnit.MILLISECONDS);

    }

    /**
     * Runs on each init. Every record's session is sent as sessionId + "_" + pageCount, so each
     * return to the foreground gets a new suffix: "_0", then "_1" after the first show.
     */
    private void initBaseInfo(){
        logDir = context.getFilesDir().getAbsolutePath() + "/prilara/logs";
        if(!FileUtil.isFileExists(logDir)){
            new File(logDir).mkdirs();
        }

        sessionId = generateId();
        pageCount = 0;
        prePageId = "root";
        currentPageId = "root";
        serialNumber = 0;
        sourceId = "";
        manufacture = Build.BRAND;
        model = Build.MODEL;
        osType = "0";
        osCode = "Android "+Build.VERSION.SDK_INT;
        // checkNeedParams refuses to upload until this is true.
        isDeviceReady = true;
    }

    private String logDir = "";
    private Preference prilaraPre;
    /**
     * A pass that starts while another is still running returns at once, so two passes never post
     * or delete the same files.
     */
    private boolean isDoing = false;
    private boolean isDeviceReady = false;
    /**
     * Set by the offset thread after success or fallback; until then every upload pass stops in
     * checkNeedParams.
     */
    private boolean isDifferTimeReady = false;

    /**
     * The server minus local clock offset is fetched on its own thread. If the request or parse
     * fails, or the answer lacks "serverTimestamp", the last stored offset is used, or 0 if none
     * was stored.
     */
    private void initConfigInfo() {
        //设置间隔时间
        new Thread() {
            @Override
            public void run() {
                try {
                    // The endpoint receives gameId and channelId as query parameters, with no
                    // encoding applied.
                    String url = config.baseUrl + "/logger/getCurrentServerTimestamp";
                    url += "?gameId=" + config.gameId;
                    url += "&channelId=" + config.channelId;

                    UrlResponse response = HttpManager.getHttpProvider().get(url);
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    long serverTime = jsonObject.getLong("serverTimestamp");
                    long localTime = new Date().getTime();
                    // For example, a server time of 1,000,005,000 ms against a local 1,000,000,000
                    // ms gives 5000, which is also saved as "diffTime" for the fallback.
                    differTime = serverTime - localTime;
                    prilaraPre.putLong("diffTime", differTime);
                } catch (Exception e) {
                    e.printStackTrace();

                    differTime = prilaraPre.getLong("diffTime", 0L);
                }
                isDifferTimeReady = true;
            }
        }.start();

    }

    /**
     * Milliseconds added to the local clock to produce clientTimestamp.
     */
    private long differTime = 0L;

    private int pageCount = 0;
    /**
     * Counts periodic heartbeats since init; the foreground heartbeat uses -1 instead.
     */
    private int serialNumber = 0;
    private String sourceId = "";

    private boolean isSleep = false;
    private void initListener() {
        try {
            // Starting showTime at init means the first hide measures duration from init.
            showTime = new Date().getTime();
            onAppShowListener = new OnAppShowListener() {
                @Override
                public void onHide() {
                    Logger.info("onHide");
                    isSleep = true;

                    long hideTime = new Date().getTime();
                    long duration = hideTime - showTime;
                    // Only durations above 0 and below 86,400,000 ms (one day) are sent, so a
                    // clock change that puts hide before show sends nothing.
                    if (showTime > 0 && hideTime > 0 && duration > 0 && duration < 24L * 60 * 60 * 1000) {
                        sendDuration(duration);
                    }
                }

                @Override
                public void onShow() {
                    Logger.info("onShow");
                    isSleep = false;

                    showTime = new Date().getTime();
                    // Raising pageCount here starts a new session suffix for every record after
                    // the return, including the heartbeat below.
                    pageCount++;
                    if (pageCount > 0) {
                        sendHeartBeat(2);
                    }
                }
            };
        } catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }
    }

    private OnAppShowListener onAppShowListener;
    private long showTime = 0L;

    public interface OnAppShowListener {
        void onHide();

        void onShow();
    }


    /**
     * The host calls this when the app goes to the background. Before init, the listener is null
     * and nothing happens.
     */
    public void processAppHide() {
        if (onAppShowListener != null) {
            onAppShowListener.onHide();
        }
    }

    public void processAppShow() {
        if (onAppShowListener != null) {
            onAppShowListener.onShow();
        }
    }



    /**
     * Written once per init as a type 1 record with an empty shareId.
     */
    private void gameStart(){
        try {
            JSONObject data = new JSONObject();
            data.put("type", 1);
            data.put("shareId", "");
            checkParams(data);
            addItem(data);
        } catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }
    }


    /**
     * Type 1 increments serialNumber, so the periodic heartbeats get 1, 2, 3 and so on. Type 2
     * writes -1, and any other value writes -2.
     */
    private void sendHeartBeat(int type) {
        try {
            JSONObject data = new JSONObject();
            data.put("type", 5);

            if (type == 1) {
                serialNumber++;
                data.put("serialNumber", serialNumber);
            } else if (type == 2) {
                data.put("serialNumber", -1);
            } else {
                data.put("serialNumber", -2);
            }

            data.put("pageId", currentPageId);
            checkParams(data);
            addItem(data);
        } catch (Exception e) {
            Logger.error(CommonUtil.getExceptionStackString(e));
        }

    }


    //在线时长，不存本地，只发送
    private void sendDuration(final long duration) {
        // Posted at once on a new thread instead of being written to a file, so a failed request
        // is only logged and not retried. It adds differTime even before the offset thread has
        // finished.
        TaskExecutor.getInstance().executeNewThread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject data = new JSONObject();
                    data.put("type", 11);
                    data.put("duration", duration);
                    data.put("sdkVersion", sdkVersion);
                    data.put("gameId", config.gameId);
                    data.put("channelId", config.channelId);
                    data.put("requestId", generateId());
                    data.put("sessionId", sessionId + "_" + pageCount);
                    long localTime = new Date().getTime();
                    data.put("clientTimestamp", localTime + differTime);
                    data.put("userId", getUserId());
                    data.put("sourceId", sourceId);
                    data.put("manufacture", manufacture);
                    data.put("model", model);
                    data.put("osType", osType);
                    data.put("osCode", osCode);

                    // Under useOpen the "openId" field carries the generated local id from
                    // getLocalUserId, not the openId field.
                    if (config.useOpen) {
                        data.put("openId", getLocalUserId());
                    } else {
                        data.put("openId", "");
                    }


                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(data);
                    UrlResponse urlResponse = HttpManager.getHttpProvider().post(config.baseUrl + "/logger/uploadGameInfoInner", new HashMap<String, String>(), jsonArray.toString());
                    String resultStr = urlResponse.getBody();
                    Logger.info("sendData:" + jsonArray.toString() + ";" + resultStr);
                } catch (Exception e) {
                    Logger.error(CommonUtil.getExceptionStackString(e));
                }
            }
        });
    }

    /**
     * Types 4, 6, 7 and 8 need event and eventParam, types 6 and 8 need pageId, and types 7 and 8
     * need levelId; types 1, 5 and 10 need only type. Callers catch the exception and log it, so a
     * rejected record is never stored.
     */
    private void checkParams(JSONObject  data) throws Exception{
        if(StringUtil.isEmpty(config.gameId)){
            throw new Exception("游戏ID 不可以为空");
        }

        if(StringUtil.isEmpty(config.channelId)){
            throw new Exception("渠道ID 不可以为空");
        }

        if(!data.has("type")){
            throw new Exception("type 不可以为空");
        }

        // optInt returns 0 for a type that cannot be read as a number, so such a record matches
        // none of the per-type checks below.
        int type = data.optInt("type");
        if(type==4 || type==6 || type==7 || type==8){
            if(!data.has("event")){
                throw new Exception("event 不可以为空");
            }

            if(!data.has("eventParam")){
                throw new Exception("eventParam 不可以为空");
            }
        }

        if(type==6 || type==8){
            if(!data.has("pageId")){
                throw new Exception("stageId 不可以为空");
            }
        }

        if(type==7 || type==8){
            if(!data.has("levelId")){
                throw new Exception("levelId 不可以为空");
            }
        }

    }

    private void addItem(JSONObject data){
        try {
            data.put("sdkVersion", sdkVersion);
            data.put("gameId", config.gameId);
            data.put("channelId", config.channelId);
            data.put("requestId", generateId());
            // For example, after two returns to the foreground this is the init's sessionId
            // followed by "_2".
            data.put("sessionId", sessionId+"_"+pageCount);
            // When the offset is unknown or not positive, the raw local time is stored under
            // "localTime". uploadEvents converts it to clientTimestamp using the offset at upload
            // time.
            if(differTime>0){
                long localTime = new Date().getTime();
                data.put("clientTimestamp", localTime+differTime);
            }else {
                data.put("localTime", new Date().getTime());
            }

            // The file is written beside logDir and then moved in, so an upload pass never lists
            // it half written.
            String name = getFileName();
            // The temporary file sits in logDir's parent: for logDir ".../prilara/logs" it is
            // ".../prilara/log_<ms>_<n>.log".
            String tmpName = new File(logDir).getParent() + "/" + name;
            FileUtil.writeFile(data.toString(), tmpName, false);
            new File(tmpName).renameTo(new File(logDir, name));
        }catch (Exception e){
            Logger.error(CommonUtil.getExceptionStackString(e));
        }
    }

    /**
     * Under useOpen it uses openId, or else the stored "prilara_openid". An empty result is not
     * treated as cached, so it is looked up again on the next call, and checkNeedParams keeps
     * failing until one exists. Otherwise it creates a generated id once and persists it under
     * "prilara_userid".
     */
    private String getUserId() {
        if(StringUtil.isNotEmpty(currentUserId)){
            return currentUserId;
        }

        if (config.useOpen) {
            if(StringUtil.isNotEmpty(openId)){
                currentUserId = openId;
            }else {
                currentUserId = prilaraPre.getString("prilara_openid", "");
            }
        }else {
            String userId = prilaraPre.getString("prilara_userid", "");
            if (StringUtil.isEmpty(userId)) {
                userId = generateId();
                prilaraPre.putString("prilara_userid", userId);
            }
            currentUserId = userId;
        }

        return currentUserId;
    }

    /**
     * This shares the "prilara_userid" preference key with the non-open branch of getUserId, so
     * both return the same generated id.
     */
    private String getLocalUserId() {
        if(StringUtil.isNotEmpty(localUserId)){
            return localUserId;
        }
        String userId = prilaraPre.getString("prilara_userid", "");
        if (StringUtil.isEmpty(userId)) {
            userId = generateId();
            prilaraPre.putString("prilara_userid", userId);
        }
        localUserId = userId;
        return localUserId;
    }


    /**
     * The result is "af-", the current milliseconds, "-" and 18 random lowercase hex digits, for
     * example "af-1000000000000-" followed by 18 hex digits.
     */
    private String generateId() {
        String first = "af-" + new Date().getTime() + "-";

        int maxPos = 18;
        StringBuilder randomHex = new StringBuilder();
        String hexDigits = "0123456789abcdef";
        for (int i = 0; i < maxPos; i++)
        {
            int rd = new Random().nextInt(16);
            randomHex.append(hexDigits.substring(rd, rd+1));
        }

        return first+randomHex.toString();
    }

    /**
     * Each pass uploads every file present in logDir as one JSON array and deletes them only after
     * a reply containing "success", so failed passes leave the files for the next run.
     */
    private void uploadEvents(){
        if(isDoing){
            return;
        }

        isDoing = true;

        try {
            checkNeedParams();
            List<String> files = readFiles();
            if (files != null && files.size() > 0) {
                List<JSONObject> jsonObjectList = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    try {
                        String fileName = logDir + "/" + files.get(i);
                        String str = FileUtil.readFromFile(fileName);
                        JSONObject item = new JSONObject(str);
                        item.put("userId", getUserId());
                        item.put("sourceId", sourceId);
                        item.put("manufacture", manufacture);
                        item.put("model", model);
                        item.put("osType", osType);
                        item.put("osCode", osCode);

                        if(!item.has("clientTimestamp")){
                            // For example, a localTime of 1,000,000 with a differTime of 5000
                            // gives 1,005,000. A missing localTime reads as 0, giving just
                            // differTime.
                            long localTime = item.optLong("localTime");
                            item.put("clientTimestamp", localTime + differTime);
                            item.remove("localTime");
                        }

                        if (config.useOpen) {
                            item.put("openId", getLocalUserId());
                        } else {
                            item.put("openId", "");
                        }
                        jsonObjectList.add(item);
                    } catch (Exception e) {
                        Logger.error(CommonUtil.getExceptionStackString(e));
                    }
                }

                // The comparison uses the sign of the long difference rather than casting it to
                // int, which keeps the order correct for large gaps. It sends the batch in
                // ascending time order.
                Collections.sort(jsonObjectList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        long ret = o1.optLong("clientTimestamp") - o2.optLong("clientTimestamp");
                        if(ret > 0)return 1;
                        if(ret < 0 ) return -1;
                        return  0;
                    }
                });

                JSONArray jsonArray = new JSONArray(jsonObjectList);

                UrlResponse urlResponse = HttpManager.getHttpProvider().post(config.baseUrl + "/logger/uploadGameInfoInner", new HashMap<String, String>(), jsonArray.toString());
                String resultStr = urlResponse.getBody();

                Logger.info("sendData:" + jsonArray.toString() + ";" + resultStr);

                // Only the names listed at the start of the pass are deleted, so files written
                // while the request was in flight wait for the next pass.
                if (resultStr.contains("success") ) {
                    for (int i = 0; i < files.size(); i++) {
                        String fileName = logDir + "/" + files.get(i);
                        FileUtil.deleteFile(new File(fileName));
                    }
                }
            }

            // isDoing is cleared on both paths. A throw from checkNeedParams lands in the catch,
            // which is how a pass is skipped before init has finished.
            isDoing = false;
        }catch (Exception e){
            isDoing = false;
        }
    }

    /**
     * The userId is checked first, so this call also creates and persists the local id when
     * needed.
     */
    private void checkNeedParams() throws  Exception{
        if(StringUtil.isEmpty( getUserId())){
            throw new Exception("userId  为空");
        }
        if(!isDeviceReady){
            throw new Exception("SDK初始化未准备好");
        }
        if(!isDifferTimeReady){
            throw new Exception("服务器间隔时间未准备好");
        }
    }


    /**
     * nextInt(8999) yields 0 to 8998, so the suffix runs from 1000 to 9998, for example
     * "log_1000000000000_4821.log".
     */
    private String getFileName(){
        int randomNumber = 1000 + new Random().nextInt(8999);
        return "log_"+new Date().getTime()+"_"+randomNumber+".log";
    }

    /**
     * Returns null if logDir is missing or cannot be listed. File.list gives names in no promised
     * order, which is why uploadEvents sorts the records.
     */
    private List<String> readFiles(){
        File rootFile = new File(logDir);
        String[] files = rootFile.list();
        if(files ==null){
            return null;
        }
        return Arrays.asList(files);

    }







}
