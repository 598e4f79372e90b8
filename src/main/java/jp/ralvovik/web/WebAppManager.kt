/*
 * Bridges a bundled web page shown in a WebView with the app's native screens. The constructor
 * enables JavaScript and exposes this object to the page as Android. The page calls the annotated
 * methods, which run off the UI thread, so each one that touches views or the WebView posts that
 * work through view.post. Replies travel back by callScript, which invokes a global page function
 * with quoted string arguments and an id the page supplied. sendRequest turns page parameters into
 * a server request and shows a progress dialog held in dialog; every reply path dismisses that
 * dialog before calling responseReceived.
 */
package jp.ralvovik.web

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.net.URLEncoder
import jp.co.okasan_online.activefx.demo.R
import jp.ralvovik.model.AppConfig
import jp.ralvovik.model.Generator
import jp.ralvovik.model.JsonBuilders
import jp.ralvovik.model.WebClient
import jp.ralvovik.util.Logger
import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.base.BaseContentLayout
import jp.ralvovik.v2.ui.secure_password_save_type_setting.SecurePasswordSaveTypeSettingContentLayout
import jp.ralvovik.v2.ui.transfer_request.SecurePasswordRegistLayout
import org.json.JSONException
import org.json.JSONObject

class WebAppManager(private val view: BaseContentLayout, private val webView: WebView, private val mainActivity: MainActivity) {
    /**
     * Holds the current progress dialog; it is set and cleared in posted UI-thread blocks, so at
     * most one is shown at a time.
     */
    private var dialog: AlertDialog? = null

    init {
        webView.settings.javaScriptEnabled = true
        // Only @JavascriptInterface methods are reachable from the page through the global Android
        // object.
        webView.addJavascriptInterface(this, "Android")
        webView.settings.allowUniversalAccessFromFileURLs = true
        webView.settings.domStorageEnabled = true
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun callScript(function: String, vararg args: String) {
        // Each argument is JSON-quoted into a string literal; for example, callScript("f", "a",
        // "b") evaluates f("a", "b");.
        webView.evaluateJavascript(args.joinToString(", ", "$function(", ");") { JSONObject.quote(it) }, null)
    }

    fun dismissDialog() {
        dialog?.let {
            it.dismiss()
            dialog = null
        }
    }

    fun loadPage(page: String) {
        // Maps the configured company id to the name passed to the page; any other id sends an
        // empty name.
        val companyName = when(AppConfig.getCompanyId()) {
            2 -> "matrix"
            1 -> "lionfx"
            7 -> "centradefx"
            4 -> "activefx"
            else -> ""
        }
        webView.loadUrl("file:///android_asset/lionfx-webapp/index.html?page=$page&platform=android&companyName=$companyName")
    }

    @JavascriptInterface
    fun appSettingsRequest(key: String, id: String) {
        // Missing values become empty strings, and id is echoed so the page can match the reply to
        // its request.
        val value = when (key) {
            "securePassword" -> {
                mainActivity.fxManager.appSettings.getSecurePassword(mainActivity) ?: ""
            }
            "securePasswordUnlockURL" -> {
                AppConfig.getStringOrNull("SecurePasswordUnlockURL") ?: ""
            }
            else -> {
                mainActivity.fxManager.appSettings.getStringOrNull(key) ?: ""
            }
        }
        view.post {
            callScript("appSettingsReceived", value, id)
        }
    }

    @JavascriptInterface
    fun changePage(id: String) {
        // Unknown ids do nothing; securePasswordUnlockForBrowser also does nothing when no unlock
        // URL is configured.
        when (id) {
            "depositsWithdrawals" -> view.post {
                view.changeScreen(22, null)
            }
            "securePasswordRegist" -> view.post {
                val bundle = Bundle().apply {
                    putBoolean("isShowTopLeftButton", true)
                    putBoolean("isShowShortcutMenu", true)
                }
                val contentLayout = SecurePasswordRegistLayout(mainActivity, bundle)
                mainActivity.mContentGroupLayout.openNextScreen(contentLayout, bundle)
            }
            "securePasswordSaveTypeSetting" -> view.post {
                val bundle = Bundle().apply {
                    putBoolean("isShowTopLeftButton", true)
                    putBoolean("isShowShortcutMenu", true)
                }
                val contentLayout = SecurePasswordSaveTypeSettingContentLayout(mainActivity, bundle)
                mainActivity.mContentGroupLayout.openNextScreen(contentLayout, bundle)
            }
            "securePasswordUnlockForBrowser" -> view.post {
                AppConfig.getStringOrNull("SecurePasswordUnlockURL")?.let { url ->
                    mainActivity.helper.showOpenUrlForBrowserDialog(url)
                }
            }
        }
    }

    @JavascriptInterface
    fun changeSecureNumber(secureNumber: String) {
        // Unlike the other bridge methods, this one runs directly on the bridge thread without
        // posting.
        mainActivity.fxManager.appSettings.setSecurePassword(mainActivity, secureNumber)
    }

    @JavascriptInterface
    fun navigationPutButton(btnId: String) {
        // Only back is handled; clicking the button makes the page run
        // navigationActionPerformed('back').
        when(btnId) {
            "back" -> view.post {
                view.setShowCustomTopLeftBtn(true, R.drawable.baseline_arrow_back_white_24)
                view.mTopBar.mBtnLeftCustom.setOnClickListener {
                    webView.loadUrl("javascript:navigationActionPerformed('$btnId');")
                }
            }
        }
    }

    @JavascriptInterface
    fun navigationRemoveButton(btnId: String) {
        when(btnId) {
            "back" -> view.post {
                view.setShowCustomTopLeftBtn(false, null)
            }
        }
    }

    @JavascriptInterface
    fun navigationSetTitle(title: String) {
        view.post {
            view.setTitle(title)
        }
    }

    @JavascriptInterface
    fun sendRequest(serviceUrl: String, params: String, id: String) {
        // Malformed params end here with an empty response and a fixed message, and no request is
        // sent.
        val jsonObject = try {
            JSONObject(params)
        } catch (e: JSONException) {
            view.post {
                callScript("responseReceived", "", "JSONExceptionが発生しました", id)
            }
            return
        }

        val request = mainActivity.raptor.createRequest(serviceUrl)
        // Flattens params: scalars become strings via optString, and nested objects are copied one
        // level deep. For example, {"a":1,"b":{"c":true}} sends a = "1" and b = {c: "true"}.
        jsonObject.keys().forEach { key ->
            val childJsonObject = jsonObject.optJSONObject(key)
            if (childJsonObject == null) {
                val value = jsonObject.optString(key)
                request.body.putString(key, value)
            } else {
                request.body.putObject(key, JsonBuilders.JsonObjectBuilder().also { jsonObjectBuilder ->
                    childJsonObject.keys().forEach {
                        jsonObjectBuilder.putString(it, childJsonObject.optString(it))
                    }
                })
            }
        }

        view.post {
            // Closes any earlier dialog first so that a repeated request does not leave one open.
            dismissDialog()
            dialog = mainActivity.showProgress()
        }
        // The consumer answers ApiResponse and WebError values with responseReceived(response,
        // message, id); any other value is ignored.
        mainActivity.raptor.request(request).thenApply(WebResponseCallback(id)).setConsumer { o ->
            when (o) {
                is WebClient.ApiResponse -> {
                    val response = encodeParam(o.response.toString())
                    val message = encodeParam(o.message)
                    view.post {
                        dismissDialog()
                        callScript("responseReceived", response, message, id)
                    }
                }
                is WebClient.WebError -> {
                    val errorMessage = encodeParam(o.errorMessage)
                    view.post {
                        dismissDialog()
                        callScript("responseReceived", "", errorMessage, id)
                    }
                }
            }
        }
    }

    inner class WebResponseCallback(
        private val id: String
    ) : Generator.Transform {
        override fun func(o: Any?): Any {
            // The input must be an HttpResponse; anything else throws ClassCastException.
            val serverResponse = o as WebClient.HttpResponse
            val jsonObject = serverResponse.parseJson()
            val json = jsonObject.toString()
            val encodedJson = encodeParam(json)
            Logger.error("Test", "sendRequest : $json")
            // Returns the Boolean result of view.post; the reply carries the parsed body and an
            // empty message.
            return view.post {
                dismissDialog()
                callScript("responseReceived", encodedJson, "", id)
            }
        }
    }

    companion object {
        @JvmStatic
        fun encodeParam(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20").toByteArray().let {
            Base64.encodeToString(it, Base64.DEFAULT)
        }
    }
}
