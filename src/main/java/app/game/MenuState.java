package app.game;

import E.j_2;

import java.util.List;

import p.i_2;

public final class MenuState
{
   /**
    * Ascending steps; findClosestSizeIndex and formatSizeBar index into this list.
    */
   public static final List sizeSteps = i_2.o( new Float[]{ 8.0F, 12.0F, 17.0F, 24.0F, 32.0F } );

   public static final List speedSteps = i_2.o( new Float[]{ 1.5F, 2.0F, 2.5F, 3.0F, 4.0F } );

   public int selectedIndex;

   public int scrollOffset;

   public boolean confirmPending;

   public Screen screen = Screen.MENU;

   public int selectedLevel = 1;

   public String statusText = "";

   public final List menuItems = i_2.o( new String[]{ "START GAME", "LEVEL SELECT", "ENDLESS MODE", "CUSTOMIZE", "LEADERBOARDS" } );

   public static float[] getCursorPositions( int selectedItem )
   {

      // Returns two x positions; items 0 and 1 have their own pair, every other item shares the
      // default.
      float[] positions = switch( selectedItem ) {
         case 0 :
            yield new float[]{ 160.0F, 454.0F };
         case 1 :
            yield new float[]{ 466.0F, 560.0F };
         default :
            yield new float[]{ 160.0F, 560.0F };
      };
      return positions;
   }

   public static int findClosestSizeIndex( float currentSize )
   {
      List sizeSteps = MenuState.sizeSteps;
      y.c_2.d( sizeSteps, "<this>" );
      // Walks every index from 0 to size-1 and keeps the first one with the smallest distance.
      B.c_2 closestIndex = new B.c_2( 0, sizeSteps.size() - 1, 1 );

      Object closest = null;
      B.b_2 intProgressionIterator = ( (B.b_2) closestIndex.iterator() );

      while( intProgressionIterator.c ) {
         closest = intProgressionIterator.next();
         // With a single step that step wins at once, without a comparison.
         if( !intProgressionIterator.c ) {
            break;
         }

         float difference = Math.abs( ( (Number) sizeSteps.get( ( (Number) closest )
                     .intValue() ) )
               .floatValue() - currentSize );

         do {
            Object e = intProgressionIterator.next();
            float difference2 = Math.abs( ( (Number) sizeSteps.get( ( (Number) e )
                        .intValue() ) )
                  .floatValue() - currentSize );
            // Strictly greater, so on a tie the earlier, smaller step wins. For example, 10 is
            // equally far from 8 and 12 and gives index 0.
            if( Float.compare( difference, difference2 ) > 0 ) {
               closest = e;
               difference = difference2;
            }
         } while( intProgressionIterator.c );

         break;
      }

      Integer index = null;
      if( closest != null ) {
         index = ( (Number) closest ).intValue();
      } else {
         // Only reached when the step list is empty.
         index = 2;
      }
      return (int) index;
   }

   public static String formatSizeBar( float currentSize )
   {
      int closestIndex = findClosestSizeIndex( currentSize );
      // Filled marks up to the closest step, dots after it. For example, size 17 gives "|||··".
      return j_2.p( "|", closestIndex + 1 )
            + j_2.p( "·", sizeSteps.size() - closestIndex - 1 );
   }

   // Menu entries the cursor stops on; index 1 is left out.
   public final List selectableMenuIndices()
   {
      // The last entry equals menuItems.size(), one past the last item, so the cursor can land on
      // an extra slot.
      return i_2.o( new Integer[]{ 0, 2, 3, 4, menuItems.size() } );
   }

   public final void setScreen( Screen screen )
   {
      this.screen = screen;
      // A screen change resets the cursor, the confirmation state and scrolling.
      selectedIndex = 0;
      confirmPending = false;
      scrollOffset = 0;
   }

   // Levels are laid out in rows of seven.
   public final void moveLevelCursor( int dx, int dy, int levelCount )
   {
      // Clamped to 1..levelCount, so moving past an edge stops at the first or last level.
      selectedLevel = B.d_2.i( dy * 7 + ( selectedLevel + dx ), 1, levelCount );
   }

   public final void moveSelection( int step )
   {
      Screen current = screen;
      int slot = 0;
      if( current == Screen.MENU ) {
         // Indices 0 and 1 both map to slot 0, since index 1 is not in the list.
         if( selectedIndex > 1 ) {
            int indexOf = selectableMenuIndices().indexOf( selectedIndex );
            if( indexOf >= 0 ) {
               slot = indexOf;
            }
         }
         int target = slot + step;
         // Adding the list size keeps the modulo non-negative when the step is -1.
         int wrapped = ( selectableMenuIndices().size() + target ) % selectableMenuIndices().size();
         selectedIndex = ( (Number) selectableMenuIndices().get( wrapped ) ).intValue();
      } else {
         int ordinal = current.ordinal();
         if( ordinal != 0 ) {
            // Options and pause have four entries; other non-menu screens leave selectedIndex
            // unchanged.
            if( ordinal == 1 || ordinal == 5 ) {
               slot = 4;
            }
         } else {
            slot = menuItems.size() + 1;
         }
         if( slot > 0 ) {
            // Wraps inside 0..slot-1; adding slot handles a step of -1.
            selectedIndex = ( selectedIndex + step + slot ) % slot;
         }
      }
   }

}
