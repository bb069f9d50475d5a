/*
 * Used as an intent callback that writes the nullable emoji and the number as the extras "emoji"
 * and "number".
 */
package cc.obrolio

import android.content.Intent

class ShowWindowIntentFiller(private val emoji: String?, private val number: Int) : Function1<Intent, Unit> {
    override fun invoke(arg: Intent) {
        arg.putExtra("emoji", emoji)
        arg.putExtra("number", number)
    }
}
