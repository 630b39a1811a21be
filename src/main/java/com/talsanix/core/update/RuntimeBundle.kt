package com.talsanix.core.update

import kotlinx.serialization.json.JsonObject

/** The Java runtime a client build ships with; no field is read here, so it is kept as published. */
typealias RuntimeBundle = JsonObject
