// Stand-in for Readium r2-streamer's Container: the files of an EPUB, read from its zip with java.util.zip.
package org.readium.r2.streamer.container

import org.readium.r2.shared.drm.DRM
import java.io.FileNotFoundException
import java.util.zip.ZipFile

interface Container {
    var drm: DRM?
    fun data(relativePath: String): ByteArray
}

class EpubContainer(private val path: String) : Container {
    override var drm: DRM? = null

    init { ZipFile(path).close() }

    override fun data(relativePath: String): ByteArray = ZipFile(path).use { zip ->
        val entry = zip.getEntry(relativePath) ?: throw FileNotFoundException(relativePath)
        zip.getInputStream(entry).readBytes()
    }

    fun exists(relativePath: String): Boolean = ZipFile(path).use { it.getEntry(relativePath) != null }
}
