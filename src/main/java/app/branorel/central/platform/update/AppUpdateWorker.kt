/*
 * Runs the background update check as WorkManager work and turns its outcome into a WorkManager
 * result.
 */
package app.branorel.central.platform.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.branorel.central.platform.api.ApiException

class AppUpdateWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    // HTTP errors end the work without retrying; only network errors are retried.
    override suspend fun doWork(): Result = try {
        AppUpdateRuntime.backgroundCheck(applicationContext)
        Result.success()
    } catch (e: ApiException.Http) {
        Result.success()
    } catch (e: ApiException.Network) {
        Result.retry()
    } catch (e: Throwable) {
        // Any other throwable fails the work for good, so WorkManager does not schedule it again.
        Result.failure()
    }
}
