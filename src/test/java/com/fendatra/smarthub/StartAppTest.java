/*
 * Starts the box and the home screen, then polls the whole view tree until the main page title
 * appears among the visible texts. It prints those texts, renders the screen at 1080 by 1920 into
 * a bitmap and writes it as a PNG under target. Native graphics mode lets draw produce real pixels
 * instead of an empty bitmap.
 */
package com.fendatra.smarthub;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the launcher activity comes up beside the stand-in box. Run alone
 * (mvn -q test -Dtest=StartAppTest) it prints the texts on the screen and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @After
    public void tearDown() {
        TestHost.stopBox();
    }

    @Test
    public void homeScreenComesUp() throws Exception {
        TestHost.startBox();
        ActivityController<MainActivity> controller = TestHost.startApp();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // The list is cleared on each poll so that repeated passes don't pile up duplicates.
        assertTrue(TestHost.await(() -> {
            texts.clear();
            collectTexts(root, texts);
            return texts.contains(activity.getString(R.string.main_page_title));
        }, 20000));
        System.out.println("Screen texts: " + texts);
        // Measuring with EXACTLY specs and laying out at the same size gives every view real
        // bounds before draw; without this the decor view could draw at zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; FileOutputStream throws if it has no target
        // folder.
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Ends the activity so it doesn't outlive the test.
        controller.pause().stop().destroy();
    }

    /**
     * Walks the tree depth-first in child order, collecting non-empty TextView texts; a view that
     * is not VISIBLE is skipped together with its whole subtree.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }
}
