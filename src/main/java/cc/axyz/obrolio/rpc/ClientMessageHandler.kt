package cc.axyz.obrolio.rpc

import unnamed.Message

// Receives each complete frame a plugin connection sends.
typealias ClientMessageHandler = (Message) -> Unit

// Receives the error that made a connection's framer drop its buffer.
typealias ErrorLogger = (Exception) -> Unit
