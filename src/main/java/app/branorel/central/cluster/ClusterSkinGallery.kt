/*
 * Builds the vehicle cluster skin picker: a stage that shows either the live dashboard or a skin
 * screenshot, and a grid gallery with a category filter and downloads. The gallery collects the
 * flows from WebSkinAvailability and SkinLibrary and merges three sources into one SkinCard list.
 * Device skins come first, then built-in dashboards, then remote-only catalog items, and the first
 * source to claim an id wins. Screenshots load on IO, the list is filtered by category and then
 * laid out in as many columns as fit. A tap either selects a card or downloads it and then selects
 * it, and the shared downloadingId state allows only one download at a time.
 */
package app.branorel.central.cluster

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.branorel.central.R
import app.branorel.central.appText
import app.branorel.central.evsoundcast.projection.ClusterDashboard
import app.branorel.central.webskin.BundledWebSkin
import app.branorel.central.webskin.RemoteSkinItem
import app.branorel.central.webskin.SkinLibrary
import app.branorel.central.webskin.WebSkinAvailability
import app.branorel.central.webskin.WebSkinCatalog
import app.branorel.central.webskin.WebSkinDevOverride
import app.branorel.central.webskin.skinPackageDiffers
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fraction of the available width that the stage frame takes.
 */
private const val STAGE_WIDTH_FRACTION = 0.7f
val GalleryAccent = Color(0xFF5B9DFF)
val MutedText = Color(0xFF8A94A6)
private val CardBackground = Color(0xFF161B22)
private val CardBorder = Color(0xFF2A323D)
private val ImageBorder = Color(0x1AFFFFFF)
private val CardShape = RoundedCornerShape(16.dp)
private val ImageShape = RoundedCornerShape(10.dp)
private val StageShape = RoundedCornerShape(18.dp)
/**
 * Used with GRID_GAP in the column-count formula of the gallery grid.
 */
private val MIN_CARD_WIDTH = 260.dp
private val GRID_GAP = 22.dp

/**
 * Strips the "web-" prefix from the dashboard id and asks WebSkinCatalog for the current skin id.
 * It looks up a name in the available list first, then in the catalog's bundled list, then in the
 * remote list, and lets skinTitle decide. The defaults read the flows' current values once per
 * call and do not subscribe to them, so a later change to those flows does not by itself update a
 * name already shown.
 */
fun galleryName(
    dashboard: ClusterDashboard,
    available: List<BundledWebSkin> = WebSkinAvailability.skins.value,
    remote: List<RemoteSkinItem> = SkinLibrary.remote.value,
): String {
    // A built-in dashboard is named by its own label.
    if (!dashboard.id.startsWith(WebSkinCatalog.DASHBOARD_PREFIX)) return dashboard.label
    val skinId = WebSkinCatalog.currentSkinId(dashboard.id.removePrefix(WebSkinCatalog.DASHBOARD_PREFIX))
    val bundledName = available.firstOrNull { it.id == skinId }?.name
        ?: WebSkinCatalog.bundledSkins.firstOrNull { it.id == skinId }?.name
    val remoteName = remote.find { it.id == skinId }?.name
    return skinTitle(skinId, bundledName, remoteName)
}

/**
 * Rounds to the nearest kilobyte by adding 512 before the integer division, with a floor of 1. For
 * example, 1535 bytes gives 2047/1024 = 1 KB, 1536 gives 2048/1024 = 2 KB, and 0 or any negative
 * size shows "1 KB".
 */
private fun formatKilobytes(sizeBytes: Long): String =
    "${((sizeBytes + 512L) / 1024L).coerceAtLeast(1L)} KB"

/**
 * The remote name is used only when the bundled name is missing or just repeats the id, and a
 * blank remote name is ignored. For example, for id "neon" with bundled name "neon" and remote
 * name "Neon Glow" the result is "Neon Glow". With bundled null and a blank remote name it falls
 * back to the id itself.
 */
private fun skinTitle(skinId: String, bundledName: String?, remoteName: String?): String {
    if (bundledName == null || bundledName == skinId) {
        if (!remoteName.isNullOrBlank()) return remoteName
    }
    return bundledName ?: skinId
}

/**
 * Loads one skin screenshot as Compose state that starts at null and reloads whenever skinId
 * changes. A null id gives null. The state holder itself is not keyed, so the previous bitmap
 * stays on screen until the new load finishes. That result then replaces it even when it is null.
 */
@Composable
private fun rememberScreenshot(skinId: String?): ImageBitmap? {
    val context = LocalContext.current
    val state = produceState<ImageBitmap?>(null, skinId) {
        value = skinId?.let { WebSkinCatalog.loadScreenshot(context, it)?.asImageBitmap() }
    }
    return state.value
}

/**
 * Palco do painel do veículo: com [showLive] mostra o próprio dashboard ao vivo; senão a
 * miniatura da skin e, quando já está no painel, o aviso e o botão opcional de restaurar.
 * O botão de um dashboard embutido ao vivo chama [onDialPicker].
 */
@Composable
fun ClusterSkinStage(
    dashboard: ClusterDashboard?,
    inCluster: Boolean,
    enabled: Boolean = true,
    restoring: Boolean = false,
    showLive: Boolean = !inCluster,
    onRestore: (() -> Unit)? = null,
    onDialPicker: () -> Unit = {},
) {
    // Centers the fixed-proportion frame horizontally and pins it to the top of the full-width
    // box.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        ClusterSkinStageFrame(dashboard, inCluster, enabled, restoring, showLive, onRestore, onDialPicker)
    }
}

/**
 * Draws a black 8:3 frame and chooses one of three contents: the live dashboard, a plain
 * screenshot, or a dimmed screenshot with the panel notice. When dashboard is null no branch
 * matches and the frame stays empty black.
 */
@Composable
private fun ClusterSkinStageFrame(
    dashboard: ClusterDashboard?,
    inCluster: Boolean,
    enabled: Boolean,
    restoring: Boolean,
    showLive: Boolean,
    onRestore: (() -> Unit)?,
    onDialPicker: () -> Unit,
) {
    // The shadow comes before clip so that it is drawn outside the clipped shape, and the border
    // comes after background so that it paints on top of the black fill.
    Box(
        modifier = Modifier
            .fillMaxWidth(STAGE_WIDTH_FRACTION)
            .aspectRatio(CLUSTER_ASPECT_RATIO)
            .shadow(18.dp, StageShape)
            .clip(StageShape)
            .background(Color.Black)
            .border(1.dp, CardBorder, StageShape),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: showLive wins even when inCluster is true, so a caller can force
        // the live view. With the default showLive = !inCluster, inCluster = false goes live and
        // inCluster = true reaches the last branch.
        when {
            // Keying on the dashboard id discards the live content's remembered state when another
            // dashboard is shown, so every switch starts it fresh.
            dashboard != null && showLive -> key(dashboard.id) {
                ClusterDashboardContent(
                    activeSkinId = dashboard.id,
                    modifier = Modifier.fillMaxSize(),
                    onDialPicker = onDialPicker,
                )
            }
            // Reached only when the live view was turned off while not in the cluster: just the
            // cropped screenshot, or an empty black frame until it loads or if none exists.
            dashboard != null && !inCluster -> {
                val screenshot = rememberScreenshot(WebSkinCatalog.skinIdFor(dashboard.id))
                if (screenshot != null) {
                    Image(
                        bitmap = screenshot,
                        contentDescription = galleryName(dashboard),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // The skin is already on the vehicle panel, so the screenshot is drawn at 35% opacity
            // under the notice pill and the optional restore button.
            dashboard != null -> {
                val screenshot = rememberScreenshot(WebSkinCatalog.skinIdFor(dashboard.id))
                if (screenshot != null) {
                    Image(
                        bitmap = screenshot,
                        contentDescription = galleryName(dashboard),
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(0.35f),
                        contentScale = ContentScale.Crop,
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = appText("EXIBINDO NO PAINEL DO VEÍCULO", "SHOWING ON THE VEHICLE PANEL"),
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(GalleryAccent.copy(alpha = 0.9f))
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.5.sp,
                    )
                    // The restore button appears only when a callback is passed. It is disabled
                    // while restoring or when the stage is not enabled, and its disabled colors
                    // keep the dark label readable on a near-white background.
                    if (onRestore != null) {
                        Button(
                            onClick = onRestore,
                            modifier = Modifier.height(48.dp),
                            enabled = enabled && !restoring,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.White,
                                contentColor = Color(0xFF12161C),
                                disabledContainerColor = Color.White.copy(alpha = 0.7f),
                                disabledContentColor = Color(0xFF12161C),
                            ),
                        ) {
                            // While restoring, the label switches to the progress wording instead
                            // of the restore action.
                            Text(
                                text = if (restoring) {
                                    appText("RESTAURANDO…", "RESTORING…")
                                } else {
                                    appText(
                                        "Voltar ao painel original",
                                        "Return to the original panel",
                                    )
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Galeria de skins em grade, com filtro por categoria e download das skins do catálogo via [SkinLibrary]. */
@Composable
fun ClusterSkinGallery(
    dashboard: ClusterDashboard?,
    inCluster: Boolean,
    enabled: Boolean,
    onSelect: (ClusterDashboard) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Together these three states track a single download. downloadingId is the card in progress,
    // and any non-null value blocks taps on every card. downloadProgress is the last reported
    // fraction, or null when it is unknown. downloadFailedId is the last card that failed, cleared
    // when the next download starts.
    val downloadingId = remember { mutableStateOf<String?>(null) }
    val downloadProgress = remember { mutableStateOf<Float?>(null) }
    val downloadFailedId = remember { mutableStateOf<String?>(null) }
    // Each catalog flow is collected only while the lifecycle is at least STARTED, and the grid
    // recomposes when any of them emits.
    val bundled by WebSkinAvailability.skins.collectAsStateWithLifecycle()
    val remote by SkinLibrary.remote.collectAsStateWithLifecycle()
    val categories by SkinLibrary.categories.collectAsStateWithLifecycle()
    val installed by SkinLibrary.installed.collectAsStateWithLifecycle()
    // Filtro de categoria: null = tudo; senão o id de [categories].
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    // Category labels follow the first locale of the device configuration.
    val locale = LocalConfiguration.current.locales[0]

    // Se a categoria selecionada sumiu do catálogo, volta para "Tudo".
    LaunchedEffect(categories, selectedCategory.value) {
        val current = selectedCategory.value
        // The effect is keyed on both the categories and the selection, so it runs again after a
        // catalog refresh removes the chosen category.
        if (current != null && categories.none { it.id == current }) {
            selectedCategory.value = null
        }
    }
    // Ao entrar na galeria já puxa categorias/atualizações.
    LaunchedEffect(Unit) { runCatching { SkinLibrary.refresh(context) } }
    // Rebuilt on every recomposition. Device skins come first, then built-in dashboards, then
    // remote-only items, and the known set keeps only the first card per id. For example, an id
    // present both on the device and in the catalog gives one device card that carries the remote
    // name and categories, while an id found only remotely becomes a pending download.
    val cards = run {
        val available = mutableListOf<SkinCard>()
        val known = LinkedHashSet<String>()
        // associateBy keeps the last record when several installed entries share a skinId.
        val installedById = installed.associateBy { it.skinId }
        // Skins in this dev-override list never report an update, whatever the catalog says.
        val devListed = WebSkinDevOverride.listedIds()
        // Skins já no aparelho: oferecem atualização quando o pacote do catálogo difere do instalado.
        for (skin in bundled) {
            // known.add returns false for an id already seen, so duplicate device entries yield a
            // single card.
            if (!known.add(skin.id)) continue
            val remoteItem = remote.find { it.id == skin.id }
            val installedSummary = installedById[skin.id]
            // An update needs all four conditions: the skin is not dev-listed, it has an installed
            // record, it has a remote entry, and the packages differ. A device skin with no
            // installed record never offers an update.
            val update = skin.id !in devListed &&
                installedSummary != null && remoteItem != null && skinPackageDiffers(
                    installedSummary.contentVersion,
                    installedSummary.packageId,
                    installedSummary.packageHash,
                    remoteItem.version,
                    remoteItem.packageId,
                    remoteItem.packageHash,
                )
            // The card's dashboard and its displayed name use the same skinTitle result, so the
            // stage and the grid agree on the title.
            available += SkinCard(
                dashboard = ClusterDashboard.forWebSkin(skin.id, skinTitle(skin.id, skin.name, remoteItem?.name)),
                skinId = skin.id,
                name = skinTitle(skin.id, skin.name, remoteItem?.name),
                pendingDownload = false,
                updateAvailable = update,
                // Tamanho só quando há atualização a baixar.
                sizeBytes = if (update) remoteItem?.sizeBytes else null,
                categoryIds = remoteItem?.categoryIds ?: emptyList(),
            )
        }
        // Skins embutidas no app sem entrada no catálogo remoto.
        for (dashboard in ClusterDashboard.entries) {
            // Dashboards that map to no skin id are skipped. The cards added here carry no size or
            // categories, so they disappear under any category filter.
            val id = WebSkinCatalog.skinIdFor(dashboard.id) ?: continue
            if (known.add(id)) {
                available += SkinCard(dashboard, skinId = id, name = galleryName(dashboard), pendingDownload = false)
            }
        }
        // Catalog items not already claimed become pending downloads and show their size.
        for (item in remote) {
            if (!known.add(item.id)) continue
            available += SkinCard(
                dashboard = ClusterDashboard.forWebSkin(item.id, item.name),
                skinId = item.id,
                name = item.name,
                pendingDownload = true,
                sizeBytes = item.sizeBytes,
                categoryIds = item.categoryIds,
            )
        }
        available
    }
    // The screenshot loader restarts only when this string changes, not on every recomposition
    // that rebuilds cards. A name change alone does not alter it.
    val signature = cards.joinToString("\n") { "${it.skinId}:${it.pendingDownload}:${it.updateAvailable}:${it.sizeBytes}" }
    // Loads the screenshots one card at a time and adds each to the map as it arrives, so the
    // thumbnails fill in progressively. Because the state holder is not keyed, bitmaps from the
    // previous signature stay in the map and are overwritten only by new loads.
    val screenshots by produceState<Map<String, ImageBitmap>>(emptyMap(), signature) {
        cards.forEach { card ->
            val bitmap = withContext(Dispatchers.IO) { loadSkinBitmap(card, context) }
            if (bitmap != null) value = value + (card.skinId to bitmap.asImageBitmap())
        }
    }
    val categoryId = selectedCategory.value
    // With a category selected, only cards listing that id remain, so cards without categories
    // show only under "all".
    val visibleCards = if (categoryId == null) cards else cards.filter { categoryId in it.categoryIds }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The chip row appears only when the catalog provides categories, and it scrolls
        // horizontally when the chips overflow.
        if (categories.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "all" chip is highlighted when no category is selected, and tapping it
                // clears the filter.
                CategoryChip(
                    label = stringResource(R.string.skin_category_all),
                    selected = categoryId == null,
                    onClick = { selectedCategory.value = null },
                )
                for (category in categories) {
                    // Picks a localized name for the chip through categoryLabel.
                    val label = categoryLabel(category.names, locale)
                    CategoryChip(
                        label = label,
                        selected = categoryId == category.id,
                        onClick = { selectedCategory.value = category.id },
                    )
                }
            }
        }
        // The header count reflects the filtered cards, not the whole catalog.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "Skins",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.size(10.dp))
            Text(
                text = visibleCards.size.toString(),
                color = MutedText,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 1.dp),
            )
        }
        // The empty message shows only under an active filter. An unfiltered empty list shows just
        // a count of 0.
        if (visibleCards.isEmpty() && categoryId != null) {
            Text(
                text = stringResource(R.string.skin_category_empty),
                color = MutedText,
                fontSize = 14.sp,
            )
        }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // n cards fit when n·MIN_CARD_WIDTH + (n−1)·GRID_GAP ≤ width, which rearranges to this
        // formula. A width of 900dp gives 922/282 ≈ 3.27, so 3 columns. A width of 200dp gives 0,
        // raised to 1, and 1400dp gives about 5.04, capped at 4.
        val columns = ((maxWidth + GRID_GAP) / (MIN_CARD_WIDTH + GRID_GAP)).toInt().coerceIn(1, 4)
        Column(verticalArrangement = Arrangement.spacedBy(GRID_GAP)) {
            // Rows hold columns cards each, and only the last row can be shorter.
            for (row in visibleCards.chunked(columns)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(GRID_GAP),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (card in row) {
                        // A card is selected when its dashboard equals the current one. It gets
                        // the panel badge only when that dashboard is also in the cluster.
                        val selected = card.dashboard == dashboard
                        val isDownloading = card.skinId == downloadingId.value
                        SkinCardView(
                            card = card,
                            bitmap = screenshots[card.skinId],
                            selected = selected,
                            onPanel = selected && inCluster,
                            canTap = enabled && downloadingId.value == null,
                            downloading = isDownloading,
                            progress = if (isDownloading) downloadProgress.value else null,
                            failed = downloadFailedId.value == card.skinId,
                            onClick = {
                                if (!card.pendingDownload && !card.updateAvailable) {
                                    // An installed card with no pending update is selected at once
                                    // without downloading.
                                    onSelect(card.dashboard)
                                } else if (downloadingId.value == null) {
                                    // The download slot is claimed before launching, so that
                                    // further taps are blocked right away. The progress and
                                    // failure marks from earlier attempts are reset.
                                    downloadingId.value = card.skinId
                                    downloadProgress.value = null
                                    downloadFailedId.value = null
                                    // The coroutine belongs to the gallery's composition scope, so
                                    // it is cancelled when the gallery leaves composition.
                                    scope.launch {
                                        runCatching {
                                            // Each report of received and total bytes updates
                                            // the progress fraction that drives the bar and
                                            // percentage of the downloading card; an unknown
                                            // total leaves it unknown.
                                            SkinLibrary.download(context, card.skinId) { received, total ->
                                                downloadProgress.value =
                                                    if (total > 0L) received.toFloat() / total else null
                                            }
                                        }.onSuccess {
                                            // Forcing 1f makes the card show the opening state
                                            // while the downloaded skin is selected.
                                            downloadProgress.value = 1f
                                            onSelect(card.dashboard)
                                        }.onFailure {
                                            // The failed mark stays on this card until another
                                            // download starts.
                                            downloadFailedId.value = card.skinId
                                        }
                                        // Runs after either outcome and frees the slot, so every
                                        // card becomes tappable again.
                                        downloadingId.value = null
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Weighted spacers fill the empty slots of a short last row, so its cards keep
                    // the width of cards in full rows. For example, 5 cards in 3 columns leave the
                    // second row with 2 cards and 1 spacer.
                    repeat(columns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
    }
}

/**
 * Draws one gallery card: a thumbnail area with the download and panel overlays, and a footer with
 * the name, size and one status marker.
 */
@Composable
private fun SkinCardView(
    card: SkinCard,
    bitmap: ImageBitmap?,
    selected: Boolean,
    onPanel: Boolean,
    canTap: Boolean,
    downloading: Boolean,
    progress: Float?,
    failed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection switches the shadow and border to the accent color. Taps are disabled while this
    // card downloads or when canTap is false. Only untappable cards that are not downloading are
    // dimmed to half opacity, so the downloading card stays bright.
    Column(
        modifier = modifier
            .shadow(
                elevation = if (selected) 16.dp else 8.dp,
                shape = CardShape,
                ambientColor = if (selected) GalleryAccent else Color.Black,
                spotColor = if (selected) GalleryAccent else Color.Black,
            )
            .clip(CardShape)
            .background(CardBackground)
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) GalleryAccent else CardBorder,
                shape = CardShape,
            )
            .clickable(enabled = canTap && !downloading, onClick = onClick)
            .alpha(if (!canTap && !downloading) 0.5f else 1f)
            .padding(10.dp),
    ) {
        // The thumbnail uses the same 8:3 proportion as the stage, so a cropped screenshot frames
        // the same way in both places.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(CLUSTER_ASPECT_RATIO)
                .clip(ImageShape)
                .background(Color.Black)
                .border(1.dp, ImageBorder, ImageShape),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = card.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Sem miniatura ainda: placeholder com o nome da skin para o card não ficar vazio.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(Color(0xFF1A2029), Color(0xFF0B0E12)))),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = card.name,
                        color = MutedText,
                        fontSize = 14.sp,
                    )
                }
            }
            if (downloading) {
                // Download em curso: escurece o card e, com progresso conhecido, mostra uma
                // barra na base do card.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.62f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        if (progress == null || progress >= 1f) {
                            // Sem progresso conhecido ou já no fim: indicador giratório.
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = GalleryAccent,
                                strokeWidth = 2.dp,
                            )
                        }
                        // The percentage truncates, so a progress of 0.42 shows "42%" and 0.999
                        // shows "99%" rather than rounding up to 100.
                        Text(
                            text = when {
                                progress == null -> appText("BAIXANDO", "DOWNLOADING")
                                progress >= 1f -> appText("ABRINDO", "OPENING")
                                else -> "${(progress * 100).toInt()}%"
                            },
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                if (progress != null && progress < 1f) {
                    // Barra de progresso colada na base do card.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The fill width is clamped to 0..1, so an out-of-range fraction from the
                        // download callback cannot overflow the track.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(progress.coerceIn(0f, 1f))
                                .background(GalleryAccent),
                        )
                    }
                }
            }
            // Pins the panel badge to the top-left corner, above the screenshot and any download
            // overlay.
            if (onPanel) {
                Text(
                    text = appText("NO PAINEL DO VEÍCULO", "ON THE VEHICLE PANEL"),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(GalleryAccent)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 2.dp, top = 10.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the remaining width on a single line and is cut with an ellipsis when
            // it is too long.
            Text(
                text = card.name,
                modifier = Modifier.weight(1f),
                color = if (selected) Color.White else Color(0xFFD5DBE3),
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Tamanho só onde ainda cabe download.
            if (card.pendingDownload || card.updateAvailable) {
                // A device skin with an update shows the catalog size. Cards without a known size
                // show nothing here.
                card.sizeBytes?.let {
                    Text(
                        text = formatKilobytes(it),
                        color = MutedText,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }
            // Only one status marker shows, in this priority: download progress, then failure
            // (only while the card can still be downloaded), then update, then download, then the
            // check for the selected card.
            if (downloading) {
                Text(
                    text = when {
                        progress == null -> appText("BAIXANDO", "DOWNLOADING")
                        progress >= 1f -> appText("ABRINDO", "OPENING")
                        else -> "${(progress * 100).toInt()}%"
                    },
                    color = GalleryAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else if (failed && (card.pendingDownload || card.updateAvailable)) {
                Text(
                    text = appText("FALHOU", "FAILED"),
                    color = Color(0xFFFFB4AB),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else if (card.updateAvailable) {
                Text(
                    text = appText("ATUALIZAR", "UPDATE"),
                    color = GalleryAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else if (card.pendingDownload) {
                Text(
                    text = appText("BAIXAR", "DOWNLOAD"),
                    color = GalleryAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            } else if (selected) {
                // An installed skin that is selected and has nothing pending shows the check
                // circle.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(GalleryAccent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "✓",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/** Chip do filtro de categorias. */
@Composable
private fun CategoryChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Draws a pill-shaped chip whose whole padded area is tappable, filled with the accent color
    // when selected.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) GalleryAccent else CardBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else MutedText,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** Nome da categoria no idioma do aparelho, caindo para o outro idioma quando vazio. */
private fun categoryLabel(names: Map<String, String>, locale: Locale): String {
    // Only the language part of the locale is compared, so pt-PT also takes the pt-BR name. For
    // example, with an en-US locale and an empty "en" entry the label falls back to the pt-BR
    // name, and when both entries are missing or blank the label is empty.
    val pt = names["pt-BR"].orEmpty().trim()
    val en = names["en"].orEmpty().trim()
    return if (locale.language.equals("pt", ignoreCase = true)) {
        pt.ifBlank { en }
    } else {
        en.ifBlank { pt }
    }
}
