package com.talrezo.mobile.android.sdk;

import android.content.Context;

/**
 * 用于记录SDK的内部状态
 * 
 * @hidden
 */
class SdkState {

	/**
	 * 当前是否有有效的Session
	 */
	public static boolean sessionActive = false;

	/**
	 * 当前程序的Context对象
	 */
	public static Context context = null;

	/**
	 * Session开始的时间
	 */
	public static long sessionStartTime = 0;

	/**
	 * 上次事件发生的时间
	 */
	public static long lastEventTime = 0;

	/**
	 * 记录Session是否发送过数据给服务器
	 */
	public static boolean dataSent = false;

	/**
	 * 记录当前的session是否已结束
	 */
	public static boolean sessionEnded = false;

}
