package app.branorel.central.webskin

/** Whether an installed package differs from the remote one in version, package id, or hash. */
fun skinPackageDiffers(
    installedVersion: String,
    installedPackageId: String,
    installedHash: String,
    remoteVersion: String,
    remotePackageId: String,
    remoteHash: String,
): Boolean =
    installedVersion != remoteVersion ||
        installedPackageId != remotePackageId ||
        installedHash != remoteHash
