/*
 * Turns raw app signals into monitoring events and samples by checking them against fixed
 * allowlists, patterns and numeric ranges held in this object. Callers build playback attributes
 * with playbackAttributes, pass them with a name to event, and pass sensor readings to sample.
 * Each of these returns null instead of throwing when nothing acceptable remains. Event checks run
 * in order: a known name, allowed keys, non-blank required keys, then the value vocabulary for
 * that name. Samples are cleaned field by field and kept only when at least one signal survives.
 */
package app.branorel.central.monitoring

import java.time.Instant

/**
 * The Central's code-enforced monitoring contract.
 *
 * Silent drop is the only failure mode: an event that does not fit the
 * contract yields null instead of an exception, and sample values outside
 * their range are left out.
 */
object MonitoringContract {
    /** Events and their allowed attribute keys. An event outside this map
     * is dropped. */
    private val allowedKeysByEvent: Map<String, Set<String>> = mapOf(
        "central.connected" to emptySet(),
        "playback.started" to setOf("publicId", "contentVersion"),
        "playback.stopped" to setOf("publicId", "contentVersion"),
        "menu.opened" to setOf("menu"),
        "skin.selected" to setOf("skin"),
        "setting.changed" to setOf("key", "value"),
        "app.opened" to emptySet(),
    )

    /**
     * Only these menu names pass menu.opened, and the match is exact and case-sensitive, so "Home"
     * is rejected.
     */
    private val menuValues: Set<String> =
        setOf("home", "cars", "my_car", "displays", "settings", "about")

    /** setting.changed is whitelisted per key: only the values listed for a
     * known key pass. */
    private val settingValuesByKey: Map<String, Set<String>> = mapOf(
        "language" to setOf("pt-BR", "en"),
        "telemetry_source" to setOf("vehicle", "gps", "demo"),
        "auto_start_sound" to setOf("true", "false"),
        "drive_mode" to setOf("sport", "normal"),
        "cluster_auto_reopen" to setOf("true", "false"),
    )

    /** Conservative skin "identifier": [A-Za-z0-9_-], 1 to 64 characters —
     * no freeform text goes out. */
    private val skinIdPattern = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** The publicId shape: a UUID in hex of either case. */
    private val publicIdPattern = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /** SemVer 2.0. Strict on the numeric core: no leading zeros, no
     * letters. */
    private val semverPattern = Regex(
        "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)" +
            "(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?$",
    )

    /** Builds the attributes for playback.started/stopped: the catalog's
     * public id and, optionally, its contentVersion. Null when the id is
     * missing or malformed. A malformed contentVersion drops only the
     * contentVersion, not the id. */
    fun playbackAttributes(
        productPublicId: String?,
        contentVersion: String? = null,
    ): Map<String, String>? {
        // The id is checked first because it is the only required key of the playback events, so
        // no attribute map is returned without it.
        if (productPublicId == null || !publicIdPattern.matches(productPublicId)) return null
        // A version such as "1.02.0" breaks the leading-zero rule and becomes null here, while
        // "1.2.0-beta.1" is kept.
        val keptVersion = contentVersion?.takeIf { semverPattern.matches(it) }
        return if (keptVersion != null) {
            mapOf("publicId" to productPublicId, "contentVersion" to keptVersion)
        } else {
            mapOf("publicId" to productPublicId)
        }
    }

    /**
     * The event passes if and only if its name is allowlisted, all its
     * attribute keys are allowlisted for that name, every required key is
     * present with a non-blank value, and the values fit the name's
     * vocabulary. Otherwise null is returned.
     */
    fun event(
        name: String,
        attributes: Map<String, String>,
        occurredAt: String = Instant.now().toString(),
    ): MonitoringEvent? {
        // An unknown name stops here, before any attribute is looked at.
        val allowedKeys = allowedKeysByEvent[name] ?: return null
        // An extra key rejects the whole event rather than being stripped, even when its value is
        // harmless.
        if (attributes.keys.any { it !in allowedKeys }) return null
        // A key that is present but blank counts as missing, so a menu value of " " fails here
        // before the vocabulary check.
        if (requiredKeys(name).any { attributes[it].isNullOrBlank() }) return null
        if (!valuePasses(name, attributes)) return null
        return MonitoringEvent(
            name = name,
            occurredAt = occurredAt,
            attributes = attributes.filterKeys { it in allowedKeys },
        )
    }

    /**
     * Only names with required keys are listed. central.connected and app.opened fall to the empty
     * set, so an empty attribute map passes them.
     */
    private fun requiredKeys(name: String): Set<String> = when (name) {
        "setting.changed" -> setOf("key", "value")
        "playback.started", "playback.stopped" -> setOf("publicId")
        "menu.opened" -> setOf("menu")
        "skin.selected" -> setOf("skin")
        else -> emptySet()
    }

    /**
     * Value vocabulary: canonical forms only. Skin, menu and setting
     * key+value must be known or well-formed ids; the publicId must have
     * the UUID shape, and a contentVersion, if present, must be SemVer.
     */
    private fun valuePasses(name: String, attributes: Map<String, String>): Boolean = when (name) {
        "setting.changed" -> {
            // Example: key "language" with value "fr" looks up {"pt-BR", "en"} and fails. An
            // unknown key finds no set, so allowedValues is null and the event fails.
            val key = attributes["key"]
            val value = attributes["value"]
            val allowedValues = key?.let { settingValuesByKey[it] }
            allowedValues != null && value != null && value in allowedValues
        }
        "playback.started", "playback.stopped" ->
            attributes["publicId"]?.let { publicIdPattern.matches(it) } == true &&
                // contentVersion optional: present-but-malformed rejects the event
                attributes["contentVersion"]?.let { semverPattern.matches(it) } ?: true
        "menu.opened" -> attributes["menu"] in menuValues
        "skin.selected" -> attributes["skin"]?.let { skinIdPattern.matches(it) } == true
        else -> true
    }

    /**
     * A sample passes only if it carries at least one in-range signal.
     * Position and accuracy are kept only with a complete, in-range fix.
     */
    fun sample(
        reading: SampleReading,
        occurredAt: String = Instant.now().toString(),
    ): MonitoringSample? {
        // Coordinates outside their inclusive range become null, for example latitude 91.0.
        val lat = reading.latitude?.takeIf { it in -90.0..90.0 }
        val lon = reading.longitude?.takeIf { it in -180.0..180.0 }
        // Both coordinates must survive. With latitude 45.0 and longitude 200.0, lon is null, so
        // hasFix is false and the valid latitude is dropped too.
        val hasFix = lat != null && lon != null
        // Each numeric field is kept only inside its inclusive range and widened from Float to
        // Double. Accuracy is also discarded when there is no fix, and the turn flags pass through
        // unchecked.
        val candidate = MonitoringSample(
            occurredAt = occurredAt,
            latitude = lat?.takeIf { hasFix },
            longitude = lon?.takeIf { hasFix },
            accuracyM = reading.accuracyM?.takeIf { hasFix && it in 0f..10_000f }?.toDouble(),
            speedKmh = reading.speedKmh?.takeIf { it in 0f..400f }?.toDouble(),
            vehicleSpeedKmh = reading.vehicleSpeedKmh?.takeIf { it in 0f..400f }?.toDouble(),
            turnLeft = reading.turnLeft,
            turnRight = reading.turnRight,
            batteryPercent = reading.batteryPercent?.takeIf { it in 0f..100f }?.toDouble(),
            batteryTempC = reading.batteryTempC?.takeIf { it in -40f..80f }?.toDouble(),
            powerKw = reading.powerKw?.takeIf { it in -500f..500f }?.toDouble(),
            rangeKm = reading.rangeKm?.takeIf { it in 0f..2_000f }?.toDouble(),
        )
        // Longitude and accuracy are not listed because each is non-null only when latitude is, so
        // latitude stands for the whole fix.
        val carries = listOf(
            candidate.latitude, candidate.speedKmh, candidate.vehicleSpeedKmh,
            candidate.turnLeft, candidate.turnRight, candidate.batteryPercent,
            candidate.batteryTempC, candidate.powerKw, candidate.rangeKm,
        ).any { it != null }
        // A reading whose only values were out of range yields null, for example a speed of 500
        // km/h on its own.
        return candidate.takeIf { carries }
    }
}
