package com.talsanix.core.hosting.net

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URI

/**
 * UPnP IGD port forwarding: discovery over SSDP, then SOAP calls to the router.
 */
class Upnp(
    private val timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    /** Where the M-SEARCH is sent: the SSDP multicast group unless a test points it elsewhere. */
    private val ssdpAddress: String = SSDP_ADDRESS,
    private val ssdpPort: Int = SSDP_PORT,
) {

    /** Finds the router's port-forwarding control point, or null when no router with UPnP answers. */
    fun discover(): UpnpGateway? {
        // A set, because each search target can draw a reply from the same router, so one location
        // can arrive several times; insertion order is kept, so the earliest answer is tried
        // first.
        val locations = mutableSetOf<String>()
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            for (target in SEARCH_TARGETS) {
                val request = buildString {
                    append("M-SEARCH * HTTP/1.1\r\n")
                    append("HOST: $ssdpAddress:$ssdpPort\r\n")
                    append("MAN: \"ssdp:discover\"\r\n")
                    // MX lets devices delay replies up to 2 seconds, which stays under the default
                    // 3-second receive timeout.
                    append("MX: 2\r\n")
                    append("ST: $target\r\n\r\n")
                }.toByteArray()
                socket.send(DatagramPacket(request, request.size, InetAddress.getByName(ssdpAddress), ssdpPort))
            }

            // The buffer is reused for every reply; only packet.length bytes belong to the current
            // one, and longer replies are cut at 2048 bytes.
            val buffer = ByteArray(BUFFER)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    // Each receive gets the full timeout again, so discovery ends only after
                    // timeoutMs pass with no reply at all.
                    socket.receive(packet) // The timeout on the socket is what ends the loop.
                    locationOf(packet.data.decodeToString(0, packet.length))?.let(locations::add)
                }
            } catch (_: SocketTimeoutException) {
                // Discovery simply runs out of answers.
            }
        }

        // The first location whose description fetches and yields a WAN service wins; network or
        // parse failures on one location just move on to the next.
        for (location in locations) {
            val gateway = runCatching { parseDescription(location, get(location)) }.getOrNull()
            if (gateway != null) return gateway
        }
        return null
    }

    /** The router's WAN address as the rest of the internet sees it. */
    fun externalIp(gateway: UpnpGateway): String? =
        Regex("<NewExternalIPAddress>([^<]*)</NewExternalIPAddress>")
            .find(soap(gateway, "GetExternalIPAddress", ""))
            ?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotBlank() }

    /**
     * The same port is mapped on both sides, and only for TCP.
     */
    fun addMapping(gateway: UpnpGateway, port: Int, lanIp: String, leaseSeconds: Int) {
        soap(
            gateway,
            "AddPortMapping",
            "<NewRemoteHost></NewRemoteHost>" +
                "<NewExternalPort>$port</NewExternalPort>" +
                "<NewProtocol>TCP</NewProtocol>" +
                "<NewInternalPort>$port</NewInternalPort>" +
                "<NewInternalClient>$lanIp</NewInternalClient>" +
                "<NewEnabled>1</NewEnabled>" +
                "<NewPortMappingDescription>$DESCRIPTION</NewPortMappingDescription>" +
                "<NewLeaseDuration>$leaseSeconds</NewLeaseDuration>",
        )
    }

    /** Whether a mapping for the port is already in place. */
    fun hasMapping(gateway: UpnpGateway, port: Int): Boolean = runCatching {
        // Any failure counts as no mapping, including the fault a router returns when the entry
        // does not exist.
        soap(
            gateway,
            "GetSpecificPortMappingEntry",
            "<NewRemoteHost></NewRemoteHost>" +
                "<NewExternalPort>$port</NewExternalPort>" +
                "<NewProtocol>TCP</NewProtocol>",
        )
    }.isSuccess

    /**
     * Port and protocol must match what addMapping used, or a different entry is targeted.
     */
    fun deleteMapping(gateway: UpnpGateway, port: Int) {
        soap(
            gateway,
            "DeletePortMapping",
            "<NewRemoteHost></NewRemoteHost>" +
                "<NewExternalPort>$port</NewExternalPort>" +
                "<NewProtocol>TCP</NewProtocol>",
        )
    }

    private fun soap(gateway: UpnpGateway, action: String, arguments: String): String {
        val envelope = buildString {
            append("""<?xml version="1.0"?>""")
            append("""<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" """)
            append("""s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""")
            // The action's namespace must be the exact service type from the description, or the
            // router rejects the call.
            append("<s:Body><u:$action xmlns:u=\"${gateway.serviceType}\">$arguments</u:$action></s:Body>")
            append("</s:Envelope>")
        }
        val connection = URI(gateway.controlUrl).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        // The SOAPAction header repeats that type and the action, quoted, in the form the router
        // checks.
        connection.setRequestProperty("SOAPAction", "\"${gateway.serviceType}#$action\"")
        connection.outputStream.use { it.write(envelope.toByteArray()) }
        val ok = connection.responseCode in HTTP_SUCCESS
        // errorStream can be null on a failed call, so the text falls back to empty.
        val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (!ok) {
            // The router's SOAP fault may carry a readable reason.
            val reason = Regex("<errorDescription>([^<]*)</errorDescription>").find(text)?.groupValues?.get(1)
            throw IOException("The router refused $action (${reason ?: "HTTP ${connection.responseCode}"})")
        }
        return text
    }

    private fun get(url: String): String =
        (URI(url).toURL().openConnection() as HttpURLConnection).run {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            // A non-2xx reply throws here, which discover's runCatching turns into a skipped
            // location.
            inputStream.bufferedReader().use { it.readText() }
        }

    companion object {
        /** Sent as the description of the port mapping. */
        const val DESCRIPTION = "Fireout Client world hosting"

        private const val DEFAULT_TIMEOUT_MS = 3_000
        private const val SSDP_ADDRESS = "239.255.255.250"
        private const val SSDP_PORT = 1900
        private const val BUFFER = 2_048
        private val HTTP_SUCCESS = 200..299

        /** SSDP search targets; a search is sent for each. */
        private val SEARCH_TARGETS = listOf(
            "urn:schemas-upnp-org:device:InternetGatewayDevice:1",
            "urn:schemas-upnp-org:device:InternetGatewayDevice:2",
            "urn:schemas-upnp-org:service:WANIPConnection:1",
        )

        /** Service types that offer port forwarding. */
        private val WAN_SERVICE = Regex("urn:schemas-upnp-org:service:WAN(IP|PPP)Connection:\\d")

        /** The URL of a device's description, out of the reply that announced it. */
        fun locationOf(response: String): String? =
            Regex("(?im)^location:\\s*(\\S+)").find(response)?.groupValues?.get(1)

        /**
         * The port-forwarding service out of a device description, with its control
         * URL resolved to something we can call.
         */
        fun parseDescription(location: String, xml: String): UpnpGateway? {
            // The base the control URLs resolve against is declared, or it is where we asked.
            val base = Regex("<URLBase>([^<]+)</URLBase>").find(xml)?.groupValues?.get(1)?.trim() ?: location
            return Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
                .map { it.groupValues[1] }
                .mapNotNull { service ->
                    val type = Regex("<serviceType>([^<]+)</serviceType>").find(service)?.groupValues?.get(1)?.trim()
                    val control = Regex("<controlURL>([^<]+)</controlURL>").find(service)?.groupValues?.get(1)?.trim()
                    if (type == null || control == null || !WAN_SERVICE.containsMatchIn(type)) {
                        null
                    } else {
                        UpnpGateway(controlUrl = URI(base).resolve(control).toString(), serviceType = type)
                    }
                }
                .sortedBy { if (it.serviceType.contains("WANIP")) 0 else 1 }
                .firstOrNull()
        }
    }
}
