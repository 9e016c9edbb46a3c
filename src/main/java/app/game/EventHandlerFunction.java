/*
 * Turns a game view's event handling into a serializable listener object. Each event restarts its
 * mapped sound from the beginning unless sound is muted, and game-ending events save and upload a
 * new high score. The other members give the object reference-like identity: equality compares
 * name, signature, flags, kind, receiver and the resolved Kotlin class, and toString returns fixed
 * text. The receiver must be a PongView, because onEvent casts it.
 */
package app.game;

import android.media.AudioTrack;

import java.io.Serializable;

import app.sound.SoundPlayer;
import events.GameListener;
import game.GameEvent;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class EventHandlerFunction implements GameListener, Serializable
{
   public final Object receiver;
   public final Class ownerClass;
   public final String name;
   public final boolean isStatic;
   public final int kind;
   public final int flags;
   public final String signature;

   public EventHandlerFunction( Object receiver )
   {
      this.receiver = receiver;
      // These values are the same for every instance, so two instances differ only in their
      // receiver.
      ownerClass = PongView.class ;
      name = "handleEvent";
      signature = "handleEvent(Lcom/example/brickbreaker/engine/GameEvent;)V";
      isStatic = false;
      kind = 1;
      flags = 0;
   }

   @Override
   public final Object onEvent( Object argument )
   {
      GameEvent event = (GameEvent) argument;
      Intrinsics.checkNotNullParameter( event, "p0" );
      PongView owner = (PongView) receiver;

      SoundPlayer sound = owner.sound;
      if( !sound.muted ) {
         // The track is looked up by event; an event with no track plays no sound.
         AudioTrack audioTrack = (AudioTrack) sound.tracks.get( event );
         if( audioTrack != null ) {
            // Locking the track keeps concurrent events from interleaving their pause, rewind and
            // play calls on it.
            synchronized( audioTrack ) {
               try {
                  // Pausing and rewinding to zero before playing restarts a sound that is still
                  // playing, rather than leaving it to continue.
                  audioTrack.pause();
                  audioTrack.setPlaybackHeadPosition( 0 );
                  audioTrack.play();
               } catch( Exception ignored ) {
               }
            }
         }
      }

      if( event == GameEvent.GAME_OVER || event == GameEvent.WIN ) {
         int score = owner.game.score;
         // The comparison is strict, so a score equal to the stored high score is neither saved
         // nor uploaded.
         if( score > owner.settings.getHighScore() ) {
            // The new high score is written to preferences before the upload begins; apply commits
            // the write asynchronously.
            owner.settings.prefs.edit().putInt( "hiscore", score ).apply();
            owner.uploadScore();
         }
      }

      return kotlin.Unit.INSTANCE;
   }

   public final KDeclarationContainer resolveFunction()
   {
      Class kotlinClass = ownerClass;
      // isStatic is always false here, so a non-null owner resolves through the class branch.
      if( kotlinClass == null )
         return null;
      else if( isStatic ) {
         {
            return Reflection.getOrCreateKotlinPackage( kotlinClass );
         }
      } else {
         {
            return Reflection.getOrCreateKotlinClass( kotlinClass );
         }
      }
   }

   public final boolean equals( Object obj )
   {
      if( obj == this )
         return true;
      else {
         if( obj instanceof EventHandlerFunction ) {
            EventHandlerFunction other = (EventHandlerFunction) obj;
            return !name.equals( other.name )
                  ? false
                  : ( !signature.equals( other.signature )
                        ? false
                        : ( flags != other.flags
                              ? false
                              : ( kind != other.kind
                                    ? false
                                    : ( !Intrinsics.areEqual( receiver, other.receiver )
                                          ? false
                                          : Intrinsics.areEqual( resolveFunction(), other.resolveFunction() ) ) ) ) );
         } else if( obj instanceof EventHandlerFunction ) {
            EventHandlerFunction cached = cachedReference;
            if( cached == null ) {
               cached = this;
               cachedReference = cached;
            }

            return obj.equals( cached );
         } else
            return false;
      }
   }

   public final int hashCode()
   {
      // The receiver is left out of the hash, so objects that are equal still hash the same.
      return ( ( resolveFunction() != null ? resolveFunction().hashCode() * 31 : 0 ) + name.hashCode()
            ) * 31 + signature.hashCode();
   }

   public final String toString()
   {
      EventHandlerFunction cached = cachedReference;
      if( cached == null ) {
         cached = this;
         cachedReference = this;
      }

      if( cached != this )
         return cached.toString();
      else {
         // The name "<init>" marks a constructor; the constructor sets "handleEvent", so the
         // function text is the one returned.
         return !"<init>".equals( name )
               ? "function " + name + " (Kotlin reflection is not available)"
               : "constructor (Kotlin reflection is not available)";
      }
   }
   /**
    * Transient, so it is not serialized; it is filled lazily with this object.
    */
   public transient EventHandlerFunction cachedReference;
}
