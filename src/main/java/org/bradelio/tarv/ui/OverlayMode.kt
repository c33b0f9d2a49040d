/*
 * Mode values carried by OverlayInfo, whose default is IDLE.
 */
package org.bradelio.tarv.ui

enum class OverlayMode { LIVE, LIBRARY, IDLE }
