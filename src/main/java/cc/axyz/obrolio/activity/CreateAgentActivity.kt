/*
 * Hosts the agent editor screen. onCreate reads an optional JSON agent from the intent, starts a
 * state observer in the lifecycle scope, sets the Compose content and then builds the avatar
 * picker and the voice-clone file picker. The parsed agentData feeds the agent and voice view
 * model factories and the tool list, so it must be set before any of those is first read.
 * onDestroy removes the cached avatar folder.
 */
package cc.axyz.obrolio.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import cc.axyz.obrolio.tools.AvatarImagePicker
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.tools.FilePickerLauncher
import cc.axyz.obrolio.ui.screens.ToolItemData
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.AgentViewModel
import cc.axyz.obrolio.ui.model.McpMarketViewModel
import cc.axyz.obrolio.ui.model.McpServerViewModel
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import cc.axyz.obrolio.ui.model.VoiceViewModel
import com.google.gson.Gson
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class CreateAgentActivity : ComponentActivity() {
    /**
     * Null for a new agent, and set only when the intent carries an agentData extra.
     */
    private var agentData: AgentData? = null
    private var isNewAgent = true

    // 添加ViewModel实例
    val agentViewModel by viewModels<AgentViewModel>(
        factoryProducer = { ViewModelFactory(agentData) }
    )
    val mcpServerViewModel by viewModels<McpServerViewModel>()
    val mcpMarketViewModel by viewModels<McpMarketViewModel>()

    /**
     * The factory runs when the view model is first accessed, so it captures whatever agentData
     * holds at that moment.
     */
    val voiceViewModel by viewModels<VoiceViewModel>(
        factoryProducer = { ViewModelFactory(agentData) }
    )

    /**
     * Kept as the lazy delegate itself, so voiceCloneViewModel below reads the same single
     * instance through it.
     */
    internal val settingsViewModel = viewModels<VoiceCloneViewModel>()

    /**
     * The built-in tools (the device's things) offered in the agent editor, checked as the agent
     * has them. Read after onCreate has parsed the extra.
     */
    val createAgentArgs: List<ToolItemData> by lazy {
        // Hidden plugins are left out. A tool starts checked only when the agent's toolsBuildIn
        // contains its title, so a new agent starts with none checked.
        PluginRegistry.pluginsByName.values.filter { !it.hidden }.map {
            ToolItemData(it.title, it.description, Icons.Filled.Build, mutableStateOf(agentData?.toolsBuildIn?.contains(it.title) == true))
        }
    }
    val voiceCloneViewModel by settingsViewModel

    @Composable
    fun appNavHost(
        startDestination: String = "create_agent",
        navController: NavHostController = rememberNavController()
    ) {
        var previousDestination = ""
        
        // The route holder starts as an empty string and is handed to the nav graph along with the
        // activity and controller.
        val navGraph = CreateAgentNavGraph(
            currentRoute = Ref.ObjectRef<String?>().apply { element = previousDestination },
            activity = this@CreateAgentActivity,
            navController = navController
        )
        NavHost(
            navController = navController,
            startDestination = startDestination,
            builder = navGraph
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递的智能体数据
        intent.getStringExtra("agentData")?.let {
            val gson = Gson()
            // A parsed extra marks the editor as editing an existing agent rather than creating
            // one.
            agentData = gson.fromJson(it, AgentData::class.java)
            isNewAgent = false
        }

        // 使用正确的 Lifecycle 协程作用域
        lifecycleScope.launch {
            CreateAgentStateObserver(this@CreateAgentActivity).invoke()
        }

        // 记录从哪个页面进入
        val entryDestination = intent.getStringExtra("destination")

        enableEdgeToEdge()
        setContent {
           CreateAgentContent(this, entryDestination)()
        }

        // 头像上传
        val activityRef = WeakReference<ComponentActivity>(this@CreateAgentActivity)
        avatarPicker = AvatarImagePicker(this)

        // 初始化文件选择器
        val voiceCloneFileCallback = RecordingSelectedHandler(activityRef)
        // Picked recordings default into a voice_clone folder under the cache, and that folder is
        // created before the launcher is built.
        val defaultVoiceCloneFile = File(this@CreateAgentActivity.cacheDir, "voice_clone")
        // 确保目录存在
        defaultVoiceCloneFile.mkdirs()
        filePicker = FilePickerLauncher(
            activityRef,
            voiceCloneFileCallback,
            defaultVoiceCloneFile
        )

    }


    lateinit var avatarPicker: AvatarImagePicker
    /**
     * Null until onCreate constructs it.
     */
    var filePicker: FilePickerLauncher? = null

    override fun onDestroy() {
        // Cleared before super.onDestroy, so the temporary avatar files under cacheDir last only
        // as long as this screen.
        val avatarPath = File(cacheDir, "Agents/avatar")
        if (avatarPath.exists())
            avatarPath.deleteRecursively()
        super.onDestroy()
    }

}
