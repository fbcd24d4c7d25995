package com.ralsavan.app.net

/**
 * Outcome of one HTTP exchange, parsed. [status] 0 = the request never completed.
 */
sealed interface NetResult<out T> {
    val status: Int

    data class Ok<T>(override val status: Int, val value: T) : NetResult<T>
    /**
     * Err is NetResult<Nothing>, so through the out variance one Err fits any NetResult<T>.
     */
    data class Err(override val status: Int, val error: String) : NetResult<Nothing>

    /** True when the request never got a response (status 0). */
    val neverCompleted: Boolean get() = status == 0

    val isOk: Boolean get() = this is Ok

    /**
     * Null for every Err, including status 0.
     */
    fun valueOrNull(): T? = (this as? Ok)?.value
}
