/*
 * Posts a game and a platform log-context key with their JSON values to the configured log-context
 * endpoint, and reports a decrypted string or a failure for each of the two through an
 * OnSendListener. Every request is built inside a Runnable that is handed to LogThread, and the
 * HTTP reply arrives in an HttpAsyncTask callback. The four-argument send covers both contexts in
 * one request. Depending on the reply's resultCode it reports them, or re-queues one or both
 * through the single-context send or itself, but only after checking that CommonLogManager still
 * holds the key that was sent. Both send methods share one count field that caps the total number
 * of runs, and decrypt turns Base64 AES values from the reply into strings using an IV and key
 * picked by the reply's postfix.
 */
package com.zalvovan.log.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LogContextSender {
    private final static String TAG = LogContextSender.class.getSimpleName();

    /**
     * Attempt counter shared by both send overloads on this instance. Each queued run increments
     * it before posting, and nothing in this class sets it back, so once three runs have gone
     * (they see 0, 1 and 2) every later run sees 3 and reports failure without making a request.
     */
    private int count = 0;
    /**
     * Read when each callback fires, not when send is called; while it is null, results and
     * failures are simply dropped.
     */
    private OnSendListener onSendListener;

    /**
     * May be replaced at any time; runs already queued use whichever listener is set when their
     * callback reaches it.
     */
    public void setOnSendListener(OnSendListener listener) {
        onSendListener = listener;
    }

    /**
     * Sends both contexts in one POST. The caller's keys are captured here and compared later
     * against CommonLogManager's current keys to decide whether a retry may still use them.
     */
    public void send(final String gameLogContextKey, final String platformLogContextKey, final JSONObject gameLogContext, final JSONObject platformLogContext) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // With count > 2 the run stops before building a request and fails both sides. For
                // example, the initial call plus two re-queues raise count to 3, so a third
                // re-queue ends here.
                if(count > 2) {
                    if(onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }
                // Incremented before the request, so a run that fails while building the body or
                // on the network still uses up one attempt.
                ++count;

                // The path is appended to the configured base URL; the single-context overload
                // posts to a different path.
                String urlAddr = String.format("%s/logcontext", LogConfiguration.getLogContextUrl());

                JSONObject body = new JSONObject();
                try {
                    // Keys and values go under separate game and platform field names, with the
                    // JSONObject values nested as objects.
                    body.put("sdkVersion", Configuration.getMajorVersion());
                    body.put("logContextGameKey", gameLogContextKey);
                    body.put("logContextGameValue", gameLogContext);
                    body.put("logContextPlatformKey", platformLogContextKey);
                    body.put("logContextPlatformValue", platformLogContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(onSendListener != null) {
                        onSendListener.onFailureGame();
                        onSendListener.onFailurePlatform();
                    }
                    return;
                }
                // These retry and timeout settings belong to this HttpAsyncTask alone; they cannot
                // change count, which is private to this class.
                HttpAsyncTask httpTask = new HttpAsyncTask(urlAddr, "POST");
                httpTask.setRetryCount(2);
                httpTask.setRetryMultiplier(2);
                httpTask.setTimeoutSecond(5);
                httpTask.addHeader("Content-type", "application/json");
                // The listener below runs later, outside this Runnable, and sees the keys and
                // contexts only through the captured final parameters.
                httpTask.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String body) {
                        // A failed transport result fails both sides without looking at the body.
                        if(result.isSuccess() == false) {
                            if(onSendListener != null) {
                                onSendListener.onFailureGame();
                                onSendListener.onFailurePlatform();
                            }
                            return;
                        }
                        Log.d(TAG, "response: " + body);
                        try {
                            // The body must be JSON with an int resultCode. A missing field or an
                            // unparsable body throws JSONException, which ends in the catch that
                            // fails both sides.
                            JSONObject response = new JSONObject(body);
                            int resultCode = response.getInt("resultCode");
                            // resultCode 1 means the reply carries both encrypted values.
                            if(resultCode == 1) {
                                // postfix selects the IV and key from LogConfiguration. If either
                                // is empty nothing can be decrypted, so both sides fail.
                                int postfix = response.getInt("postfix");
                                String encryptionIV = LogConfiguration.getIV(postfix);
                                if(TextUtils.isEmpty(encryptionIV)) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                String encryption16key = LogConfiguration.getKey(postfix);
                                if(TextUtils.isEmpty(encryption16key)) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                String responseGameLogContextKey = response.getString("logContextGameKey");
                                String responsePlatformLogContextKey = response.getString("logContextPlatformKey");

                                // 응답 값을 복호화하여 리스너에 전달한다.
                                String gameLogContext = decrypt(encryptionIV, encryption16key, responseGameLogContextKey);
                                String platformLogContext = decrypt(encryptionIV, encryption16key, responsePlatformLogContextKey);
                                // decrypt returns "" for empty input or any cipher error, and that
                                // "" is still passed to the success callbacks.
                                if(onSendListener != null) {
                                    onSendListener.onSuccessGame(gameLogContext);
                                    onSendListener.onSuccessPlatform(platformLogContext);
                                }
                            }
                            else if(resultCode == -1) {
                                // With -1 only the game value is decrypted and reported here; the
                                // platform context is then re-sent on its own.
                                int postfix = response.getInt("postfix");
                                String encryptionIV = LogConfiguration.getIV(postfix);
                                if(TextUtils.isEmpty(encryptionIV)) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                String encryption16key = LogConfiguration.getKey(postfix);
                                if(TextUtils.isEmpty(encryption16key)) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                String responseGameLogContextKey = response.getString("logContextGameKey");

                                // 응답 값을 복호화하여 리스너에 전달한다.
                                String gameLogContext = decrypt(encryptionIV, encryption16key, responseGameLogContextKey);
                                if(onSendListener != null) {
                                    onSendListener.onSuccessGame(gameLogContext);
                                }
                                // The platform side is retried only if CommonLogManager still
                                // reports the key that was sent. If that key has changed, the old
                                // context is given up and reported as a failure.
                                String newPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                if(platformLogContextKey.equals(newPlatformLogContextKey) == false) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                // Queues a new single-context run. It shares count, so this retry
                                // can itself fail at the count check.
                                send(false, newPlatformLogContextKey, platformLogContext);
                            }
                            else if(resultCode == -2) {
                                // Mirror of the -1 branch: the platform value is decrypted and
                                // reported, and the game context is re-sent alone if its key is
                                // unchanged.
                                int postfix = response.getInt("postfix");
                                String encryptionIV = LogConfiguration.getIV(postfix);
                                if(TextUtils.isEmpty(encryptionIV)) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                String encryption16key = LogConfiguration.getKey(postfix);
                                if(TextUtils.isEmpty(encryption16key)) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                        onSendListener.onFailurePlatform();
                                    }
                                    return;
                                }
                                String responsePlatformLogContextKey = response.getString("logContextPlatformKey");

                                // 응답 값을 복호화하여 리스너에 전달한다.
                                String platformLogContext = decrypt(encryptionIV, encryption16key, responsePlatformLogContextKey);
                                if(onSendListener != null) {
                                    onSendListener.onSuccessPlatform(platformLogContext);
                                }
                                String newGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                if(gameLogContextKey.equals(newGameLogContextKey) == false) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                    }
                                    return;
                                }
                                send(true, newGameLogContextKey, gameLogContext);
                            }
                            else if(resultCode == -3 || resultCode == -5) {
                                // -3 and -5 carry no values to decrypt, and each side is retried
                                // only if its key is unchanged. If the game key changed but the
                                // platform key did not, only the platform context is re-sent. If
                                // both changed, both sides fail. If the game key is the same but
                                // the platform key changed, the platform side fails and the game
                                // context is re-sent. If both are the same, both are re-sent
                                // together.
                                String newGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                if(gameLogContextKey.equals(newGameLogContextKey) == false) {
                                    if(onSendListener != null) {
                                        onSendListener.onFailureGame();
                                    }
                                    String newPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if(platformLogContextKey.equals(newPlatformLogContextKey) == false) {
                                        if(onSendListener != null) {
                                            onSendListener.onFailurePlatform();
                                        }
                                        return;
                                    }
                                    send(false, newPlatformLogContextKey, platformLogContext);
                                }
                                else {
                                    String newPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if(platformLogContextKey.equals(newPlatformLogContextKey) == false) {
                                        if(onSendListener != null) {
                                            onSendListener.onFailurePlatform();
                                        }
                                        // The game key matches the sent one on this path, so this
                                        // retry reuses the same key value the first request
                                        // carried.
                                        send(true, newGameLogContextKey, gameLogContext);
                                        return;
                                    }
                                    // Both keys are unchanged, so this re-queues the combined
                                    // request with the same values, and it will use one more count
                                    // increment.
                                    send(newGameLogContextKey, newPlatformLogContextKey, gameLogContext, platformLogContext);
                                }
                            }
                            else {
                                // Failure.
                                if(onSendListener != null) {
                                    // Any other resultCode, including 0 or an unknown value, fails
                                    // both sides.
                                    onSendListener.onFailureGame();
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        } catch (JSONException e) {
                            // Reached for a non-JSON body or any missing resultCode, postfix or
                            // key field; all of these are read before any success callback fires.
                            e.printStackTrace();
                            if(onSendListener != null) {
                                onSendListener.onFailureGame();
                                onSendListener.onFailurePlatform();
                            }
                        }
                    }
                });
            }
        };
        LogThread.getInstance().put(run);
    }

    /**
     * Sends one context to the logcontextOne path. isGameLogContext chooses which listener pair
     * gets the outcome and which CommonLogManager key a retry is compared with. It shares count
     * with the combined send, so retries started from either overload count against the same
     * limit.
     */
    public void send(final boolean isGameLogContext, final String logContextKey, final JSONObject logContext) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "retry count : " + count);
                // Same cap as the combined send, but a run that sees count 3 or more fails only
                // its own side.
                if(count > 2) {
                    if(onSendListener != null) {
                        if(isGameLogContext) {
                            onSendListener.onFailureGame();
                        }
                        else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                    return;
                }
                ++count;

                String urlAddr = String.format("%s/logcontextOne", LogConfiguration.getLogContextUrl());

                JSONObject body = new JSONObject();
                try {
                    body.put("sdkVersion", Configuration.getMajorVersion());
                    // Key and value go under generic field names; the body itself does not say
                    // whether they are the game or the platform context.
                    body.put("logContextKey", logContextKey);
                    body.put("logContextValue", logContext);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(onSendListener != null) {
                        if(isGameLogContext) {
                            onSendListener.onFailureGame();
                        }
                        else {
                            onSendListener.onFailurePlatform();
                        }
                    }
                    return;
                }
                HttpAsyncTask httpTask = new HttpAsyncTask(urlAddr, "POST");
                httpTask.setRetryCount(2);
                httpTask.setRetryMultiplier(2);
                httpTask.setTimeoutSecond(5);
                httpTask.addHeader("Content-type", "application/json");
                // The reply is handled as in the combined send, but only for the side named by
                // isGameLogContext.
                httpTask.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String body) {
                        if(result.isSuccess() == false) {
                            if(onSendListener != null) {
                                if(isGameLogContext) {
                                    onSendListener.onFailureGame();
                                }
                                else {
                                    onSendListener.onFailurePlatform();
                                }
                            }
                            return;
                        }
                        Log.d(TAG, "response: " + body);
                        try {
                            JSONObject response = new JSONObject(body);
                            int resultCode = response.getInt("resultCode");
                            // Code 1 carries one encrypted value under logContextKey, decrypted
                            // with the IV and key that postfix selects.
                            if(resultCode == 1) {
                                int postfix = response.getInt("postfix");
                                String encryptionIV = LogConfiguration.getIV(postfix);
                                if(TextUtils.isEmpty(encryptionIV)) {
                                    if(onSendListener != null) {
                                        if(isGameLogContext) {
                                            onSendListener.onFailureGame();
                                        }
                                        else {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                    return;
                                }
                                String encryption16key = LogConfiguration.getKey(postfix);
                                if(TextUtils.isEmpty(encryption16key)) {
                                    if(onSendListener != null) {
                                        if(isGameLogContext) {
                                            onSendListener.onFailureGame();
                                        }
                                        else {
                                            onSendListener.onFailurePlatform();
                                        }
                                    }
                                    return;
                                }
                                String responseLogContextKey = response.getString("logContextKey");

                                // 응답 값을 복호화하여 리스너에 전달한다.
                                String logContext = decrypt(encryptionIV, encryption16key, responseLogContextKey);
                                // As in the combined send, a failed decrypt still reaches the
                                // success callback as "".
                                if(onSendListener != null) {
                                    if(isGameLogContext) {
                                        onSendListener.onSuccessGame(logContext);
                                    }
                                    else {
                                        onSendListener.onSuccessPlatform(logContext);
                                    }
                                }
                            }
                            else if(resultCode == -4 || resultCode == -5) {
                                // -4 or -5 re-send the same context, but only if CommonLogManager
                                // still reports the key that was sent; otherwise this side fails.
                                // For example, a game key replaced between send and reply ends
                                // with onFailureGame.
                                if(isGameLogContext) {
                                    String newGameLogContextKey = CommonLogManager.getInstance().getGameLogContextKey();
                                    if(logContextKey.equals(newGameLogContextKey) == false) {
                                        if(onSendListener != null) {
                                            onSendListener.onFailureGame();
                                        }
                                        return;
                                    }
                                    send(true, newGameLogContextKey, logContext);
                                }
                                else {
                                    String newPlatformLogContextKey = CommonLogManager.getInstance().getPlatformLogContextKey();
                                    if(logContextKey.equals(newPlatformLogContextKey) == false) {
                                        if(onSendListener != null) {
                                            onSendListener.onFailurePlatform();
                                        }
                                        return;
                                    }
                                    send(false, newPlatformLogContextKey, logContext);
                                }
                                return;
                            }
                            else {
                                // Failure.
                                if(onSendListener != null) {
                                    // Any other resultCode fails only this side.
                                    if(isGameLogContext) {
                                        onSendListener.onFailureGame();
                                    }
                                    else {
                                        onSendListener.onFailurePlatform();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing resultCode, postfix or logContextKey
                            // fails this side.
                            e.printStackTrace();
                            if(onSendListener != null) {
                                if(isGameLogContext) {
                                    onSendListener.onFailureGame();
                                }
                                else {
                                    onSendListener.onFailurePlatform();
                                }
                            }
                        }
                    }
                });
            }
        };
        LogThread.getInstance().put(run);
    }

    /**
     * Decodes the IV, key and ciphertext from Base64 and decrypts with AES in CBC mode with PKCS5
     * padding. The decoded key length sets the AES size: 16 bytes give AES-128, and a length other
     * than 16, 24 or 32 fails at init. The IV must decode to 16 bytes. Returns "" both for empty
     * input and for every caught error, so callers cannot tell an empty plaintext from a failure.
     */
    private String decrypt(String encryptionIV, String encryption16key, String encrypted) {
        if(TextUtils.isEmpty(encrypted)) {
            return "";
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the first
            // catch handles.
            byte[] ciphertext = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] keyBytes = Base64.decode(encryption16key, Base64.DEFAULT);
            byte[] ivBytes = Base64.decode(encryptionIV, Base64.DEFAULT);

            // Only the exceptions listed below are caught; any other runtime exception from the
            // cipher reaches the HTTP callback.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretSpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivspec = new IvParameterSpec(ivBytes);

            cipher.init(Cipher.DECRYPT_MODE, secretSpec, ivspec);

            byte[] decrypted = cipher.doFinal(ciphertext);
            // new String uses the platform default charset, which is UTF-8 on Android.
            return new String(decrypted);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions.
        Log.w(TAG, "decrypt failure.");
        return "";
    }

    /**
     * Game and platform outcomes are reported through separate calls, so a single send can end
     * with a success on one side and a failure on the other. A re-queued retry reports its own
     * outcome later.
     */
    public interface OnSendListener {
        void onSuccessGame(String gameLogContext);
        void onFailureGame();
        void onSuccessPlatform(String platformLogContext);
        void onFailurePlatform();
    }
}
