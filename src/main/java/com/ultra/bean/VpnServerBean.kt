/*
 * Holds one server's id, country, name and flags, filled key by key from the cached JSON.
 */
package com.ultra.bean

class VpnServerBean {
    var serverId = ""
    var countryCode = ""
    var displayName = ""
    var isLocked = false
    var isBest = false
    var addTimeMinutes = 0
}
