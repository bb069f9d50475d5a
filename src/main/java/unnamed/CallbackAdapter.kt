/*
 * Implements eight callback interfaces from Compose text, CameraX, media3 and Material navigation
 * in one class, holding two untyped values, target and payload, plus an int kind. Each interface
 * method casts target and payload to the types it expects and forwards them, with the callback's
 * own arguments, to a static helper, returning that helper's result where there is one. Where one
 * interface serves several callbacks, kind picks the helper and the types to cast to. Callers must
 * pair each kind with matching target and payload types, or a cast throws ClassCastException.
 */
package unnamed

import android.util.Log
import android.view.MenuItem
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.CameraX
import androidx.camera.core.impl.Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.TextRangeLayoutMeasureResult
import androidx.compose.foundation.text.TextRangeLayoutMeasureScope
import androidx.compose.foundation.text.TextRangeScopeMeasurePolicy
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import com.google.android.material.navigation.NavigationView

/**
 * Shared callback implementation; [kind] selects which call is made where an
 * interface is used for more than one callback.
 */
public class CallbackAdapter(
    public val target: Any?,
    public val payload: Any?,
    public val kind: Int,
) : LinkInteractionListener,
    Config.OptionMatcher,
    CallbackToFutureAdapter.Resolver<Any>,
    TextRangeScopeMeasurePolicy,
    ListenerSet.Event<AnalyticsListener>,
    ListenerSet.IterationFinishedEvent<AnalyticsListener>,
    DefaultTrackSelector.TrackInfo.Factory<Nothing>,
    NavigationView.OnNavigationItemSelectedListener {

    public override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Target must be a NavController and payload a NavigationView; the Boolean from
        // NavigationUI.a is returned as the selection result.
        return NavigationUI.a(target as NavController, payload as NavigationView, item)
    }

    public override fun onClick(annotation: androidx.compose.ui.text.LinkAnnotation) {
        // Kind 0 opens target as a URI through the UriHandler held in payload. Every other kind
        // passes target to a (String) -> Unit handler held in payload.
        when (kind) {
            0 -> {
                val uri = target as String
                val uriHandler = payload as UriHandler
                try {
                    // A blank URI is skipped without any call, and an exception from openUri is
                    // logged and swallowed, so a failed open does not propagate out of the click.
                    if (uri.isNotBlank()) {
                        uriHandler.openUri(uri)
                    }
                } catch (e: Exception) {
                    Log.e("DialogLink", "Failed to open URI: $uri", e)
                }
            }
            else -> {
                val handler = payload as Function1<String, Unit>
                val uri = target as String
                handler(uri)
            }
        }
    }

    public override fun onOptionMatched(option: androidx.camera.core.impl.Config.Option<*>): Boolean {
        return CaptureRequestOptions.Builder.a(target as CaptureRequestOptions.Builder, payload as Config, option)
    }

    /**
     * Takes payload first and a String target, then swaps them into the primary constructor's
     * target, payload order.
     */
    public constructor(payload: Any?, target: String, kind: Int) : this(target as Any?, payload, kind)
    
    public override fun attachCompleter(
        completer: CallbackToFutureAdapter.Completer<Any>
    ): Any? {
        return ProcessCameraProvider.a(target as ProcessCameraProvider, completer, payload as CameraX)
    }

    public override fun measure(
        scope: TextRangeLayoutMeasureScope
    ): TextRangeLayoutMeasureResult {
        return TextLinkScope.a(target as TextLinkScope, payload as AnnotatedString.Range<*>, scope)
    }

    @Suppress("UNCHECKED_CAST")
    public override fun create(
        parametersMaxCount: Int,
        trackGroup: TrackGroup,
        supportedTrackTypes: IntArray
    ): List<Nothing> {
        // Kind 15 casts target to Parameters and payload to IntArray. Any other kind reverses the
        // roles, using payload as Parameters and target as a String. The returned list is cast
        // unchecked to List<Nothing>.
        return when (kind) {
            15 -> DefaultTrackSelector.d(target as DefaultTrackSelector.Parameters, payload as IntArray, parametersMaxCount, trackGroup, supportedTrackTypes)
            else -> DefaultTrackSelector.g(payload as DefaultTrackSelector.Parameters, target as String, parametersMaxCount, trackGroup, supportedTrackTypes)
        } as List<Nothing>
    }

    public override fun invoke(listener: AnalyticsListener) {
        // Kinds 4, 5 and 7 through 13 each have their own branch. Any other kind, 6 and 14
        // included, falls to the else branch and needs a TrackSelectionParameters payload. Every
        // branch casts target to EventTime.
        when (kind) {
            4 -> DefaultAnalyticsCollector.U(target as AnalyticsListener.EventTime, payload as PlaybackParameters, listener)
            5 -> DefaultAnalyticsCollector.j0(target as AnalyticsListener.EventTime, payload as Player.Commands, listener)
            7 -> DefaultAnalyticsCollector.l0(target as AnalyticsListener.EventTime, payload as AudioAttributes, listener)
            8 -> DefaultAnalyticsCollector.e0(target as AnalyticsListener.EventTime, payload as Metadata, listener)
            9 -> DefaultAnalyticsCollector.h0(target as AnalyticsListener.EventTime, payload as Tracks, listener)
            10 -> DefaultAnalyticsCollector.Y(target as AnalyticsListener.EventTime, payload as List<*>, listener)
            11 -> DefaultAnalyticsCollector.c0(target as AnalyticsListener.EventTime, payload as DeviceInfo, listener)
            12 -> DefaultAnalyticsCollector.f(target as AnalyticsListener.EventTime, payload as VideoSize, listener)
            13 -> DefaultAnalyticsCollector.B(target as AnalyticsListener.EventTime, payload as CueGroup, listener)
            else -> DefaultAnalyticsCollector.r(target as AnalyticsListener.EventTime, payload as TrackSelectionParameters, listener)
        }
    }

    public override fun invoke(
        listener: AnalyticsListener,
        flags: FlagSet?
    ) {
        // Called when a listener set finishes an iteration: target is the collector and payload
        // the Player, and the flags are passed on as given, possibly null.
        DefaultAnalyticsCollector.G(target as DefaultAnalyticsCollector, payload as Player, listener, flags)
    }
}
