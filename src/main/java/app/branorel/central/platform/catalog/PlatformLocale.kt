/*
 * The two catalog languages the platform serves; acceptLanguage is the Accept-Language value sent
 * with catalog calls.
 */
package app.branorel.central.platform.catalog

enum class PlatformLocale(val acceptLanguage: String) {
    EN("en"),
    PT_BR("pt-BR"),
}
