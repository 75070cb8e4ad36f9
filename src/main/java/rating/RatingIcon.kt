/*
 * Holds the value reported when its whole-star rating is chosen.
 */
package rating

class RatingIcon(val value: Double)
