/*
 * Encrypts request parameters with the key set by setDesEcbKey, returning Base64 text without line
 * breaks.
 */
package com.galravex.campaign.network

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * 请求参数加密：DES/ECB/PKCS5Padding，Base64不换行
 */
object MD5Util {
    private var desEcbKey: String = ""

    @JvmStatic
    fun setDesEcbKey(key: String) {
        desEcbKey = key
    }

    @JvmStatic
    fun encrypt(data: String): String {
        // DESKeySpec uses the first 8 bytes of the key, and a key shorter than 8 bytes throws
        // InvalidKeyException.
        val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(desEcbKey.toByteArray()))
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }
}
