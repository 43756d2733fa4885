package com.Lanbevex.LibraryApp

import com.Lanbevex.LibraryApp.Helpers.AesDecryptor
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files

/** AesDecryptor on the JDK's own cipher provider: AES-128-CBC, zero IV, PKCS#5 padding, key in key.pl. */
class AesDecryptorTest {
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun decryptsTheFips197VectorAndGivesZerosForAWrongKey() {
        val dir = Files.createTempDirectory("aes").toFile()
        // FIPS-197 C.1 block, then the CBC padding block.
        File(dir, "data").writeBytes(hex("69c4e0d86a7b0430d8cdb78070b4c55a9e978e6d16b086570ef794ef97984232"))
        File(dir, "key.pl").writeBytes(hex("000102030405060708090a0b0c0d0e0f"))
        assertArrayEquals(hex("00112233445566778899aabbccddeeff"), AesDecryptor().decrypt("$dir/data", "$dir/"))

        File(dir, "key.pl").writeBytes(ByteArray(16) { 1 })
        assertArrayEquals(ByteArray(16), AesDecryptor().decrypt("$dir/data", "$dir/"))
    }
}
