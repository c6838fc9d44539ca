/*
 * A bottom sheet of seven share and copy options; tapping any option passes that view's id to the
 * host and closes the sheet. onAttach takes the host context as the listener, so it must run
 * before any click. setupDialog inflates the sheet, routes every option's clicks to onClick and,
 * on a tablet not in compact layout, opens the sheet fully expanded.
 */
package com.dorvinex.analysis.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.resources2.BoolRes;
import app.resources2.IdRes;
import app.resources2.LayoutRes;
import app.util.CommonUtils;

public class ShareDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    interface OnShareListener {
        void onShareOption(int id);
    }

    private OnShareListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnShareListener, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        listener = (OnShareListener) context;
    }

    @Override
    public void onClick(View v) {
        // The value passed is the tapped view's resource id, so the host tells options apart by
        // comparing it with the IdRes ids used below.
        listener.onShareOption(v.getId());
        // The sheet closes after every option, so the host's handler runs while the dialog is
        // still showing.
        dismiss();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        View view = View.inflate(getContext(), LayoutRes.layout_share_bottomsheet, null);
        dialog.setContentView(view);
        TextView shareGameTV = view.findViewById(IdRes.tvShareGame);
        TextView saveGameTV = view.findViewById(IdRes.tvShareGamePgnFile);
        TextView sharePositionFenTV = view.findViewById(IdRes.tvSharePositionFen);
        TextView sharePositionImageTV = view.findViewById(IdRes.tvSharePositionImage);
        TextView copyGamePgnTV = view.findViewById(IdRes.tvCopyGamePgn);
        TextView copyGameFenTV = view.findViewById(IdRes.tvCopyGameFen);
        TextView shareGameLinkTV = view.findViewById(IdRes.tvShareGameLink);
        shareGameTV.setOnClickListener(this);
        saveGameTV.setOnClickListener(this);
        sharePositionFenTV.setOnClickListener(this);
        sharePositionImageTV.setOnClickListener(this);
        copyGamePgnTV.setOnClickListener(this);
        copyGameFenTV.setOnClickListener(this);
        shareGameLinkTV.setOnClickListener(this);


        boolean isCompact = CommonUtils.isCompactLayout(getContext());
        boolean isTablet = getResources().getBoolean(BoolRes.isTablet);
        // Only a tablet in non-compact layout is forced open; every other device keeps the sheet's
        // default state.
        if (!isCompact && isTablet) {

            // design_bottom_sheet is the Material container that wraps the content, and its
            // behavior controls the expanded or collapsed state.
            FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
