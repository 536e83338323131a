/*
 * Collects a title, a secondary message line, an optional custom view, message items, an icon and
 * rows of buttons through chained setters and add methods, then builds them into a Material
 * BottomSheetDialog. show() creates a fresh dialog and passes it to build(), which lays the parts
 * out top to bottom in nested LinearLayouts and applies the dialog flags and listeners. show()
 * keeps the result in the dialog field so that dismiss() can close it later. Messages and buttons
 * appear in the order they were added, and a button click runs its listener before its
 * DismissCheck decides whether the sheet closes.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;



public class BottomSheetBuilder {
    public static final String logTag = "e";

    public final Context context;
    /**
     * Raw lists that build() casts to MessageItem and ButtonItem, so only those types may be
     * added; insertion order is display order.
     */
    public final List messages = new ArrayList();
    public final List buttons = new ArrayList();
    public CharSequence title;
    /**
     * Shown under the title at 13sp, and only when non-null and non-empty.
     */
    public CharSequence message;
    public View customView;
    public boolean cancelable = true;
    public boolean canceledOnTouchOutside = true;
    /**
     * Has no setter here; when true, build() opens the sheet fully expanded instead of at its peek
     * height.
     */
    public boolean expandOnShow = true;
    /**
     * Zero means no icon is added.
     */
    public int iconResId;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener dismissListener;
    /**
     * When true, everything above the button rows sits in a NestedScrollView, so long content
     * scrolls while the buttons stay outside it.
     */
    public boolean scrollable = true;
    /**
     * Set only by show(); it stays null until show() has succeeded at least once.
     */
    public BottomSheetDialog dialog;

    public BottomSheetBuilder(Context context) {
        this.context = context;
    }

    /**
     * An inner, non-static class because two constructors resolve string resources through the
     * outer builder's context. Either text or spannedText is filled, and build() prefers text
     * whenever it is non-null.
     */
    public class MessageItem {
        public String text;
        public Spanned spannedText;
        /**
         * The default is 16sp; the add methods that take an expandable flag pass 12 instead, even
         * when that flag is false.
         */
        public int textSize = 16;
        public boolean expandable = false;
        public Object[] formatArgs;
        public LinkMovementMethod movementMethod;

        public MessageItem(int textResId, Object[] formatArgs) {
            this.text = context.getString(textResId);
            this.formatArgs = formatArgs;
        }

        public MessageItem(String text) {
            this.text = text;
        }

        public MessageItem(Spanned spannedText, LinkMovementMethod movementMethod) {
            this.spannedText = spannedText;
            this.movementMethod = movementMethod;
        }

        public MessageItem(int textResId, int textSize, boolean expandable, Object[] formatArgs) {
            this.text = context.getString(textResId);
            this.textSize = textSize;
            this.expandable = expandable;
            this.formatArgs = formatArgs;
        }

        public MessageItem(String text, int textSize, boolean expandable) {
            this.text = text;
            this.textSize = textSize;
            this.expandable = expandable;
        }
    }

    /**
     * Describes one action button, or a row break when textResId is negative; build() turns each
     * item into a MaterialButton.
     */
    public static class ButtonItem {
        public final int id;
        /**
         * Zero makes build() show the text field instead; a negative value is treated as a row
         * break rather than a button.
         */
        public final int textResId;
        public final String text;
        public final int drawableLeft;
        public final int drawableTop;
        public final int drawableRight;
        public final int drawableBottom;
        public final boolean enabled;
        /**
         * Values of zero or below leave the button unscaled.
         */
        public final float scale;
        public final View.OnClickListener clickListener;
        /**
         * A null check means the button never closes the sheet by itself.
         */
        public final DismissCheck dismissCheck;

        public ButtonItem(int id, int textResId, String text, int drawableLeft, int drawableTop, int drawableRight, int drawableBottom, boolean enabled, float scale, View.OnClickListener clickListener, DismissCheck dismissCheck) {
            this.id = id;
            this.textResId = textResId;
            this.text = text;
            this.drawableLeft = drawableLeft;
            this.drawableTop = drawableTop;
            this.drawableRight = drawableRight;
            this.drawableBottom = drawableBottom;
            this.enabled = enabled;
            this.scale = scale;
            this.clickListener = clickListener;
            this.dismissCheck = dismissCheck;
        }

        public ButtonItem(int id, int textResId, boolean enabled, View.OnClickListener clickListener, DismissCheck dismissCheck)
        {
            // Passes no literal text, no drawables (0 means none for
            // setCompoundDrawablesWithIntrinsicBounds) and a scale of 0f, so the button is not
            // scaled.
            this(id, textResId, null, 0, 0, 0, 0, enabled, 0f, clickListener, dismissCheck);
        }

        public ButtonItem(int id, int textResId, View.OnClickListener clickListener, DismissCheck dismissCheck)
        {
            this(id, textResId, null, 0, 0, 0, 0, true, 0f,clickListener, dismissCheck);
        }
    }

    /**
     * Fills the given dialog and returns it without showing it and without storing it in the
     * dialog field. Button clicks dismiss this parameter rather than the field.
     */
    public BottomSheetDialog build(final BottomSheetDialog dialog) {
        Resources r = context.getResources();
        int spacing = r.getDimensionPixelSize(R.dimen.bottom_sheet_spacing);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is zero, so the content runs straight into the button rows.
        content.setPadding(spacing, spacing, spacing, 0);

        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.VERTICAL);
        titleBar.setPadding(0, spacing, 0, spacing);

        TextView titleTextView = new TextView(context);
        titleTextView.setId(R.id.bottom_sheet_title);
        // The title view is added even when title is null, so the title bar is always present;
        // LinkMovementMethod makes links in a Spanned title clickable.
        titleTextView.setText(title);
        titleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        titleTextView.setGravity(Gravity.START);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        titleBar.addView(titleTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (message != null && message.length() > 0) {
            TextView messageTextView = new TextView(context);
            messageTextView.setId(R.id.bottom_sheet_message);
            messageTextView.setText(message);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setGravity(Gravity.START);
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

            titleBar.addView(messageTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        content.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (customView != null) {
            // Zero height with weight 1 lets the custom view take the leftover vertical space in
            // content.
            content.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        }

        for (MessageItem item : (List<MessageItem>) messages) {
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
            // Only the Spanned constructor leaves text null.
            if (item.text == null) {
                textView.setText(item.spannedText);
            } else {
                if (item.formatArgs == null) {
                    textView.setText(item.text);
                } else {
                    // For example, a resource "%d cells" with args {12} shows "12 cells"; args
                    // from addFormattedMessage are never null, only possibly empty.
                    textView.setText(String.format(item.text, item.formatArgs));
                }
            }

            // Text over 20 characters is cut to its first 20 plus "...", e.g. 35 characters show
            // as 23. A tap toggles between the shortened and the full text. Text of 20 characters or
            // fewer is never shortened.
            if (item.expandable) {
                final String collapsedText;
                final String expandedText = textView.getText().toString();
                if (textView.getText().length() > 20) {
                    collapsedText = textView.getText().toString().substring(0, 20) + "...";
                } else {
                    collapsedText = textView.getText().toString();
                }
                textView.setText(collapsedText);
                // The click compares the current text with the collapsed string, so each tap swaps
                // between the two. When both are equal (20 characters or fewer), the tap changes
                // nothing visible.
                textView.setOnClickListener(view -> textView.setText(textView.getText().toString().equals(collapsedText) ? expandedText : collapsedText));

                // These are raw pixels, not dp.
                textView.setPadding(0, 10, 0, 10);
            }

            // Only Spanned messages carry a movement method; without one, links in the spans would
            // not respond to taps.
            if (item.movementMethod != null) {
                textView.setMovementMethod(item.movementMethod);
            }

            content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The icon goes below all messages and above the buttons, centred and sized by the
        // bottom_sheet_icon_size dimension.
        if (iconResId != 0) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(iconResId);
            iconView.setPadding(0, spacing, 0, spacing);

            int size = context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_icon_size);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.gravity = Gravity.CENTER;

            content.addView(iconView, lp);
        }

        LinearLayout actionsBar = new LinearLayout(context);
        actionsBar.setId(R.id.bottom_sheet_buttons);
        actionsBar.setOrientation(LinearLayout.VERTICAL);

        LinearLayout barRowLayout = new LinearLayout(context);
        barRowLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Buttons fill a horizontal row until a break item arrives; the row is then flushed into
        // actionsBar. Because empty rows are skipped, a leading or repeated break never adds a
        // blank row.
        for (final ButtonItem item : (List<ButtonItem>) buttons) {
            // A negative text resource marks a row break
            if (item.textResId < 0) {
                if (barRowLayout.getChildCount() > 0) {
                    // Each button has width 0 and weight 1, so a weightSum equal to the count
                    // splits the row evenly; three buttons each get a third.
                    barRowLayout.setWeightSum(barRowLayout.getChildCount());
                    actionsBar.addView(barRowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    barRowLayout = new LinearLayout(context);
                    barRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                }
                continue;
            }
            // Uses the platform button-bar style, which gives the buttons a borderless, text-only
            // look.
            MaterialButton materialButton = new MaterialButton(context, null, android.R.attr.buttonBarButtonStyle);
            materialButton.setId(item.id);
            materialButton.setCompoundDrawablesWithIntrinsicBounds(item.drawableLeft, item.drawableTop, item.drawableRight, item.drawableBottom);
            // textResId 0 selects the literal text; the add methods that take a String always pass
            // 0.
            if (item.textResId == 0) {
                materialButton.setText(item.text);
            } else {
                materialButton.setText(item.textResId);
            }
            materialButton.setEnabled(item.enabled);
            if (item.scale > 0f) {
                materialButton.setScaleX(item.scale);
                materialButton.setScaleY(item.scale);
            }
            // The listener runs first, so it can change state that the DismissCheck then reads.
            // The check receives the dialog passed to build().
            materialButton.setOnClickListener(view -> {
                if (item.clickListener != null)
                    item.clickListener.onClick(view);

                if (item.dismissCheck != null && item.dismissCheck.shouldDismiss(dialog)) {
                    dialog.dismiss();
                }
            });
            barRowLayout.addView(materialButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Flushes the last row, which has no break item after it.
        if (barRowLayout.getChildCount() > 0) {
            barRowLayout.setWeightSum(barRowLayout.getChildCount());
            actionsBar.addView(barRowLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout innerFrame = new LinearLayout(context);
        innerFrame.setOrientation(LinearLayout.VERTICAL);
        innerFrame.setPadding(0, 0, 0, 0);

        if (scrollable) {
            NestedScrollView contentScroller = new NestedScrollView(context);
            contentScroller.addView(content);

            // Zero height with weight 0.9 sizes the content from the space left after the
            // wrap-content actionsBar below it.
            innerFrame.addView(contentScroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.9f));
        } else {
            innerFrame.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.9f));
        }
        innerFrame.addView(actionsBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        innerFrame.setId(R.id.bottom_sheet_content);

        dialog.setContentView(innerFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        dialog.setCancelable(cancelable);
        // setContentView has already run, and it places the content inside the sheet's
        // design_bottom_sheet container; this lookup finds that container to reach its behavior.
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet));
        if (expandOnShow) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // This runs after setCancelable, and the platform Dialog turns cancelable back on when
        // passed true here. A sheet that must not be cancelled therefore also needs
        // setCanceledOnTouchOutside(false).
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);

        return dialog;
    }

    /**
     * Does nothing before show() has produced a dialog.
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    public BottomSheetBuilder setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
        return this;
    }

    public BottomSheetBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
    {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public BottomSheetBuilder setIconResId(int iconResId) {
        this.iconResId = iconResId;
        return this;
    }

    public BottomSheetBuilder setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        return this;
    }

    public BottomSheetBuilder setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * The resource is resolved at once, so later configuration changes do not affect the stored
     * title.
     */
    public BottomSheetBuilder setTitle(int titleResId) {
        this.title = context.getString(titleResId);
        return this;
    }

    public BottomSheetBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public BottomSheetBuilder setCustomView(View customView) {
        this.customView = customView;

        return this;
    }

    /**
     * The field is cleared first, so if building throws, the exception is logged and null is
     * returned instead of an older dialog. If only dialog.show() throws, the built dialog is still
     * returned.
     */
    public BottomSheetDialog show() {
        dialog = null;

        try {
            this.dialog = build(new BottomSheetDialog(context));
            dialog.show();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }

        return dialog;
    }

    /**
     * Decides after each click of a button whether the sheet is dismissed.
     */
    public interface DismissCheck {
        boolean shouldDismiss(DialogInterface dialog);
    }

    public BottomSheetBuilder addButton(int textResId) {
        // No listener, and the button always dismisses the sheet. Passing a negative textResId
        // here adds a row break instead of a button.
        this.buttons.add(new ButtonItem(View.generateViewId(), textResId, null, dialog -> true));
        return this;
    }

    /**
     * The caller supplies the view id, for example so the button can be found later with
     * findViewById.
     */
    public BottomSheetBuilder addButton(int id, int textResId, View.OnClickListener onClickListener, DismissCheck dismissCheck) {
        this.buttons.add(new ButtonItem(id, textResId, onClickListener, dismissCheck));
        return this;
    }

    public BottomSheetBuilder addButton(int textResId, View.OnClickListener onClickListener) {
        this.buttons.add(new ButtonItem(View.generateViewId(), textResId, onClickListener, dialog -> true));
        return this;
    }

    public BottomSheetBuilder addButton(int textResId, View.OnClickListener onClickListener, DismissCheck dismissCheck) {
        this.buttons.add(new ButtonItem(View.generateViewId(), textResId, onClickListener, dismissCheck));
        return this;
    }

    /**
     * Icon buttons always dismiss after their listener runs.
     */
    public BottomSheetBuilder addIconButton(int textResId, boolean enabled, int drawableLeft, int drawableTop, int drawableRight, int drawableBottom, float scale, View.OnClickListener onClickListener) {
        this.buttons.add(new ButtonItem(View.generateViewId(), textResId, null, drawableLeft, drawableTop, drawableRight, drawableBottom, enabled, scale, onClickListener, dialog -> true));
        return this;
    }

    public BottomSheetBuilder addIconButton(int textResId, boolean enabled, int drawableLeft, int drawableTop, int drawableRight, int drawableBottom, View.OnClickListener onClickListener) {
        this.buttons.add(new ButtonItem(View.generateViewId(), textResId, null, drawableLeft, drawableTop, drawableRight, drawableBottom, enabled, 0f, onClickListener, dialog -> true));
        return this;
    }

    public BottomSheetBuilder addButton(int textResId, boolean enabled, View.OnClickListener onClickListener, DismissCheck dismissCheck) {
        this.buttons.add(new ButtonItem(View.generateViewId(), textResId, enabled, onClickListener, dismissCheck));
        return this;
    }

    /**
     * A textResId of 0 makes build() use the string.
     */
    public BottomSheetBuilder addTextButton(String text, View.OnClickListener onClickListener) {
        this.buttons.add(new ButtonItem(View.generateViewId(), 0, text, 0, 0, 0, 0, true, 0f, onClickListener, dialog -> true));
        return this;
    }

    public BottomSheetBuilder addTextButton(String text, boolean enabled, int drawableLeft, int drawableTop, int drawableRight, int drawableBottom, float scale, View.OnClickListener onClickListener) {
        this.buttons.add(new ButtonItem(View.generateViewId(), 0, text, drawableLeft, drawableTop, drawableRight, drawableBottom, enabled, scale, onClickListener, dialog -> true));
        return this;
    }

    public BottomSheetBuilder addTextButton(String text, boolean enabled, int drawableLeft, int drawableTop, int drawableRight, int drawableBottom, View.OnClickListener onClickListener) {
        this.buttons.add(new ButtonItem(View.generateViewId(), 0, text, drawableLeft, drawableTop, drawableRight, drawableBottom, enabled, 0f, onClickListener, dialog -> true));
        return this;
    }

    public BottomSheetBuilder addTextButton(String text, boolean enabled, View.OnClickListener onClickListener, DismissCheck dismissCheck) {
        this.buttons.add(new ButtonItem(View.generateViewId(), 0, text, 0, 0, 0, 0, enabled, 0f, onClickListener, dismissCheck));
        return this;
    }

    public BottomSheetBuilder addMessage(int textResId) {
        this.messages.add(new MessageItem(textResId, null));
        return this;
    }

    /**
     * Varargs always yields an array, so a call with no arguments still goes through
     * String.format.
     */
    public BottomSheetBuilder addFormattedMessage(int textResId, Object... args) {
        this.messages.add(new MessageItem(textResId, args));
        return this;
    }

    public BottomSheetBuilder addMessage(Spanned spannedText, LinkMovementMethod movementMethod) {
        this.messages.add(new MessageItem(spannedText, movementMethod));
        return this;
    }

    public BottomSheetBuilder addMessage(String text) {
        this.messages.add(new MessageItem(text));
        return this;
    }

    /**
     * Uses 12sp whether or not expandable is true.
     */
    public BottomSheetBuilder addExpandableMessage(String text, boolean expandable) {
        this.messages.add(new MessageItem(text,12, expandable));
        return this;
    }

    public BottomSheetBuilder addFormattedMessage(int textResId, boolean expandable, Object... args) {
        this.messages.add(new MessageItem(textResId,12, expandable,args));
        return this;
    }
}
