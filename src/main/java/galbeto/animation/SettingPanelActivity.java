/*
 * Settings screen with a close button and a Dropbox link checkbox. Closing always returns
 * SETTINGS_OK to the caller. The checkbox is enabled and checked only when Project.DropBoxKey is
 * set. Unchecking it disables the box and asks AnimationishActivity.sActivity to unlink Dropbox,
 * so it can't be checked again on this screen.
 */
package galbeto.animation;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import galbeto.FlipBoomToshiba.R;

public class SettingPanelActivity extends Activity {
  
  private DropboxAPI<AndroidAuthSession> mDBApi;
  static public final int SETTINGS_OK = 100;
  static public final int FACEBOOK_LOGIN = 110;

  public void closeActivity() {
      setResult(SETTINGS_OK); 
      finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.settings);
      ImageButton closeButton = (ImageButton) findViewById(R.id.settingsCloseButton);
      closeButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          closeActivity();
        }
      });
      
      CheckBox cb = (CheckBox) findViewById(R.id.dropboxLink);
      // A null key means no linked account, so the box is left disabled and has no click handler.
      if (Project.DropBoxKey == null) {
        cb.setEnabled(false);
      } else {
        cb.setEnabled(true);
        cb.setChecked(true);
        cb.setOnClickListener(new View.OnClickListener () {
          public void onClick(View v) {
            CheckBox cb = (CheckBox) v;
            // Only the uncheck transition acts; the box is disabled at once so the unlink can't be
            // triggered twice.
            if (cb.isChecked() == false) {
                cb.setEnabled(false);    
                unlinkDropBox();
            }
          }
        });
      }
  }
  
  public void unlinkDropBox() {
      AnimationishActivity.sActivity.unlinkDropBox();
  }
  
}
