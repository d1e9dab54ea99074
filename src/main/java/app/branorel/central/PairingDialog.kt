/*
 * Shows a modal pairing dialog whose content comes entirely from PlatformRuntime.state. Once the
 * platform is ready, it starts a plain pairing or a purchase pairing, depending on whether
 * purchaseProductId is set. It encodes the QR payload into a bitmap off the main thread and counts
 * down to the code's expiry. Each state update recomposes the title, status line, QR box, expiry
 * text and action row. Dismissal always calls PlatformRuntime.dismissPairing before the caller's
 * onDismiss.
 */
package app.branorel.central

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.branorel.central.platform.PlatformRuntime
import app.branorel.central.platform.PlatformStatusCode
import app.branorel.central.platform.pairing.PairingStatusCode
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The QR matrix is requested at this square size, and the Image then scales the bitmap to fill its
 * box.
 */
private const val QR_SIZE_PIXELS = 768

@Composable
fun PairingDialog(
    onDismiss: () -> Unit,
    purchaseProductId: String? = null,
    purchaseProductName: String? = null,
    isMandatory: Boolean = false
) {
    val state by PlatformRuntime.state.collectAsStateWithLifecycle()
    // The runtime drops the pairing before the caller is told, so closing by back press or outside
    // tap leaves no active pairing behind.
    val closePairing = {
        PlatformRuntime.dismissPairing()
        onDismiss()
    }
    // Shared by the auto-start effect and the retry button, so both follow the same choice between
    // plain and purchase pairing.
    val beginFlow = {
        if (purchaseProductId == null) {
            PlatformRuntime.beginPairing()
        } else {
            PlatformRuntime.beginPairingForPurchase(purchaseProductId)
        }
    }
    // Keyed on purchaseProductId, so a different product resets the flag and allows one new
    // automatic start.
    var didAutoStart by remember(purchaseProductId) { mutableStateOf(false) }
    // Reruns only when the product, status or pairingStatus changes, not when busy or the payload
    // change alone. For example, a move from another status to READY with no payload starts the
    // flow once.
    LaunchedEffect(purchaseProductId, state.status, state.pairingStatus) {
        if (
            !didAutoStart &&
            state.status == PlatformStatusCode.READY &&
            !state.busy &&
            state.pairingQrPayload == null &&
            state.pairingStatus != PairingStatusCode.COMPLETED
        ) {
            // The flag is set before starting, so later reruns never start again, even after an
            // error. A retry then has to come from the button.
            didAutoStart = true
            beginFlow()
        }
    }
    // Keyed on the payload, so a new payload first resets the bitmap to null and the spinner shows
    // while the new code is encoded.
    var qrBitmap by remember(state.pairingQrPayload) { mutableStateOf<Bitmap?>(null) }
    // A change of payload cancels any encoding still in progress and starts a new one. A null
    // payload yields a null bitmap.
    LaunchedEffect(state.pairingQrPayload) {
        qrBitmap = state.pairingQrPayload?.let { payload ->
            withContext(Dispatchers.Default) {
                val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR_SIZE_PIXELS, QR_SIZE_PIXELS)
                // Pixels are row-major: index = y * width + x. With width 768, index 769 maps to x
                // = 1, y = 1.
                val pixels = IntArray(matrix.width * matrix.height) { index ->
                    if (matrix.get(index % matrix.width, index / matrix.width)) {
                        android.graphics.Color.BLACK
                    } else {
                        android.graphics.Color.WHITE
                    }
                }
                Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            }
        }
    }
    // Not keyed, so when the expiry becomes null the last computed value stays. It is only shown
    // while an expiry exists.
    var remainingSeconds by remember { mutableLongStateOf(0L) }
    // Restarts whenever the expiry time changes, for example when a new code is issued.
    LaunchedEffect(state.pairingExpiresAtMillis) {
        while (true) {
            // Adding 999 before dividing rounds up to whole seconds. 1500 ms left gives 2, 1 ms
            // gives 1, and a past time gives 0 after the coercion. A null expiry ends the loop.
            remainingSeconds = state.pairingExpiresAtMillis
                ?.let { ((it - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0) }
                ?: break
            // Stops ticking once the code has expired, so the effect does not spin at zero.
            if (remainingSeconds == 0L) break
            delay(1_000)
        }
    }

    // A mandatory dialog ignores back presses and outside taps. Turning off the platform default
    // width lets the Surface's own width rules apply.
    Dialog(
        onDismissRequest = closePairing,
        properties = DialogProperties(
            dismissOnBackPress = !isMandatory,
            dismissOnClickOutside = !isMandatory,
            usePlatformDefaultWidth = false
        )
    ) {
        // The panel takes 82% of the available width, capped at 940 dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .widthIn(max = 940.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color(0xFF111722),
            tonalElevation = 12.dp
        ) {
            Column(
                modifier = Modifier.padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The product name is used only when purchaseProductId is also set. Otherwise the
                // generic pairing title is shown.
                Text(
                    text = purchaseProductName
                        ?.takeIf { purchaseProductId != null }
                        ?.let { stringResource(R.string.pairing_purchase_title, it) }
                        ?: stringResource(R.string.pairing_title),
                    color = Color.White,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold
                )
                PairingStatus(state.pairingStatus, state.busy)
                // Weight without fill lets the box shrink on short screens, while heightIn keeps
                // it between 260 and 610 dp. The white padding gives the QR code a light border.
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .heightIn(min = 260.dp, max = 610.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White)
                        .padding(18.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner shows until the bitmap exists, including while a new payload is
                    // being encoded.
                    qrBitmap?.let { image ->
                        Image(
                            bitmap = image.asImageBitmap(),
                            contentDescription = stringResource(R.string.pairing_qr_description),
                            modifier = Modifier.fillMaxSize()
                        )
                    } ?: CircularProgressIndicator()
                }
                // Formats the countdown as minutes and seconds; for example, 125 seconds shows as
                // 02:05.
                if (state.pairingExpiresAtMillis != null) {
                    Text(
                        text = stringResource(R.string.pairing_expires, "%02d:%02d".format(remainingSeconds / 60, remainingSeconds % 60)),
                        color = Color(0xFFD8E3D8),
                        fontSize = 15.sp
                    )
                } else {
                    Text(
                        text = stringResource(R.string.pairing_help),
                        color = Color(0xFFD8E3D8),
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Branch order matters: a present payload wins over ERROR and shows a disabled
                    // code button. ERROR without a payload offers retry, enabled only when the
                    // runtime is not busy. Any other case shows a spinner.
                    when {
                        state.pairingQrPayload != null -> OutlinedButton(
                            onClick = beginFlow,
                            enabled = false,
                            border = BorderStroke(2.dp, Color.LightGray),
                            contentPadding = PaddingValues(
                                horizontal = 34.dp,
                                vertical = 16.dp
                            )
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_get_code),
                                color = Color.LightGray,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        state.status == PlatformStatusCode.ERROR -> OutlinedButton(
                            onClick = beginFlow,
                            enabled = !state.busy,
                            contentPadding = PaddingValues(
                                horizontal = 34.dp,
                                vertical = 16.dp
                            )
                        ) {
                            Text(
                                text = stringResource(R.string.action_retry),
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        else -> CircularProgressIndicator(modifier = Modifier.size(34.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun PairingStatus(code: PairingStatusCode?, busy: Boolean) {
    // With no code, the text reads as generating whether or not the runtime is busy. Any non-null
    // code gets its own string.
    val text = when {
        busy && code == null -> stringResource(R.string.pairing_generating)
        code != null -> stringResource(
            when (code) {
                PairingStatusCode.PENDING -> R.string.pairing_status_pending
                PairingStatusCode.CLAIMED -> R.string.pairing_status_claimed
                PairingStatusCode.AUTHENTICATED -> R.string.pairing_status_authenticated
                PairingStatusCode.AUTHORIZED -> R.string.pairing_status_authorized
                PairingStatusCode.COMPLETING -> R.string.pairing_status_completing
                PairingStatusCode.COMPLETED -> R.string.pairing_status_completed
                PairingStatusCode.EXPIRED -> R.string.pairing_status_expired
                PairingStatusCode.CANCELED -> R.string.pairing_status_canceled
                PairingStatusCode.UNKNOWN -> R.string.pairing_status_unknown
            }
        )
        else -> stringResource(R.string.pairing_generating)
    }
    Text(
        text = text,
        color = if (code == PairingStatusCode.COMPLETED) Color(0xFF5DE0A6) else MaterialTheme.colorScheme.primary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Start
    )
}
