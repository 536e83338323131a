/*
 * Builds its views in code: a FrameLayout holding the scrolling help and, above it, an empty frame
 * for full screen. When a video in the help goes full screen, the scroll view is hidden and the
 * video's view is placed in the upper frame. Leaving full screen clears that frame and shows the
 * help again. A requested topic is scrolled to after the first layout, and the Up button just
 * finishes the activity.
 */
package com.dralevan.griddlersplus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The help screen: GrHelpView directly inside a ScrollView. The extra "id", a reference such as
 * "@string/name", scrolls to that topic. A video in full screen covers the help until it leaves.
 */
public class GrHelpActivity extends AppCompatActivity {
    public GrHelpView helpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application is cast to GrApplication. The theme is set before super.onCreate so it
        // applies to the views built below.
        setTheme(((GrApplication) getApplicationContext()).getThemeResId());
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ScrollView scrollView = new ScrollView(this);
        helpView = new GrHelpView(this, null);
        scrollView.addView(helpView);
        root.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added second, so it draws over the scroll view; while empty it draws nothing.
        FrameLayout fullScreen = new FrameLayout(this);
        root.addView(fullScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        helpView.setFullScreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View fullscreenView, Function0<Unit> exitFullscreen) {
                scrollView.setVisibility(View.GONE);
                fullScreen.addView(fullscreenView);
            }

            @Override
            public void onExitFullscreen() {
                fullScreen.removeAllViews();
                scrollView.setVisibility(View.VISIBLE);
            }
        });
        String id = getIntent().getStringExtra("id");
        if (id != null) {
            // The topic has its place only once the help is laid out.
            helpView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first, so the scroll happens once and not on every later layout.
                    helpView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    helpView.scrollToReference(id);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
