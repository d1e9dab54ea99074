/*
 * The ResultReceiver that a cluster overlay command carries (EXTRA_CLUSTER_OVERLAY_RESULT), to
 * which DriveNoiseService answers shown, failed or hidden; null when the sender wants no answer.
 */
package app.branorel.central

import android.content.Intent
import android.os.ResultReceiver
import androidx.core.content.IntentCompat

fun clusterOverlayResultReceiver(intent: Intent): ResultReceiver? =
    IntentCompat.getParcelableExtra(intent, DriveNoiseService.EXTRA_CLUSTER_OVERLAY_RESULT, ResultReceiver::class.java)
