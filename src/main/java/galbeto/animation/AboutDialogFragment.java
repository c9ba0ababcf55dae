/*
 * Shows an about dialog with the app's version and build date, a bundled HTML page and an
 * analytics checkbox. The page runs in a WebView with JavaScript enabled, and its script reaches
 * the app through a bridge object named "urlActivity". Bridge calls are posted to a Handler, so
 * the dismiss and the activity call run on that Handler's thread. A finger lift on the checkbox
 * opens a yes/no dialog rather than toggling it. The answer goes to setUseGA, which saves the
 * inverted opt-out flag in default shared preferences, applies it through AnalyticsManager and
 * updates the checkbox. The static AnimationishActivity.sActivity is dereferenced throughout, so
 * it must be set before the view is created.
 */
package galbeto.animation;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import galbeto.FlipBoomToshiba.R;

public class AboutDialogFragment extends DialogFragment {
    /**
     * Create a new instance of AboutDialogFragment
     */
    static AboutDialogFragment newInstance()
    {
        AboutDialogFragment f = new AboutDialogFragment();
        
        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }
    
    public class JavascriptHandler {
        private Handler mHandler;
        private AboutDialogFragment mFragment;
        
        public JavascriptHandler(AboutDialogFragment f) {
            super();
            // A Handler built without a Looper binds to the creating thread's looper. The handler
            // is built in onCreateView on the UI thread, so posted work runs there, although
            // WebView calls bridge methods on a background thread.
            mHandler  = new Handler();
            mFragment = f;
        }
        
        /**
         * Closes the dialog before opening the url in a browser, using request code VISIT_URL (34382).
         */
        @JavascriptInterface
        public void visitUrl (final String url)
        {
            mHandler.post (new Runnable() {
                
                @Override
                public void run () {
                    mFragment.dismiss ();
                    Intent browserIntent = new Intent (Intent.ACTION_VIEW,
                                                       Uri.parse (url));
                    AnimationishActivity.sActivity.startActivityForResult (browserIntent,
                            AnimationishActivity.VISIT_URL);
                }
            });
        }
        
        @JavascriptInterface
        public void visitGalbeto ()
        {
            // Same pattern as visitUrl: the dialog closes before the activity's visitGalbeto runs.
            this.mHandler.post (new Runnable() {
                
                @Override
                public void run () {
                    mFragment.dismiss (); // Close the dialog
                    AnimationishActivity.sActivity.visitGalbeto ();
                }
            });
        }
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, for the title bar to be
        // dropped.
        setStyle (DialogFragment.STYLE_NO_TITLE, 0);
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate (R.layout.about,
                                   container,
                                   false);
        // getDialog() is non-null here only because the fragment is shown as a dialog; embedding
        // it as a plain fragment would throw.
        getDialog ().setCanceledOnTouchOutside (true);
        ThemeSwitcher.applyBackgroundTo (v.findViewById (R.id.aboutLayout),
                                         true);
        TextView buildInfo = (TextView) v.findViewById (R.id.buildInfo);
        TextView dateInfo = (TextView) v.findViewById (R.id.buildDate);
        
        Resources res = getResources ();
        // Kept as the label text if the package lookup below fails.
        String versionName = "UNKOWN_VERSION";
        try {
            versionName = AnimationishActivity.sActivity.getPackageManager ().getPackageInfo (AnimationishActivity.sActivity.getPackageName (),
                                                            0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e ("About dialog", "Cannot load versionName from package info.");
        }
        String bVersion = res.getString (R.string.build);
        // The label is the build prefix resource, a space, then the manifest versionName.
        String buildString = bVersion + " " + versionName;
        buildInfo.setText (buildString);
        
        String bd = res.getString (R.string.buildDate);
        String dd = res.getString (R.string.date);
        // The date label comes first, followed by the build date resource.
        String dateString = dd + " " + bd;
        dateInfo .setText (dateString);
        
        WebView wv = (WebView) (v.findViewById (R.id.marketingWebView));
        wv.getSettings ().setJavaScriptEnabled (true);
        // The page's script calls urlActivity.visitUrl(...) or urlActivity.visitGalbeto(), so the
        // name must match the HTML.
        wv.addJavascriptInterface (new JavascriptHandler(this),
                                   "urlActivity");
        wv.loadUrl ("file:///android_asset/about/index.html");
        wv.setBackgroundColor (0); // Be transparent
        wv.setLayerType (View.LAYER_TYPE_SOFTWARE,
                         null);
        
        // Read the stored google analytics opt-out state.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(AnimationishActivity.sActivity);
        // The preference stores opt-out, so a missing key (false) means analytics is on and the
        // box is checked.
        boolean useGA = !(shared.getBoolean(AnimationishActivity.GA_OPT_OUT,
                                          false));
        
        // Set checkbox.
        CheckBox gaCheckbox = (CheckBox)v.findViewById(R.id.analyticsCheckbox);
        gaCheckbox.setChecked (useGA);
        
        // Make a touch listener for the checkbox to update the state.
        gaCheckbox.setOnTouchListener(new View.OnTouchListener( ) {
            @Override
            public boolean onTouch (View v,
                                    MotionEvent event) {
                
                // Only the lift is consumed; returning true keeps the CheckBox from toggling
                // itself. Its state then changes only through the dialog. Other actions return
                // false so normal press handling continues.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDataUsageDialog (v);
                    return true;
                }
                return false;
            }
        });
        return v;
    }
    
    /**
     * v is the fragment's root view, used to find the checkbox again; useGA true stores opt-out
     * false.
     */
    public void setUseGA (boolean useGA,
                          View v) {
        // Now we have decided we can set the app opt-out accordingly.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences (AnimationishActivity.sActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AnimationishActivity.GA_OPT_OUT,
                          !useGA); // Save the used choice.
        // commit writes synchronously, so the stored choice is on disk before analytics is
        // switched.
        editor.commit();
        
        // Apply the chosen opt-out setting.
        AnalyticsManager.setOptOut(AnimationishActivity.sActivity,
                                   !useGA);
        
        // Update the checkbox.
        CheckBox analyticsCheckbox = (CheckBox) v.findViewById (R.id.analyticsCheckbox);
        analyticsCheckbox.setChecked (useGA);
    }
    
    private void showDataUsageDialog (final View v)
    {
        // Build the dialog
        AlertDialog.Builder  builder = new AlertDialog.Builder(this.getActivity());
        // Dismissing this dialog without a button, for example with Back, calls neither listener,
        // so the stored choice and the checkbox stay as they were.
        builder.setTitle (R.string.analyticsCheckbox).setMessage(R.string.analyticsDialogMessage)
               .setPositiveButton(R.string.yes,
                                  new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                          public void onClick(DialogInterface dialog,
                                                    int id)
                                          {
                                              // this is triggered only for 'positive'
                                              // selections..
                                            setUseGA (true, v);
                                          }
                                      })
               .setNegativeButton(R.string.no,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick (DialogInterface dialog,
                                                           int id) {
                                          setUseGA (false, v);
                                      }
                                  });
        // Show the dialog
        builder.show ();
    }
}
