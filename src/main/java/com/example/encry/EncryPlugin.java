/*
 * Exposes text encryption to Dart over the "encry" method channel. onMethodCall reads string
 * arguments, passes them to the AES or RSA helpers of the bundled encryption library or to
 * TranslateUtil.psdEncrypt, and answers through result.success. AES comes in a UTF-8 and a GB2312
 * form. Both decrypt paths cut long ciphertext into 8192-character slices and join the decrypted
 * pieces. Calls are served only between onAttachedToEngine, which creates the channel, and
 * onDetachedFromEngine, which clears its handler.
 */
package com.example.encry;

import android.os.Build;

import androidx.annotation.NonNull;

import com.hikvision.encryptelibrary.AESUtils;
import com.hikvision.encryptelibrary.RSAUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class EncryPlugin implements FlutterPlugin, MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "encry");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Each case sends exactly one reply. An unknown method name gets notImplemented, so the
        // Dart future fails with a missing-plugin error instead of waiting forever.
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            case "encryptWithUTF8": {
                String text = call.argument("text");
                String key = call.argument("key");
                result.success(encryptWithUTF8(text, key));
                break;
            }
            case "decryptWithUTF8": {
                // The Object overload of String.valueOf turns a missing cipher into the
                // four-character text "null" rather than a null reference, so the length check
                // below never sees null.
                String cipher = String.valueOf((Object) call.argument("cipher"));
                String key = call.argument("key");
                if (cipher.length() > 8192) {
                    StringBuilder text = new StringBuilder();
                    // div is the index of the last slice, and the minus one stops an exact
                    // multiple from producing an empty trailing slice. For 20000 characters div is
                    // 2, giving slices 0-8191, 8192-16383 and 16384-19999. For 16384 characters
                    // div is 1, giving two full slices.
                    int div = (cipher.length() - 1) / 8192;
                    for (int i = 0; i <= div; i++) {
                        if (i < div) {
                            // Each slice is decrypted on its own and the plaintexts are appended
                            // in order, so the ciphertext has to be a run of 8192-character pieces
                            // that each decrypt independently.
                            String c = cipher.substring(i * 8192, (i + 1) * 8192);
                            text.append(decryptWithUTF8(c, key));
                        } else {
                            String c = cipher.substring(i * 8192);
                            text.append(decryptWithUTF8(c, key));
                        }
                    }
                    result.success(text.toString());
                } else {
                    result.success(decryptWithUTF8(cipher, key));
                }
                break;
            }
            case "encryptWithGB2312": {
                String text = call.argument("text");
                String key = call.argument("key");
                result.success(encryptWithGB2312(text, key));
                break;
            }
            case "decryptWithGB2312": {
                // Uses the same slicing as the UTF-8 branch, but each slice goes through the
                // GB2312 helper.
                String cipher = String.valueOf((Object) call.argument("cipher"));
                String key = call.argument("key");
                if (cipher.length() > 8192) {
                    StringBuilder text = new StringBuilder();
                    int div = (cipher.length() - 1) / 8192;
                    for (int i = 0; i <= div; i++) {
                        if (i < div) {
                            String c = cipher.substring(i * 8192, (i + 1) * 8192);
                            text.append(decryptWithGB2312(c, key));
                        } else {
                            String c = cipher.substring(i * 8192);
                            text.append(decryptWithGB2312(c, key));
                        }
                    }
                    result.success(text.toString());
                } else {
                    result.success(decryptWithGB2312(cipher, key));
                }
                break;
            }
            case "decryptRSA": {
                String cipher = call.argument("cipher");
                String key = call.argument("key");
                // decryptRSA returns null on any exception, so Dart receives a null value rather
                // than a channel error.
                result.success(decryptRSA(cipher, key));
                break;
            }
            case "memoryCardPasswordEncipherment": {
                String password = call.argument("password");
                // psdEncrypt parses the password as a base-10 integer. Non-digit or null input
                // makes BigInteger throw, and nothing here catches that.
                result.success(TranslateUtil.psdEncrypt(password));
                break;
            }
            default:
                result.notImplemented();
                break;
        }
    }

    private String encryptWithUTF8(String text, String key) {
        return AESUtils.AESEncrypt(text, key);
    }

    private String decryptWithUTF8(String cipher, String key) {
        return AESUtils.AESDecrypt(cipher, key, 10240);
    }

    private String encryptWithGB2312(String text, String key) {
        return AESUtils.AESEncryptGB2312(text, key);
    }

    private String decryptWithGB2312(String cipher, String key) {
        return AESUtils.AESDecryptGB2312(cipher, key, 10240);
    }

    private String decryptRSA(String cipher, String key) {
        try {
            return RSAUtils.decryptText(cipher, key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
