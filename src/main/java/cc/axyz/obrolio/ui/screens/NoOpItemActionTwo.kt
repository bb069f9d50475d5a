/*
 * A callback accepting a MarketItem and doing nothing.
 */
package cc.axyz.obrolio.ui.screens

/**
 * File-private scope keeps this name from clashing elsewhere.
 */
private val noOpAction: (MarketItem) -> Unit = { }
