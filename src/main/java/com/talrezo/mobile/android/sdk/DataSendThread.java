/*
 * Makes a single upload attempt through DataUploader.sendNow(false) on a background thread,
 * sleeping five seconds after a failure before the thread ends.
 */
package com.talrezo.mobile.android.sdk;

import android.os.SystemClock;

/**
 * 异步发送数据的线程
 * 
 * @hidden
 */
final class DataSendThread extends Thread {

    /**
     * 关联的EventDispatcher实例
     */
    DataSendThread(EventDispatcher dispatcher) {
    }

    /**
     * 实际执行的方法 只尝试上传一次，失败后阻塞5秒再返回
     */
    @Override
    public final void run() {
        // The bound i <= 0 runs the body exactly once.
        for (int i = 0; i <= 0; i++) {
            if (DataUploader.sendNow(false)) {
                return;
            }
            // 将本线程阻塞5秒
            SystemClock.sleep(5000);
        }
    }
}
