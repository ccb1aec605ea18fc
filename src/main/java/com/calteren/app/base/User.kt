/*
 * Holds user settings persisted through Preference under fixed keys.
 */
package com.calteren.app.base

import com.calteren.app.util.Preference

object User {
    var token by Preference("userToken", "")
    var agentUuid by Preference("agentUuid", "")
    var isDebug by Preference("debug", true)


}
