/*
 * Declares an empty class with no fields or behavior.
 */
package notification

class NotificationData
