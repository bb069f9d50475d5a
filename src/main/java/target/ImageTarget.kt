package target

/**
 * Told when an image request starts, succeeds or fails.
 */
typealias ImageTarget = coil.target.Target
