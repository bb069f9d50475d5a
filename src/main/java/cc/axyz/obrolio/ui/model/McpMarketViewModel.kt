package cc.axyz.obrolio.ui.model

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.screens.MarketItem
import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * MCP market ViewModel. Keeps the market server list as a StateFlow, starting from the
 * given items and then loading the list in the background.
 */
class McpMarketViewModel(sampleMarketItems: List<MarketItem> = emptyList()) : ViewModel() {

    val mutableItems = MutableStateFlow<List<MarketItem>>(emptyList())
    val items: StateFlow<List<MarketItem>> = mutableItems.asStateFlow()

    /** ARGB color palette for market entries. */
    val itemColors: List<Long> = listOf(0xFF7E57C2, 0xFF26A69A, 0xFFFFA726, 0xFF29B6F6, 0xFF66BB6A)

    /**
     * Seeding before the launch means collectors first see the given items; the load replaces them
     * only when a server list arrives.
     */
    init {
        mutableItems.value = sampleMarketItems
        // Ota's request blocks, so the load runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) { loadItems() }
    }

    /**
     * An entry of the MCP market server list.
     */
    @Keep
    data class McpServerDetailListItem(
        @SerializedName("serverCode") val serverCode: String,
        @SerializedName("serverName") val serverName: String = serverCode,
        @SerializedName("bizType") val bizType: String = "",
        @SerializedName("deployMode") val deployMode: String = "DYNAMIC",
        @SerializedName("installType") val installType: String = "NPX",
        @SerializedName("icon") val icon: String = "",
        @SerializedName("description") val description: String = "",
        @SerializedName("deployEnv") val deployEnv: String = "LOCAL",
        @SerializedName("deployType") val deployType: String = "PRIVATE",
        @SerializedName("activated") val activated: Int = 0,
        @SerializedName("status") val status: Int = 1,
    )

    private fun loadItems() {
        /**
         * In sample mode no request is made and the seeded items stay.
         */
        if (SampleMode.enabled) return
        /**
         * runCatching turns any exception from building or calling Ota into a failure that is
         * reported below instead of propagating out of the coroutine.
         */
        val result = runCatching {
            Ota(ServerConfig.toString()).getMagiServerList()
        }
        if (result.isSuccess) {
            val serverList = result.getOrElse { return }.serverList
            // A null list keeps the current items and enters sample mode; an empty but non-null
            // list clears them.
            if (serverList != null) {
                mutableItems.value = serverList
            } else {
                SampleMode.enterFromEmpty("MCP 市场")
            }
        } else {
            SampleMode.enterFromFailure(result.exceptionOrNull(), "MCP 市场")
        }
    }
}
