/*
 * Wraps one image name string; InitService.getFlagFrames builds nineteen of these.
 */
package com.galverix.faceflag.entities;

public class Data {

    private String imageThumbnail;

    public Data(String imageThumbnail)
    {
        this.imageThumbnail=imageThumbnail;
    }

    public String getImageThumbnail()
    {
        return imageThumbnail;
    }

}
