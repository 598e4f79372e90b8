// Stand-in for androidx.biometric.BiometricPrompt (AndroidX Biometric): shows the framework
// BiometricPrompt (Android 9 and later) built from the prompt info and passes its results to the
// app's callback on the given executor. The negative button ends with onAuthenticationError.
package androidx.biometric;

import android.os.Build;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

public class BiometricPrompt {

    public static final int ERROR_HW_NOT_PRESENT = 12;
    public static final int ERROR_NEGATIVE_BUTTON = 13;

    private final FragmentActivity mActivity;
    private final Executor mExecutor;
    private final AuthenticationCallback mCallback;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        mActivity = activity;
        mExecutor = executor;
        mCallback = callback;
    }

    public void authenticate(PromptInfo info) {
        // Below Android 9 this stub reports ERROR_HW_NOT_PRESENT through the executor, while the
        // library falls back to its own fingerprint dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            mExecutor.execute(() -> mCallback.onAuthenticationError(ERROR_HW_NOT_PRESENT, "Biometric authentication is not available"));
            return;
        }
        android.hardware.biometrics.BiometricPrompt.Builder builder = new android.hardware.biometrics.BiometricPrompt.Builder(mActivity)
                .setTitle(info.mTitle)
                .setNegativeButton(info.mNegativeButtonText, mExecutor,
                        (dialog, which) -> mCallback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.mNegativeButtonText));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setConfirmationRequired(info.mConfirmationRequired);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && info.mAllowedAuthenticators != 0) {
            builder.setAllowedAuthenticators(info.mAllowedAuthenticators);
        }
        builder.build().authenticate(new CancellationSignal(), mExecutor,
                new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        mCallback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result) {
                        // The result passed on here carries nothing from the framework result,
                        // unlike the library's, which gives the crypto object and the
                        // authentication type.
                        mCallback.onAuthenticationSucceeded(new AuthenticationResult());
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        mCallback.onAuthenticationFailed();
                    }
                });
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    public static class AuthenticationResult {
        AuthenticationResult() {
        }
    }

    public static class PromptInfo {
        final CharSequence mTitle;
        final CharSequence mNegativeButtonText;
        final boolean mConfirmationRequired;
        final int mAllowedAuthenticators;

        PromptInfo(Builder b) {
            mTitle = b.mTitle;
            mNegativeButtonText = b.mNegativeButtonText;
            mConfirmationRequired = b.mConfirmationRequired;
            mAllowedAuthenticators = b.mAllowedAuthenticators;
        }

        public static class Builder {
            private CharSequence mTitle;
            private CharSequence mNegativeButtonText;
            private boolean mConfirmationRequired = true;
            private int mAllowedAuthenticators;

            public Builder setTitle(CharSequence title) {
                mTitle = title;
                return this;
            }

            public Builder setNegativeButtonText(CharSequence text) {
                mNegativeButtonText = text;
                return this;
            }

            public Builder setConfirmationRequired(boolean confirmationRequired) {
                mConfirmationRequired = confirmationRequired;
                return this;
            }

            public Builder setAllowedAuthenticators(int allowedAuthenticators) {
                mAllowedAuthenticators = allowedAuthenticators;
                return this;
            }

            /**
             * Builds without checks, unlike the library, which throws IllegalArgumentException for
             * an empty title, or for empty negative text when device credential is not allowed.
             */
            public PromptInfo build() {
                return new PromptInfo(this);
            }
        }
    }
}
