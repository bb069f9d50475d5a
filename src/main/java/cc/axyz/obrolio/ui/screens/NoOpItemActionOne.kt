/*
 * A callback that takes a MarketItem and ignores it.
 */
package cc.axyz.obrolio.ui.screens

/**
 * File-private, so sibling files may reuse this name.
 */
private val noOpAction: (MarketItem) -> Unit = { }
