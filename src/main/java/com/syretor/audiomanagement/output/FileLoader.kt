/*
 * Contract for reading a whole file into a byte array.
 */
package com.syretor.audiomanagement.output

import java.io.File

interface FileLoader {

    fun load(file: File) : ByteArray

}
