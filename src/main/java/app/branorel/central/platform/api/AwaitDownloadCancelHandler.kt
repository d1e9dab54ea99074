/*
 * On coroutine cancellation, cancels the download call and deletes the partly written target file.
 */
package app.branorel.central.platform.api

import java.io.File

import okhttp3.Call

internal class AwaitDownloadCancelHandler(
    private val call: Call,
    private val target: File,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        call.cancel()
        target.delete()
    }
}
