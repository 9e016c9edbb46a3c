/*
 * Handles the results of background leaderboard work for a PongView. Mode 1 gets a Boolean that
 * reports whether an upload succeeded; any other mode gets the fetched entry list.
 */
package app.game;

import app.leaderboard.FetchScoresTask;
import app.firestore.FirestoreConfig;

import java.util.List;

import kotlin.Unit;
import listener.GameListener;

public final class LeaderboardCallback implements GameListener
{
   public final int mode;

   public final PongView owner;

   public LeaderboardCallback( PongView owner, int mode )
   {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public Object onResult( Object result )
   {
      switch( mode ) {
         case 1 :
            Boolean success = (Boolean) result;
            // Only a true result clears the pending-upload flag; false leaves it set.
            if( success )
               owner.settings.prefs.edit().putBoolean( "upload_pending", false ).apply();
            break;
         default :
            List entries = (List) result;
            owner.leaderboardEntries = entries;
            // A null list sets the error message, and any non-null list clears it.
            owner.statusMessage = entries == null
               ? "COULDN'T REACH LEADERBOARD"
               : "";
            // The scroll offset is reset to zero for the new list.
            owner.leaderboardScroll = 0 ;
            break;
      }

      return Unit.INSTANCE;
   }

   /**
    * Loads the leaderboard entries in the background; without a
    * configured client the entries are reported as unreachable at once.
    */
   public void fetchScores()
   {
      FirestoreConfig client = owner.leaderboardClient;
      // Results go to a new callback in mode 2, so they take the entry-list branch.
      LeaderboardCallback action =  new LeaderboardCallback( this.owner, 2 );
      // Both the project id and the API key must be present before a task is queued.
      if( client.projectId != null && client.apiKey != null ) {
         FetchScoresTask task = new FetchScoresTask( client, action );
         client.executor.execute( task );
      } else {
         action.onResult( null );
      }
   }
}
