package cc.axyz.obrolio.rpc

import com.google.common.util.concurrent.w_2

/**
 * Runs the content through w_2.voiceController().start, first recording it in pendingContents when it is not to
 * be shown.
 */
class SendContentCoroutine(val isShow: Boolean, val content: String){
    suspend operator fun invoke() {
        if(!isShow) RpcUtils.pendingContents.add(content)
        w_2.voiceController().start(content)
    }
}
