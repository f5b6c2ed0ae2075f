/*
 * Three separate view-layer checks: AspectRatioImageView's measured size for a 200 by 100
 * drawable, with and without an ancestor limit; DetachingRecyclerView losing its adapter when it
 * is removed from its parent; and Glide loading GlideConfiguration from the manifest with
 * ARGB_8888 decoding.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void aspectRatioImageViewFitsDrawableInBothDimensions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built from an attribute set, as layout inflation would build it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.arivAdjust, "3").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            // Fixed intrinsic sizes give the measurement an exact 2:1 ratio.
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Width is capped at 300, and height follows the 2:1 ratio, 300 × 100 / 200 = 150, within
        // the 400 cap.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // An ancestor limit whose id no ancestor up to the window's root carries is not applied.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.arivAdjust, "3")
                .addAttribute(R.attr.arivParentId, "@id/recycler").addAttribute(R.attr.arivWidthRatio, "0.5").build();
        AspectRatioImageView limited = new AspectRatioImageView(activity, attrs);
        limited.setImageDrawable(view.getDrawable());
        // As the content view, limited has ancestors up to the window root, so the id search has a
        // full chain to walk.
        activity.setContentView(limited);
        limited.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        // Width stays at the full 300 bound because the 0.5 ratio is not applied.
        assertEquals(300, limited.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterOnDetach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter of empty views; only its presence is tested.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        // Adding the list to an attached root attaches it to the window.
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removal detaches it, and that detach is what clears the adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsTheManifestModuleWithArgb8888() throws Exception {
        // ManifestParser reads the Glide module declarations from the app's manifest, and exactly
        // one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        // Glide.get builds the singleton and applies the modules to it.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat has no public getter, so it is read by reflection, which depends on Glide's
        // private field name.
        java.lang.reflect.Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
