/*
 * Loads a whole file into memory at once; read failures reach the caller.
 */
package com.syretor.audiomanagement.input

import com.syretor.audiomanagement.output.FileLoader

import java.io.File

public class FileLoaderImpl : FileLoader {
    override fun load(file: File): ByteArray {
        return file.readBytes()
    }
}
