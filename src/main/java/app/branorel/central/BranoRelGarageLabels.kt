/*
 * The garage's texts, read once from the garage_* and spec_* strings of the current language, so
 * the garage's composables take plain strings.
 */
package app.branorel.central

import android.content.Context

internal data class BranoRelGarageLabels(
    val home: String,
    val cars: String,
    val myCar: String,
    val displays: String,
    val settings: String,
    val about: String,
    val active: String,
    val activateSound: String,
    val activating: String,
    val deactivateSound: String,
    val downloadSound: String,
    val purchaseSound: String,
    val updateSound: String,
    val soundUnavailable: String,
    val pleaseWait: String,
    val autoStartSound: String,
    val connected: String,
    val disconnected: String,
    val emptyCatalog: String,
    val emptyCatalogDetail: String,
    val loadingCatalog: String,
    val mode: String,
    val modelPresets: String,
    val modelPresetContentDescription: String,
    val nextVehicle: String,
    val previousVehicle: String,
    val technicalSpecs: String,
    val specEngine: String,
    val specDisplacement: String,
    val specAspiration: String,
    val specPower: String,
    val specTopSpeed: String,
    val specGears: String,
    val specDrivetrain: String,
    private val vehiclePositionFormat: String,
) {
    /** One-based position, e.g. "Veículo 2 de 5". */
    fun vehiclePosition(page: Int, total: Int): String = vehiclePositionFormat.format(page, total)

    fun destination(destination: BranoRelGarageDestination): String = when (destination) {
        BranoRelGarageDestination.Home -> home
        BranoRelGarageDestination.Cars -> cars
        BranoRelGarageDestination.MyCar -> myCar
        BranoRelGarageDestination.Displays -> displays
        BranoRelGarageDestination.Settings -> settings
        BranoRelGarageDestination.About -> about
    }

    companion object {
        fun from(context: Context): BranoRelGarageLabels = with(context) {
            BranoRelGarageLabels(
                home = getString(R.string.garage_home),
                cars = getString(R.string.garage_cars),
                myCar = getString(R.string.garage_my_car),
                displays = getString(R.string.garage_displays),
                settings = getString(R.string.garage_settings),
                about = getString(R.string.garage_about),
                active = getString(R.string.garage_active),
                activateSound = getString(R.string.garage_activate_sound),
                activating = getString(R.string.garage_activating),
                deactivateSound = getString(R.string.garage_deactivate_sound),
                downloadSound = getString(R.string.garage_download_sound),
                purchaseSound = getString(R.string.garage_purchase_sound),
                updateSound = getString(R.string.garage_update_sound),
                soundUnavailable = getString(R.string.garage_sound_unavailable),
                pleaseWait = getString(R.string.garage_please_wait),
                autoStartSound = getString(R.string.garage_auto_start_sound),
                connected = getString(R.string.garage_connected),
                disconnected = getString(R.string.garage_disconnected),
                emptyCatalog = getString(R.string.garage_empty_catalog),
                emptyCatalogDetail = getString(R.string.garage_empty_catalog_detail),
                loadingCatalog = getString(R.string.garage_loading_catalog),
                mode = getString(R.string.garage_mode),
                modelPresets = getString(R.string.garage_model_presets),
                modelPresetContentDescription = getString(R.string.garage_model_preset_content_description),
                nextVehicle = getString(R.string.garage_next_vehicle),
                previousVehicle = getString(R.string.garage_previous_vehicle),
                technicalSpecs = getString(R.string.garage_technical_specs),
                specEngine = getString(R.string.spec_engine),
                specDisplacement = getString(R.string.spec_displacement),
                specAspiration = getString(R.string.spec_aspiration),
                specPower = getString(R.string.spec_power),
                specTopSpeed = getString(R.string.spec_top_speed),
                specGears = getString(R.string.spec_gears),
                specDrivetrain = getString(R.string.spec_drivetrain),
                vehiclePositionFormat = getString(R.string.garage_vehicle_position),
            )
        }
    }
}
