/*
 * These tests check library-level views and setup: how AspectRatioImageView measures itself for
 * each aspectFrom mode, including a width cap taken from a named ancestor, that
 * DetachingRecyclerView drops its adapter when it leaves the window, and that Glide picks up the
 * decode format from the module named in the manifest. The view() helper builds the image view
 * from attributes, and measure() reports the result as "WxH".
 */
package com.SelnoRen.FullKicauLovebird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView view(String from, int padding, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFrom, from)
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private static String measure(View view, int width, int widthMode, int height, int heightMode) {
        // The width and height arguments go into MeasureSpecs with the given modes.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewSizesItselfInEachMode() {
        // width 300 less padding 10+10 is 280; a 400x300 drawable then needs 210, plus padding
        assertEquals("300x230", measure(view("width", 10, 400, 300), 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
        // In height mode the exact 300 height fixes the scale, so a 400x300 drawable gives a width
        // of 400.
        assertEquals("400x300", measure(view("height", 0, 400, 300), 0, MeasureSpec.UNSPECIFIED, 300, MeasureSpec.EXACTLY));
        // target 200x300 with a 100x100 drawable scales by 2
        assertEquals("200x200", measure(view("width|height", 0, 100, 100), 200, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST));
        // in a vertical list the unbounded height leaves the width to set the scale
        assertEquals("200x200", measure(view("width|height", 0, 100, 100), 200, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));

        // the ancestor of width 400 at ratio 0.5, less padding 20, caps the target width at 180
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the parentId attribute, which is how the image view finds the ancestor
        // that caps it.
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so its 400 width reaches the image view only through
        // these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = view("width", 10, 400, 300);
        ancestor.addView(capped);
        // The 180 cap gives a drawable height of 180 × 300 / 400 = 135, plus 20 padding makes 155;
        // the EXACTLY spec keeps the width at 300.
        assertEquals("300x155", measure(capped, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 0; }
        });
        // Adding the view under the activity's content root attaches it to the window.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        // Removal from the window clears the adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // Glide.get builds the singleton, applying the module declared in the manifest.
        Glide glide = Glide.get(activity);
        // decodeFormat is private, so reflection is used to read what the module set.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
