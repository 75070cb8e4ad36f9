/*
 * Carries the device size and status-bar height used for in-app layout sizing.
 */
package models

import core.Size

class ViewConfig(@JvmField val deviceDimensions: Size, @JvmField val statusBarHeight: Int)
