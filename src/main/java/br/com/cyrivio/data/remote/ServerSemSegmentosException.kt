package br.com.cyrivio.data.remote

import java.io.IOException

/** O servidor não tem o endpoint de segmentos (HTTP 404/405). */
class ServerSemSegmentosException : IOException("Servidor sem suporte a segmentos")
