/*
 * Holds process-wide static credentials for YouTube and for a second service with tg-prefixed
 * fields: username, password, auth token and the time the token was set. The setters store the
 * token and stamp the current time in milliseconds, or 0 for an empty string. A validity check
 * requires a non-empty password, a non-zero time and a non-empty token, and then requires the
 * token's age to be under the service's hour limit, one hour for each here.
 */
package galbeto.animation;

import android.text.format.Time;

public class CredentialRepository {
    public static String youtubeUsername = null;
    public static String youtubePassword = null;
    public static String youtubeAuth     = null;
    public static long   youtubeAuthTime = 0;
    
    public static String tgAuth     = null;
    public static String tgUsername = null;
    public static String tgPassword = null;
    public static long   tgAuthTime = 0;
    public static int kYoutubeAuthValidHours = 1;
    public static int ktoonGogglesAuthValidHours = 1;
    
    
    /**
     * Example: with hours 1 the limit is 3,600,000 ms; a token set 1,800,000 ms ago is still
     * valid, and one set exactly an hour ago is not.
     */
    public static boolean isStillValid (long lastT, int hours) {
        Time t = new Time ();
        t.setToNow ();
        long diff = t.toMillis (true) - lastT ;
        return (diff) < (hours * 60 * 60 * 1000);// Less than the given number of hours ago.
    }

    
    public static long getCurrentMillis () {
        Time t = new Time ();
        t.setToNow ();
        return t.toMillis (true) ;
    }
    
    public static String getYoutubeAuth ()
    {
        return youtubeAuth;
    }
    
    public static void setYoutubeAuth (String auth)
    {
        youtubeAuth = auth;
        // A null token also gets a time stamp, because "".equals(null) is false; the validity
        // check still rejects it.
        if (!"".equals (auth)) {
            youtubeAuthTime = getCurrentMillis ();
        } else {
            youtubeAuthTime = 0;
        }
    }
    
    public static boolean youtubeAuthIsValid ()
    {
        // Requires a non-empty password, a recorded time and a non-null, non-empty token before
        // checking the token's age.
        boolean validAsNormalPassword = youtubePassword != null && !youtubePassword.isEmpty () && youtubeAuthTime != 0 && youtubeAuth != null && !youtubeAuth.isEmpty ();
        if (!validAsNormalPassword) {
            return false;
        }
        // Test if the time the password was stored still apply.
        return isStillValid (youtubeAuthTime,
                             kYoutubeAuthValidHours);
    }
    
    public static String getToonGogglesAuth () {
        return tgAuth;
    }

    public static void setToonGogglesAuth (String auth) {
        tgAuth = auth;
        if (!"".equals (auth)) {
            tgAuthTime = getCurrentMillis ();
        } else {
            tgAuthTime = 0;
        }
    }

    public static boolean toonGogglesAuthIsValid () {
        // Same rules as youtubeAuthIsValid, using the tg fields and ktoonGogglesAuthValidHours.
        boolean validAsNormalPassword = tgPassword != null && !tgPassword.isEmpty () && tgAuthTime != 0 && tgAuth != null && !tgAuth.isEmpty ();
        if (!validAsNormalPassword) {
            return false;
        }
        // Test if the time the password was stored still apply.
        return isStillValid (tgAuthTime,
                             ktoonGogglesAuthValidHours);
    }    
}
