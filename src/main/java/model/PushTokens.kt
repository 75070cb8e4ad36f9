/*
 * Declares PushTokens, an empty class with no fields or methods.
 */
package model

class PushTokens
