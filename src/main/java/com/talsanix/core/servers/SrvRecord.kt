package com.talsanix.core.servers

/** A DNS SRV record. */
data class SrvRecord(val priority: Int, val weight: Int, val port: Int, val target: String)
