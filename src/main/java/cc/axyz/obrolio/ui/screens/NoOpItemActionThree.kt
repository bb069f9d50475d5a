/*
 * A MarketItem callback whose body is empty.
 */
package cc.axyz.obrolio.ui.screens

/**
 * Private to this file, so the repeated name compiles.
 */
private val noOpAction: (MarketItem) -> Unit = { }
