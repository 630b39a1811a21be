/*
 * Holds one cape a profile owns, with its active flag.
 */
package com.talsanix.core.auth

data class McCape(val id: String, val url: String, val alias: String, val active: Boolean)
