/*
 * Shows a login-only screen that loads the "securePassChange" page into a web view through
 * WebAppManager. onCreateContentLayout inflates the layout and builds the manager, and
 * onResumeScreen then uses it. The page is loaded only once, on the first resume at which the user
 * is logged in.
 */
package jp.ralvovik.v2.ui.secure_password_change

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView

import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.web.WebAppManager
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.base.BaseContentGroupLayout

class SecurePasswordChangeLayout(mainActivity: MainActivity, bundle: Bundle?) : BaseContentGroupLayout(mainActivity, bundle) {
    private lateinit var webAppMgr: WebAppManager
    /**
     * This stays true until the page has been loaded, so a resume before login leaves it set and
     * the load is tried again on a later resume.
     */
    private var isFirstResume: Boolean = true

    init {
        setRequireLogin(true)
        setEnabledFXService(false)
        setShowSecondBar(false)
        setRootScreenId(60)
    }

    override fun onCreateContentLayout(bundle: Bundle?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.web_app_layout, null)
        val webView = contentView.findViewById<WebView>(R.id.web_view)
        // webAppMgr is lateinit, so onResumeScreen needs this method to have run first; reading it
        // before assignment throws UninitializedPropertyAccessException.
        webAppMgr = WebAppManager(this, webView, mainActivity)

        return contentView
    }

    override fun onResumeScreen() {
        super.onResumeScreen()

        val userInfo = mainActivity.raptor.userInfo
        if (userInfo.isLoggedIn && isFirstResume) {
            webAppMgr.loadPage("securePassChange")
            isFirstResume = false
        }
    }
}
