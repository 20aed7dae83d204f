// Stand-in for com.imgpicker.imagepicker.view.CropImageView of the image picker library: only its
// crop frame Style, which the app sets (the stand-in picker does not crop).
package com.imgpicker.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE
    }
}
