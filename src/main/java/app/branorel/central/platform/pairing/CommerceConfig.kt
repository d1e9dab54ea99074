package app.branorel.central.platform.pairing

import kotlinx.serialization.Serializable

/** Commerce policy: the terms version and the countries where commerce is allowed. */
@Serializable
public data class CommerceConfig(val termsVersion: String, val allowedCountries: List<String>)
