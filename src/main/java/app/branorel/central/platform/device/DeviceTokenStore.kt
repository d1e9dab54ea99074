/*
 * Stores device tokens: read may return null, write may throw UnrecoverableKeyException.
 */
package app.branorel.central.platform.device

import java.security.UnrecoverableKeyException

interface DeviceTokenStore {
  fun read(): DeviceTokens?
  @Throws(UnrecoverableKeyException::class)
  fun write(tokens: DeviceTokens)
  fun clear()
}
