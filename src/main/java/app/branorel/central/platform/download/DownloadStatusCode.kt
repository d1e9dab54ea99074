/*
 * Names each stage of a download, listed from NOT_STARTED through READY and FAILED.
 */
package app.branorel.central.platform.download

// ── 下载状态 ─────────────────────────────────────────────────────────────────
enum class DownloadStatusCode {
    NOT_STARTED,
    AUTHORIZED,
    DOWNLOADING,
    VALIDATING,
    READY,
    FAILED
}
