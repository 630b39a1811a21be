/*
 * Defines three skin model values that kotlinx.serialization can encode by name.
 */
package com.talsanix.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class SkinModel { AUTO, STEVE, ALEX }
