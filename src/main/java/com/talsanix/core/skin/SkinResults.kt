package com.talsanix.core.skin

/** A page of search results plus the cursor to fetch the next one (null = done). */
data class SkinResults(val skins: List<OnlineSkin>, val next: String?)
