/*
 * Gathers pending SDK data into a JSON payload, compresses and encodes it, posts it over HTTPS,
 * and applies the server reply to stored config and the event cache. sendNow is the static entry
 * point, synchronized on the class: it builds a fresh instance that captures SdkState.context,
 * then calls trySend. trySend checks the INTERNET permission and network state, then runs
 * buildPayload, postRequest and handleResponse in that order. buildPayload sets bit flags in
 * sendStatus to record what the payload carries, and handleResponse reads those flags to decide
 * what to refresh, then resets them. SdkState fields are read and written while holding the
 * SdkState.class lock. Any exception along the way becomes a false result.
 */
package com.talrezo.mobile.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于将缓存的Event数据发送到服务器 在本类中封闭安全的HTTPS连接 建议单独调用sendNow()方法，保证数据不会丢失
 * 
 * @hidden
 */
final class DataUploader {

    /**
     * 提供的Context
     */
    private Context context;

    /**
     * Session更新类，用于获取和更新各种配置信息
     */
    private ConfigStore config = new ConfigStore();

    /**
     * 构造函数
     */
    public DataUploader() {
        // Reads the shared context under the same SdkState.class lock that MessageHandler holds
        // when it changes session state.
        synchronized (SdkState.class) {
            context = SdkState.context;
        }
    }

    /**
     * 将数据立刻发送给服务器 同一时间内只能一个线程调用本方法，使用synchronized关键字保证不会有两个线程同时进入方法
     * 
     * @return 执行成功返回true，否则返回false
     */
    public static synchronized boolean sendNow(boolean fast) {
        // Being static synchronized, concurrent calls run one after another. Each call uses a new
        // instance, so sendStatus never carries over between calls. Any exception, including one
        // from the constructor, gives false.
        try {
            return new DataUploader().trySend(fast);
        } catch (Exception e) {
            // 发送异常时返回false
        }
        return false;
    }

    /**
     * 尝试发送数据给服务端
     * 
     * @return 成功返回true，失败或其它问题返回false
     */
    private boolean trySend(boolean fast) {
        int permission = PackageManager.PERMISSION_DENIED;
        try {
            // 检测INTERNET权限
            permission = SdkState.context.getPackageManager().checkPermission(
                    Manifest.permission.INTERNET, SdkState.context.getPackageName());
            // Without INTERNET granted the attempt counts as failed, so a DataSendThread caller
            // sleeps before ending.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Log.d("CNZZ", "Don't have internet permission!");
                return false;
            }

            // No connected network is a failure, not a case of "nothing to send".
            if (DeviceInfo.getConnectedNetworks(context) == null) {
                return false;
            }
            // Flags start empty so buildPayload can OR in only what this payload actually
            // contains.
            sendStatus = FLAG_STATUS_NONE;
            // 获取POST所用的数据字符串
            String data = buildPayload(fast);
            // A null payload can mean nothing was due, a missing app key, or a build error. All of
            // these report success, so nothing is posted and no retry delay follows.
            if (data == null) {
                return true;
            }
            // 提交数据给服务器
            String respond = postRequest("Msg=" + data, fast);
            // 如果返回值为空，则说明出错
            if (respond == null) {
                // A missing or empty HTTP reply is a failure, and the config and event cache are
                // left unchanged.
                return false;
            } else {
                if (handleResponse(respond)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // 发送过程出现异常，返回false
        }
        return false;

    }

    /**
     * 本次发送所包含的数据类型标志
     */
    private int sendStatus = FLAG_STATUS_NONE;
    /**
     * Bit values ORed into sendStatus: 1 means the profile is included, 2 means cached events are
     * included, and 4 means this is the session's first send. For example, a profile plus events
     * gives 3.
     */
    private static final int FLAG_STATUS_NONE = 0;
    private static final int FLAG_STATUS_DEVICEINFO = 1;
    private static final int FLAG_STATUS_NORMAL_EVENT = 2;
    private static final int FLAG_STATUS_SESSION_EVENT = 4;

    /**
     * 准备本次发送的数据字符串，包括数据收集和压缩编码
     * 
     * @return 压缩编码后的数据字符串，无需发送或出错时返回null
     */
    private String buildPayload(boolean fast) {

        try {

            // A UID of zero or below counts as not yet assigned and forces the profile to be sent.
            int uid = config.getUid();
            JSONObject json = new JSONObject();
            json.put("UID", uid);
            json.put("SDKVER", "huan_0.6.6");

            // 获取APPKey，并加入到payload中
            String appKey = DeviceInfo.getAppKey();
            // A missing app key aborts the whole payload, and trySend then returns true without
            // posting.
            if (appKey == null) {
                Log.d("CNZZ", "Error: Fail to get app key!");
                return null;
            }
            json.put("APPKEY", appKey);

            // 获取当前应用的版本号，并加入到payload中
            json.put("APPVER", DeviceInfo.getAppVersion());

            // 获取当前应用的渠道ID，并加入到payload中
            String channel = DeviceInfo.getChannelId();
            // Falls back to a fixed default channel id instead of failing.
            if (channel == null) {
                Log.d("CNZZ", "Error: Fail to get channel id , set default id:cnzz ");
                channel = "cnzz";
            }
            json.put("CHANNELID", channel);

            Integer timeZoneOffset = DeviceInfo.getTimeZoneOffset(context);
            // If the offset can't be obtained, 8 is sent instead.
            if (timeZoneOffset == null) {
                timeZoneOffset = 8;
            }
            json.put("TIMEZONE", timeZoneOffset);

            // The profile is due when no UID exists yet or the stored next-profile time has
            // passed. It is also resent below when the version, phone number, device id or user id
            // has changed.
            boolean sendDeviceInfo = uid <= 0 || config.getSendProfileTime() < System.currentTimeMillis();
            // 如果是第一次发送，取设备的Profile信息，并加入到payload中
            if (sendDeviceInfo || config.isVersionChanged() || config.isPhoneNumberChanged()
                    || config.isDeviceIdChanged() || config.isUserIdChanged()) {
                String profile = DeviceInfo.getPhoneProfile(this.context);
                // The DEVICEINFO bit is set only when a profile string is actually added, so
                // handleResponse refreshes the stored markers only for data that was sent.
                if (profile != null) {
                    json.put("Profile", profile);
                    sendStatus |= FLAG_STATUS_DEVICEINFO;
                }
            }

            // Events go out on a fast send or once the stored next-event time has passed.
            // Otherwise the payload has no Events key.
            if (fast || config.getSendEventTime() < System.currentTimeMillis()) {
                JSONArray eList = EventCache.loadSendEvents();
                if (eList != null) {
                    // While the session is still running, the pending session event is appended
                    // after the cached events. If the session has ended, the ended flag is
                    // consumed here and reset to false.
                    if (!SdkState.sessionEnded) {
                        // 如果Session未结束，把当前的SessionEvent加到array最后
                        eList.put(EventCache.pendingSession);
                    } else {
                        SdkState.sessionEnded = false;
                    }
                    json.put("Events", eList);
                    sendStatus |= FLAG_STATUS_NORMAL_EVENT;
                } else {
                    // With no cached events, only the pending session event is sent and the
                    // NORMAL_EVENT bit stays unset. handleResponse then neither clears the cache
                    // nor moves the event send time.
                    JSONArray eventList = new JSONArray();
                    eventList.put(EventCache.pendingSession);
                    json.put("Events", eventList);
                }

            }

            synchronized (SdkState.class) {
                // The payload is dropped unless a bit is set or the active session has not yet
                // sent data. For example, a fast send with an empty cache, no profile due and
                // dataSent already true leaves sendStatus at 0, so null is returned.
                if ((sendStatus != FLAG_STATUS_NONE) || (SdkState.sessionActive && !SdkState.dataSent)) {
                    // 如果有Session并且Session没有发过数据，则标记发送session event
                    if (SdkState.sessionActive && !SdkState.dataSent) {
                        sendStatus |= FLAG_STATUS_SESSION_EVENT;
                    }
                } else {
                    return null;
                }
            }

            // 把json字符串转换为byte数组
            byte[] input = json.toString().getBytes();
            // 申请byte数组输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // 创建压缩流
            DeflaterOutputStream dos = new DeflaterOutputStream(baos);
            // Deflate-compresses the JSON text. finish() writes the compressed tail into baos
            // before toByteArray reads it.
            dos.write(input);
            dos.finish();
            baos.close();

            // 用baos中的数据生成压缩的byte数组，统一编码为BASE64字符串，以适应URL传送
            byte[] result = baos.toByteArray();

            // Base64 without line breaks, then URL-encoded so that '+', '/' and '=' survive as the
            // value of the Msg form field.
            result = URLEncoder.encode(Base64.encodeToString(result, Base64.NO_WRAP), "UTF-8")
                    .getBytes();

            dos.close();
            return new String(result);
        } catch (Exception e) {
            // 准备数据出错时返回null
        }
        return null;

    }

    /**
     * POST请求到服务器
     * 
     * @param data
     *            需要POST的具体数据
     * @return 服务器返回的内容，如果发生处理异常，则返回null
     */
    private String postRequest(String data, boolean fast) {

        HttpsURLConnection connection;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        OutputStream out;

        // 准备SSL上下文，使用系统默认的证书校验
        SSLContext sslContext = null;
        try {
            // Initialising with null managers makes the context use the platform's default key and
            // trust managers.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException gse) {
            // 无法创建SSL上下文时使用默认设置
        }

        if (sslContext != null) {
            // This sets the process-wide default, so it applies to every HttpsURLConnection
            // created afterwards, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }

        try {
            // 被发送的字节数据
            byte[] bytes = data.getBytes();
            // 创建并设置HTTPS Connection
            connection = (HttpsURLConnection) new URL("https://collector.mobile.talrezo.com").openConnection();
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            // Fast sends use a 1 s connect and 2 s read timeout, and normal sends use 5 s and 10
            // s.
            if (fast) {
                connection.setReadTimeout(2000);
                connection.setConnectTimeout(1000);
            } else {
                connection.setReadTimeout(1000 * 10);
                connection.setConnectTimeout(1000 * 5);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            // 连接并POST数据
            connection.connect();
            out = connection.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();

            // 获取POST返回的值
            reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()), 512000);
            String s;

            // readLine drops line terminators, so a multi-line reply is joined without separators.
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }

            // 关闭数据流
            reader.close();
            // 如果出现证书不安全之类的问题，直接返回NULL，不解析返回值
        } catch (MalformedURLException e) {
            // 忽略，返回null
        } catch (IOException e) {
            // 忽略，返回null
        } catch (Exception e) {
            // 忽略，返回null
        }
        // An empty body, or a failure before any line was read, gives null, which trySend treats
        // as failure.
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();

    }

    /**
     * 处理服务器返回结果
     * 
     * @param respond
     *            需要处理的响应
     * @return 处理成功返回true，否则返回false
     */
    private boolean handleResponse(String respond) {

        // buildPayload never returns a payload while sendStatus is 0, so reaching here with 0
        // means the flags don't match this send.
        if (sendStatus == FLAG_STATUS_NONE) {
            Log.d("CNZZ", "Send Data Status Error!");
            return false;
        }

        try {
            JSONObject json = new JSONObject(respond);
            // 读出UserID

            int errorNumber = -1;
            // UID is required. Without it getInt throws, the method returns false and the config
            // is not touched.
            int uid = json.getInt("UID");
            // ERROR is optional, and -1 marks that it is absent.
            if (json.has("ERROR")) {
                errorNumber = json.getInt("ERROR");
                Log.d("CNZZ", "ERROR!" + errorNumber);
            }

            // The UID is stored whatever the error code.
            config.setUid(uid);
            if ((sendStatus & FLAG_STATUS_DEVICEINFO) != 0) {
                // 如果处理的是DeviceInfo，更新版本号、设备ID等
                config.updateLastVersion();
                config.updateLastPhoneNumber();
                config.resetSendProfileTime();
                config.updateLastDeviceId();
                config.updateLastUserId();
            }
            // When the server returns 1 or 2, the cached events stay and the next send time is
            // unchanged, so they are included again on the next attempt.
            if ((sendStatus & FLAG_STATUS_NORMAL_EVENT) != 0) {
                // 如果处理的是NormalEvent

                if(errorNumber != 1 && errorNumber != 2){  //服务器未返回错误1或2时才清理数据并更新设置
                  //清理已发送数据
                    EventCache.clearSendEvents();
                    // 成功发送数据之后，更新下次数据发送时间
                    config.updateSendEventTime();
                }
                
            }  
            // Persists all of the updates above in one save.
            config.saveConfig();

            synchronized (SdkState.class) {
                // The first reply handled in an active session sets dataSent and records a
                // sent-data user event, so later payloads in this session no longer get the
                // SESSION_EVENT bit.
                if (SdkState.sessionActive && !SdkState.dataSent) {
                    SdkState.dataSent = true;
                    EventTracker.recordUserEvent(context, Constants.EventType.SENT_DATA,
                            "SendDataEvent", 0L);
                }
            }
        } catch (JSONException je) {
            Log.d("CNZZ", "Fail to parse respond!");
            return false;
        } finally {
            // Flags are reset even when parsing fails.
            sendStatus = FLAG_STATUS_NONE;
        }
        // Returns true even when the reply carried an ERROR code.
        return true;

    }

}
