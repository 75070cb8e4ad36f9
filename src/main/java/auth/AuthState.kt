/*
 * Declares AuthState, an empty class holding no fields or behaviour.
 */
package auth

class AuthState
