/*
 * Cancellation hook that cancels the OkHttp call, whatever cause is passed.
 */
package app.branorel.central.platform.api

import okhttp3.Call

internal class AwaitBytesCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) = call.cancel()
}
