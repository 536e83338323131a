/*
 * Renders an in-app help page from the static HELP_TREE. The constructor adds a linked table of
 * contents built by buildSection, a spacer, and the full body built by buildContentLayout; both
 * walk the same tree recursively. Body sections are stored back on their tree nodes, and tapping a
 * non-URL link, such as a contents heading, goes through LinkTouchHandler to scrollToReference,
 * which finds the matching node and scrolls the parent ScrollView to its section. Strings and
 * drawables resolve through the mutable resources field, which the root language link swaps before
 * rebuilding everything. Video entries embed YouTube players, either for one fixed value or for a
 * list read from a Firestore collection.
 */
package com.dralevan.griddlersplus;

import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import unnamed.TreeNode;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

/**
 * Must be the direct child of a ScrollView, because scrollToView casts getParent() to one.
 */
public class GrHelpView extends LinearLayout {

    public final static String TAG=GrHelpView.class.getSimpleName();

    /**
     * Static and shared by every instance, so views recorded on its nodes by buildContentLayout
     * belong to whichever instance built them last. Each node holds null (the root only), one
     * ResourceSpec, or a ResourceSpec array whose items are laid out side by side in one row. The
     * nesting is built with anonymous subclasses whose initializer blocks call addChild.
     */
    public final static TreeNode HELP_TREE =
            new TreeNode(null)
            {{
                // A video leaf with no children: the contents list skips it and numberLabel does
                // not count it, so the heading that follows is numbered 1.
                addChild(new TreeNode(
                        new ResourceSpec("video", "w6jnqkOuGQs")
                ));
                // String nodes with children become numbered headings in both the contents and the
                // body; string leaves appear only in the body, as plain paragraphs.
                addChild(new TreeNode(
                        new ResourceSpec("string", R.string.D1)
                ) {{
                    addChild(new TreeNode(
                            new ResourceSpec("string", R.string.p3)
                    ));
                    addChild(new TreeNode(
                            new ResourceSpec("drawable", R.drawable.help_image_i)
                    ));
                    addChild(new TreeNode(
                            new ResourceSpec("string", R.string.O2)
                    ));
                }});
                addChild(new TreeNode(new ResourceSpec("string", R.string.E1)) {{
                    addChild(new TreeNode(
                            new ResourceSpec("string", R.string.P2)
                    ));
                    addChild(new TreeNode(new ResourceSpec("string", R.string.T1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.G2)));
                        // An array value puts both images in one horizontal row, each weighted 1/2
                        // of the width.
                        addChild(new TreeNode(new ResourceSpec[] {
                                new ResourceSpec("drawable", R.drawable.help_image_j),
                                new ResourceSpec("drawable", R.drawable.help_image_k)
                        }));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.f3)));
                        addChild(new TreeNode(new ResourceSpec[] {
                                new ResourceSpec("drawable", R.drawable.help_image_l),
                                new ResourceSpec("drawable", R.drawable.help_image_m)
                        }));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.x1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.I2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.B1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.M2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.M1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.g3) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.W1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.i1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.r2) ));
                                // The scale param multiplies help_image_height, so 0.2 gives an
                                // image one fifth of the normal height.
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_pencil, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.q1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.A2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_eraser, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.k1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.u2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_empty_cell_marker, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.C1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.N2) ));
                                // Null values give ImageViews without a drawable that still take a
                                // 1/4-width slot each, so the two icons sit in the middle two
                                // quarters of the row.
                                addChild(new TreeNode(new ResourceSpec[] {
                                        new ResourceSpec("drawable", null, "scale=0.2"),
                                        new ResourceSpec("drawable", R.drawable.ic_undo, "scale=0.2"),
                                        new ResourceSpec("drawable", R.drawable.ic_redo, "scale=0.2"),
                                        new ResourceSpec("drawable", null, "scale=0.2")
                                }));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.V1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.n3) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_tip, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.Y0)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.h2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_checkpoint, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.Q1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.k3) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_scrollbar, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.g1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.p2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_drag_mode, "scale=0.2")));
                            }});
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.a1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.j2) ));
                        }});
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.L1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.W2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.X2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.Y2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.Z2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.a3) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.b3) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.c3) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.d3) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.e3) ));
                        addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.help_image_h)));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.y1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.J2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.S1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.l3) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.b1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.k2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.X1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.i1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.s2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_pencil, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.q1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.B2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_eraser, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.X0)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.g2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_bucket_fill, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.c1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.l2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_color_picker, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.d1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.m2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_crop, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.F1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.Q2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_import_image, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.h1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.q2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_draw_mode, "scale=0.2")));
                            }});
                            // This heading and its children also appear under another parent;
                            // scrollToReference looks nodes up by an equal ResourceSpec, and both
                            // copies compare equal.
                            addChild(new TreeNode(new ResourceSpec("string", R.string.C1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.N2) ));
                                addChild(new TreeNode(new ResourceSpec[] {
                                        new ResourceSpec("drawable", null, "scale=0.2"),
                                        new ResourceSpec("drawable", R.drawable.ic_undo, "scale=0.2"),
                                        new ResourceSpec("drawable", R.drawable.ic_redo, "scale=0.2"),
                                        new ResourceSpec("drawable", null, "scale=0.2")
                                }));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.Q1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.k3) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_scrollbar, "scale=0.2")));
                            }});
                            addChild(new TreeNode(new ResourceSpec("string", R.string.g1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.p2) ));
                                addChild(new TreeNode(new ResourceSpec("drawable", R.drawable.ic_drag_mode, "scale=0.2")));
                            }});
                        }});
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.O1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.i3) ));
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.Q0)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.Z1) ));
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.U0)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.d2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.I1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.T2) ));
                            addChild(new TreeNode(new ResourceSpec("string", R.string.J1)) {{
                                addChild(new TreeNode(new ResourceSpec("string", R.string.U2) ));
                            }});
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.Z0)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.i2) ));
                        }});
                    }});
                }});
                addChild(new TreeNode(new ResourceSpec("string", R.string.R1)) {{
                    addChild(new TreeNode(new ResourceSpec("string", R.string.w1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.H2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.p1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.z2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.o1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.y2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.G1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.R2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.T0)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.c2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.R0)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.a2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.e1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.n2)));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.f1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.o2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.U1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.m3) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.H1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.S2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.N1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.h3) ));
                        }});
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.z1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.K2) ));
                        addChild(new TreeNode(new ResourceSpec("string", R.string.A1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.L2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.S0)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.b2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.K1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.V2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.m1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.w2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.n1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.x2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.l1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.v2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.j1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.t2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.W0)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.f2) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.P1)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.j3) ));
                        }});
                        addChild(new TreeNode(new ResourceSpec("string", R.string.V0)) {{
                            addChild(new TreeNode(new ResourceSpec("string", R.string.e2) ));
                        }});
                    }});
                }});
                addChild(new TreeNode(new ResourceSpec("string", R.string.r1)) {{
                    addChild(new TreeNode(new ResourceSpec("string", R.string.t1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.D2) ));
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.v1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.F2) ));
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.u1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.E2) ));
                    }});
                    addChild(new TreeNode(new ResourceSpec("string", R.string.s1)) {{
                        addChild(new TreeNode(new ResourceSpec("string", R.string.C2) ));
                    }});
                }});
                addChild(new TreeNode(new ResourceSpec("string", R.string.Y1)) {{
                    addChild(new TreeNode(new ResourceSpec("video", "fs:///video_tutorials")));
                }});
            }};

    /**
     * Pairs a kind tag ("string", "drawable" or "video" in the tree) with its value and optional
     * parameters. buildContentLayout branches on the tag, and equals lets a spec rebuilt from a
     * link reference match a tree entry.
     */
    public static class ResourceSpec {
        public final String type;
        public final Object value;  // Video, resource id, or raw string

        /**
         * Filled from the optional query-style string, e.g. "scale=0.2"; buildContentLayout reads
         * the "scale" and "dscrp" keys.
         */
        public final Map<String, String> params = new HashMap<>();

        public ResourceSpec(String type, Object value) {
            this(type, value, null);
        }

        public ResourceSpec(String type, Object value, String params) {
            this.type = type;
            if(params != null) {
                String[] p = params.split("[=&]");
                for(int i = 0; i < p.length; i += 2) {
                    this.params.put(p[i], p[i + 1]);
                }
            }
            this.value = value;
        }

        /**
         * Compares type and value only, so params take no part: a lookup spec such as new
         * ResourceSpec("drawable", id) equals a tree entry built with "scale=0.2".
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if(o instanceof ResourceSpec) {
                ResourceSpec that = (ResourceSpec)o;
                return Objects.equals(type, that.type) && Objects.equals(value, that.value);
            } else {
                return false;
            }
        }
    }

    /**
     * Source of every help string and drawable. It starts as the context's resources and is
     * replaced by a locale-specific copy when the language link is used; image heights come from
     * getResources() instead.
     */
    public Resources resources;

    /**
     * Receives fullscreen events forwarded from every embedded player. It is read when an event
     * fires, so setFullScreenListener must have been called before a user enters fullscreen.
     */
    public FullscreenListener fullScreenListener;

    /**
     * Shared movement method for contents headings and body text; its callback sends non-URL links
     * to scrollToReference.
     */
    public final LinkTouchHandler linkHandler;

    /**
     * Extends the standard link handling so that a released tap on a link whose target is not a
     * valid URL goes to the callback instead. Other events and real URLs fall through to
     * LinkMovementMethod.
     */
    public static class LinkTouchHandler extends LinkMovementMethod {

        public final GrHelpView.LinkTouchHandler.UrlCallback listener;

        public LinkTouchHandler(GrHelpView.LinkTouchHandler.UrlCallback listener) { this.listener = listener; }

        /**
         * Returns whether the click was consumed; onTouchEvent returns that value unchanged.
         */
        public interface UrlCallback {
            boolean onUrlClicked(String url);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only the release is intercepted; down and move events go straight to the superclass.
            if (buffer != null && event.getAction() == MotionEvent.ACTION_UP) {
                // Converts the touch point to layout coordinates by adding the view's scroll and
                // subtracting its total padding. E.g. a tap at x=120 with 16 px left padding and
                // no scroll gives x=104.
                int x = (int) event.getX() + widget.getScrollX() - widget.getTotalPaddingLeft();
                int y = (int) event.getY() + widget.getScrollY() - widget.getTotalPaddingTop();
                Layout layout = widget.getLayout();
                if (layout != null) {
                    // Maps the point to a line and then to a character offset, and collects the
                    // clickable spans covering that offset; only the first span is checked.
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);
                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                    if (link != null && link.length > 0) {
                        if (link[0] instanceof URLSpan) {
                            String url = ((URLSpan) link[0]).getURL();
                            // If str is not a url, call the listener
                            if (!URLUtil.isValidUrl(url) && listener != null) {
                                // Headings carry hrefs like "@string/<id>", which fail
                                // URLUtil.isValidUrl, so they reach the listener and, through it,
                                // scrollToReference.
                                return listener.onUrlClicked(url);
                            }
                        }
                    }
                }
            }

            // Reached for every non-release event, for real URLs, and whenever no layout, span or
            // callback applies.
            return super.onTouchEvent(widget, buffer, event);
        }
    }

    /**
     * Recursively builds the contents list. Each string node with children becomes a linked,
     * numbered, indented heading with an optional toggle, and its child sections follow inside the
     * same vertical layout. Recursion stops once depth reaches depthMax, and sections that end up
     * empty are dropped, so leaves and media never appear here. The root gets the language link
     * instead.
     */
    @SuppressWarnings({"SameParameterValue", "unchecked"})
    public final ViewGroup buildSection(TreeNode node, int depth, int depthMax) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);

        // Only the root has a null value; it contributes the language row at the top instead of a
        // heading.
        if (node.getValue() == null) {  // Root
            TextView langTag = new TextView(getContext());
            langTag.setGravity(Gravity.END);
            langTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);

            // The link is offered only when the device language is not English; otherwise langTag
            // stays an empty TextView but is still added.
            if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                // Toggles between the device locale and English based on the currently loaded
                // resources. With a German device the first build offers English; after switching,
                // the resources report English and the link offers German again.
                final Locale changeToLocale = resources.getConfiguration().locale.equals(Locale.ENGLISH)
                        ? Locale.getDefault() : Locale.ENGLISH;
                langTag.setMovementMethod(LinkMovementMethod.getInstance());
                // The language name is shown in that language itself, because getDisplayLanguage
                // is given the target locale; clicks are handled by the listener below rather than
                // by the link target.
                langTag.setText(Html.fromHtml("<a href=''>"+changeToLocale.getDisplayLanguage(changeToLocale)+"</a>"));
                langTag.setOnClickListener(e -> {
                    // Copies the current configuration with the chosen locale and swaps resources
                    // for one resolved through it, then rebuilds the same three children as the
                    // constructor. The rebuild also re-records the body sections on HELP_TREE, so
                    // later scroll lookups use the new views.
                    Configuration overrideConfiguration = new Configuration(getContext().getResources().getConfiguration());
                    overrideConfiguration.setLocale(changeToLocale);
                    resources = getContext().createConfigurationContext(overrideConfiguration).getResources();
                    removeAllViews();
                    addView(buildSection(HELP_TREE, 0, 4), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    addView(new TextView(getContext()), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    addView(buildContentLayout(HELP_TREE, 0), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                });
            }
            section.addView(langTag, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        } else if (node.getValue() instanceof ResourceSpec) {
            final ResourceSpec resourceSpec = (ResourceSpec) node.getValue();
            // Only string nodes with children get a heading; leaf strings, images and videos
            // produce an empty section, which the caller drops.
            if (resourceSpec.type.equals("string") && !node.getChildren().isEmpty()) {
                LinearLayout headerLayout = new LinearLayout(getContext());
                headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView header = new TextView(getContext());
                header.setMovementMethod(linkHandler);
                // Heading values must be resource ids here, unlike the body, which also accepts
                // raw strings. The title carries the numbering prefix from numberLabel and is cut
                // to 50 characters plus an ellipsis, e.g. a 62-character title keeps its first 50.
                String title = numberLabel(node, resources.getString((Integer)resourceSpec.value), depth);
                if(title.length() > 50) {
                    title = title.substring(0, 50) + '\u2026';
                }
                // The link target is "@string/" plus the numeric resource id, which the link
                // handler passes to scrollToReference. The indent is (depth-1)*3 tab characters,
                // made by replacing the NULs of a fresh char array: none at depth 1, three at
                // depth 2, six at depth 3.
                header.setText(Html.fromHtml(
                        String.format(
                                "<a href='@string/%s'>%s%s</a>",
                                resourceSpec.value,
                                new String(new char[(depth-1)*3]).replace('\0', '\t'),
                                title
                        )
                ));
                headerLayout.addView(header, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // At depthMax no children are built, so the toggle would have nothing to show or
                // hide.
                if (depth < depthMax) {
                    final TextView showHelpButton = new TextView(getContext());
                    showHelpButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                    showHelpButton.setPadding(15, 0, 0, 0);
                    // Starts as "[+]" at depth 2 and deeper, matching the loop below that hides
                    // the children of such nodes; shallower headings start expanded.
                    showHelpButton.setText(depth >= 2 ? "[+]" : "[\u2012]");
                    showHelpButton.setOnClickListener(e -> {
                        // Flips every view in the section except the heading row itself. The label
                        // is set from the state before flipping, so hiding a visible child leaves
                        // "[+]".
                        for (int i = 0; i < section.getChildCount(); i++) {
                            final View v = section.getChildAt(i);
                            if (v != headerLayout) {
                                showHelpButton.setText(v.getVisibility() == View.VISIBLE ? "[+]" : "[\u2012]");
                                v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            }
                        }
                    });
                    headerLayout.addView(showHelpButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
                section.addView(headerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        // Children are built one level deeper; with the constructor's depthMax of 4, nodes at
        // depth 4 get a heading but no nested entries.
        if (depth < depthMax) {
            for (TreeNode n : (List<TreeNode>) node.getChildren()) {
                final ViewGroup v = buildSection(n, depth + 1, depthMax);
                // Child sections of headings at depth 2 or more start collapsed; those of the root
                // and of depth-1 headings start visible.
                if (depth >= 2) {
                    v.setVisibility(View.GONE);
                }
                // Sections with no views, such as leaves and media, are left out.
                if (v.getChildCount() > 0) {
                    section.addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
            // If only the heading row remains, no child section was added, so its toggle button at
            // index 1 is removed. The root passes over this check because its first child is a
            // TextView, not a LinearLayout.
            if(section.getChildCount() == 1 && section.getChildAt(0) instanceof LinearLayout) {
                LinearLayout headerLayout = (LinearLayout)section.getChildAt(0);
                if(headerLayout.getChildCount() > 1) {
                    headerLayout.removeViewAt(1);
                }
            }
        }
        return section;
    }

    /**
     * Recursively builds the full body in tree order. Each node's value becomes one horizontal row
     * of text, images or videos, followed by the sections of its children, and the result is
     * stored on the node for scrolling. Depth only sets heading size and numbering; unlike
     * buildSection there is no depth limit.
     */
    @SuppressWarnings({"SameParameterValue", "unchecked"})
    public final ViewGroup buildContentLayout(TreeNode node, int depth) {
        LinearLayout section = new LinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        if (node.getValue() != null) {
            ResourceSpec[] resSpecs;
            // A ResourceSpec array is rendered side by side; a single spec is wrapped in a
            // one-element array so both cases share the loop.
            if (node.getValue().getClass().isArray()) {
                resSpecs = (ResourceSpec[])node.getValue();
            } else {
                resSpecs = new ResourceSpec[] { (ResourceSpec)node.getValue() };
            }
            LinearLayout descLayout = new LinearLayout(getContext());
            // With a weight sum of 1, each item gets 1/n of the row, e.g. 0.25 each for the
            // four-icon undo row.
            descLayout.setWeightSum(1f);
            descLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (ResourceSpec resSpec : resSpecs) {
                if (resSpec.type.equals("string")) {
                    // Integer values are resource ids looked up through the possibly switched
                    // resources; any other value is cast to String and used as the text.
                    String text = resSpec.value instanceof Integer ? resources.getString((Integer)resSpec.value) : (String)resSpec.value;
                    final TextView desc = new TextView(getContext());
                    int textSize = 14;
                    final boolean isBold;
                    // Nodes with children are headings: bold, numbered, and sized (max(0,
                    // 3-depth)*3)+16 sp, which gives 22 at depth 1, 19 at depth 2 and 16 from
                    // depth 3 on. Leaf paragraphs stay at 14 sp, normal weight.
                    if (!node.getChildren().isEmpty()) {
                       isBold = true;
                       textSize = (Math.max(0, 3-depth)*3)+16;
                       text = numberLabel(node, text, depth);
                    } else {
                       isBold = false;
                    }
                    desc.setTypeface(desc.getTypeface(), isBold ? Typeface.BOLD : Typeface.NORMAL);
                    desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    // The image getter expects img sources of the form "@type/name": splitting on
                    // '@' and '/' gives ["", type, name], so index 1 is the type and index 2 the
                    // name. Each image is bounded to 400x400 px; any failure is logged and yields
                    // null.
                    desc.setText(Html.fromHtml(text, source -> {
                        try {
                            String[] ref = source.split("[@/]");
                            int drawableId = GriddlerUtils.getResourceIdentifier(resources, ref[2], ref[1], getContext().getPackageName());
                            Drawable drawable = ResourcesCompat.getDrawable(resources, drawableId, getContext().getTheme());
                            drawable.setBounds(0, 0, 400, 400);
                            return drawable;
                        } catch(Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            return null;
                        }
                    }, null));
                    // Selectable text still uses linkHandler, so links inside body paragraphs can
                    // also scroll to other sections.
                    desc.setTextIsSelectable(true);
                    desc.setMovementMethod(linkHandler);
                    desc.setPadding(0, 10, 0, 10);
                    descLayout.addView(desc, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f/resSpecs.length));
                } else if (resSpec.type.equals("drawable") || resSpec.type.equals("video")) {
                    // Height h is help_image_height scaled by the optional "scale" param, default
                    // 1, e.g. 0.2 gives one fifth of the dimension.
                    float scale = resSpec.params.containsKey("scale") ? Float.parseFloat(resSpec.params.get("scale")) : 1;
                    int h = (int)(getResources().getDimension(R.dimen.help_image_height)*scale);
                    View mv = null;
                    if (resSpec.type.equals("drawable")) {
                        Drawable dses;
                        // A null value yields an ImageView without a drawable that still fills its
                        // weighted slot.
                        if (resSpec.value == null) {
                            dses = null;
                        } else {
                            dses = ResourcesCompat.getDrawable(resources, (int)resSpec.value, getContext().getTheme());
                        }
                        ImageView img = new ImageView(getContext());
                        img.setImageDrawable(dses);
                        img.setPadding(0, 10, 0, 10);
                        mv = img;
                    } else {
                        // Forwards player fullscreen events to the field at event time, so a
                        // listener set after layout is still used.
                        final FullscreenListener fsListener = new FullscreenListener() {
                            @Override
                            public void onExitFullscreen() {
                                fullScreenListener.onExitFullscreen();
                            }

                            @Override
                            public void onEnterFullscreen(View fullscreenView, Function0<Unit> callback) {
                                fullScreenListener.onEnterFullscreen(fullscreenView, callback);
                            }
                        };
                        if (((String)resSpec.value).startsWith("fs://")) {
                            LinearLayout videosLayout = new LinearLayout(getContext());
                            mv = videosLayout;
                            videosLayout.setOrientation(LinearLayout.VERTICAL);
                            videosLayout.addView(new ProgressBar(getContext()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            if(getGrApplication().getFirestore() != null) {
                                getGrApplication().getFirestore().collection(((String) resSpec.value).substring(6)).get().addOnCompleteListener(task -> {
                                            // Clears the progress bar before the players and the
                                            // final message are added.
                                            videosLayout.removeAllViews();
                                            // Starts true, so after a successful query the R.string.o3
                                            // notice appears even when videos were listed, unless
                                            // the loop clears it.
                                            boolean hasErrors = true;
                                            if (task.isSuccessful()) {
                                                QuerySnapshot docs = (QuerySnapshot) task.getResult();
                                                for (DocumentSnapshot url : (List<DocumentSnapshot>) docs.getDocuments()) {
                                                    // Documents are handled in result order: the "."
                                                    // entry only changes the notice, entries without
                                                    // "url" are skipped, and each of the others gets a
                                                    // player plus a description line.
                                                    if (url.getId().equals(".")) {
                                                        // an entry with id "." suppresses the notice below
                                                        hasErrors = false;
                                                    } else if (!url.contains("url")) {
                                                        // NOP
                                                    } else {
                                                        try {
                                                            YouTubePlayerView vidsUrlView = new YouTubePlayerView(getContext());
                                                            vidsUrlView.addFullscreenListener(fsListener);
                                                            // Automatic initialization is turned off so the
                                                            // player is started only by the explicit initialize
                                                            // call, which carries the loader and the player
                                                            // options.
                                                            vidsUrlView.setEnableAutomaticInitialization(false);
                                                            vidsUrlView.initialize(
                                                                    new GrHelpUrlLoader(GrHelpView.this, url),
                                                                    new IFramePlayerOptions.Builder()
                                                                            .controls(1)
                                                                            .fullscreen(1)
                                                                            .build()
                                                            );
                                                            // Each player takes the scaled height h at full
                                                            // width.
                                                            videosLayout.addView(vidsUrlView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));

                                                            TextView videoDescription = new TextView(getContext());
                                                            // A "dscrp" field is first read as a "@type/name"
                                                            // reference and shown as that resource's text; if
                                                            // splitting or the lookup throws, the raw field text
                                                            // is shown. If that fails too, only this document's
                                                            // description line is skipped; its player stays.
                                                            if (url.contains("dscrp")) {
                                                                try {
                                                                    String[] ref = url.getString("dscrp").split("[@/]");
                                                                    videoDescription.setText(GriddlerUtils.getResourceIdentifier(resources, ref[2], ref[1], getContext().getPackageName()));
                                                                } catch (Exception e) {
                                                                    try {
                                                                        videoDescription.setText(url.getString("dscrp"));
                                                                    } catch (Exception e2) {
                                                                        Log.e(TAG, e2.getLocalizedMessage(), e2);
                                                                        continue;
                                                                    }
                                                                }
                                                            }
                                                            videoDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                                                            videoDescription.setGravity(Gravity.CENTER);
                                                            videosLayout.addView(videoDescription, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                        } catch (Exception e) {
                                                            Log.e(TAG, e.getLocalizedMessage(), e);
                                                        }
                                                    }
                                                }
                                            }
                                            TextView videoMsg = new TextView(getContext());
                                            videoMsg.setTypeface(videoMsg.getTypeface(), Typeface.BOLD);
                                            videoMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                            videoMsg.setGravity(Gravity.CENTER);
                                            // After a failed query, the exception's message is
                                            // shown instead of the notice.
                                            videoMsg.setText(task.isSuccessful() ? (hasErrors ? resources.getString(R.string.o3) : "") : task.getException().getLocalizedMessage());
                                            videoMsg.setPadding(0, 10, 0, 0);
                                            videosLayout.addView(videoMsg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        }
                                );
                            }
                        } else {
                            // Any other video value is handed to loadVideo once the player is
                            // ready, starting at 0 s. If creating the player throws, mv stays null
                            // and nothing is added for this spec.
                            try {
                                YouTubePlayerView vidView = new YouTubePlayerView(getContext());
                                vidView.addFullscreenListener(fsListener);
                                vidView.setEnableAutomaticInitialization(false);
                                vidView.initialize(
                                        new AbstractYouTubePlayerListener() {
                                            @Override
                                            public void onReady(final YouTubePlayer youTubePlayer) {
                                                youTubePlayer.loadVideo((String) resSpec.value, 0);
                                            }
                                        },
                                        new IFramePlayerOptions.Builder()
                                                .controls(1)
                                                .fullscreen(1)
                                                .build()
                                );
                                mv = vidView;
                            } catch (Exception e) {
                                Log.e(TAG, e.getLocalizedMessage(), e);
                            }
                        }
                    }
                    if (mv != null) {
                        // With a "dscrp" param, the media and its caption share a vertical
                        // container at 9:1, and a tap toggles the container's height between h and
                        // 2h.
                        if (resSpec.params.containsKey("dscrp")) {
                            LinearLayout containerLayout = new LinearLayout(getContext());
                            containerLayout.setOrientation(LinearLayout.VERTICAL);
                            containerLayout.setGravity(Gravity.CENTER);
                            containerLayout.setWeightSum(1f);
                            containerLayout.addView(mv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.9f));

                            TextView imgDesc = new TextView(getContext());
                            // The caption is the resource named by a "@type/name" reference,
                            // resolved the same way as the image sources above.
                            String[] ref = resSpec.params.get("dscrp").split("[@/]");
                            imgDesc.setText(GriddlerUtils.getResourceIdentifier(resources, ref[2], ref[1], getContext().getPackageName()));
                            imgDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                            imgDesc.setGravity(Gravity.CENTER);
                            containerLayout.addView(imgDesc, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.1f));
                            mv.setOnClickListener(e -> {
                                // Reads the container's current height at tap time: h becomes 2h,
                                // and any other value returns to h.
                                containerLayout.getLayoutParams().height = containerLayout.getLayoutParams().height == h ? h*2 : h;
                                containerLayout.requestLayout();
                            });
                            mv.setPadding(10, 10, 10, 10);

                            descLayout.addView(containerLayout,  new LinearLayout.LayoutParams(0, h, 1f/resSpecs.length));
                        } else {
                            mv.setOnClickListener(e -> {
                                // Toggles the tapped view's own height. The video list starts as
                                // WRAP_CONTENT, which differs from h, so its first tap pins it to
                                // h and later taps alternate between 2h and h.
                                e.getLayoutParams().height = e.getLayoutParams().height == h ? h*2 : h;
                                e.requestLayout();
                            });
                            // The video list spans the full width with wrapped height; single
                            // images and players get a weighted slot of height h.
                            descLayout.addView(mv, mv instanceof LinearLayout ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, h, 1f/resSpecs.length));
                        }
                    }
                }
            }
            section.addView(descLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Children follow in order at depth+1, each in its own section, and all of them are built
        // whatever the depth.
        for (TreeNode child : (List<TreeNode>) node.getChildren()) {
            section.addView(buildContentLayout(child, depth + 1), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Recorded on the shared tree so that scrollToReference can later reach this section
        // through the node.
        node.setView(section);
        return section;
    }

    /**
     * Adds childView's left and top to offset, then repeats with its parent, stopping once the
     * parent reached is parentView; the result is childView's position inside parentView's
     * content. E.g. a view at top 30 inside a section at top 200 inside this view at top 0 gives y
     * = 230.
     */
    public final void accumulateOffset(ViewGroup parentView, ViewParent childParent, View childView, Point offset) {
        offset.x += childView.getLeft();
        offset.y += childView.getTop();
        if (childParent instanceof ViewGroup && !childParent.equals(parentView)) {
            final ViewGroup child = (ViewGroup)childParent;
            accumulateOffset(parentView, child.getParent(), child, offset);
        }
    }

    /**
     * Assumes the application context is a GrApplication; otherwise the cast throws.
     */
    private GrApplication getGrApplication() {
        return (GrApplication) getContext().getApplicationContext();
    }

    /**
     * Numbers a heading by its position among the siblings that have children; leaf siblings
     * before it are not counted. Depth 1 gives "2. label", depth 2 a Roman numeral from
     * GriddlerUtils, depth 3 a lowercase letter, and any other depth a dash. node must have a
     * parent, and the shown callers pass only non-root nodes.
     */
    @SuppressWarnings({"SameParameterValue", "unchecked"})
    public final String numberLabel(TreeNode node, String label, int depth) {
        int articleNr = 0;
        // Counting stops at node itself by identity, so an equal-looking duplicate elsewhere does
        // not change the count.
        for (TreeNode sibling : (List<TreeNode>) node.getParent().getChildren()) {
            if (sibling == node) {
                break;
            } else if(!sibling.getChildren().isEmpty()) {
                articleNr++;
            }
        }
        if (depth == 1) {
            return String.format(Locale.getDefault(), "%d. %s", articleNr+1, label);
        } else if (depth == 2) {
            return String.format("%s) %s", GriddlerUtils.toRomanNumeral(articleNr+1), label);
        } else if (depth == 3) {
            // 96 + articleNr + 1 is a character code: the first heading gives 97, 'a', and the
            // third gives 99, 'c'.
            return String.format(Locale.getDefault(), "%c) %s", 96+articleNr +1, label);
        } else {
            return String.format("- %s", label);
        }
    }

    /**
     * Scrolls the parent ScrollView vertically to v's top offset within the content; a null view
     * scrolls to 0.
     */
    public final void scrollToView(View v) {
        ScrollView scrollView = (ScrollView)getParent();
        final Point offset = new Point();
        if(v != null) {
            accumulateOffset(scrollView, v.getParent(), v, offset);
        }
        scrollView.smoothScrollTo(0, offset.y);
    }

    public final void scrollToReference(String ref) {
        String parts[] = ref.split("[@/]");
        int resourceId = GriddlerUtils.getResourceIdentifier(resources, parts[2], parts[1], getContext().getPackageName());
        TreeNode node = HELP_TREE.find(new ResourceSpec(parts[1], resourceId));
        if (node != null) {
            scrollToView((View)node.getView());
        }
    }

    public void setFullScreenListener(FullscreenListener fullScreenListener) { this.fullScreenListener = fullScreenListener; }

    /**
     * Both shorter constructors end in the four-argument one, passing zero for the missing style
     * values.
     */
    public GrHelpView(Context context, AttributeSet attrSet, int styleAttr) { this(context, attrSet, styleAttr, 0); }

    public GrHelpView(Context context, AttributeSet attrSet) { this(context, attrSet, 0); }

    /**
     * Sets linkHandler and resources before building, because both builders read them. The
     * children are the contents, an empty TextView as a spacer, and the body, in the same order
     * the language link rebuilds them.
     */
    public GrHelpView(Context context, AttributeSet attrSet, int styleAttr, int styleRes) {
        super(context, attrSet, styleAttr, styleRes);

        // Every non-URL link is treated as a help reference and reported as consumed.
        linkHandler = new LinkTouchHandler(e -> {
            scrollToReference(e);
            return true;
        });
        resources = context.getResources();

        setOrientation(LinearLayout.VERTICAL);
        setPadding(20, 0, 20, 10);
        addView(buildSection(HELP_TREE, 0, 4), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(new TextView(context), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(buildContentLayout(HELP_TREE, 0), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
