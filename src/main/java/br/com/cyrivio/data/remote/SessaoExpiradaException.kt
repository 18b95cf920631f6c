package br.com.cyrivio.data.remote

import java.io.IOException

/** O servidor recusou o token (HTTP 401): é preciso entrar de novo. */
class SessaoExpiradaException : IOException("Sessão expirada")
