/*
 * Static helpers that build platform objects for biometric prompts, camera sessions and audio
 * dynamics processing; these platform classes exist only from Android API level 28, so callers
 * must check the version first.
 */
package net.cf.player;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.audiofx.DynamicsProcessing;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

import x.j_2;

public abstract class PlatformFactory {
	public static BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
		return new BiometricPrompt.Builder(context);
	}
	
	public static BiometricPrompt.CryptoObject createCryptoObject(Cipher authCipher) {
		return new BiometricPrompt.CryptoObject(authCipher);
	}
	
	public static SessionConfiguration createSessionConfiguration(int sessionType, ArrayList outputs, Executor executor, j_2 stateCallback) {
		return new SessionConfiguration(sessionType, outputs, executor, stateCallback);
	}
	
	public static void doNothing() {
	}

	public static void applyNegativeButton(BiometricPrompt.Builder builder, CharSequence text, ExecutorService executor, t7.a_2 callback) {
		// setNegativeButton takes a DialogInterface.OnClickListener, so callback must implement
		// it, and the executor is where the click is run.
		builder.setNegativeButton(text, executor, callback);
	}

	public static void applyNegativeButtonCompat(BiometricPrompt.Builder builder, CharSequence text, ExecutorService executor, t7.a_2 callback) {
		builder.setNegativeButton(text, executor, callback);
	}

	public static DynamicsProcessing.Limiter createLimiter() {
		// in use, enabled, link group 0, attack 1 ms, release 60 ms, ratio 10, threshold -3 dB, post gain 0 dB
		return new DynamicsProcessing.Limiter(true, true, 0, 1.0f, 60.0f, 10.0f, -3.0f, 0.0f);
	}

	public static DynamicsProcessing.MbcBand createMbcBand() {
		// The arguments in order are in use, cutoff 20000 Hz, attack 3 ms, release 80 ms, ratio 3,
		// threshold -28 dB, knee 6 dB, noise gate -90 dB, expander ratio 1, pre gain 0 dB and post
		// gain 8 dB.
		return new DynamicsProcessing.MbcBand(true, 20000.0f, 3.0f, 80.0f, 3.0f, -28.0f, 6.0f, -90.0f, 1.0f, 0.0f, 8.0f);
	}

	public static void castAuthenticationResult(Object result) {
		// The cast throws ClassCastException for any other type.
		BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) result;
	}
}
