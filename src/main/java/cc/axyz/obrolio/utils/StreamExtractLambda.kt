/*
 * Extracts a tar stream into destDirectory on the IO dispatcher through the shared FileUtils
 * instance in Utils, passing a callback that does nothing.
 */
package cc.axyz.obrolio.utils

import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun extractor(inputStream: FileInputStream, destDirectory: String) = withContext(Dispatchers.IO) {
    Utils.extractor.extractTarStream(inputStream, File(destDirectory)) { }
    Unit
}
