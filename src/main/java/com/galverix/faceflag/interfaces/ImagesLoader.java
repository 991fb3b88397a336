/*
 * Single no-argument success callback that carries no data.
 */
package com.galverix.faceflag.interfaces;

public interface ImagesLoader {
    void onSuccess();
}
