/*
 * Unpacks a zip archive, read from a URL or a local file, into a directory. A public overload
 * stores the source and output path in fields, then the private no-argument unZip opens a
 * ZipInputStream (URL first) and hands it to the entry loop. That loop creates directories, checks
 * that each file's canonical path stays under the output directory, and copies the file's bytes.
 * Failures print a stack trace and return false, and the shared instance keeps its fields between
 * calls.
 */
package com.velratro.android.zipfilehandler

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.zip.ZipInputStream

/**
 * Extracts zip archives into an output directory. A shared instance is available through [instance];
 * when both a URL and a file are set, the URL is used.
 */
class ZipFileHandler {
    companion object {
        @JvmStatic
        var instance = ZipFileHandler()
    }

    var inputFile: File? = null
    var inputUrl: URL? = null
    var outputPath: String? = null

    var inputFiles: java.util.ArrayList<File>? = null

    fun unZip(inputUrl: URL, outputDirectoryPath: String): Boolean {
        this.inputUrl = inputUrl
        this.outputPath = outputDirectoryPath
        return unZip()
    }

    fun unZip(inputFile: File, outputDirectoryPath: String): Boolean {
        this.inputFile = inputFile
        // Clearing the URL matters because the URL is checked first, so a URL left from an earlier
        // call would otherwise win over this file.
        this.inputUrl = null
        this.outputPath = outputDirectoryPath
        return unZip()
    }

    private fun unZip(): Boolean {
        var zipInputStream: ZipInputStream? = null
        try {
            if (inputUrl != null) {
                zipInputStream = ZipInputStream(inputUrl?.openStream())
            } else if (inputFile != null) {
                zipInputStream = ZipInputStream(FileInputStream(inputFile))
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // False when neither source is set or opening failed; use closes the stream after the
        // entry loop.
        return if (zipInputStream == null) {
            false
        } else zipInputStream.use { unZip(it) }
    }

    private fun unZip(zipInputStream: ZipInputStream): Boolean {
        try {
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry != null) {
                val file = File(outputPath, zipEntry.name)
                if (zipEntry.isDirectory) {
                    // create directory tree or ignore
                    addDirectory(file)
                } else {
                    // enforce zip path safety
                    try {
                        ensureZipPathSafety(file, outputPath)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The first unsafe entry aborts the whole extraction, and entries already
                        // written stay on disk.
                        return false
                    }

                    file.parentFile?.mkdirs()
                    val fileOutputStream = FileOutputStream(file)
                    val bufferSize = 1024
                    val byteArray = ByteArray(bufferSize)
                    fileOutputStream.use { os ->

                        var len = zipInputStream.read(byteArray)
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while (len != -1) {
                            os.write(byteArray, 0, len)
                            len = zipInputStream.read(byteArray)
                        }
                        zipInputStream.closeEntry()
                        os.close()
                    }

                }
                zipEntry = zipInputStream.getNextEntry()
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }
        return true
    }

    // zip path traversal
    @Throws(Exception::class)
    private fun ensureZipPathSafety(outputfile: File, destDirectory: String?) {
        val destDirectoryCannonicalPath = File(destDirectory).canonicalPath
        val outputFileCanonicalPath = outputfile.canonicalPath
        // The appended separator stops a sibling such as /out2 from passing as inside /out; an
        // entry named ../x resolves outside and throws.
        if (!outputFileCanonicalPath.startsWith(destDirectoryCannonicalPath + File.separator)) {
            throw Exception("Found zip path traversal vulnerabilty")
        }
    }

    /**
     * An existing path is left as is; otherwise the directory is created along with any missing
     * parents.
     */
    private fun addDirectory(file: File) {
        if (file.exists()) {
            return
        }
        if (file.isDirectory) {
            return
        }
        file.mkdirs()
    }
}
