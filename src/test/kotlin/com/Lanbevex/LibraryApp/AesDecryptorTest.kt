package com.Lanbevex.LibraryApp

import com.Lanbevex.LibraryApp.Helpers.AesDecryptor
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** AesDecryptor's error path (its success path is in AudioHelpersTest): a wrong key in key.pl fails, giving no data. */
class AesDecryptorTest {
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun aWrongKeyFails() {
        val dir = Files.createTempDirectory("aes").toFile()
        // FIPS-197 C.1 block, then the CBC padding block, under key 000102...0f.
        File(dir, "data").writeBytes(hex("69c4e0d86a7b0430d8cdb78070b4c55a9e978e6d16b086570ef794ef97984232"))
        File(dir, "key.pl").writeBytes(ByteArray(16) { 1 })
        assertThrows(Exception::class.java) { AesDecryptor().decrypt("$dir/data", "$dir/") }
    }
}
