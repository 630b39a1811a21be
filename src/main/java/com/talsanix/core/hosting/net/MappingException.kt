package com.talsanix.core.hosting.net

/** Carries a [MappingFailure]; the message joins its reasons. */
class MappingException(val failure: MappingFailure) :
    Exception(failure.reasons.joinToString("; "))
