/*
 * Passes one Poetry item to the listener through onPoetryClick.
 */
package com.galverix.faceflag.interfaces;

import com.galverix.faceflag.entities.Poetry;

public interface PoetryCallback {
    void onPoetryClick(Poetry poetry);
}
