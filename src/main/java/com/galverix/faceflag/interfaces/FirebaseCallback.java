/*
 * One-shot result listener: onSuccess carries a string value, onError a user-facing message.
 */
package com.galverix.faceflag.interfaces;

public interface FirebaseCallback {
    void onSuccess(String result);

    void onError(String error);
}
