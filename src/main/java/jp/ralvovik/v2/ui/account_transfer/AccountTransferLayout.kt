/*
 * Shows a screen whose content is a WebView run by WebAppManager, which loads the
 * "accountTransfer" page the first time the screen resumes with a user logged in.
 */
package jp.ralvovik.v2.ui.account_transfer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView

import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.web.WebAppManager
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.base.BaseContentGroupLayout

class AccountTransferLayout(mainActivity: MainActivity, data: Bundle?) :
    BaseContentGroupLayout(mainActivity, data) {

    /**
     * Stays true until the page is loaded, so a resume while logged out leaves it set and a later
     * resume after login still loads the page.
     */
    private var isFirstResume = true
    /**
     * Set in onCreateContentLayout, which must run before onResumeScreen or reading this property
     * throws.
     */
    private lateinit var webAppMgr: WebAppManager

    init {
        setRequireLogin(true)
        setEnabledFXService(true)
        setShowSecondBar(false)
        rootScreenId = 59
    }

    override fun onCreateContentLayout(data: Bundle?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.web_app_layout, null)

        val webView = layout.findViewById<WebView>(R.id.web_view)
        webAppMgr = WebAppManager(this, webView,  mainActivity)

        return layout
    }

    override fun onResumeScreen() {
        super.onResumeScreen()

        // ログインしている場合
        val userInfo = mainActivity.raptor.userInfo
        if (userInfo.isLoggedIn() && isFirstResume) {
            webAppMgr.loadPage("accountTransfer")
            isFirstResume = false
        }
    }
}
