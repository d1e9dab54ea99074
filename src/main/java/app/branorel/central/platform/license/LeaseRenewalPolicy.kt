/*
 * Decides when an installed package's lease needs renewal and how long to wait before the next
 * check.
 */
package app.branorel.central.platform.license

import app.branorel.central.platform.install.InstalledPackageRecord
import java.time.Duration
import java.time.Instant

object LeaseRenewalPolicy {
    private val RENEWAL_WINDOW: Duration = Duration.ofHours(2)
    private val REGULAR_CHECK_INTERVAL: Duration = Duration.ofMinutes(15)
    private val EXPIRED_RETRY_INTERVAL: Duration = Duration.ofMinutes(1)

    fun shouldRenew(
        record: InstalledPackageRecord,
        now: Instant,
        force: Boolean = false,
    ): Boolean {
        if (force) return true
        // An unreadable expiry forces renewal. An expiry 90 minutes ahead falls inside the
        // two-hour window and also renews.
        val expiry = runCatching { Instant.parse(record.leaseExpiresAt) }.getOrElse { return true }
        return !expiry.isAfter(now.plus(RENEWAL_WINDOW))
    }

    fun nextCheckDelayMillis(
        records: List<InstalledPackageRecord>,
        now: Instant,
    ): Long {
        // Unparseable expiries are skipped here, so when none can be read the check falls back to
        // 15 minutes.
        val nearestExpiry = records
            .mapNotNull { record -> runCatching { Instant.parse(record.leaseExpiresAt) }.getOrNull() }
            .minOrNull()
        if (nearestExpiry == null) return REGULAR_CHECK_INTERVAL.toMillis()
        if (!nearestExpiry.isAfter(now)) return EXPIRED_RETRY_INTERVAL.toMillis()

        // A lease expiring in 5 minutes yields 300000 ms, while one expiring in 3 hours is capped
        // at 900000.
        val interval = Duration.between(now, nearestExpiry)
            .coerceAtLeast(Duration.ofSeconds(1))
        return minOf(REGULAR_CHECK_INTERVAL, interval).toMillis()
    }
}
