/*
 * Finishes a pending score upload: a successful result clears the pending flag, and then a
 * leaderboard fetch is started through the stored callback.
 */
package app.game;

import kotlin.Unit;
import listener.GameListener;

public final class PendingUploadCallback implements GameListener
{
   public final LeaderboardCallback fetchAction;

   public final PongView owner;

   public PendingUploadCallback( PongView owner, LeaderboardCallback fetchAction )
   {
      this.owner = owner;
      this.fetchAction = fetchAction;
   }

   @Override
   public final Object onResult( Object result )
   {
      Boolean success = (Boolean) result;
      if( success )
         owner.settings.prefs.edit().putBoolean( "upload_pending", false ).apply();

      // The fetch runs whether or not the upload succeeded.
      fetchAction.fetchScores();

      return Unit.INSTANCE;
   }
}
