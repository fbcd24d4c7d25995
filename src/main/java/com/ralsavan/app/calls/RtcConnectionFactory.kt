/*
 * Creates an RtcConnection from a relay ICE config and an RtcEvents receiver.
 */
package com.ralsavan.app.calls

interface RtcConnectionFactory {
    fun create(config: RelayIceConfig, events: RtcEvents): RtcConnection
}
