package cc.axyz.obrolio.shizuku

import androidx.appcompat.app.AppCompatActivity
import userservice.IUserService

/**
 * The Shizuku screen: [cc.obrolio.BindingServiceConnection] with a mode other than 0 hands it the
 * bound user service. Nothing starts it yet.
 */
class MainActivity : AppCompatActivity() {
    var userService: IUserService? = null
}
