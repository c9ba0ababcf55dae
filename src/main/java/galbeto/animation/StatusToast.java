package galbeto.animation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import galbeto.FlipBoomToshiba.R;

/**
 * @brief Personalized report notification layout.
 */
public class StatusToast extends Toast {
    
    /**
     * @brief Export status (success/failure).
     */
    private boolean mExportStatus;
    
    /**
     * @brief Logo corresponding to the export type.
     */
    private int mExportLogoID;
    
    /**
     * @brief Error message in case of failure.
     */
    private String mMessage;
    
    /**
     * @brief Constructor initializing the variables to default values.
     * @param context Context of the notification.
     */
    public StatusToast(Context context) {
        super(context);
        mExportStatus = false;
        // -1 is the sentinel for "no logo", which hides the logo view in show().
        mExportLogoID = -1;
        mMessage = "";
    }
    
    /**
     * @brief Render the notification.
     */
    @Override
    public void show() {
        LayoutInflater inflater = AnimationishActivity.sActivity.getLayoutInflater();
        // The layout is rebuilt on every call, so setters called before show() take effect.
        // setView must happen before super.show().
        View layout = inflater.inflate(R.layout.exportstatustoast,
                (ViewGroup) AnimationishActivity.sActivity.findViewById(R.id.toastLayout));
        
        // Display the status (success/failure) depending on the export success.
        ImageView statusView = (ImageView) layout.findViewById(R.id.exportStatus);
        if (mExportStatus) {
          statusView.setImageResource(R.drawable.success);
        }
        else {
            statusView.setImageResource(R.drawable.failure);
        }
        
        // Display the proper logo for the export if there is one.
        ImageView logoView = (ImageView) layout.findViewById(R.id.exportLogo);
        if (mExportLogoID != -1) {
          logoView.setImageResource(mExportLogoID);
        }
        else {
          logoView.setVisibility(View.GONE);
        }
        
        // Display the error message if there is one.
        TextView messageView = (TextView) layout.findViewById(R.id.message);
        // mMessage must not be null. setErrorMessage(null) would make this check throw.
        if (mMessage.length() != 0) {
          messageView.setText(mMessage);
        }
        else {
          messageView.setVisibility(View.GONE);
        }
        
        setView(layout);
        setDuration(Toast.LENGTH_LONG);
        super.show();
    }
    
    /**
     * @brief setExportStatus Set the status of the export to display.
     * @param status Status of the export (success/failure).
     */
    public void setExportStatus(boolean status){
      mExportStatus = status;
    }
    
    /**
     * @brief setExportLogo Set the logo to display on the report message.
     * @param logoID ID of the logo.
     */
    public void setExportLogo(int logoID){
      mExportLogoID = logoID;
    }
    
    /**
     * @brief setErrorMessage Set the message to display on the report message.
     * @param message The error message.
     */
    public void setErrorMessage(String message){
      mMessage = message;
    }
}
