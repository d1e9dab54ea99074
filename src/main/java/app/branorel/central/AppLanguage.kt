/*
 * Selectable app languages; fromTag maps a stored tag back to one.
 */
package app.branorel.central

enum class AppLanguage(
    val tag: String,
    val platformTag: String,
    val displayName: String,
    val flag: String,
) {
    PT_BR("pt-BR", "pt-BR", "Português (Brasil)", "🇧🇷"),
    EN("en", "en", "English", "🇺🇸");

    companion object {
        /**
         * Case-insensitive match, so "PT-br" gives PT_BR; null or unknown tags fall back to EN.
         */
        fun fromTag(tag: String?): AppLanguage = entries.firstOrNull {
            it.tag.equals(tag, ignoreCase = true)
        } ?: EN
    }
}
