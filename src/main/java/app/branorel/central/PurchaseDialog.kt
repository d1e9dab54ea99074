/*
 * Runs a purchase dialog for one product by driving the shared purchase state in PlatformRuntime.
 * It starts a purchase unless this product's purchase is already fulfilled. It renders the
 * purchase QR payload as a bitmap off the main thread and counts down the seconds until expiry.
 * Every exit goes through one close action that dismisses the purchase in the runtime and then
 * calls the caller's callback.
 */
package app.branorel.central

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import app.branorel.central.platform.PlatformErrorCode
import app.branorel.central.platform.PlatformUiState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.branorel.central.platform.PlatformRuntime
import app.branorel.central.platform.pairing.PurchaseStatusCode
import app.branorel.central.platform.pairing.createPairingQrBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
@Suppress("ReusedResultValuesConsumedAsOnlyArguments", "LongMethod")
fun PurchaseDialog(productId: String, productName: String, onDismiss: () -> Unit) {
	val state by PlatformRuntime.state.collectAsStateWithLifecycle()
	// The same close action serves the dialog's dismiss request and the content's own close
	// control, so the runtime purchase is always dismissed before onDismiss runs.
	val close = remember(onDismiss) { { PlatformRuntime.dismissPurchase(); onDismiss() } }
	LaunchedEffect(productId) {
		// A purchase of this product that is already fulfilled is not started again
		val alreadyFulfilled = state.purchaseProductId == productId && state.purchaseStatus == PurchaseStatusCode.FULFILLED
		// The effect is keyed on productId only, so it decides once from the state seen at launch
		// and does not restart on later status changes.
		if (alreadyFulfilled.not()) PlatformRuntime.beginPurchase(productId)
	}
	val payload = state.purchaseQrPayload
	// Keying on payload gives each new payload a fresh null bitmap, so a stale QR code is never
	// shown while the next one is built.
	val qrBitmap = remember(payload) { mutableStateOf<Bitmap?>(null) }
	LaunchedEffect(payload) {
		// A null payload clears the bitmap. QR generation runs on Dispatchers.Default to keep
		// encoding off the main thread.
		qrBitmap.value = payload?.let { withContext(Dispatchers.Default) { createPairingQrBitmap(it, QR_SIZE_PIXELS) } }
	}
	val remaining = remember { mutableLongStateOf(0L) }
	LaunchedEffect(state.purchaseExpiresAtMillis) {
		// Counts down the seconds left, rounded up, until the purchase expires
		while (true) {
			// Reading state through the delegate gets the current value on each pass. A cleared
			// expiry stops the loop and keeps the last count.
			val expires = state.purchaseExpiresAtMillis ?: break
			// Rounds up, so 2500 ms left gives (2500+999)/1000 = 3. Long division truncates toward
			// zero, so 5000 ms past gives -4, which maxOf clamps to 0.
			remaining.longValue = maxOf(0L, ((expires - System.currentTimeMillis()) + 999L) / 1_000L)
			if (remaining.longValue == 0L) break
			delay(1_000L)
		}
	}
	// With the platform width off, the Surface sets the size: 82% of the window, capped at 940 dp.
	Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
		Surface(
			modifier = Modifier.fillMaxWidth(0.82f).widthIn(max = 940.dp),
			shape = RoundedCornerShape(28.dp),
			color = Color(0xFF111722),
			tonalElevation = 12.dp,
			shadowElevation = 0.dp
		) {
			PurchaseDialogContent(productName, qrBitmap, state, remaining, productId, close)
		}
	}
}

/**
 * The dialog's panel: product, status, the checkout QR with its countdown, and one action. An
 * unpaired device is paired first (the purchase continues after it), so while pairing runs the
 * panel shows the pairing code instead. An ended session (expired, canceled, failed) or an error
 * offers a new attempt; a fulfilled one offers done.
 */
@Composable
private fun PurchaseDialogContent(
	productName: String,
	qrBitmap: MutableState<Bitmap?>,
	state: PlatformUiState,
	remaining: MutableLongState,
	productId: String,
	close: () -> Unit,
) {
	val pairingFirst = state.purchaseQrPayload == null && state.pairingQrPayload != null
	val pairingBitmap = remember(state.pairingQrPayload) { mutableStateOf<Bitmap?>(null) }
	LaunchedEffect(state.pairingQrPayload) {
		pairingBitmap.value = state.pairingQrPayload?.let { withContext(Dispatchers.Default) { createPairingQrBitmap(it, QR_SIZE_PIXELS) } }
	}
	val shown = if (pairingFirst) pairingBitmap.value else qrBitmap.value
	val ended = state.purchaseStatus in setOf(
		PurchaseStatusCode.EXPIRED, PurchaseStatusCode.CANCELED, PurchaseStatusCode.FULFILLMENT_FAILED,
	) || (state.error != null && state.error != PlatformErrorCode.PAIRING_REQUIRED && !pairingFirst)
	Column(
		modifier = Modifier.padding(28.dp),
		verticalArrangement = Arrangement.spacedBy(20.dp),
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		Text(text = stringResource(R.string.purchase_title), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
		Text(text = productName, color = Color(0xFFD8E3D8), fontSize = 20.sp)
		PurchaseStatus(state.purchaseStatus, shown != null)
		if (!ended && state.purchaseStatus != PurchaseStatusCode.FULFILLED) {
			Box(
				modifier = Modifier
					.fillMaxWidth()
					.heightIn(min = 260.dp, max = 560.dp)
					.clip(RoundedCornerShape(22.dp))
					.background(Color.White)
					.padding(18.dp),
				contentAlignment = Alignment.Center
			) {
				shown?.let { image ->
					Image(
						bitmap = image.asImageBitmap(),
						contentDescription = stringResource(if (pairingFirst) R.string.pairing_qr_description else R.string.purchase_qr_description),
						modifier = Modifier.fillMaxSize()
					)
				} ?: CircularProgressIndicator()
			}
			Text(
				text = stringResource(if (pairingFirst) R.string.pairing_purchase_instructions else R.string.purchase_instructions),
				color = Color(0xFFD8E3D8),
				fontSize = 15.sp,
				textAlign = TextAlign.Center
			)
			// Minutes and seconds left, e.g. 125 seconds shows as 02:05.
			if (!pairingFirst && state.purchaseExpiresAtMillis != null) {
				Text(
					text = stringResource(R.string.purchase_expires_in, "%02d:%02d".format(remaining.longValue / 60, remaining.longValue % 60)),
					color = Color(0xFFD8E3D8),
					fontSize = 15.sp
				)
			}
			Text(text = stringResource(R.string.purchase_browser_only), color = Color(0xFF9AA7B8), fontSize = 13.sp)
		}
		if (ended) {
			OutlinedButton(onClick = { PlatformRuntime.beginPurchase(productId) }, enabled = !state.busy) {
				Text(text = stringResource(R.string.purchase_retry), color = MaterialTheme.colorScheme.primary)
			}
		}
		OutlinedButton(onClick = close) {
			Text(
				text = stringResource(if (state.purchaseStatus == PurchaseStatusCode.FULFILLED) R.string.purchase_done else R.string.purchase_close),
				color = Color.LightGray
			)
		}
	}
}

@Composable
private fun PurchaseStatus(code: PurchaseStatusCode?, hasQr: Boolean) {
	// Both a missing status and the fallback show the generating text. Any known status code shows
	// its own text.
	val label = when {
		hasQr && code == null -> R.string.purchase_generating
		code != null -> code.stringResource()
		else -> R.string.purchase_generating
	}
	Text(
		text = stringResource(label),
		color = if (code == PurchaseStatusCode.FULFILLED) Color(0xFF5DE0A6) else MaterialTheme.colorScheme.primary,
		fontSize = 16.sp,
		fontWeight = FontWeight.SemiBold,
		textAlign = TextAlign.Start
	)
}

/**
 * The when is exhaustive over the enum, so adding a status code without a string does not compile.
 */
private fun PurchaseStatusCode.stringResource(): Int =
	when (this) {
		PurchaseStatusCode.CREATED -> R.string.purchase_status_created
		PurchaseStatusCode.USER_AUTHENTICATED -> R.string.purchase_status_user_authenticated
		PurchaseStatusCode.CHECKOUT_CREATED -> R.string.purchase_status_checkout_created
		PurchaseStatusCode.PAID_PENDING_FULFILLMENT -> R.string.purchase_status_paid
		PurchaseStatusCode.FULFILLING -> R.string.purchase_status_fulfilling
		PurchaseStatusCode.FULFILLED -> R.string.purchase_status_fulfilled
		PurchaseStatusCode.FULFILLMENT_FAILED -> R.string.purchase_status_failed
		PurchaseStatusCode.EXPIRED -> R.string.purchase_status_expired
		PurchaseStatusCode.CANCELED -> R.string.purchase_status_canceled
		PurchaseStatusCode.UNKNOWN -> R.string.purchase_status_unknown
	}

/**
 * This is the square pixel size passed to createPairingQrBitmap.
 */
private const val QR_SIZE_PIXELS = 768
