/*
 * Reacts to carousel state triples of dragging, index and settled, using the shared moved flag so
 * the select callback fires at most once per finished drag.
 */
package app.branorel.central

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Selects the vehicle at the reported carousel index once a drag is over, unless it is
 * already the latest selection.
 */
  internal class GarageHeroCarouselSelectionCollector(val moved: Ref.BooleanRef, val latestSelection: State<Int>, val latestVehicles: State<List<BranoRelVehicleUi>>, val latestOnSelect: State<(String) -> Unit>) :
  FlowCollector<Triple<Boolean, Int, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Int, Boolean>) { val inProgress = value.first
        val index = value.second
        val settled = value.third
        // For example, (true,1,false) sets moved, then (false,3,false) with selection 1 clears it
        // and selects vehicle 3. A settled event leaves moved set, and an out-of-range index
        // selects nothing.
        if (inProgress) moved.element = true else if (!settled && moved.element) {
                moved.element = false
                if (index != latestSelection.value) {
                    latestVehicles.value.getOrNull(index)?.let { latestOnSelect.value(it.id) }
                }
            }
        }
    }
