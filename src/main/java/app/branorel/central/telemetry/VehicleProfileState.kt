package app.branorel.central.telemetry

/**
 * Estado da tela "Perfil do veículo": lista de veículos disponíveis, o
 * veículo selecionado e o fabricante informado.
 *
 * @property selected `null` enquanto nenhum veículo estiver selecionado.
 * @property manufacturer fabricante do aparelho; `null` quando ainda não é
 *   conhecido.
 * @property offline true quando a tela mostra dados sem conexão ativa.
 */
data class VehicleProfileState(
    val vehicles: List<BydVehicle> = emptyList(),
    val selected: BydVehicle? = null,
    val manufacturer: String? = null,
    val isLoading: Boolean = true,
    val offline: Boolean = false,
)
