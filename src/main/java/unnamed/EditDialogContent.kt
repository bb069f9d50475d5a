/*
 * Captures the arguments of an edit dialog call and, when invoked as a (Composer, Int) -> Unit
 * function, passes them with the composer to w_2.a.
 */
package unnamed

import androidx.compose.runtime.updateChangedFlags
import com.google.common.util.concurrent.w_2

public class EditDialogContent(
    private val onDismissRequest: kotlin.jvm.functions.Function0<kotlin.Unit>,
    private val onConfirm: kotlin.jvm.functions.Function1<String, kotlin.Unit>,
    private val editInput: String,
    private val pageUrl: String,
    private val isDarkTheme: kotlin.Boolean,
    private val changed: Int,
    private val default: Int,
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit> {
    /**
     * The flags come from the stored changed value, not from i: "or 1" sets its lowest bit, so 4
     * becomes 5, before updateChangedFlags runs. The default value is passed on as stored.
     */
    public override fun invoke(
        composer: androidx.compose.runtime.Composer,
        i: Int
    ) {
        // Re-runs the dialog composable on recomposition with the stored flags
        w_2.a(onDismissRequest, onConfirm, editInput, pageUrl, isDarkTheme, composer, updateChangedFlags(changed or 1), default)
    }
}
