package app.game;

import android.content.SharedPreferences;

import kotlin.Unit;
import listener.GameListener;

/**
 * Runs after a pending upload; the leaderboard is refreshed whatever the result.
 */
public final class PendingUploadCallback implements GameListener
{
   public final LeaderboardCallback uploadAction;

   public final PongView owner;

   public PendingUploadCallback( PongView owner, LeaderboardCallback uploadAction )
   {
      this.owner = owner;
      this.uploadAction = uploadAction;
   }

   @Override
   public final Object onResult( Object Object )
   {
      Boolean success = (Boolean) Object;
      if( success )
         ( (SharedPreferences) owner.settings.prefs ).edit().putBoolean( "upload_pending", false ).apply();

      // Runs even when the upload fails, so the displayed list is always reloaded.
      uploadAction.uploadScore();

      return Unit.INSTANCE;
   }
}
