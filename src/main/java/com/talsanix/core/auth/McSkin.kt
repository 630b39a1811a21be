package com.talsanix.core.auth

/** A player skin. */
data class McSkin(val id: String, val url: String, val slim: Boolean, val active: Boolean)
