/*
 * Shows a frameless publish menu with one button per destination and starts the export the user
 * picks. Each button's availability comes from an integer resource array read by child position,
 * and dimmed buttons turn the first touch into a purchase prompt. Most destinations ask
 * AnimationishActivity.sActivity to export the animation and get the resulting file in an
 * OnExportDone callback, then upload it, mail it or open it in a viewer. Work after an export is
 * posted to mExportStatusHandler or to the main GL view, and outcomes reach
 * AnimationishActivity.handleStatusMessage. YouTube and ToonGoggles check stored credentials first
 * and show a credential dialog again after each failed login.
 */
package galbeto.animation;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import galbeto.FlipBoomToshiba.R;

public class PublishDialogFragment extends DialogFragment {
  /**
   * Request code constant for the mail flow; sendMail below starts its chooser with startActivity,
   * so no result comes back with this code there.
   */
  public static final int SEND_MAIL_REQUEST_CODE = 123;
  // The Handler is bound to the looper of the thread that creates the fragment, in newInstance or
  // when the system recreates it. Runnables posted to it later run on that thread, and any Message
  // sent to it is forwarded to AnimationishActivity.handleStatusMessage.
  Handler mExportStatusHandler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        return AnimationishActivity.handleStatusMessage(msg);
      }
    });
  
  /**
   * Attaches an empty argument bundle, so no state is passed to the fragment through its
   * arguments.
   */
  static PublishDialogFragment newInstance() {
    PublishDialogFragment f = new PublishDialogFragment();
    Bundle args = new Bundle();
    f.setArguments(args);
    return f;
  }
    
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A theme of 0 lets DialogFragment pick its default theme for the frameless style.
      setStyle(DialogFragment.STYLE_NO_FRAME, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.publish, container, true);
      // Tapping outside the menu cancels it without starting any export.
      getDialog().setCanceledOnTouchOutside(true);
      ThemeSwitcher.applyBackgroundTo(view.findViewById(R.id.publishLayout),false);
      
    ImageButton email = (ImageButton)view.findViewById(R.id.emailButton);
    ImageButton youtube = (ImageButton)view.findViewById(R.id.youtubeButton);
    ImageButton facebook = (ImageButton)view.findViewById(R.id.publishFacebook);
    ImageButton dropbox = (ImageButton)view.findViewById(R.id.dropboxButton);
    ImageButton videoGallery = (ImageButton)view.findViewById(R.id.videoButton);
    ImageButton pictureGallery = (ImageButton)view.findViewById(R.id.pictureButton);
    ImageButton toonGoggles = (ImageButton) view.findViewById(R.id.toonGogglesButton);

    // Turns a touch on a dimmed, non-clickable button into a purchase prompt. It reacts only to
    // ACTION_DOWN and consumes that event; on clickable buttons it returns false, so the normal
    // click listener still runs.
    View.OnTouchListener upsellListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN
        && !v.isClickable()) {
          dismiss();
          AnimationishActivity.sActivity.popupBuyDialog("bg2_feature_library");
          consumed = true;
        }
        return consumed;
      }
    };
    
    // Every one of the seven buttons shares the same touch listener, so the upsell check is the
    // same for all destinations.
    email.setOnTouchListener(upsellListener);
    youtube.setOnTouchListener(upsellListener);
    facebook.setOnTouchListener(upsellListener);
    dropbox.setOnTouchListener(upsellListener);
    videoGallery.setOnTouchListener(upsellListener);
    pictureGallery.setOnTouchListener(upsellListener);
    toonGoggles.setOnTouchListener(upsellListener);
    
    // Each click handler logs an analytics label before starting its export, so the event is
    // recorded even if the export later fails.
    email.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish Mail", 0);
        sendMail();
      }
    });

    youtube.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish Youtube", 0);
        publishYoutube();
      }
    });

    facebook.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish Facebook", 0);
        // Passing false selects the video upload path in publishFacebook rather than the
        // screenshot path.
        publishFacebook(AnimationishActivity.sActivity, false);
      }
    });

    dropbox.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish Dropbox", 0);
        publishDropBox();
      }
    });

    videoGallery.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish Video Gallery", 0);
        publishToVideoGallery();
      }
    });

    pictureGallery.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish Picture Gallery", 0);
        publishToPictureGallery();
      }
    });
    
    toonGoggles.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            AnalyticsManager.trackButtonEventWithLabel(getActivity(), "Publish ToonGoggles", 0);
            loginToonGoggles();
          }
        });
    
    // Must run after the click listeners are set, because setOnClickListener makes a view
    // clickable again. Run earlier, it would undo the non-clickable state of dimmed buttons and
    // the upsell listener would never fire.
    manageButtonState(view);
    return view;
  }
  
  /**
   * Maps a state code to looks: 0 is visible but dimmed to 40% and not clickable, 1 is fully
   * active, and any other value (for example -1) hides the button with GONE.
   */
  private static void setButtonState(ImageButton button, int state){
      if(state == 0) {
          button.setVisibility(View.VISIBLE);
          button.setClickable(false);
           button.setAlpha(0.4f);
      } else if (state == 1) {
          button.setVisibility(View.VISIBLE);
          button.setClickable(true);
          button.setAlpha(1.0f);
      } else {
          button.setVisibility(View.GONE);
      }
  }
  
  /**
   * Reads the button states by child index, not by button count. A non-ImageButton child still
   * uses up its index, and the match is on the exact ImageButton class, so subclasses are skipped.
   * With a 3-entry array and seven buttons at positions 0 to 6, positions 3 to 6 get -1 and
   * disappear.
   */
  private void manageButtonState(View v) {
      // Starts empty so that if the resource is missing, every button falls through to -1 and is
      // hidden.
      int [] buttonState = new int[0];
      try {
          buttonState = AnimationishActivity.sActivity.getResources().getIntArray(R.array.publishButtonState);
      }
      catch (Resources.NotFoundException e) {
          Log.i("Resources", e.getMessage());
      }
      LinearLayout root = (LinearLayout)v.findViewById(R.id.publishLayout);
      for(int i = 0; i < root.getChildCount(); i++) {
          View currentView = root.getChildAt(i);
          Class<? extends View> c = currentView.getClass();
          if(c == ImageButton.class) {
              if(i < buttonState.length) {
                  setButtonState((ImageButton) currentView, buttonState[i]);
              }
              else {
                  setButtonState((ImageButton) currentView, -1);
              }
          }
      }
  }
  
  /**
   * Creates a new Facebook session, makes it the active one and opens it for publishing with only
   * the video_upload permission. The caller's callback gets the session state changes.
   */
  void startFacebookSession(Activity activity, Session.StatusCallback callback) {
    Session fbSession = new Session.Builder(activity).build();
    Session.setActiveSession(fbSession);
    Session.OpenRequest openRequest = new Session.OpenRequest(activity);
    List<String> permission = new ArrayList<String>();
    permission.add("video_upload");
    openRequest.setPermissions(permission);
    openRequest.setCallback(callback);
    fbSession.openForPublish(openRequest);
  }  
  
  /**
   * Closes the menu before login starts; the export runs only once the callback sees an opened
   * session.
   */
  void publishFacebook(Activity activity, final boolean exportScreenShot) {
      dismiss();
    startFacebookSession(activity, new Session.StatusCallback() {
      @Override
      public void call(Session session, SessionState state, Exception exception) {
        // Any state that is not open, including a failed or cancelled login, ends the flow here
        // without exporting.
        if(!session.isOpened()) {
          return;
        }
        if (exportScreenShot) {
          publishFacebookPicture(session);
        }
        else {
          publishFacebookVideo(session);
        }
      }
    });
  }
  
  /**
   * The export runs first; its onDone posts to mExportStatusHandler, so the waiting state and the
   * upload request start on the handler's thread.
   */
  private void publishFacebookVideo(final Session session) {
    AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone() {
        @Override
        public void onDone(final File exportedFile) {
          mExportStatusHandler.post(new Runnable() {
            @Override
            public void run() {
              AnimationishActivity.sActivity.enableExportWaitingState();
              uploadVideoToFacebook(session, exportedFile);
            }
          });
        }
      });
  }
  
  private void publishFacebookPicture(final Session session) {
    AnimationishActivity.sActivity.publishToPictureGalleryWithCallback(new ExportProgressFragment.OnExportDone() {
      @Override
      public void onDone(final File exportedFile) {
        mExportStatusHandler.post(new Runnable() {
          @Override
          public void run() {
            AnimationishActivity.sActivity.enableExportWaitingState();
            uploadPictureToFacebook(session, exportedFile);
          }
        });
      }
    });
  }
  
  private void uploadVideoToFacebook(Session session, File file) {
    try {
      // The completion callback ends the waiting state and sends the success flag (true when the
      // response has no error) as a status message with the Facebook logo and an empty message.
      Request r = Request.newUploadVideoRequest(session, file, new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
          AnimationishActivity.sActivity.disableExportWaitingState();
          Message m = AnimationishActivity.createStatusMessage(response.getError() == null, R.drawable.facebook, "");
          AnimationishActivity.handleStatusMessage(m);
        }
      });
      // RequestAsyncTask runs the request off the calling thread; this method returns right away.
      RequestAsyncTask rae = new RequestAsyncTask(r);
      rae.execute();
    }
    catch(FileNotFoundException e) {
      Log.i("FacebookExport", "Video file not found");
    }
  }
  
  private void uploadPictureToFacebook(Session session, File file) {
    try {
      Request r = Request.newUploadPhotoRequest(session, file, new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
          AnimationishActivity.sActivity.disableExportWaitingState();
          Message m = AnimationishActivity.createStatusMessage(response.getError() == null, R.drawable.facebook, "");
          AnimationishActivity.handleStatusMessage(m);
        }
      });
      RequestAsyncTask rae = new RequestAsyncTask(r);
      rae.execute();
    }
    catch(FileNotFoundException e) {
      Log.i("FacebookExport", "Picture file not found");
    }
  }
  
  /**
   * The waiting state is posted to the handler, so it is shown on the handler's thread even when
   * this is called from elsewhere. The export then hands the file to YoutubeExport together with
   * the handler, whose messages go to handleStatusMessage.
   */
  void publishYoutubeVideo() {
    mExportStatusHandler.post(new Runnable() {
      @Override
      public void run() {
        AnimationishActivity.sActivity.enableExportWaitingState();
      }
    });
    AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone() {
      @Override
      public void onDone(final File exportedFile) {
        YoutubeExport.publish(exportedFile, mExportStatusHandler);
      }
    });
  }
  
  void publishYoutube() {
    // Check for authentication. If not present, ask with a dialog.
    // If present, just directly publish.
    
    loginYoutube();
  }

  /**
   * With valid stored auth the menu closes and publishing starts at once. Otherwise a credential
   * dialog opens with the stored username filled in and an empty password.
   */
  void loginYoutube() {
    if (CredentialRepository.youtubeAuthIsValid()) {
      dismiss();
      publishYoutubeVideo();
    } else {
      final CredentialQuestionFragment fragment = YoutubeCredentialQuestionFragment.newInstance(AnimationishActivity.sActivity);
      fragment.setUsername(CredentialRepository.youtubeUsername);
      fragment.setPassword("");
      fragment.setCallback(new Runnable() {
        @Override
        public void run() {
          String username = fragment.getUsername(); 
          String password = fragment.getPassword();
          
          // The typed credentials are stored and saved and the stored auth is reset before the
          // login attempt, so a failed attempt still keeps the new username for the next dialog.
          CredentialRepository.youtubePassword = password;
          CredentialRepository.youtubeUsername = username;
          CredentialRepository.setYoutubeAuth("");
          AnimationishActivity.mProject.savePreferences();
          
          YoutubeExport.login(username, password, new Runnable() {
            @Override
            public void run() {
              dismiss();
              publishYoutubeVideo();
            }
          }, new Runnable() {
            @Override
            public void run() {
              // Calling loginYoutube again shows the dialog again, because the auth was reset
              // above and is not valid until a login succeeds.
              loginYoutube(); // try again
            }
          });
        }
      });
      fragment.show(getFragmentManager(), "credentials");
    }
  }
  
  /**
   * Same flow as loginYoutube, but using the ToonGoggles credentials and export. A failed login
   * calls this method again.
   */
  void loginToonGoggles() {
      if (CredentialRepository.toonGogglesAuthIsValid()) {
        dismiss();
        publishToonGoggles();
      } else {
        final CredentialQuestionFragment fragment = ToonGogglesCredentialQuestionFragment.newInstance(AnimationishActivity.sActivity);
        fragment.setUsername(CredentialRepository.tgUsername);
        fragment.setPassword("");
        fragment.setCallback(new Runnable() {
          @Override
          public void run() {
            String username = fragment.getUsername(); 
            String password = fragment.getPassword();
            
            CredentialRepository.tgPassword = password;
            CredentialRepository.tgUsername = username;
            // Resets the stored ToonGoggles auth before the login, so a failed login leads
            // loginToonGoggles back to the dialog branch.
            CredentialRepository.setToonGogglesAuth("");
            AnimationishActivity.mProject.savePreferences();
            
            ToonGogglesExport.login(username, password, new Runnable() {
              @Override
              public void run() {
                dismiss();
                publishToonGoggles();
              }
            }, new Runnable() {
              @Override
              public void run() {
                loginToonGoggles(); // try again
              }
            });
          }
        });
        fragment.show(getFragmentManager(), "credentials");
      }
    }
  
  /**
   * Same order as publishYoutubeVideo: waiting state via the handler, then export, then
   * ToonGogglesExport.publish with the handler for status messages.
   */
  void publishToonGoggles() {
      mExportStatusHandler.post(new Runnable() {
          @Override
          public void run() {
            AnimationishActivity.sActivity.enableExportWaitingState();
          }
        });
        AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone() {
          @Override
          public void onDone(final File exportedFile) {
            ToonGogglesExport.publish(exportedFile, mExportStatusHandler);
          }
        });    
  }
  

  /**
   * The menu stays open here while the export runs. Once the file exists, it is offered to any app
   * that handles ACTION_SEND, with the subject and body from string resources and the file as an
   * attached stream.
   */
  void sendMail() {
    AnimationishActivity.sActivity.publishWithCallback(new ExportProgressFragment.OnExportDone() {
      @Override
      public void onDone(File exportPath) {
        Resources res = AnimationishActivity.sActivity.getResources();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.emailSubject,"Animation"));
        String appName = AnimationishActivity.sActivity.getResources().getString(R.string.app_name);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, res.getString(R.string.emailContent,"Please look at this animation done in ") + " " + appName);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(exportPath));
        startActivity(Intent.createChooser(emailIntent, res.getString(R.string.sendMail,"Send mail...")));

        // Marks the exported file for deletion only when the VM exits, not now, so the chosen mail
        // app can still read it while the process runs.
        exportPath.deleteOnExit();
      }
    });
  }

  /**
   * The whole Dropbox flow is left to the activity; this only closes the menu first.
   */
  void publishDropBox() {
    dismiss();
    AnimationishActivity.sActivity.publishDropBox();
  }
  
  void publishToVideoGallery() {
    dismiss();
    AnimationishActivity.sActivity.publishToVideoGalleryWithCallback(new ExportProgressFragment.OnExportDone() {
      @Override
      public void onDone(final File exportPath) {
        // View.post runs the runnable on the UI thread, which starting the viewer activity needs,
        // whatever thread delivered onDone.
        AnimationishActivity.mMainGLView.post (new Runnable() {
          @Override
          public void run() {
            // The media scan runs asynchronously; the viewer is started right away without waiting
            // for the scan to finish.
            scanFile(exportPath.toString());
            Intent displayIntent = new Intent();
            displayIntent.setAction(android.content.Intent.ACTION_VIEW);
            displayIntent.setDataAndType(Uri.parse("file://" + exportPath), "video/*");
            AnimationishActivity.sActivity.startActivity(displayIntent);
          }
        });
      }
    });
  }

  void publishToPictureGallery() {
    dismiss();
    AnimationishActivity.sActivity.publishToPictureGalleryWithCallback(new ExportProgressFragment.OnExportDone() {
      @Override
      public void onDone(final File exportPath) {
        AnimationishActivity.mMainGLView.post (new Runnable() {
          @Override
          public void run() {
            scanFile(exportPath.toString());
            Intent displayIntent = new Intent();
            displayIntent.setAction(android.content.Intent.ACTION_VIEW);
            displayIntent.setDataAndType(Uri.parse("file://" + exportPath), "image/*");
            AnimationishActivity.sActivity.startActivity(displayIntent);
          }
        });
      }
    });
  }
  
  /**
   * Asks the media scanner to index one path with a null MIME type, so the type is inferred from
   * the file. The completion listener only logs the path and the resulting URI.
   */
  private static void scanFile(String path) {
    MediaScannerConnection.scanFile(AnimationishActivity.sActivity,
        new String[] { path }, null,
        new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                       }
        });
  }
}
