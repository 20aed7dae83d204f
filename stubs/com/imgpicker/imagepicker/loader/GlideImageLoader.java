// Stand-in for com.imgpicker.imagepicker.loader.GlideImageLoader of the image picker library,
// which shows the picker's thumbnails with Glide. The stand-in's list shows file names, so it has
// nothing to load.
package com.imgpicker.imagepicker.loader;

public class GlideImageLoader {
}
