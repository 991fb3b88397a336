/*
 * Start-up progress listener: onMax gives the tick total, onTick the progress, then onSuccess or
 * onError.
 */
package com.galverix.faceflag.interfaces;

public interface InitCallback {
    void onSuccess();

    void onMax(int max);

    void onTick(int count);

    void onError(String error);
}
