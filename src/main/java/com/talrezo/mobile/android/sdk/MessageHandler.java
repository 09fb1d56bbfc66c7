/*
 * Runs SDK work on the Looper it is given, choosing the action by msg.what. Code 1 caches an event
 * string and, for a session-end event, clears session state in SdkState under its class lock. Code
 * 3 starts an upload through the dispatcher, fast when arg1 is 1. Code 6 checks for session
 * timeout. Exceptions are logged and swallowed.
 */
package com.talrezo.mobile.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * 处理事件发送和Session管理的Handler
 * 
 * @hidden
 */
final class MessageHandler extends Handler {

    /**
     * 关联的控制器
     */
    private EventDispatcher controller;

    /**
     * 构造函数
     * 
     * @param dispatcher
     *            关联的控制器
     * @param loop
     *            相关的Looper
     */
    MessageHandler(EventDispatcher dispatcher, Looper loop) {
        super(loop);
        controller = dispatcher;
    }

    /**
     * 处理Message队列的方法
     * 
     * @param msg
     *            接收到的Message
     */
    @Override
    public final void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1:
                    // 将当前事件存入缓存文件
                    EventCache.saveEvent((String) msg.obj);
                    // Session end is detected by a substring match on the event text. Setting
                    // sessionEnded makes the next buildPayload skip appending the pending session
                    // event.
                    if (msg.obj.toString().indexOf("SessionEndEvent") != -1) {
                        // 退出结束，Session结束
                        synchronized (SdkState.class) {
                            SdkState.sessionActive = false;
                            SdkState.sessionStartTime = 0;
                            SdkState.lastEventTime = 0;
                            SdkState.sessionEnded = true;
                        }
                    }
                    break;
                case 3:
                    // 启动异步数据发送线程
                    if (msg.arg1 == 1) {
                        controller.startUpload(true);
                    } else {
                        controller.startUpload(false);
                    }
                    break;
                case 6:
                    // 检测会话状态
                    controller.checkSessionTimeout();
                // Code 6 falls through to default, which only breaks.
                default:
                    break;
            }
            super.handleMessage(msg);
        } catch (Exception e) {
            Log.d("CNZZ", "Handle message error!");
        }
    }

}
