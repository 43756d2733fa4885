/*
 * Decrypts a whole file with AES in CBC mode with PKCS5 padding, reads the raw key bytes from a
 * file named key.pl, and returns the plaintext bytes.
 */
package com.Lanbevex.LibraryApp.Helpers

import java.io.FileInputStream

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesDecryptor {
    fun decrypt(filePath: String, keyPath: String): ByteArray {
        var decryptedData = ByteArray(16)


        try {
            // The IV is built from the newly allocated 16-byte buffer, before decryptedData is
            // replaced by the result.
            val ivSpec = IvParameterSpec(decryptedData)

            // keyPath is joined to the file name with no separator, so it must already end with
            // one.
            val keyStream = FileInputStream(keyPath + "key.pl")
            val bytes = ByteArray(keyStream.available())
            keyStream.read(bytes)
            keyStream.close()

            val skeySpec = SecretKeySpec(bytes, "AES")

            val dataStream = FileInputStream(filePath)

            val encData = ByteArray(dataStream.available())
            dataStream.read(encData)
            dataStream.close()

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)

            decryptedData = cipher.doFinal(encData)


        } catch (e: Exception) {
            // A missing file, a wrong key or bad padding is the caller's to handle; no zeros
            // stand in for decrypted data.
            throw e
        }

        return decryptedData
    }
}
