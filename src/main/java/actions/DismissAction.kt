package actions

/** Removes the in-app view, as the close button does. */
class DismissAction : Action()
