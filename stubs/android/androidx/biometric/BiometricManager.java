// Stand-in for androidx.biometric.BiometricManager (AndroidX Biometric): asks the framework
// BiometricManager (Android 10 and later) whether biometric authentication can be used.
package androidx.biometric;

import android.content.Context;
import android.os.Build;

public class BiometricManager {

    public static final int BIOMETRIC_SUCCESS = 0;
    public static final int BIOMETRIC_ERROR_HW_UNAVAILABLE = 1;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED = 11;
    public static final int BIOMETRIC_ERROR_NO_HARDWARE = 12;

    public interface Authenticators {
        int BIOMETRIC_STRONG = 0x000F;
        int BIOMETRIC_WEAK = 0x00FF;
        int DEVICE_CREDENTIAL = 1 << 15;
    }

    private final Context mContext;

    private BiometricManager(Context context) {
        mContext = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    /** Same as canAuthenticate(BIOMETRIC_WEAK). */
    public int canAuthenticate() {
        // Below Android 10 this stub always reports no hardware, while the library checks
        // fingerprint hardware and enrollment there instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return BIOMETRIC_ERROR_NO_HARDWARE;
        }
        android.hardware.biometrics.BiometricManager manager = mContext.getSystemService(android.hardware.biometrics.BiometricManager.class);
        if (manager == null) {
            return BIOMETRIC_ERROR_NO_HARDWARE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return manager.canAuthenticate(Authenticators.BIOMETRIC_WEAK);
        }
        return manager.canAuthenticate();
    }
}
