package filesystem

// Path bytes are okio's immutable byte string.
typealias PathBytes = okio.ByteString
