/*
 * Abstract base of the actions that ActionExecutor.execute dispatches by subtype.
 */
package actions

abstract class Action
