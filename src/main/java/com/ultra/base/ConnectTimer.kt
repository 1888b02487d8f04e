/*
 * Holds the end of the current session, which VpnManager sets on connect from the configured
 * session length.
 */
package com.ultra.base

class ConnectTimer {
    // When the session ends, in ms since the epoch.
    var endTime = 0L
}
