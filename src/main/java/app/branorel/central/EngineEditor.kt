/*
 * Full-screen editor holding two independent engine tunings, Base and Sport, and sending both back
 * on every edit. Each tuning has its own parameter object, a separate gear count and top speed,
 * and a flag that is set once either of those two is edited. Any change updates local state and
 * then calls push, which rebuilds both payload strings and passes the pair to onApply. The caller
 * therefore always receives the complete Base and Sport settings together.
 */
package app.branorel.central

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.branorel.central.audio.EngineParams

private val LiveColor = Color(0xFF80DEEA)

/** Afinamento do motor: aba Base (Normal/Eco) e aba SPORT. */
@Composable
fun EngineEditor(
    initialBase: EngineParams,
    initialSport: EngineParams,
    live: EngineLive,
    onApply: (String, String) -> Unit,    // (payload do motor Base, payload do Sport)
    onReset: () -> Unit,
    onClose: () -> Unit,
) {
    // Keying remember on the initial params rebuilds all four Base states when the caller passes a
    // different object, which also clears the edited flag. The Sport group below works the same
    // way with initialSport.
    var pBase by remember(initialBase) { mutableStateOf(initialBase) }
    var gcBase by remember(initialBase) { mutableIntStateOf(initialBase.gearCount) }
    var tsBase by remember(initialBase) { mutableFloatStateOf(initialBase.topSpeedKmh) }
    // Stays false until the gear count or top speed is changed on this tab. It is handed to
    // payload as ge.
    var geBase by remember(initialBase) { mutableStateOf(false) }
    var pSport by remember(initialSport) { mutableStateOf(initialSport) }
    var gcSport by remember(initialSport) { mutableIntStateOf(initialSport.gearCount) }
    var tsSport by remember(initialSport) { mutableFloatStateOf(initialSport.topSpeedKmh) }
    var geSport by remember(initialSport) { mutableStateOf(false) }
    // Not keyed, so the selected tab survives a reset or new initial params.
    var tab by remember { mutableIntStateOf(0) }   // 0 = Base, 1 = Sport

    // The gear count and top speed go through copy, so the separate states override whatever those
    // fields hold in pBase. Callers assign state before calling push, so the new value is
    // included. For example, after onGear(6) on Base, the Base payload has gearCount 6 and the
    // Sport payload is resent unchanged.
    fun push() = onApply(
        payload(pBase.copy(gearCount = gcBase, topSpeedKmh = tsBase), ge = geBase),
        payload(pSport.copy(gearCount = gcSport, topSpeedKmh = tsSport), ge = geSport),
    )

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF0B0E14)) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(appText("Ajuste do motor", "Engine tuning"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only the flags are cleared here. The other fields change back only if
                    // onReset leads the caller to supply new initial params, which retrigger the
                    // keyed remember blocks.
                    OutlinedButton(onClick = { geBase = false; geSport = false; onReset() }) { Text(appText("Padrão", "Default")) }
                    Button(onClick = onClose) { Text("OK") }
                }
            }
            Text(
                appText(
                    "Mudanças valem imediatamente no som e no painel. O carro usa a aba SPORT quando o modo de direção é SPORT; senão usa Normal/Eco.",
                    "Changes apply immediately to sound and the dashboard. The vehicle uses SPORT settings in SPORT drive mode; otherwise it uses Normal/Eco.",
                ),
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp), color = Color(0xFF9AA4B2), fontSize = 12.sp,
            )
            LiveHud(live)
            TabRow(selectedTabIndex = tab, containerColor = Color(0xFF141922)) {
                Tab(selected = tab == 0, onClick = { tab = 0 }) { Text("Base (Normal/Eco)", modifier = Modifier.padding(12.dp)) }
                Tab(selected = tab == 1, onClick = { tab = 1 }) { Text("SPORT", modifier = Modifier.padding(12.dp)) }
            }
            // weight(1f) gives the scrolling list the height left under the fixed header, HUD and
            // tabs.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only the selected tab's list is composed. Edits always route to that tab's own
                // state and flag.
                if (tab == 0) {
                    ParamList(pBase, gcBase, tsBase, live,
                        onParams = { pBase = it; push() },
                        onGear = { gcBase = it; geBase = true; push() },
                        onTs = { tsBase = it; geBase = true; push() })
                } else {
                    ParamList(pSport, gcSport, tsSport, live,
                        onParams = { pSport = it; push() },
                        onGear = { gcSport = it; geSport = true; push() },
                        onTs = { tsSport = it; geSport = true; push() })
                }
                // Extra space at the end keeps the last controls from sitting against the bottom
                // edge when scrolled.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
