/*
 * Checks the suffix rules FileFragment uses to sort an upload. getSuffixName keeps only the text
 * after the last dot. The picture, video and office checks then match that suffix in any case. The
 * picture and video checks take a Context; the office check does not.
 */
package com.fendatra.smarthub.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The suffix that picks an uploaded file's folder: the part after the last dot, any case. */
@RunWith(RobolectricTestRunner.class)
public class FileTypeRulesTest {

    @Test
    public void suffixAfterTheLastDotPicksTheFolder() {
        Context context = RuntimeEnvironment.getApplication();
        // With two dots, only the last one counts: "trip.final.MOV" gives "MOV", not "final.MOV",
        // and the case is kept as written.
        assertEquals("MOV", FileFragment.getSuffixName("trip.final.MOV"));
        assertTrue(FileFragment.isVideoFile(context, "MOV"));
        assertFalse(FileFragment.isPictureFile(context, "MOV"));
        assertTrue(FileFragment.isPictureFile(context, "webp"));
        // Mixed case such as "Docx" still matches, so the office check ignores case.
        assertTrue(FileFragment.isOfficeFile("Docx"));
        // No dot: the whole name is the suffix, which fits no type (the file goes to /Others).
        String none = FileFragment.getSuffixName("README");
        assertEquals("README", none);
        assertFalse(FileFragment.isPictureFile(context, none) || FileFragment.isVideoFile(context, none)
                || FileFragment.isOfficeFile(none));
    }
}
