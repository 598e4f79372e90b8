/*
 * Acts as the process-wide holder for one FXManager and two layout references, which screens reach
 * through the application context. onCreate sets the AppConfig defaults before any other component
 * starts. getFxManager returns null until createFxManager has run. Each call to createFxManager
 * builds a fresh manager, replacing the previous one and reloading its settings.
 */
package jp.ralvovik.v2;

import android.app.Application;
import android.content.Context;

import jp.ralvovik.model.AppConfig;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.login.LoginContentLayout;

/**
 * 該当クラスは Application を表しい。オブジェクトの参照方法は次の画面例のようにする。
 * 1. 各画面に@Override public Object getApplicationContext()を作成する。
 * 2. FXManager fxManager = ((MainApplication) getApplicationContext()).getFxManager());ようにして参照する。
 */
public class MainApplication extends Application {

    private FXManager fxManager;
    private LoginContentLayout loginContentLayout;
    private BaseContentGroupLayout contentGroupLayout;
    // Set once the app-update notice has been shown in this process.
    public boolean isShowAppUpdateDialog = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.initDefaults();
    }

    public FXManager createFxManager(Context context) {
        // Anyone still holding the previous manager keeps its old straddle values.
        fxManager = new FXManager(context);
        return fxManager;
    }

    public FXManager getFxManager() {
        return fxManager;
    }

    public BaseContentGroupLayout getContentGroupLayout() {
        return contentGroupLayout;
    }

    public void setContentGroupLayout(BaseContentGroupLayout contentGroupLayout) {
        this.contentGroupLayout = contentGroupLayout;
    }

    public LoginContentLayout getLoginContentLayout() {
        return loginContentLayout;
    }

    public void setLoginContentLayout(LoginContentLayout loginContentLayout) {
        this.loginContentLayout = loginContentLayout;
    }

}
