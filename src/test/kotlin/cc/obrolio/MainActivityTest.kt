/*
 * Robolectric smoke test that checks the application is ObroLioApplication and is registered, then
 * builds MainActivity and checks that it registers itself and shows its main views.
 */
package cc.obrolio

import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsThroughTheApplicationAndShowsTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ObroLioApplication)
        assertSame(app, ObroLioApplication.instance.get())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The activity holds a reference to itself once set up.
        assertSame(activity, MainActivity.activityRef.get())
        assertTrue(activity.findViewById<View>(R.id.main).isShown)
        assertTrue(activity.recyclerView.isShown)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_record).visibility)
    }
}
