package com.talsanix.core.update

/** Why a release manifest was rejected. */
class ReleaseManifestException(message: String) : Exception(message)
