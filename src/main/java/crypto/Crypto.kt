package crypto

import android.content.Context
import android.util.Base64
import sdk.SdkInstance
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val TRANSFORMATION = "AES/GCM/NoPadding"
private const val IV_LENGTH = 12

/**
 * Encrypts the text when the instance's storage is encrypted: the IV followed by the ciphertext,
 * in Base64. Otherwise the text is returned unchanged.
 */
fun encryptValue(context: Context, sdkInstance: SdkInstance, text: String): String {
    if (!sdkInstance.isStorageEncrypted) return text
    val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, getKey(context, sdkInstance), GCMParameterSpec(128, iv))
    return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
}

/**
 * Reverses [encryptValue]; throws when the text was not encrypted with this instance's key.
 */
fun decryptValue(context: Context, sdkInstance: SdkInstance, text: String): String {
    if (!sdkInstance.isStorageEncrypted) return text
    val bytes = Base64.decode(text, Base64.NO_WRAP)
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.DECRYPT_MODE, getKey(context, sdkInstance), GCMParameterSpec(128, bytes, 0, IV_LENGTH))
    return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH))
}

/**
 * The instance's key, made once per app id and kept in the app's private preferences.
 */
@Synchronized
private fun getKey(context: Context, sdkInstance: SdkInstance): SecretKey {
    val preferences = context.getSharedPreferences("sdk_storage_keys", Context.MODE_PRIVATE)
    val name = "key_${sdkInstance.appId}"
    val stored = preferences.getString(name, null)
    if (stored != null) return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
    val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    preferences.edit().putString(name, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
    return key
}
