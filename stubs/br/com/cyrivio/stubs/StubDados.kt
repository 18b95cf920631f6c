// Stand-in data for the hosts StubServer replaces, which cannot be reached here: the project's
// backend (panel accounts with their permissions, vehicles registered by the secretariat, bus
// lines with their operation codes) and the Nominatim geocoder (a small gazetteer of places).
package br.com.cyrivio.stubs

object StubDados {
    /** Conta do painel: entra com e-mail e senha; as permissões liberam os mapeamentos. */
    data class Usuario(val email: String, val senha: String, val nome: String, val telefone: String, val municipio: String, val permissoes: List<String>)

    /** Veículo cadastrado pela secretaria; [telefone] é o que o registra por telefone (frota/registrar). */
    data class Veiculo(val tipo: String, val prefixo: String, val municipio: String, val rotulo: String, val telefone: String)

    /** Linha de ônibus que um código de operação libera. */
    data class Linha(val codigo: String, val nome: String)

    /** Lugar do gazetteer (nome completo, como o display_name do geocoder). */
    data class Lugar(val nome: String, val lat: Double, val lon: Double)

    const val PERM_ESCOLAR = "aplicativo.mapeamento.transporte_escolar"
    const val PERM_PUBLICO = "aplicativo.mapeamento.transporte_publico"
    const val PERM_VIATURA = "aplicativo.mapeamento.viatura"

    /** Tipo de mapeamento (o que o app envia) → permissão que o libera. */
    val permissaoDoTipo = mapOf("escolar" to PERM_ESCOLAR, "publico" to PERM_PUBLICO, "viatura" to PERM_VIATURA)

    val usuarios = listOf(
        Usuario("ana.lima@prefeitura.example", "mapa2024", "Ana Lima", "(11) 98765-4321", "São Paulo",
            listOf(PERM_ESCOLAR, PERM_PUBLICO, PERM_VIATURA)),
        Usuario("bruno.costa@prefeitura.example", "viatura77", "Bruno Costa", "(19) 99876-5432", "Campinas",
            listOf(PERM_VIATURA)),
        Usuario("carla.mendes@prefeitura.example", "semacesso1", "Carla Mendes", "(11) 91234-5678", "São Paulo",
            emptyList()),
    )

    val veiculos = listOf(
        Veiculo("escolar", "ESC-0142", "São Paulo", "Ônibus escolar", "11955550142"),
        Veiculo("publico", "P-2045", "São Paulo", "Ônibus", "11955552045"),
        Veiculo("viatura", "VTR-031", "São Paulo", "Viatura", "11955550031"),
        Veiculo("viatura", "VTR-107", "Campinas", "Viatura", "19955550107"),
    )

    /** Código de operação (maiúsculas, como o app envia) → linha. */
    val linhas = mapOf(
        "OP1234" to Linha("101", "Centro – Rodoviária"),
        "OP5678" to Linha("202", "Terminal Norte – Hospital Municipal"),
        "ESC77" to Linha("E7", "Escola Estadual – Jardim das Flores"),
    )

    /**
     * Only these twelve Brazilian places can ever be found, whereas Nominatim searches all of
     * OpenStreetMap.
     */
    val lugares = listOf(
        Lugar("Praça da Sé, Sé, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5503, -46.6339),
        Lugar("Avenida Paulista, Bela Vista, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5614, -46.6559),
        Lugar("Rua Augusta, Consolação, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5530, -46.6580),
        Lugar("Parque Ibirapuera, Vila Mariana, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5874, -46.6576),
        Lugar("Estação da Luz, Luz, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5347, -46.6353),
        Lugar("Mercado Municipal, Centro Histórico, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5417, -46.6297),
        Lugar("Aeroporto de Congonhas, Campo Belo, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.6266, -46.6554),
        Lugar("Estádio do Pacaembu, Pacaembu, São Paulo, Região Metropolitana de São Paulo, São Paulo, Brasil", -23.5475, -46.6650),
        Lugar("Largo do Rosário, Centro, Campinas, Região Metropolitana de Campinas, São Paulo, Brasil", -22.9056, -47.0608),
        Lugar("Universidade Estadual de Campinas, Barão Geraldo, Campinas, São Paulo, Brasil", -22.8170, -47.0698),
        Lugar("Praça da Liberdade, Funcionários, Belo Horizonte, Minas Gerais, Brasil", -19.9320, -43.9380),
        Lugar("Praça da Estação, Centro, Belo Horizonte, Minas Gerais, Brasil", -19.9160, -43.9350),
    )
}
