/*
 * Shows a bottom sheet listing music categories and reports the tapped one to a registered
 * listener. setupDialog inflates the sheet layout, tags each row with its CategoryItem through
 * bindCategoryViews, and hooks a callback that dismisses the dialog once the sheet is swiped
 * hidden. onClick reads the tag back from the tapped row, dismisses the sheet, then hands the item
 * to the listener. setListener must be called before a tap, or the tap is ignored and the sheet
 * stays open.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.models.CategoryItem;

public class CategoryPickerDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Row views are kept as fields so onClick can read back the CategoryItem each one was tagged
     * with.
     */
    private View nonstopView;
    private View nonstopVietMixView;
    private View electroView;
    private View producerView;
    private View danceView;
    private View dubstepView;
    private View allView;
    private View chinaMixView;
    private OnCategorySelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        final View contentView = View.inflate(getContext(), R.layout.include_bottom_sheet_category, null);
        bindCategoryViews(contentView);

        dialog.setContentView(contentView);

        // The content's parent is the sheet container that the design library wraps around it in
        // setContentView, so this lookup must come after that call; that container's layout params
        // carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);
        }
    }

    /**
     * Dragging the sheet fully down only hides the sheet view, so dismissing here also closes the
     * dialog window, which would otherwise stay up with nothing visible.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }
    };

    /**
     * Each row's tag holds a CategoryItem built from its label resource and an integer, and
     * onClick reads that same object back. When a category is added, its row, its tag and its case
     * in onClick must all be added together. Every id must exist in include_bottom_sheet_category,
     * or findViewById returns null and setTag throws.
     */
    private void bindCategoryViews(View contentView) {
        allView = contentView.findViewById(R.id.rlAll);
        allView.setTag(new CategoryItem(getContext(), R.string.lbl_drop_down_newest, -1));
        allView.setOnClickListener(this);

        chinaMixView = contentView.findViewById(R.id.rlChinaMix);
        chinaMixView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_china_mix, 4));
        chinaMixView.setOnClickListener(this);

        danceView = contentView.findViewById(R.id.rlDance);
        danceView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_dace_trance, 5));
        danceView.setOnClickListener(this);

        dubstepView = contentView.findViewById(R.id.rlDubstep);
        dubstepView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_dubstep, 7));
        dubstepView.setOnClickListener(this);

        electroView = contentView.findViewById(R.id.rlElectro);
        electroView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_house, 3));
        electroView.setOnClickListener(this);

        nonstopView = contentView.findViewById(R.id.rlNonstop);
        nonstopView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_nonstop, 1));
        nonstopView.setOnClickListener(this);

        nonstopVietMixView = contentView.findViewById(R.id.rlNonstopVietMix);
        nonstopVietMixView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_nonstop_viet_mix, 2));
        nonstopVietMixView.setOnClickListener(this);

        producerView = contentView.findViewById(R.id.rlProducer);
        producerView.setTag(new CategoryItem(getContext(), R.string.lbl_cate_producer, 6));
        producerView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With no listener, a tap does nothing at all: the sheet stays open and no item is read.
        if (listener == null) {
            return;
        }
        final CategoryItem categoryItem;
        // Every case follows the same order, dismissing first and then notifying, so the listener
        // runs while the sheet is already closing.
        switch (v.getId()) {
            case R.id.rlAll:
                dismiss();
                categoryItem = (CategoryItem) allView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlNonstop:
                dismiss();
                categoryItem = (CategoryItem) nonstopView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlNonstopVietMix:
                dismiss();
                categoryItem = (CategoryItem) nonstopVietMixView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlElectro:
                dismiss();
                categoryItem = (CategoryItem) electroView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlProducer:
                dismiss();
                categoryItem = (CategoryItem) producerView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlDance:
                dismiss();
                categoryItem = (CategoryItem) danceView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlDubstep:
                dismiss();
                categoryItem = (CategoryItem) dubstepView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
            case R.id.rlChinaMix:
                dismiss();
                categoryItem = (CategoryItem) chinaMixView.getTag();
                listener.onCategorySelected(categoryItem);
                break;
        }
    }

    /**
     * Holds a single listener, and a later call replaces it; passing null turns every tap into a
     * no-op.
     */
    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener receives the same CategoryItem instance that was stored in the tapped row's
     * tag.
     */
    public interface OnCategorySelectedListener {
        /**
         * Handle the event when user select a category on bottom sheet
         *
         * @param categoryItem Item that user select
         */
        void onCategorySelected(CategoryItem categoryItem);
    }
}
