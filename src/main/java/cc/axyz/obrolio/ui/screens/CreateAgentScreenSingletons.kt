/*
 * Holds ready-made composable lambdas for the agent-creation screen. Each public val is created
 * once, when the object first initializes, and forwards to a private object whose invoke operator
 * draws the UI. Callers hand these vals to composable slots, so every recomposition gets the same
 * lambda instance instead of a new one. The receiver types (RowScope, LazyItemScope or none) match
 * the slot each lambda is meant for.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambda references for CreateAgentScreen.
 */
internal object CreateAgentScreenSingletons {

    /**
     * The RowScope receiver lets this lambda fill a row-typed slot. Its icon, 4.dp spacer and text
     * are then placed side by side.
     */
    val helpTextLambda: @Composable RowScope.() -> Unit = { HelpTextRowLambda() }
    /**
     * Passes the item scope on as an argument, because the private objects take it as a parameter
     * rather than as a receiver.
     */
    val lazySpacerItemLambda: @Composable LazyItemScope.() -> Unit = { LazySpacerItemLambda(this) }
    val lazySectionItemLambda: @Composable LazyItemScope.() -> Unit = { LazySectionItemLambda(this) }
    val agentScreenSlotLambda4: @Composable () -> Unit = { AgentScreenSlotLambda4() }
    val promptHintLambda: @Composable () -> Unit = { AgentPromptHintLambda() }
    val shortTermMemoryLabelLambda: @Composable () -> Unit = { ShortTermMemoryLabelLambda() }
    val clearIconLambda: @Composable () -> Unit = { ClearIconLambda() }
    val addMcpServersButtonLambda: @Composable RowScope.() -> Unit = { AddMcpServersButtonLambda() }
    val cancelButtonTextLambda: @Composable RowScope.() -> Unit = { CancelButtonTextLambda() }
    /**
     * This lambda and agentSectionContentLambdaB both end in the same createAgentScreen() call, so
     * they draw the same content.
     */
    val agentSectionContentLambdaA: @Composable () -> Unit = { AgentSectionContentLambdaA() }
    val agentSectionContentLambdaB: @Composable () -> Unit = { AgentSectionContentLambdaB() }

    private object HelpTextRowLambda {
        @Composable
        operator fun invoke() {
            // The icon and the text carry the same string and the onSurfaceVariant tint. Assistive
            // tools read that string as the icon's description.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.HelpOutline,
                contentDescription = "如何配置智能体",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "如何配置智能体",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    private object AgentPromptHintLambda {
        @Composable
        operator fun invoke() {
            Text("请输入智能体的角色、语气、工作流程、工具偏好及规则规范等。")
        }
    }

    private object ShortTermMemoryLabelLambda {
        @Composable
        operator fun invoke() {
            Text("智能体的短期记忆 (自动生成)")
        }
    }

    /**
     * Only an icon is drawn here, with no click handling, so any clearing action must come from
     * the slot this icon is placed in.
     */
    private object ClearIconLambda {
        @Composable
        operator fun invoke() {
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = "清除",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    /**
     * The icon, an 8.dp gap and the label are emitted in order. In a RowScope slot they line up
     * from left to right.
     */
    private object AddMcpServersButtonLambda {
        @Composable
        operator fun invoke() {
            Icon(Icons.Filled.Add, contentDescription = "添加")
            Spacer(Modifier.width(8.dp))
            Text("添加 MCP Servers")
        }
    }

    private object CancelButtonTextLambda {
        @Composable
        operator fun invoke() {
            Text(
                text = "取消",
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    private object AgentSectionContentLambdaA {
        @Composable
        operator fun invoke() {
            createAgentScreen()
        }
    }

    private object AgentSectionContentLambdaB {
        @Composable
        operator fun invoke() {
            createAgentScreen()
        }
    }

    // Space below the last section, so it is not hidden behind the bottom bar.
    private object AgentScreenSlotLambda4 {
        @Composable
        operator fun invoke() {
            Spacer(Modifier.height(16.dp))
        }
    }

    private object LazySpacerItemLambda {
        @Composable
        operator fun invoke(scope: LazyItemScope) {
            // Adds an 8.dp vertical gap as its own list item.
            Spacer(Modifier.height(8.dp))
        }
    }

    private object LazySectionItemLambda {
        @Composable
        operator fun invoke(scope: LazyItemScope) {
            // Makes a new ToolsSectionWrapper on each composition and at once calls its invoke
            // operator.
            ToolsSectionWrapper()()
        }
    }
}
