package com.talsanix.core.hosting.manager

import kotlinx.serialization.json.Json

/** The one Json both sides of the manager protocol and its files use. */
internal val managerJson = Json { ignoreUnknownKeys = true }
