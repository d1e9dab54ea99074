/*
 * Maps audio output devices and the three offered playback usages to display labels, passing both
 * Portuguese and English text to appText with the given Context. usageLabel and usageIndexOf
 * convert between an index into USAGES and an Android usage constant, and both clamp bad input to
 * a valid index. outputDevices queries AudioManager, and the deviceLabel overloads turn each
 * device into a type name, plus its product name when that adds something.
 */
package app.branorel.central.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.branorel.central.appText

/**
 * Destinos de áudio de saída e tabela de usages/content types,
 * com rótulos legíveis.
 */
object AudioRouting {

    /** Entrada de usage padrão: rótulo legível + números Android. */
    data class UsageOption(
        val label: String,
        val labelEn: String,
        val usage: Int,
        val contentType: Int,
    )

    /** Os 3 usages oferecidos. */
    val USAGES = listOf(
        UsageOption("Mídia", "Media",
            AudioAttributes.USAGE_MEDIA, AudioAttributes.CONTENT_TYPE_MUSIC),
        UsageOption("Assistência (avisos)", "Assistance (alerts)",
            AudioAttributes.USAGE_ASSISTANCE_SONIFICATION, AudioAttributes.CONTENT_TYPE_SONIFICATION),
        UsageOption("Notificação", "Notification",
            AudioAttributes.USAGE_NOTIFICATION, AudioAttributes.CONTENT_TYPE_SONIFICATION),
    )

    /**
     * Clamps the index instead of throwing, so -1 yields Media and 7 yields Notification, the last
     * entry.
     */
    fun usageLabel(context: Context, index: Int): String {
        val option = USAGES[index.coerceIn(0, USAGES.lastIndex)]
        return appText(context, option.label, option.labelEn)
    }

    /** Índice em USAGES do usage dado (0 se não achar). */
    fun usageIndexOf(usage: Int): Int =
        USAGES.indexOfFirst { it.usage == usage }.coerceAtLeast(0)

    /** Destinos de SAÍDA atuais; lista vazia se não houver AudioManager. */
    fun outputDevices(context: Context): List<AudioDeviceInfo> {
        // The as? cast gives null when the service is absent or not an AudioManager, and the elvis
        // then returns early instead of throwing.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return emptyList()
        // Only output devices are requested, and the array is copied into a List for callers.
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
    }

    /** Rótulo legível PT-BR para o tipo do dispositivo. */
    fun deviceLabel(device: AudioDeviceInfo): String {
        // Types not listed fall back to the raw integer, so an unmapped type 99 becomes "Tipo 99".
        val tipo = when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Alto-falante interno"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Fone com fio"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headset com fio"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth (A2DP)"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth (SCO)"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Auricular"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "Headset USB"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_FM -> "FM"
            AudioDeviceInfo.TYPE_AUX_LINE -> "Linha auxiliar"
            AudioDeviceInfo.TYPE_BUS -> "Barramento (veículo)"
            else -> "Tipo ${device.type}"
        }
        // A null, empty or whitespace-only product name all end up as an empty string here.
        val produto = device.productName?.toString()?.trim().orEmpty()
        // Both an empty product name and one equal to the type label, ignoring case, leave just
        // the type. For example, "Bluetooth (A2DP)" with product "bluetooth (a2dp)" stays
        // "Bluetooth (A2DP)", while any other product name is appended after a dash.
        return if (produto.isEmpty() || produto.equals(tipo, ignoreCase = true)) tipo else "$tipo — $produto"
    }

    /**
     * Same mapping as the single-argument overload, but names that have an English form go through
     * appText. Protocol names such as HDMI, USB, FM and the Bluetooth profiles stay as fixed text.
     */
    fun deviceLabel(context: Context, device: AudioDeviceInfo): String {
        val tipo = when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> appText(context, "Alto-falante interno", "Built-in speaker")
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> appText(context, "Fone com fio", "Wired headphones")
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> appText(context, "Headset com fio", "Wired headset")
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth (A2DP)"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth (SCO)"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> appText(context, "Auricular", "Earpiece")
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB"
            AudioDeviceInfo.TYPE_USB_HEADSET -> appText(context, "Headset USB", "USB headset")
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_FM -> "FM"
            AudioDeviceInfo.TYPE_AUX_LINE -> appText(context, "Linha auxiliar", "Auxiliary line")
            AudioDeviceInfo.TYPE_BUS -> appText(context, "Barramento (veículo)", "Vehicle bus")
            else -> appText(context, "Tipo", "Type") + " ${device.type}"
        }
        val produto = device.productName?.toString()?.trim().orEmpty()
        // The duplicate check compares against the label chosen for this context, not always the
        // Portuguese text.
        return if (produto.isEmpty() || produto.equals(tipo, ignoreCase = true)) tipo else "$tipo — $produto"
    }
}
