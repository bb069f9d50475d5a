/*
 * Pairs a socket with a mutable type code and registration flag.
 */
package cc.axyz.obrolio.rpc

import java.net.Socket

data class ClientInfo(val socket: Socket, var type: Int = 0, var registered: Boolean = false)
