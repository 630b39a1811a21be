/*
 * Groups the remote addresses of the Mojang, Fabric, Forge, OptiFine and NeoForge version catalogs
 * in one value; every address has a default, and any of them can be replaced by passing another
 * string when constructing it.
 */
package com.talsanix.core.catalog

data class CatalogUrls(
    val mojang: String = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json",
    val fabricGames: String = "https://meta.fabricmc.net/v2/versions/game",
    val fabricLoaders: String = "https://meta.fabricmc.net/v2/versions/loader",
    val forgeMetadata: String =
        "https://maven.minecraftforge.net/net/minecraftforge/forge/maven-metadata.xml",
    val forgePromotions: String =
        "https://files.minecraftforge.net/net/minecraftforge/forge/promotions_slim.json",
    val optifineDownloads: String = "https://optifine.net/downloads",
    val neoforgeMetadata: String =
        "https://maven.neoforged.net/releases/net/neoforged/neoforge/maven-metadata.xml",
)
