/*
 * An exception whose message is optional and null by default; no extra fields.
 */
package exception

class SdkException(message: String? = null) : Exception(message)
