package com.talsanix.core.hosting.net

/**
 * The part of a router worth keeping: where to send port-forwarding requests,
 * and the service type they have to be asked in.
 */
data class UpnpGateway(val controlUrl: String, val serviceType: String)
