package com.google.common.util.concurrent

import org.json.JSONArray

/**
 * The array's elements as strings, in order.
 */
fun JSONArray.jsonArrayToList(): List<String> = List(length()) { getString(it) }
