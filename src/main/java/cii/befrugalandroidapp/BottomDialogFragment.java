/*
 * Shows a bottom sheet tooltip with a title and a body text given to the two-argument constructor.
 * onCreate applies a no-title style using the app's bottom sheet theme. onCreateView fills both
 * text views and, if the dialog exists, adds a show listener and a close handler. The show
 * listener makes the window and its coordinator transparent, rounds the sheet's top, and sets the
 * peek height to the sheet's full height so the whole sheet is visible at once. Releasing a touch
 * on the close button dismisses the dialog.
 */
package cii.befrugalandroidapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/*
* We're using a Variant of the BottomSheetDialog to display tooltips and info
* */
public class BottomDialogFragment extends BottomSheetDialogFragment {

    /**
     * Set only by the two-argument constructor; they are not saved in a Bundle, so a recreated
     * sheet shows empty texts.
     */
    String typeText;
    String tooltipText;

    public BottomDialogFragment() {
        // Necessary: the system re-creates the sheet with this one
    }

    public BottomDialogFragment(String type, String tooltip){
        typeText = type;
        tooltipText = tooltip;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the style is in place before the dialog is built.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppBottomSheetDialogTheme);
    }

    /*N: We do not use state bundle of lifecycle to save contents of
    fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_tooltip, container, false);
        ((TextView)view.findViewById(R.id.typeText)).setText(typeText);
        ((TextView)view.findViewById(R.id.tooltipText)).setText(tooltipText);
        // When there is no dialog, neither the show listener nor the close handler is attached.
        Dialog sheetDialog = getDialog();
        if(sheetDialog != null) {
            sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    BottomSheetDialog d = (BottomSheetDialog) dialog;

                    // The window, sheet and coordinator backgrounds are all changed so that only
                    // the rounded_top drawable shows behind the content.
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                    bottomSheet.setBackgroundResource(R.drawable.rounded_top);
                    //Transparent parent and a peek height of the whole sheet
                    CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
                    coordinatorLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // The sheet's height is known only after it is laid out, which is why this is
                    // done on show. requestLayout then applies the new peek height.
                    behavior.setPeekHeight(bottomSheet.getHeight());
                    coordinatorLayout.getParent().requestLayout();
                }
            });

            view.findViewById(R.id.closeButton).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dismisses only on ACTION_UP; returning true for every event makes the button
                    // receive the whole gesture.
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        sheetDialog.dismiss();
                    }
                    return true;
                }
            });
        }

        return view;
    }


}
