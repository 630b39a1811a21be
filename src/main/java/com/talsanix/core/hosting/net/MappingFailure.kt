package com.talsanix.core.hosting.net

/**
 * The reasons a port mapping attempt failed.
 */
class MappingFailure(val reasons: List<String>)
