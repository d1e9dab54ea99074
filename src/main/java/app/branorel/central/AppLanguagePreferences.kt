/*
 * Stores the user's chosen language in private shared preferences and applies it to Android
 * contexts. selected reads the saved tag, wrap builds a localized context from it, and platformTag
 * uses the saved choice or else the device locale.
 */
package app.branorel.central

import android.content.Context
import android.content.res.Configuration
import app.branorel.central.monitoring.UsageMonitor
import java.util.Locale

object AppLanguagePreferences {
    private const val PREFERENCES = "branorel_language"
    private const val SELECTED_LANGUAGE = "selected_language"

    /**
     * Returns null only when no tag was ever saved; a saved but unknown tag still resolves to EN
     * through fromTag.
     */
    fun selected(context: Context): AppLanguage? = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getString(SELECTED_LANGUAGE, null)
        ?.let { AppLanguage.fromTag(it) }

    fun isSelected(context: Context): Boolean = selected(context) != null

    fun save(context: Context, language: AppLanguage) {
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(SELECTED_LANGUAGE, language.tag)
            .apply()
        // Reported after the preference edit is queued, since apply() writes asynchronously.
        UsageMonitor.setting("language", language.tag)
    }

    fun wrap(context: Context): Context {
        // With no saved language the original context is returned unchanged.
        val selected = selected(context) ?: return context
        return wrap(context, selected)
    }

    fun wrap(context: Context, language: AppLanguage): Context {
        val locale = Locale.forLanguageTag(language.tag)
        // The current configuration is copied so only the locale differs; callers must use the
        // returned context.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    fun platformTag(context: Context): String {
        val language = selected(context) ?: systemLanguage(context)
        return language.platformTag
    }

    private fun systemLanguage(context: Context): AppLanguage {
        val locale = context.resources.configuration.locales[0]
        // Only an English device locale maps to EN; any other, e.g. "fr", gives PT_BR and so
        // "pt-BR".
        return if (locale.language.equals("en", ignoreCase = true)) AppLanguage.EN else AppLanguage.PT_BR
    }
}
