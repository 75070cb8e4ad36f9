/*
 * An exception that requires a message text and adds no fields.
 */
package exceptions

class DownloadException(message: String) : Exception(message)
