/*
 * Creates sockets pinned to an optional Android Network and to one fixed local source address. The
 * no-argument createSocket only binds and leaves connecting to the caller. The four host and port
 * overloads all go through connected, which binds and connects in one step. Any failure closes the
 * socket before the exception is rethrown.
 */
package com.telvator.bdpr.instrument.internal

import android.net.Network
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/** 把套接字绑定到指定的网络与 P2P 源地址。 */
internal class P2pHttpSocketFactory(
    private val network: Network?,
    private val address: InetAddress,
) : SocketFactory() {
    /**
     * Port 0 lets the system pick an ephemeral local port. Closing the socket on error keeps a
     * partly set up socket from staying open.
     */
    override fun createSocket(): Socket = Socket().also { socket ->
        try {
            // The network binding is applied before the local bind. With a null network, only the
            // source address pins the socket.
            network?.bindSocket(socket)
            socket.bind(InetSocketAddress(address, 0))
        } catch (error: Exception) {
            socket.close()
            throw error
        }
    }

    private fun connected(host: InetAddress, port: Int, local: InetAddress?, localPort: Int): Socket {
        // A caller-supplied local address is accepted only when it equals the pinned one. Null, as
        // the two-argument overloads pass, means no preference.
        if (local != null && local != address) throw IllegalArgumentException("P2P source address mismatch")
        return Socket().also { socket ->
            try {
                network?.bindSocket(socket)
                // The caller's localPort is used as given; the short overloads pass 0 for an
                // ephemeral port.
                socket.bind(InetSocketAddress(address, localPort))
                socket.connect(InetSocketAddress(host, port))
            } catch (error: Exception) {
                socket.close()
                throw error
            }
        }
    }

    /**
     * The host name is resolved with InetAddress.getByName, which can block on a DNS lookup.
     */
    override fun createSocket(host: String, port: Int): Socket =
        connected(InetAddress.getByName(host), port, null, 0)

    override fun createSocket(host: InetAddress, port: Int): Socket = connected(host, port, null, 0)

    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        connected(InetAddress.getByName(host), port, local, localPort)

    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        connected(host, port, local, localPort)
}
