// Stand-in for com.imgpicker.imagepicker.bean.ImageItem of the image picker library: one picked
// image, handed back in the picker's result.
package com.imgpicker.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    public String path;
}
