/*
 * A frameless upgrade dialog. Tapping anywhere on its view dismisses it, then runs mRunnable if
 * one is set, or otherwise starts the premium purchase through the tokens. onStart sizes the
 * content box as a square from the display height. The dialog also dismisses itself whenever it
 * pauses.
 */
package galbeto.animation;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import galbeto.FlipBoomToshiba.R;

public class InAppDialogFragment extends DialogFragment {
    public Runnable mRunnable =  null;
    private FrameLayout mBoxLayout = null;
    public FeatureTokens mTokens;
    public String mProduct;
    InAppDialogFragment(FeatureTokens tokens, String product) {
        super();
        mProduct = product;
        mTokens = tokens;
    }
    /**
     * Attaches an empty argument bundle. The tokens and product are kept only in fields.
     */
    static InAppDialogFragment newInstance(FeatureTokens tokens, String product) {
        InAppDialogFragment dlg = new InAppDialogFragment(tokens, product);

        Bundle args = new Bundle();
        dlg.setArguments(args);
        return dlg;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upgrade, container, false);
        // A touch outside the box also cancels the dialog.
        getDialog().setCanceledOnTouchOutside(true);
        mBoxLayout = (FrameLayout) v.findViewById(R.id.upgradeBox);

        // The click listener is on the root view, so a tap anywhere on the content counts. The
        // dialog is dismissed before the action runs.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(mRunnable != null)
                    mRunnable.run();
                else
                    mTokens.buyPremium();
            }
        });

        return v;
    }
    @Override
    public void onStart() {
        WindowManager wm = (WindowManager)AnimationishActivity.sActivity.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);


        ViewGroup.LayoutParams lp = mBoxLayout.getLayoutParams();
        // Both sides come from the display height, so the box is square; a 1000-pixel-high display
        // gives 850x850.
        lp.width = (int)(size.y * 0.85f);
        lp.height = (int)(size.y * 0.85f);
        mBoxLayout.setLayoutParams(lp);

        super.onStart();

    }
    @Override
    public void onPause() {
        // Pausing always dismisses, so the dialog is not kept across a pause.
        dismiss();
        super.onPause();
    }

}
