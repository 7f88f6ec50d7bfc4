/*
 * Extracts a zip archive, read from a URL or a local file, into an output directory. The public
 * unZip overloads store the source and destination in the object's fields; the private unZip opens
 * a ZipInputStream from them, with the URL taking precedence, and streams each entry to disk. Each
 * file entry is checked against the destination by canonical path before it is written. Any I/O or
 * path error stops the extraction and returns false, and files already written stay in place.
 */
package com.velratro.android.security.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipFileHandler {
    /**
     * These fields carry the input from the public unZip calls to the private ones, and each call
     * overwrites them, so calls on one object, including the shared instance, must not overlap.
     */
    var inputUrl: URL? = null
    var inputFile: File? = null
    var inputFiles: ArrayList<File>? = null
    var outputPath: String? = null

    /**
     * Unzip the zip file to output directory
     */
    fun unZip(inputUrl: URL, outputDirectoryPath: String): Boolean {
        this.inputUrl = inputUrl
        outputPath = outputDirectoryPath
        return unZip()
    }

    /**
     * Unzip the zip file to output directory
     */
    fun unZip(inputFile: File, outputDirectoryPath: String): Boolean {
        this.inputFile = inputFile
        // Clearing the URL matters because the private unZip reads it first, so a URL left from an
        // earlier call would otherwise win over this file.
        inputUrl = null
        outputPath = outputDirectoryPath
        return unZip()
    }

    /**
     * Unzip the zip file to output directory
     */
    private fun unZip(): Boolean {
        var zipInputStream: ZipInputStream? = null
        try {
            if (inputUrl != null) {
                zipInputStream = ZipInputStream(inputUrl!!.openStream())
            } else if (inputFile != null) {
                zipInputStream = ZipInputStream(FileInputStream(inputFile))
            }
        } catch (e: IOException) {
            // A failure to open only prints the trace; the null check below then turns it into
            // false.
            e.printStackTrace()
        }
        if (zipInputStream == null) return false
        // use closes the zip stream, and with it the underlying URL or file stream, whether
        // extraction returns or throws.
        return zipInputStream.use { unZip(it) }
    }

    /**
     * Unzip and extract the inputstream to output directory
     */
    private fun unZip(zipInputStream: ZipInputStream): Boolean {
        var outputFile: File
        var zipEntry: ZipEntry? = null
        try {
            zipEntry = zipInputStream.nextEntry
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        while (zipEntry != null) {
            // The entry name is resolved against outputPath, so a name such as ../x points outside
            // the directory until ensureZipPathSafety canonicalizes it.
            outputFile = File(
                outputPath, zipEntry.name
            )
            if (zipEntry.isDirectory) {
                addDirectory(outputFile)
            } else {
                try {
                    // A file entry that resolves outside the destination aborts the whole
                    // extraction with false, not only that entry.
                    ensureZipPathSafety(outputFile, outputPath!!)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    return false
                }
                try {
                    // Parent directories are created here because an archive may list a file
                    // before its directory entry, or without one.
                    outputFile.parentFile?.mkdirs()
                    FileOutputStream(outputFile).use { fileOutputStream ->
                        val buf = ByteArray(1024)
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        var read = zipInputStream.read(buf)
                        while (read != -1) {
                            fileOutputStream.write(buf, 0, read)
                            read = zipInputStream.read(buf)
                        }
                        // closeEntry positions the stream so that the following nextEntry call
                        // starts at the next entry.
                        zipInputStream.closeEntry()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }
            }
            try {
                zipEntry = zipInputStream.nextEntry
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Both paths are made canonical, which resolves .. segments and symbolic links, before the
     * prefix check, so a name like ../../x that climbs above destDirectory throws.
     */
    @Throws(Exception::class)
    private fun ensureZipPathSafety(outputfile: File, destDirectory: String) {
        val destDirectoryCanonicalPath = File(destDirectory).canonicalPath
        val outputFilePath = outputfile.canonicalPath
        // The separator keeps sibling directories sharing the same prefix out
        if (!outputFilePath.startsWith(destDirectoryCanonicalPath + File.separator))
            throw Exception(
                String.format("Found zip path traversal vulnerabilty")
            )
    }

    /**
     * Returns early when the path exists, whether as a directory or a file; otherwise it creates
     * the directory along with any missing parents.
     */
    private fun addDirectory(targetPath: File) {
        if (targetPath.exists()) {
            return
        }
        if (!targetPath.isDirectory) {
            targetPath.mkdirs()
        }
    }

    companion object {
        @JvmStatic
        var instance = ZipFileHandler()
    }
}
