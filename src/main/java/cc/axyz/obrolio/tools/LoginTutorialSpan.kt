/*
 * Link text drawn blue and underlined. A tap shows a short toast on the current activity and runs
 * OpenLoginTutorial in that activity's lifecycle scope, and does nothing when no activity is
 * available.
 */
package cc.axyz.obrolio.tools

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import cc.obrolio.MainActivity
import cc.obrolio.OpenLoginTutorial
import kotlinx.coroutines.launch

class LoginTutorialSpan : ClickableSpan() {
    override fun onClick(widget: View) {
        MainActivity.activityRef.get()?.let {
            Toast.makeText(it, "正在获取登录教程...", Toast.LENGTH_SHORT).show()
            it.lifecycleScope.launch { OpenLoginTutorial(it).run() }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        ds.color = Color.BLUE
    }
}
