/*
 * Represents one serializable account record whose defaults give a new random id and creation
 * time, with helpers that read the skin and cape fields.
 */
package com.talsanix.core.model

import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

@Serializable
data class LocalAccount(
    val id: String = UUID.randomUUID().toString(),
    val username: String,
    val createdAt: String = Clock.System.now().toString(),
    val lastUsedAt: String? = null,
    val isActive: Boolean = false,
    val skinMode: SkinMode = SkinMode.DEFAULT,
    val skinFilePath: String? = null,
    val skinModel: SkinModel = SkinModel.AUTO,
    val skinHash: String? = null,
    val skinUpdatedAt: String? = null,
    val capeFilePath: String? = null,
    val capeHash: String? = null,
    val capeUpdatedAt: String? = null,
    val type: AccountType = AccountType.OFFLINE,
    val minecraftUuid: String? = null,
    val officialCapePath: String? = null,
    val needsSignIn: Boolean = false,
) {
    val isMicrosoft: Boolean get() = type == AccountType.MICROSOFT
    /**
     * Microsoft accounts preview the official cape and ignore capeFilePath, while other types use
     * the custom file, so either way the result may be null.
     */
    val previewCapePath: String? get() = if (isMicrosoft) officialCapePath else capeFilePath

    fun validate() {
        // Throws IllegalArgumentException if id is not a parseable UUID, so validate signals
        // failure only by throwing.
        UUID.fromString(id)
        // For example, "Steve_01" passes, while "ab" is too short and "bad-name" fails on the
        // hyphen.
        require(Regex("^[A-Za-z0-9_]{3,16}$").matches(username)) {
            "Username must be 3-16 chars with letters, digits, or underscore."
        }
    }

    /**
     * A CUSTOM mode with a null or blank path still counts as no custom skin.
     */
    fun hasCustomSkin(): Boolean = skinMode == SkinMode.CUSTOM && !skinFilePath.isNullOrBlank()
    fun hasCustomCape(): Boolean = !capeFilePath.isNullOrBlank()
}
