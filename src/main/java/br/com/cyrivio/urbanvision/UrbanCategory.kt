/*
 * Lists the urban problem categories, each with a stable key and a display label, and maps keys
 * back to constants.
 */
package br.com.cyrivio.urbanvision

/**
 * Taxonomia de problemas urbanos visíveis.
 */
enum class UrbanCategory(val chave: String, val rotulo: String) {
    BURACO("pothole", "Buraco"),
    PAVIMENTO_RUIM("bad_pavement", "Pavimento deteriorado"),
    SEM_PAVIMENTO("unpaved", "Via sem pavimentação"),
    LIXO("waste", "Lixo / entulho"),
    VEGETACAO("vegetation", "Vegetação invadindo"),
    ALAGAMENTO("flooding", "Água acumulada"),
    CALCADA("sidewalk", "Calçada comprometida"),
    DRENAGEM("drainage", "Possível problema de drenagem"),
    SINALIZACAO("signage", "Sinalização"),
    ILUMINACAO("lighting", "Iluminação pública"),
    MEIO_FIO("curb", "Meio-fio");

    /** Nome da categoria em PascalCase, ex.: PavimentoRuim. */
    val codigoPrefixo: String
        get() = name.split("_").joinToString("") {
            // Lowercases each underscore-separated part and capitalises its first letter, so
            // MEIO_FIO gives MeioFio.
            it.lowercase().replaceFirstChar(Char::titlecase)
        }

    companion object {
        /**
         * Compares keys exactly; an unknown key gives null instead of throwing.
         */
        fun porChave(chave: String): UrbanCategory? = entries.find { it.chave == chave }
    }
}
