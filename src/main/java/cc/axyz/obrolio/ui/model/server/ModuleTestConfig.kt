package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 模块测试配置数据类
 */
@Keep
data class ModuleTestConfig(
    @SerializedName("test_sentences")
    val testSentences: List<String> = listOf(
        "你好，请介绍一下你自己",
        "What's the weather like today?",
        "请用100字概括量子计算的基本原理和应用前景"
    )
)
