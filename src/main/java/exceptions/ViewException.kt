/*
 * An exception with a required message and no other fields or behaviour.
 */
package exceptions

class ViewException(message: String) : Exception(message)
