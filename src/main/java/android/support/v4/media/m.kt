/*
 * Provides one class, m, that serves several unrelated roles: a bitmap memory cache, a builder of
 * clickable styled text, a back-camera flashlight switch, a sender of messages to a remote
 * Messenger, a view binding root, and an image target that updates a notification. Each
 * constructor fills the untyped fields a and b with the objects for one role. Every method casts
 * those fields to the types its own role needs. So an instance should only receive calls from the
 * role its constructor set up; any other call fails the cast and throws.
 */
package android.support.v4.media

import android.app.NotificationManager
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View

import androidx.core.app.BundleCompat
import androidx.core.app.NotificationCompat
import androidx.core.widget.NestedScrollView
import androidx.viewbinding.ViewBinding

import cc.obrolio.MainActivity
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.service.MusicService
import cc.axyz.obrolio.tools.ClipboardCopySpan
import cc.axyz.obrolio.tools.LoginTutorialSpan
import cc.axyz.obrolio.tools.SpanClickAction

import coil.memory.MemoryCache

import com.google.common.util.concurrent.w_2

import memory.BitmapLruCache
import memory.CachedBitmap
import memory.CachedValue
import memory.StrongBitmapCache
import memory.WeakBitmapCache
import target.ImageTarget

class m : ImageTarget, ViewBinding, StrongBitmapCache {
  /**
   * First slot, read only through casts: WeakBitmapCache, SpannableStringBuilder, CameraManager,
   * Messenger, NestedScrollView or NotificationCompat.Builder, depending on how the instance was
   * built.
   */
  @JvmField
  var a: Any? = null

  /**
   * Second slot: BitmapLruCache, application Context, back camera id string, or MusicService.
   */
  @JvmField
  var b: Any? = null

  /**
   * Stores both values as given; the caller must pass types matching the methods it will later
   * call.
   */
  constructor(a: Any?, b: Any?) {
    this.a = a
    this.b = b
  }

  override fun onBitmapCached(
    key: MemoryCache.Key,
    bitmap: Bitmap,
    extras: Map<String, Any?>,
  ) {
    // A bitmap whose size fits within the strong cache's maximum goes there; a larger one is
    // removed from the strong cache so no older entry for the key remains, then kept in the weak
    // cache. With a maximum of 100 and a size of 150, the remove and weak put branch runs.
    val size = w_2.bitmapByteCount(bitmap)
    val cache = this.b as BitmapLruCache
    if (size <= cache.maxSize()) {
      cache.put(key, CachedBitmap(bitmap, extras, size))
    } else {
      cache.remove(key)
      (a as WeakBitmapCache).put(key, bitmap, extras, size)
    }
  }

  /**
   * Appends text and styles exactly the appended range [start, end); SPAN_EXCLUSIVE_EXCLUSIVE
   * keeps later appends from growing the spans. A null type, or any other value, appends plain
   * text.
   */
  fun b(text: String, type: SpanClickAction?, url: String?) {
    val ssb = a as SpannableStringBuilder

    val start = ssb.length
    ssb.append(text)
    val end = ssb.length

    when (type) {
      SpanClickAction.COPY ->
          {
            // 复制命令
            val copyText = text // 使用显示文本作为复制文本

                        // The span receives this instance along with the displayed text.
                        val clipboardSpan = ClipboardCopySpan(
              this,
              copyText,
            )

            ssb.setSpan(clipboardSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 应用命令的样式
            ssb.setSpan(
              ForegroundColorSpan(Color.BLUE),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            ssb.setSpan(
              UnderlineSpan(),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

          }
      SpanClickAction.WEB ->
          {
            // WEB命令处理（蓝色下划线超链接）
            // 确保不添加多余的https://前缀，直接使用提供的URL
            val webUrl = url ?: text.toString() // 如果URL为空，使用显示文本

                        ssb.setSpan(
              URLSpan(webUrl), // 使用提供的URL，不进行修改
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

            // 应用网页链接样式
            ssb.setSpan(
              ForegroundColorSpan(Color.BLUE),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            ssb.setSpan(
              UnderlineSpan(),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

          }
      SpanClickAction.LOGIN ->
          {
            // LOGIN命令处理
            ssb.setSpan(
              LoginTutorialSpan(),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            ssb.setSpan(
              ForegroundColorSpan(Color.BLUE),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            ssb.setSpan(
              UnderlineSpan(),
              start,
              end,
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )

          }
      else -> {
      }
    }
  }

  /**
   * Level 40 (BACKGROUND) and above clears the cache. Levels 10 and 15, RUNNING_LOW and
   * RUNNING_CRITICAL, halve it by integer division: size 41 trims to 20. Levels 5
   * (RUNNING_MODERATE) and 20 (UI_HIDDEN) leave it unchanged.
   */
  override fun onTrimMemory(level: Int) {
    val cache = b as BitmapLruCache
    if (level >= TRIM_MEMORY_BACKGROUND) {
      cache.evictAll()
    } else if (level >= TRIM_MEMORY_RUNNING_LOW && level < TRIM_MEMORY_UI_HIDDEN) { // RUNNING_LOW or RUNNING_CRITICAL.
      cache.trimToSize(cache.size() / 2)
    }
  }

  /**
   * Returns the first id in cameraIdList order whose lens faces back, or null when none does or
   * camera access fails. It reads a, so a must be assigned before the call.
   */
  fun d(): String? {
    try {
      val cameraManager = a as CameraManager
      val cameraIds = cameraManager.cameraIdList
      for (id in cameraIds) {
        val characteristics = (a as CameraManager).getCameraCharacteristics(id)
        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        if (facing != null && (facing == CameraCharacteristics.LENS_FACING_BACK)) {
          return id
        }
      }
    } catch (e: CameraAccessException) {
      Log.e("FlashlightController", "Camera access error: ${e.message}")
    }
    return null
  }

  /**
   * Only the strong cache in b is consulted; entries moved to the weak cache are not found here.
   */
  override fun getCached(key: MemoryCache.Key): CachedValue? {
    val cached = (b as BitmapLruCache).get(key)
    return if (cached != null) CachedValue(cached.bitmap, cached.extras) else null
  }

  /**
   * Packs the media id and callback token into a bundle, then sends it through h with code 4 and
   * the callback as replyTo.
   */
  @Throws(RemoteException::class)
  fun g(mediaId: String?, token: IBinder?, callback: Messenger?) {
    val data = Bundle()
    data.putString("data_media_item_id", mediaId)
    BundleCompat.putBinder(data, "data_callback_token", token)
    h(4, data, callback)
  }

  override fun getRoot(): View {
    return a as NestedScrollView
  }

  @Throws(RemoteException::class)
  fun h(what: Int, data: Bundle?, extraMessenger: Messenger?) {
    // Message.obtain reuses a pooled message; arg1 is always 1 for every message sent this way.
    val msg = Message.obtain()
    msg.what = what
    msg.arg1 = 1
    msg.data = data
    msg.replyTo = extraMessenger
    (a as Messenger).send(msg)
  }

  /**
   * Switches the torch of the camera in b. It returns after logging when the manager or id is
   * null, when the camera reports no flash, or when reading characteristics fails. Failures from
   * setTorchMode are logged, not thrown.
   */
  fun i(turnOn: Boolean) {
    val cameraManager = a as CameraManager?
    val cameraId = b as String?
    if (cameraManager == null || cameraId == null) {
      Log.e("FlashlightController", "Device doesn't support flashlight")
      return
    }

    try {
      val characteristics = cameraManager.getCameraCharacteristics(cameraId)
      val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
      if ((flashAvailable == null) || !flashAvailable) {
        // No flash available on this camera
        Log.e("FlashlightController", "Device doesn't support flashlight")
        return
      }
    } catch (e: CameraAccessException) {
      Log.e("FlashlightController", "Camera access error: ${e.message}")
      Log.e("FlashlightController", "Device doesn't support flashlight")
      return
    }

    // Handle the torch mode change
    try {
      (a as CameraManager).setTorchMode(cameraId, turnOn)
    } catch (e: CameraAccessException) {
      Log.e("FlashlightController", "Failed to enable flashlight: ${e.message}")
    } catch (e: SecurityException) {
      Log.e("FlashlightController", "Camera permission denied")
    }
  }

  override fun onStart(placeholder: Drawable?) {}

  /**
   * Results that are not a BitmapDrawable are ignored. Otherwise the bitmap becomes the large icon
   * and the notification is posted again under id 123, which replaces any earlier one with the
   * same id.
   */
  override fun onSuccess(result: Drawable) {
    val bitmap = (result as? BitmapDrawable)?.bitmap ?: return
    val builder = a as NotificationCompat.Builder
    builder.setLargeIcon(bitmap)
    val mNotificationManager =
        (b as MusicService).getSystemService(Context.NOTIFICATION_SERVICE)!!
            as NotificationManager
    mNotificationManager.notify(123, builder.build())
  }

  override fun onError(error: Drawable?) {}

  /**
   * d() runs after a is assigned because it reads a. Any exception is logged, and fields left null
   * make i() report that the device has no flashlight.
   */
  constructor(context: ObroLioApplication) {
    val appContext: Context = context.applicationContext
    try {
      this.a =
          appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      this.b = d()
    } catch (e: Exception) {
      Log.e("FlashlightController", "Initialization failed: ${e.message}")
    }
  }

  /**
   * Starts an empty builder for b() and keeps the application context in b.
   */
  constructor(
    context: MainActivity
  ) {
    this.a = SpannableStringBuilder()
    this.b = context.applicationContext
  }

  /**
   * Leaves both fields null; only i() accepts null fields, and every other method would throw on
   * its cast.
   */
  constructor()
}
