/*
 * Builds a one-row header entirely in code and switches the row between a title mode and a
 * selection mode, with the screen hiding and showing the pieces. Screens add their selection-mode
 * buttons with addButton. Those marked showOnlyWhenSelected are tracked in countButtons and shown
 * or hidden from selectedCount. selectedCount is written by setSelectedCount or, in
 * refreshActions, read back from countText, so countText must hold a plain integer whenever
 * refreshActions runs.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;

import java.util.ArrayList;

/**
 * Header of the local track and playlist lists; it builds its children in code. Outside selection
 * mode it shows titleText and the addButton group (selectButton and actionButton). In selection
 * mode the list shows countText and the container of buttons the screen added with addButton.
 * selectButton and actionButton stay hidden until a screen gives them a click listener.
 */
public class DynamicAddButtonHeader extends LinearLayout {

    public TextView titleText;
    public TextView countText;
    // the group shown outside selection mode: selectButton and actionButton
    public View addButton;
    public ImageView selectButton;
    public TextView actionButton;

    private LinearLayout buttonContainer;
    // added buttons shown only while at least one row is selected
    private ArrayList<View> countButtons = new ArrayList<>();
    /**
     * Starts at 0, so tracked buttons added before any count is known start hidden.
     */
    private int selectedCount;

    public DynamicAddButtonHeader(Context context) {
        super(context);
        buildViews();
    }

    public DynamicAddButtonHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildViews();
    }

    public DynamicAddButtonHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildViews();
    }

    /**
     * Runs once from every constructor. Children are added in this order, which is also their
     * left-to-right order: titleText, countText, buttonContainer, then the addButton group.
     */
    private void buildViews() {
        Context context = getContext();
        int padding = dp(8);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleText = new TextView(context);
        titleText.setPadding(padding, padding, padding, padding);
        // A width of 0 with weight 1 lets titleText take the space the wrap-content groups leave.
        // countText has the same weight, so when both are visible they split that space evenly.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        countText = new TextView(context);
        countText.setPadding(padding, padding, padding, padding);
        // Starts at "0" so refreshActions can parse it even before a list has written a count.
        countText.setText("0");
        countText.setVisibility(GONE);
        addView(countText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(HORIZONTAL);
        buttonContainer.setGravity(Gravity.CENTER_VERTICAL);
        buttonContainer.setVisibility(GONE);
        addView(buttonContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout group = new LinearLayout(context);
        group.setOrientation(HORIZONTAL);
        group.setGravity(Gravity.CENTER_VERTICAL);
        addButton = group;
        addView(group, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Overriding setOnClickListener ties visibility to the listener: setting one shows the
        // button, and passing null hides it again.
        actionButton = new TextView(context) {
            @Override
            public void setOnClickListener(OnClickListener l) {
                super.setOnClickListener(l);
                setVisibility(l != null ? VISIBLE : GONE);
            }
        };
        actionButton.setPadding(padding, padding, padding, padding);
        actionButton.setVisibility(GONE);
        group.addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        selectButton = new ImageView(context) {
            @Override
            public void setOnClickListener(OnClickListener l) {
                super.setOnClickListener(l);
                setVisibility(l != null ? VISIBLE : GONE);
            }
        };
        selectButton.setPadding(padding, padding, padding, padding);
        selectButton.setImageResource(R.mipmap.mix_ic_category_unselected);
        selectButton.setVisibility(GONE);
        group.addView(selectButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Converts dp to pixels by the display density, truncating the result; for example, 8 dp at
     * density 2.75 is 22 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Adds a button that stays visible whenever the container is, regardless of the count.
     */
    public void addButton(int stringResId, View.OnClickListener listener) {
        addButton(stringResId, listener, false);
    }

    /**
     * Adds a text button to the selection-mode container. With showOnlyWhenSelected, the button
     * is shown only while the selected count is above 0 (see refreshActions).
     */
    public void addButton(int stringResId, View.OnClickListener listener, boolean showOnlyWhenSelected) {
        int padding = dp(8);
        TextView button = new TextView(getContext());
        button.setText(stringResId);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);
        // A tracked button takes its visibility from the current count at once, so one added while
        // 3 rows are selected appears immediately. Untracked buttons keep the default visibility.
        if (showOnlyWhenSelected) {
            countButtons.add(button);
            button.setVisibility(selectedCount > 0 ? VISIBLE : GONE);
        }
        buttonContainer.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setContainerVisible(int visibility) {
        buttonContainer.setVisibility(visibility);
    }

    public void setSelectedCount(int count) {
        // Only stores the count. Tracked buttons change visibility at the next refreshActions or
        // addButton, and refreshActions overwrites this value from countText.
        selectedCount = count;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * The lists set countText to the number of selected rows before calling this (select all,
     * entering selection, toggling a row), so the stored count is taken from it. The buttons added
     * with showOnlyWhenSelected are then shown when it is above 0.
     */
    public void refreshActions() {
        selectedCount = Integer.parseInt(countText.getText().toString());
        // Updates every tracked button the same way: a count of 0 hides them all and a count of 2
        // shows them all. Untracked buttons are left alone.
        for (View button : countButtons) {
            button.setVisibility(selectedCount > 0 ? VISIBLE : GONE);
        }
    }
}
