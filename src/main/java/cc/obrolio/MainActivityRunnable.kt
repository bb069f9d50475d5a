/*
 * Mode 0 refreshes the message list; any other mode stops listening, but only while a call is
 * active.
 */
package cc.obrolio

class MainActivityRunnable(private val activity: MainActivity, private val mode: Int) : Runnable {
    override fun run() {
        when(mode){
            0->{
                activity.refreshRecyclerView()
            }
            else->{
                if (activity.callActive)
                    activity.setListening(listening = false)
            }
        }
    }
}
