package filesystem

// The growable buffer paths are parsed from is okio's Buffer.
typealias ByteBuf = okio.Buffer
