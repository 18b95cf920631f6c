/*
 * Lists each navigation destination as a sealed object pairing a route string with a display
 * label, so a when over Screen is exhaustive.
 */
package br.com.cyrivio.ui.navigation

/**
 * The route and the label are independent: Diagnostico's route is diagnostico while its label
 * reads Calibração.
 */
sealed class Screen(val route: String, val label: String) {
    object Home        : Screen("home",        "Início")
    object Conforto    : Screen("conforto",    "Conforto")
    object Frota       : Screen("frota",       "Frota")
    object Motorista   : Screen("motorista",   "Motorista")
    object Operacao    : Screen("operacao",    "Operação")
    object InspecaoVisual : Screen("inspecao_visual", "Inspeção Visual")
    object Map         : Screen("map",         "Mapa")
    object History     : Screen("history",     "Histórico")
    object Stats       : Screen("stats",       "Rodagem")
    object Diagnostico : Screen("diagnostico", "Calibração")
    object Settings    : Screen("settings",    "Config.")
}
