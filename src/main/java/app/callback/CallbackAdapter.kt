/*
 * Routes many unrelated library and app callback interfaces through one object. Each override
 * casts `target` to the type its body needs and forwards to a static helper or a method on that
 * object. `kind` matters only in `accept`, `attachCompleter`, the one-argument `invoke`,
 * `onActivityResult` and `run`, where it picks between bodies. A `target` whose type does not
 * match the chosen body fails with a ClassCastException at call time. `onActivityResult` is the
 * only method with real logic: it copies a picked document either into a plugin install or a
 * Live2D import, or into a launcher's output directory before reporting back.
 */
package app.callback

import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.Display
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.video.internal.audio.AudioSource
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.constraintlayout.core.state.Interpolator
import androidx.constraintlayout.core.state.Transition
import androidx.core.os.CancellationSignal
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.fragment.app.FragmentKt
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.SpecialEffectsController
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.SavedStateHandleSaverKt
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.exoplayer.video.VideoFrameReleaseHelper
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.mp4.Track
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.fragment.InstallPluginCoroutine
import cc.axyz.obrolio.fragment.Live2DListFragment
import cc.axyz.obrolio.fragment.LiveModelImportTask
import cc.axyz.obrolio.fragment.PluginStoreFragment
import cc.axyz.obrolio.tools.FilePickerLauncher
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.common.base.Function
import com.google.common.collect.i0_2
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.Util
import unnamed.StringUtils

/**
 * Shared callback object; [kind] selects which callback body runs for [target].
 */
class CallbackAdapter(val target: Any, val kind: Int) : EventListener.Factory, CallbackToFutureAdapter.Resolver<Any?>, Interpolator, InputConnectionCompat.OnCommitContentListener, FragmentResultListener, CancellationSignal.OnCancelListener, ReadOnlyProperty<Any?, Any?>, ListenerSet.Event<Any?>, ListenerSet.IterationFinishedEvent<Any?>, DefaultTrackSelector.TrackInfo.Factory<Nothing>, TrackSelectionUtil.AdaptiveTrackSelectionFactory, VideoFrameReleaseHelper.DisplayHelper.Listener, BinarySearchSeeker.SeekTimestampConverter, Function<Any?, Any?>, Consumer<Any?>, NavigationBarView.OnItemSelectedListener, ActivityResultCallback<Any?>, Preference.OnPreferenceChangeListener, AccessibilityViewCommand, CanvasCompat.CanvasOperation {

    /**
     * Kind 18 passes the extractor and the cue batch to `SubtitleExtractor.a`; every other kind
     * treats `target` as `i0_2.a_2` and calls `E`. In both paths `value` must be a CuesWithTiming.
     */
    override fun accept(value: Any?) {
      when(kind) {
        18 -> SubtitleExtractor.a(target as SubtitleExtractor, value as CuesWithTiming)
        else -> (target as i0_2.a_2<CuesWithTiming>).E(value as CuesWithTiming)
      }
    }

    /**
     * `kind` is ignored here, and the result of `modifyTrack` is returned unchanged.
     */
    override fun apply(input: Any?): Any? {
      return (target as FragmentedMp4Extractor).modifyTrack(input as Track)
    }

    /**
     * Kinds 1, 2 and 3 each select one camera helper; every other kind, including 0, falls through
     * to `AudioSource.a`. The chosen call's return value is handed back to the future adapter as
     * is.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
      return when(kind) {
        1 -> WaitForRepeatingRequestStart.b(target as WaitForRepeatingRequestStart, completer)
        2 -> CameraRepository.b(target as CameraRepository, completer)
        3 -> LiveDataObservable.a(target as LiveDataObservable, completer)
        else -> AudioSource.a(target as AudioSource, completer)
      }
    }

    /**
     * The list from `DefaultTrackSelector.c` is cast to `List<Nothing>` to fit the
     * `Factory<Nothing>` signature. The cast is unchecked, so the element types are never verified
     * at run time.
     */
    @Suppress("UNCHECKED_CAST")
    override fun create(rendererIndex: Int, trackGroup: TrackGroup, formatSupport: IntArray): List<Nothing> {
      return DefaultTrackSelector.c(target as DefaultTrackSelector.Parameters, rendererIndex, trackGroup, formatSupport) as List<Nothing>
    }

    /**
     * Delegates adaptive selection to the random factory held in `target`. No Definition fields
     * are read here.
     */
    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
      return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    /**
     * Here `target` is a String rather than an object, and it is passed with the progress value to
     * `Transition.d`.
     */
    override fun getInterpolation(value: Float): Float {
      return Transition.d(target as String, value)
    }

    /**
     * The property delegate forwards `target`, the receiver and the property unchanged. `kind`
     * plays no part.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
      return SavedStateHandleSaverKt.e(target, thisRef, property)
    }

    /**
     * Kind 10 expects `target` to be a Tracks instance; every other kind expects MediaMetadata.
     * The listener must be a Player.Listener in both cases.
     */
    override fun invoke(listener: Any?) {
      when(kind) {
        10 -> {
          SimpleBasePlayer.d(target as Tracks, listener as Player.Listener)
          return
        }
        else -> {
          SimpleBasePlayer.G(target as MediaMetadata, listener as Player.Listener)
          return
        }
      }
    }

    /**
     * Kind 21 handles a document picked from SettingsActivity. All other kinds treat `target` as a
     * FilePickerLauncher.
     */
    override fun onActivityResult(result: Any?) {
      when(kind) {
        21 -> {
          val uri: Uri? = result as Uri?
          val activity: SettingsActivity = target as SettingsActivity
          // A null Uri ends the kind 21 path silently, with no toast and nothing imported.
          if (uri != null) {
            uri.toString()
            val cursor = activity.contentResolver.query(uri, null, null, null, null)
            // The name and size read here only decide whether the import proceeds. Neither is used
            // to name or size the copied data.
            val fileInfo: Pair<String?, Long?> = if (cursor != null) {
              cursor.use {
                // These are the OpenableColumns display-name and size columns. Only the first row
                // is read; with no row or either column missing there is no file info.
                val nameIndex = it.getColumnIndex("_display_name")
                val sizeIndex = it.getColumnIndex("_size")
                if (it.moveToFirst() && nameIndex != -1 && sizeIndex != -1) Pair(it.getString(nameIndex), it.getLong(sizeIndex)) else Pair(null, null)
              }
            } else {
              Pair(null, null)
            }
            val (fileName, fileSize) = fileInfo
            // Both values must be present; a missing cursor, an empty result or a missing column
            // all lead to the failure toast below.
            if (fileName != null && fileSize != null) {
              val backStackEntryCount: Int = activity.supportFragmentManager.backStackEntryCount
              // With an empty back stack the pick is dropped without any message.
              if (backStackEntryCount > 0) {
                // Route the picked file to whichever screen is on top of the back stack
                val topEntry = activity.supportFragmentManager.getBackStackEntryAt(backStackEntryCount - 1)
                // The top entry is matched by name, then the fragment is looked up by the same
                // string as its tag. A fragment of another class under that tag is skipped.
                if (topEntry.name == "iot_plugin_store") {
                  val fragment = activity.supportFragmentManager.findFragmentByTag("iot_plugin_store")
                  if (fragment is PluginStoreFragment) {
                    val cacheDir: File = fragment.requireContext().cacheDir
                    val customPluginFile: File = File(cacheDir, "custom_plugin.zip")
                    val context = fragment.requireContext()

                    try {
                      // The copy below appends, so removing an earlier file first keeps leftover
                      // bytes from a previous import out of the new one.
                      if (customPluginFile.exists()) {
                        customPluginFile.delete()
                      }
                      val inputStream = context.contentResolver.openInputStream(uri)
                      inputStream?.use { stream ->
                        val buffer = ByteArray(1048576)
                        var bytesRead: Int
                        // `read` returns -1 at end of stream, and each pass appends only the first
                        // `bytesRead` bytes. For example, a 2.5 MiB stream arrives as chunks of 1
                        // MiB, 1 MiB and 0.5 MiB.
                        while (stream.read(buffer).also { bytesRead = it } != -1) {
                          val chunk: ByteArray = buffer.copyOfRange(0, bytesRead)
                          customPluginFile.appendBytes(chunk)
                        }
                      }
                    } catch (e: Exception) {
                      e.printStackTrace()
                    }
                    // A fresh random id is made per import, so picking the same file twice yields
                    // two plugins with different ids.
                    val pluginId: String = UUID.randomUUID().toString()
                    // These strings come from `customPluginFile.name`, which is always
                    // `custom_plugin.zip`, not from the picked document's display name.
                    val pluginName: String = StringUtils.concat("自定义插件: ", customPluginFile.name)
                    val pluginPackagename: String = StringUtils.concat("custom_plugin_", customPluginFile.name)
                    val pluginSourceUrl: String = StringUtils.concat("自定义插件: ", customPluginFile.name)
                    val plugin: Plugin = Plugin(pluginId, "自定义插件", pluginName, pluginPackagename, pluginSourceUrl)
                    // Installation runs in the fragment's lifecycleScope, so it is cancelled if
                    // that fragment's lifecycle is destroyed.
                    fragment.lifecycleScope.launch(block = InstallPluginCoroutine(fragment, plugin, customPluginFile))
                  }
                }
                // This check is a separate `if`, but an entry name cannot equal both strings, so
                // at most one branch runs.
                if (topEntry.name == "live2d_model_list") {
                  val live2dFragment = activity.supportFragmentManager.findFragmentByTag("live2d_model_list")
                  if (live2dFragment is Live2DListFragment) {
                    // The Live2D import receives the original Uri rather than a cached copy.
                    live2dFragment.lifecycleScope.launch(block = LiveModelImportTask(live2dFragment, uri))
                  }
                }
              }
            } else {
              Toast.makeText(activity, "获取文件信息失败", 0).show()
            }
          }
        }
        else -> {
          val uri: Uri? = result as Uri?
          val launcher: FilePickerLauncher = target as FilePickerLauncher
          val callback = launcher.callback
          // A null result calls back with `(null, null)` without touching the activity.
          if (uri == null) {
            callback.invoke(null, null)
          } else {
            val activityRef = launcher.activityRef
            // If the reference yields null, no query is made and `fileName` stays null.
            val activity: ComponentActivity? = activityRef.get()
            val cursor = activity?.contentResolver?.query(uri, null, null, null, null)
            val fileName: String? = if (cursor != null) {
              cursor.use {
                var columnIndex = -1
                // `also` captures the index found by the check, so `getString` reads the same
                // column.
                if (it.moveToFirst() && it.getColumnIndex("_display_name").also { index -> columnIndex = index } != -1) {
                  it.getString(columnIndex)
                } else {
                  null
                }
              }
            } else {
              null
            }
            var filePath: String? = null
            // The reference is read a second time; if it is now null, nothing is copied and
            // `filePath` stays null even when `fileName` was found.
            val currentActivity: ComponentActivity? = activityRef.get()
            if (currentActivity != null) {
              val inputStream = currentActivity.contentResolver.openInputStream(uri)
              if (inputStream != null) {
                val outputDir: File = launcher.outputDir
                if (!outputDir.exists()) {
                  outputDir.mkdirs()
                }
                // Fall back to a timestamped name when the provider gives no usable display name
                val targetName: String = fileName?.let { File(it).name }
                  ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                  ?: StringUtils.concatNumber(System.currentTimeMillis(), "temp_file_")
                // `File(it).name` keeps only the last path segment, so `../a.txt` becomes `a.txt`.
                // An empty result, `.` or `..` falls back to a time-based name. An existing file
                // with the same name is overwritten.
                val file = File(outputDir, targetName)
                try {
                  try {
                    FileOutputStream(file).use { output ->
                      inputStream.copyTo(output)
                    }
                    // `filePath` is set only after the copy finishes, so any exception leaves it
                    // null.
                    filePath = file.absolutePath
                  } catch (e: Exception) {
                    e.printStackTrace()
                  }
                } finally {
                  // The input stream is closed in `finally`, whether or not the copy succeeded.
                  inputStream.close()
                }
              }
            }
            // The callback gets the display name and the saved path, and either may be null.
            callback.invoke(fileName, filePath)
          }
        }
      }
    }

    /**
     * On cancellation, the operation held in `target` is passed to
     * `SpecialEffectsController.Operation.a`.
     */
    override fun onCancel() {
      SpecialEffectsController.Operation.a(target as SpecialEffectsController.Operation)
    }

    /**
     * The commit result comes straight from `InputConnectionCompat.a` for the view held in
     * `target`.
     */
    override fun onCommitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
      return InputConnectionCompat.a(target as View, inputContentInfo, flags, opts)
    }

    /**
     * The new default display, possibly null, is forwarded with the release helper held in
     * `target`.
     */
    override fun onDefaultDisplayChanged(defaultDisplay: Display?) {
      VideoFrameReleaseHelper.a(target as VideoFrameReleaseHelper, defaultDisplay)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onFragmentResult(requestKey: String, result: Bundle) {
      // `target` must be a Kotlin function taking the request key and result Bundle. The cast is
      // unchecked.
      FragmentKt.a(target as Function2<String, Bundle, Unit>, requestKey, result)
    }

    /**
     * The navigation result from `NavigationUI.e` for the held controller decides whether the item
     * is shown as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
      return NavigationUI.e(target as NavController, item)
    }

    /**
     * The `preference` argument is unused; `target` supplies the context. The system accessibility
     * settings screen opens for both values. `newValue` must be a Boolean, and only the toast text
     * depends on it. Returning true lets the preference store the new value.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
      val checkBoxPreference: Preference = target as CheckBoxPreference
      val context = checkBoxPreference.context
      val intent: Intent = Intent("android.settings.ACCESSIBILITY_SETTINGS")
      intent.setFlags(268435456)
      context.startActivity(intent)
      if (newValue as Boolean) {
        Toast.makeText(checkBoxPreference.context, "请在无障碍设置中开启服务", 0).show()
      } else {
        Toast.makeText(checkBoxPreference.context, "请在无障碍设置中关闭服务", 0).show()
      }
      return true
    }

    /**
     * The accessibility action is handled by `BottomSheetDragHandleView.a` with the handle held in
     * `target`.
     */
    override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
      return BottomSheetDragHandleView.a(target as BottomSheetDragHandleView, view, arguments)
    }

    /**
     * Kind 25 draws through the maskable layout; every other kind treats `target` as a
     * NavigationView.
     */
    override fun run(canvas: Canvas) {
      when(kind) {
        25 -> MaskableFrameLayout.b(target as MaskableFrameLayout, canvas)
        else -> NavigationView.a(target as NavigationView, canvas)
      }
    }

    /**
     * Converts the seek time into a FLAC sample number, so the binary search compares sample
     * positions rather than microseconds.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
      return (target as FlacStreamMetadata).getSampleNumber(timeUs)
    }

    /**
     * Each Call gets the listener returned by `Util.a` for the held EventListener.
     */
    override fun create(call: Call): EventListener {
      return Util.a(target as EventListener, call)
    }

    /**
     * Runs once an iteration over listeners finishes, passing the player, listener and collected
     * event flags to `SimpleBasePlayer.t`.
     */
    override fun invoke(listener: Any?, eventFlags: FlagSet) {
      SimpleBasePlayer.t(target as SimpleBasePlayer, listener as Player.Listener, eventFlags)
    }
}
