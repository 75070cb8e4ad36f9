/*
 * Declares InboxEntity, an empty class without fields or methods.
 */
package entity

class InboxEntity
