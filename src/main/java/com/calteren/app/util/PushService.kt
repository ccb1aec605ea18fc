/*
 * Declares a JPush service that inherits all its behavior from JCommonService without overrides.
 */
package com.calteren.app.util

import cn.jpush.android.service.JCommonService

class PushService: JCommonService()
