/*
 * Download failure that is an IOException, so IO handlers also catch it.
 */
package app.branorel.central.platform.download

import java.io.IOException

class PackageDownloadException(
    message: String,
) : IOException(message)
