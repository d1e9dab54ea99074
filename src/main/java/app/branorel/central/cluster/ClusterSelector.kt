/*
 * ClusterSelector: a labelled dropdown row whose open state the caller owns (the cluster screen's
 * dial picker and the web skins' settings dialog use it).
 */
package app.branorel.central.cluster

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Shows the label on the left and, on the right, a button with the current value. The dropdown
 * sits in the same Box, so it opens at the button. The caller owns expanded and must flip it in
 * onOpen and onDismiss.
 */
@Composable
fun ClusterSelector(
    label: String,
    value: String,
    expanded: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color.White)
        Box {
            OutlinedButton(onOpen, enabled = enabled) { Text(value) }
            DropdownMenu(expanded, onDismiss) { content() }
        }
    }
}
