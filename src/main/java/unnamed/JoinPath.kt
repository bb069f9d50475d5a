package unnamed

/**
 * Joins a base URL and a path with exactly one slash between them.
 */
fun String.joinPath(path: String): String = trimEnd('/') + "/" + path.trimStart('/')
