/*
 * Hosts a navigation graph under a toolbar used as the action bar, and adds a floating button that
 * shows a snackbar whose action is handled by SnackbarClickListener. Up navigation first tries the
 * nav controller in onSupportNavigateUp and falls back to the default, while selecting the home
 * item closes the whole activity.
 */
package cc.axyz.obrolio.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import cc.obrolio.R
import cc.axyz.obrolio.databinding.ActivityActivateBinding
import com.google.android.material.snackbar.Snackbar

class ActivateActivity : AppCompatActivity() {
    /**
     * Built in onCreate from the graph, so onSupportNavigateUp relies on onCreate having run
     * first.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityActivateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityActivateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The toolbar must be the action bar before setupActionBarWithNavController, which needs
        // supportActionBar to exist.
        setSupportActionBar(binding.toolbar)
        val navController = findNavController(R.id.nav_host_fragment_content_activate)
        appBarConfiguration = AppBarConfiguration(navController.graph)
        setupActionBarWithNavController(navController, appBarConfiguration)

        binding.fab.setOnClickListener {
            Snackbar.make(it, "C3.4R3V3R531NEB4C3K", Snackbar.LENGTH_LONG)
                .setAction("冲!", SnackbarClickListener())
                .setAnchorView(R.id.fab)
                .show()
        }
        
        // Set after the nav setup so the up arrow also shows on the graph's first screen.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                // Returning true consumes the home item, so it finishes the activity instead of
                // popping back within the graph.
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    companion object {
        // Read by SnackbarClickListener.
        @JvmField
        var state = 0
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_activate)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }
}
