package app.branorel.central.platform.install

/** A skin's plaintext together with its product identity and wrapped DEK. */
class OpenedSkin(
    val plaintext: ByteArray,
    val productId: String,
    val productVersionId: String,
    val wrappedDek: ByteArray,
)
