/*
 * Declares a JPush message receiver that inherits all its behavior from JPushMessageReceiver
 * unchanged.
 */
package com.calteren.app.util

import cn.jpush.android.service.JPushMessageReceiver

class PushMessageReceiver : JPushMessageReceiver()
