/*
 * Callback for a finished login, given the id of the next screen.
 */
package jp.ralvovik.v2.ui.login;

public interface LoginListener {
    void onLoginSuccessed(int nextScreenId);
}
