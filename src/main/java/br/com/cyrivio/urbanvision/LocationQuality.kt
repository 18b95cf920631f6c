package br.com.cyrivio.urbanvision

/** Qualidade da posição GPS pela precisão horizontal (ver [GpsFix.qualidade]). */
enum class LocationQuality { BOA, RAZOAVEL, RUIM }
