/*
 * Declares seven fixed side labels, from BOTH to BROKE_SERVER, in this order.
 */
package com.talsanix.core.hosting

enum class ModSide { BOTH, SERVER, CLIENT, NOT_FABRIC, WRONG_VERSION, MISSING_DEPENDENCY, BROKE_SERVER }
