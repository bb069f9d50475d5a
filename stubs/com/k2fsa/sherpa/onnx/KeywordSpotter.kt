// A stand-in for the sherpa-onnx keyword spotter API (com.k2fsa.sherpa.onnx), which is not served
// by any registry here. It has only the members the app calls. There is no native engine behind
// it, so no keyword is ever reported; put the real sherpa-onnx Kotlin API and
// libsherpa-onnx-jni.so in its place to get wake word detection.
package com.k2fsa.sherpa.onnx

import android.content.Context
import java.io.File

data class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)

data class OnlineModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var joiner: String = "",
    var tokens: String = "",
    var numThreads: Int = 1,
    var modelType: String = "zipformer2",
)

data class KeywordSpotterConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var maxActivePaths: Int = 4,
    var keywordsFile: String = "keywords.txt",
    var keywordsScore: Float = 1.5f,
    var keywordsThreshold: Float = 0.25f,
    var numTrailingBlanks: Int = 2,
)

class KeywordSpotterResult(
    val keyword: String,
    val tokens: Array<String>,
    val timestamps: FloatArray,
)

class OnlineStream(var ptr: Long = 0) {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
    }

    fun release() {
        ptr = 0
    }
}

class KeywordSpotter(val config: KeywordSpotterConfig) {
    fun createStream(keywords: String = ""): OnlineStream = OnlineStream(0)

    fun isReady(stream: OnlineStream): Boolean = false

    fun decode(stream: OnlineStream) {
    }

    fun reset(stream: OnlineStream) {
    }

    fun getResult(stream: OnlineStream): KeywordSpotterResult =
        KeywordSpotterResult("", emptyArray(), FloatArray(0))
}

fun getFeatureConfig(sampleRate: Int, featureDim: Int): FeatureConfig =
    FeatureConfig(sampleRate = sampleRate, featureDim = featureDim)

/**
 * Type 0 is the wenetspeech zipformer KWS model, downloaded into the app's files dir.
 */
fun getKwsModelConfig(type: Int, context: Context): OnlineModelConfig? {
    val dir = File(context.filesDir, "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01")
    return when (type) {
        0 -> OnlineModelConfig(
            encoder = File(dir, "encoder-epoch-12-avg-2-chunk-16-left-64.onnx").path,
            decoder = File(dir, "decoder-epoch-12-avg-2-chunk-16-left-64.onnx").path,
            joiner = File(dir, "joiner-epoch-12-avg-2-chunk-16-left-64.onnx").path,
            tokens = File(dir, "tokens.txt").path,
        )
        else -> null
    }
}

fun getKeywordsFile(type: Int, context: Context): String = when (type) {
    0 -> File(context.filesDir, "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01/keywords.txt").path
    else -> ""
}
