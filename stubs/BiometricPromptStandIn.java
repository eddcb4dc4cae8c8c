// Stand-in for the phone's biometric sensor and system prompt: a Robolectric shadow of the framework
// BiometricPrompt that holds the prompt as shown until a run acts as the user, passing or cancelling it.
package com.dallevik.hris.employee.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {
  private static Runnable pass;
  private static Runnable cancel;

  /**
   * The cancellation signal is ignored, so cancelling it never reaches the callback, unlike the
   * framework prompt, which reports an error.
   */
  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor,
      BiometricPrompt.AuthenticationCallback callback) {
    pass = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
      new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    cancel = () -> executor.execute(() -> callback.onAuthenticationError(
      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user"));
  }

  public static boolean isShown() {
    return pass != null;
  }

  /** The user presents a matching strong biometric. */
  public static void pass() {
    Runnable answer = pass;
    reset();
    answer.run();
  }

  /** The user cancels the prompt. */
  public static void cancel() {
    Runnable answer = cancel;
    reset();
    answer.run();
  }

  @Resetter
  public static void reset() {
    pass = null;
    cancel = null;
  }
}
