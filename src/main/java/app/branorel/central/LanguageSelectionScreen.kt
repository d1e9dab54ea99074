/*
 * Shows a language picker with the app logo filling the upper space above two equal-width choices,
 * Portuguese (Brazil) first and English second. LanguageSelectionScreen reads each choice's title
 * and subtitle through a context wrapped for that language, then hands them to LanguageChoice,
 * which stacks the text above a tappable LanguageOption card. A tap only calls onLanguageSelected
 * with the matching AppLanguage. The screen stores nothing itself.
 */
package app.branorel.central

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LanguageSelectionScreen(onLanguageSelected: (AppLanguage) -> Unit) {
    val context = LocalContext.current
    // Strings are read through contexts from AppLanguagePreferences.wrap rather than through
    // stringResource. This lets the two columns show the same resource keys in two different
    // languages at once.
    val englishContext = AppLanguagePreferences.wrap(context, AppLanguage.EN)
    val portugueseContext = AppLanguagePreferences.wrap(context, AppLanguage.PT_BR)
    // The same key is read through both contexts. Each pair of values differs only by which
    // wrapped context resolved it.
    val englishTitle = englishContext.getString(R.string.language_title)
    val portugueseTitle = portugueseContext.getString(R.string.language_title)
    val englishSubtitle = englishContext.getString(R.string.language_subtitle)
    val portugueseSubtitle = portugueseContext.getString(R.string.language_subtitle)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF050A0D))
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // weight(1f) gives the logo box all the height left over after the Spacer and the Row.
            // On a short screen the logo therefore shrinks, while the 160dp cards keep their size.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // ContentScale.Fit keeps the logo's aspect ratio inside whatever space the
                // weighted box receives.
                Image(
                    painter = painterResource(R.drawable.branorel_splash_logo),
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(4.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Each child gets weight(1f), so the two choices split the row width equally after the
            // 12dp gap. Portuguese is declared first, so it takes the start side.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The lambda passes the fixed PT_BR constant, so a tap reports this column's
                // language no matter what the card displays.
                LanguageChoice(
                    title = portugueseTitle,
                    subtitle = portugueseSubtitle,
                    language = AppLanguage.PT_BR,
                    onClick = { onLanguageSelected(AppLanguage.PT_BR) },
                    modifier = Modifier.weight(1f),
                )
                LanguageChoice(
                    title = englishTitle,
                    subtitle = englishSubtitle,
                    language = AppLanguage.EN,
                    onClick = { onLanguageSelected(AppLanguage.EN) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Places a title and subtitle above one selectable card, with spacedBy(10dp) putting 10dp between
 * each of the three children.
 */
@Composable
private fun LanguageChoice(
    modifier: Modifier,
    title: String,
    subtitle: String,
    language: AppLanguage,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = subtitle,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFA9B0B4),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        // The card fills the column width, so both cards match the weighted column widths.
        LanguageOption(Modifier.fillMaxWidth(), language, onClick)
    }
}

@Composable
private fun LanguageOption(
    modifier: Modifier,
    language: AppLanguage,
    onClick: () -> Unit,
) {
    // One shape serves both clip and border, so the outline follows the same 23dp rounded corners
    // that bound the gradient and the touch ripple.
    val shape = RoundedCornerShape(23.dp)
    // Modifier order matters here. Because clip comes before clickable, the ripple is rounded.
    // Because clickable comes before padding, the whole 160dp card responds to taps, not just the
    // padded content.
    Column(
        modifier = modifier
            .height(160.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFB9ED27).copy(alpha = 0.15f),
                        Color(0xFF101820),
                    ),
                ),
            )
            .border(1.6.dp, Color(0xFFB9ED27), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // language.flag is drawn as plain text at 42sp, not as an image.
        Text(
            text = language.flag,
            fontSize = 42.sp,
        )
        Spacer(Modifier.size(14.dp))
        Text(
            text = language.displayName,
            color = Color(0xFFB9ED27),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
