/*
 * Shows a web page inside a screen: content creation inflates a layout holding a WebView and wraps
 * it in a WebAppManager, and resuming loads the "withdraw" page through that manager. The manager
 * is assigned only in onCreateContentLayout, so that method must run before onResumeScreen.
 */
package jp.ralvovik.v2.ui.transfer_request

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.web.WebAppManager
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.base.BaseContentGroupLayout

class TransferRequestLayout(mainActivity: MainActivity, args: Bundle?) : BaseContentGroupLayout(mainActivity, args) {
    private lateinit var webAppMgr: WebAppManager
    /**
     * This flag stays true through resumes made while logged out, so the page loads on the first
     * resume that sees a login.
     */
    private var isFirstResume = true

    init {
        setRequireLogin(true)
        setEnabledFXService(true)
        setShowSecondBar(false)
        setRootScreenId(18)
    }

    override fun onCreateContentLayout(args: Bundle?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.web_app_layout, null)

        val webView = layout.findViewById<WebView>(R.id.web_view)
        // This assignment makes the lateinit field usable by onResumeScreen.
        this.webAppMgr = WebAppManager(this, webView, mainActivity)

        return layout
    }

    override fun onResumeScreen() {
        super.onResumeScreen()

        // The withdraw page is loaded only on the first resume while logged in.
        val loginInfo = mainActivity.raptor.userInfo
        if(loginInfo.isLoggedIn && isFirstResume){
            webAppMgr.loadPage("withdraw");
            isFirstResume = false
        }
    }
}
