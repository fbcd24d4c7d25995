package com.ralsavan.app.calls

/** Which phase of a call we're in. */
enum class CallState { IDLE, OUTGOING, INCOMING, CONNECTING, IN_CALL, ENDED }
