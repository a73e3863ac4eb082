package com.telvator.bdpr.instrument.internal

/** OkHttp request tag that carries a settings request's trace id into the diagnostics listener. */
internal class EvHttpTrace(val traceId: String)
