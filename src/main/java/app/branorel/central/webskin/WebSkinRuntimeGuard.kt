/*
 * Tracks renderer losses per skin and keeps one process-wide platform block. Each loss appends its
 * timestamp to a per-skin deque that is pruned to the last ten minutes. recordRendererLoss and
 * isSkinBlocked share that map under the object's lock, so both answers depend only on losses
 * inside the window. The platform reason is written once through blockPlatform and read through
 * getPlatformBlockReason.
 */
package app.branorel.central.webskin

/**
 * Controles de estabilidade do renderer web skin: perdas do renderer
 * reiniciam o skin com backoff exponencial e o bloqueiam após repetição
 * dentro da janela. O bloqueio é só em memória; o skin volta sozinho num
 * processo novo do app.
 */
object WebSkinRuntimeGuard {
    const val MAX_LOSSES_IN_WINDOW = 3
    const val LOSS_WINDOW_MILLIS = 10 * 60 * 1000L
    private const val BASE_BACKOFF_MILLIS = 1_000L

    // Bloqueio de plataforma: uma vez definido, vale até o fim do processo.
    @Volatile
    private var platformBlockReason: String? = null

    /**
     * Keyed by skin id. prune expects timestamps oldest first, which holds as long as the
     * nowMillis values passed in never go backwards.
     */
    private val losses = HashMap<String, ArrayDeque<Long>>()

    fun getPlatformBlockReason(): String? = platformBlockReason

    /** Versão major mínima aceita do WebView. */
    const val MIN_WEBVIEW_MAJOR = 74

    private val MAJOR = Regex("^(\\d+)\\.")

    fun blockPlatform(reason: String) {
        // The first reason wins, and later calls leave it unchanged.
        if (platformBlockReason == null) platformBlockReason = reason
    }

    /** Null = aceito. */
    fun webViewVersionBlockReason(versionName: String?): String? {
        // The major version is the digits before the first dot. "120.0.6099.43" gives 120, while a
        // null name or "74" with no dot gives null and is reported as unknown.
        val major = versionName?.let { MAJOR.find(it)?.groupValues?.get(1)?.toIntOrNull() }
        return when {
            major == null -> "versão do WebView desconhecida"
            major < MIN_WEBVIEW_MAJOR -> "WebView $major abaixo do mínimo 74"
            else -> null
        }
    }

    /**
     * Registra uma perda do renderer do skin. Devolve o delay de backoff
     * (1s, 2s, …) para a próxima tentativa, ou null quando o skin
     * bloqueou (perdas repetidas na janela) e não deve ser recriado.
     */
    @Synchronized
    fun recordRendererLoss(
        skinId: String,
        nowMillis: Long,
    ): Long? {
        val recent = losses.getOrPut(skinId) { ArrayDeque() }
        recent.prune(nowMillis)
        recent.addLast(nowMillis)
        // First loss gives size 1 and returns 1000 shl 0 = 1000 ms. The second returns 2000 ms.
        // The third reaches 3 and returns null. Further losses are still recorded after that.
        if (recent.size >= MAX_LOSSES_IN_WINDOW) return null
        return BASE_BACKOFF_MILLIS shl (recent.size - 1)
    }

    @Synchronized
    fun isSkinBlocked(
        skinId: String,
        nowMillis: Long,
    ): Boolean {
        // A skin with no recorded losses is not blocked.
        val recent = losses[skinId] ?: return false
        // Pruning here lets a block lapse once its losses age out, even if no new loss arrives.
        recent.prune(nowMillis)
        return recent.size >= MAX_LOSSES_IN_WINDOW
    }

    @Synchronized
    internal fun resetForTest() {
        losses.clear()
        platformBlockReason = null
    }

    private fun ArrayDeque<Long>.prune(nowMillis: Long) {
        // An entry exactly LOSS_WINDOW_MILLIS old is kept; only strictly older ones are dropped.
        while (isNotEmpty() && nowMillis - first() > LOSS_WINDOW_MILLIS) removeFirst()
    }
}
