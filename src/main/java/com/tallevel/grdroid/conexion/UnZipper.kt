package com.tallevel.grdroid.conexion

import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Enumeration
import java.util.Observable
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class UnZipper
/**
 * Constructor que recibe los argumentos necesarios para descomprimir un archivo zip.
 * la clase se encarga de forzar los directorios necesarios
 *
 * @param mFileName          Path donde se encuentra el archivo zip
 * @param mDestinationPath   El directorio donde se descomprimira el zip
 */
(private val mFileName: String,
        private val mDestinationPath: String) : Observable() {
    /**
     * Crea el directorio especificado.
     *
     * @param dir
     * the directory to be created.
     */
    private fun createDir(dir: File) {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * Extrae las entradas del archivo zip.
     *
     * @param ze
     * the entry to be extracted.
     * @throws ZipException
     * @throws IOException
     */
    @Throws(Exception::class)
    private fun unzipEntry(zipfile: ZipFile, ze: ZipEntry, outputDir: String) {
        // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" resolves
        // outside outputDir and is rejected before any file or folder is created.
        val canonicalDestinationPath = File(outputDir).canonicalPath
        val canonicalDestinationFile = File(outputDir, ze.name).canonicalPath
        // The separator keeps sibling folders sharing the prefix from passing the check
        if (!canonicalDestinationFile.startsWith(canonicalDestinationPath + File.separator)) {
            val ErrorMessage = String.format("Found Zip Path Traversal Vulnerability with %s", canonicalDestinationPath)
            throw Exception(ErrorMessage)
        }
        if (ze.isDirectory) {
            createDir(File(outputDir, ze.name))
            return
        }
        val outputFile = File(outputDir, ze.name)
        if (outputFile.parentFile != null && !outputFile.parentFile.exists()) {
            createDir(outputFile.parentFile)
        }
        val input: InputStream = zipfile.getInputStream(ze)
        input.use {
            // Passing false truncates any existing file with the same name instead of appending to it.
            val outputStream: OutputStream = FileOutputStream(outputFile, false)
            outputStream.use {
                // The whole entry is read into memory before writing, so each entry must fit in the heap.
                val bytes = Net.getStreamAsBytes(input)
                outputStream.write(bytes)
                outputStream.flush()
                outputStream.close()
            }
        }
    }

    /**
     * Descomprime el archivo especificado.
     */
    fun unzip(): Boolean {
        val file = File(mFileName)
        var didUnzipSuccessfully = true
        // The first failing entry stops extraction and makes the result false. Entries already
        // written stay on disk.
        try {
            ZipFile(file).use { zipfile ->
                val e: Enumeration<*> = zipfile.entries()
                while (e.hasMoreElements()) {
                    // The enumeration is typed with a wildcard, so each element is cast. ZipFile only
                    // yields ZipEntry values.
                    val entry = e.nextElement() as ZipEntry
                    unzipEntry(zipfile, entry, mDestinationPath)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error while extracting file $file")
            didUnzipSuccessfully = false
        }
        return didUnzipSuccessfully
    }

    companion object {
        private const val TAG = "UnZipper"
    }
}
