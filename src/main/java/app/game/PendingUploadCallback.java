package app.game;

import android.content.SharedPreferences;

import o.b_2;
import x.k;

/**
 * Runs after a pending upload; the leaderboard is refreshed whatever the result.
 */
public final class PendingUploadCallback implements k
{
   public final LeaderboardCallback uploadAction;

   public final PongView owner;

   public PendingUploadCallback( PongView owner, LeaderboardCallback uploadAction )
   {
      this.owner = owner;
      this.uploadAction = uploadAction;
   }

   @Override
   public final Object a( Object Object )
   {
      Boolean success = (Boolean) Object;
      if( success )
         ( (SharedPreferences) owner.settings.preferences ).edit().putBoolean( "upload_pending", false ).apply();

      // Runs even when the upload fails, so the displayed list is always reloaded.
      uploadAction.uploadScore();

      return b_2.a;
   }
}
