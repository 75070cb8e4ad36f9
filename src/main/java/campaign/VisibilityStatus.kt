/*
 * Two visibility states, SHOW and HIDE, one stored on each CardEntity.
 */
package campaign

enum class VisibilityStatus {
    SHOW,
    HIDE,
}
