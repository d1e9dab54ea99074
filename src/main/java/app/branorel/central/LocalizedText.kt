/*
 * Returns the Portuguese or English string based on the stored language selection; the composable
 * overload takes its context from LocalContext.
 */
package app.branorel.central

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

fun appText(
    context: Context,
    ptBr: String,
    english: String,
): String {
    // Any selection other than EN falls back to the ptBr text.
    return if (AppLanguagePreferences.selected(context) == AppLanguage.EN) english else ptBr
}

@Composable
fun appText(
    ptBr: String,
    english: String,
): String {
    val context = LocalContext.current
    return appText(context, ptBr, english)
}
