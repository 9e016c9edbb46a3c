/*
 * Holds the menu cursor state for the game view: the current screen, the highlighted item, the
 * selected level and the customize row. moveSelection wraps the cursor and skips entry 1 on the
 * main menu, while moveLevelCursor moves through a grid of levels. setScreen resets the cursor on
 * every screen change. The static helpers map a size to the nearest of five size steps and draw
 * that position as a bar.
 */
package app.game;

import app.util.MathUtil;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

public final class MenuState
{
   /**
    * The steps are in ascending order; a step's position in this list is the value shown by the
    * size bar.
    */
   public static final List sizeSteps = List.of( new Float[]{ 8.0F, 12.0F, 17.0F, 24.0F, 32.0F } );

   public static final List speedSteps = List.of( new Float[]{ 1.5F, 2.0F, 2.5F, 3.0F, 4.0F } );

   public int selectedItem;

   public int customizeRow;

   public boolean dirty;

   public Screen screen = Screen.MENU;

   public int selectedLevel = 1;

   public String statusMessage = "";

   public final List menuItems = List.of( new String[]{ "START GAME", "LEVEL SELECT", "ENDLESS MODE", "CUSTOMIZE", "LEADERBOARDS" } );

   public static float[] menuItemBounds( int selectedItem )
   {

      // Item 0 and item 1 each get their own pair, and every other item gets the default pair.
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
      // Example: for a size of 20 the distances are 12, 8, 3, 4 and 12, so index 2 (the step 17)
      // is returned.
      List sizeSteps = MenuState.sizeSteps;
      Intrinsics.checkNotNullParameter( sizeSteps, "<this>" );
      IntRange closestIndex = new IntRange( 0, sizeSteps.size() - 1 );

      Object closest = null;
      IntProgressionIterator intProgressionIterator = ( (IntProgressionIterator) closestIndex.iterator() );

      while( intProgressionIterator.hasNext() ) {
         closest = intProgressionIterator.next();
         // With only one step, that step's index is returned without any comparison.
         if( !intProgressionIterator.hasNext() ) {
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
            // The comparison is strict, so on a tie the lower index is kept.
            if( Float.compare( difference, difference2 ) > 0 ) {
               closest = e;
               difference = difference2;
            }
         } while( intProgressionIterator.hasNext() );

         break;
      }

      Integer index = null;
      if( closest != null ) {
         index = ( (Number) closest ).intValue();
      } else {
         // This fallback is reached only when the step list is empty.
         index = 2;
      }
      return index;
   }

   public static String formatSizeBar( float currentSize )
   {
      int closestIndex = findClosestSizeIndex( currentSize );
      // Index 2 produces three bars followed by two dots: "|||··".
      return "|".repeat( closestIndex + 1 )
            + "·".repeat( sizeSteps.size() - closestIndex - 1 );
   }

   // Menu entries the cursor stops on; index 1 is left out.
   public final List selectableMenuIndices()
   {
      return List.of( new Integer[]{ 0, 2, 3, 4, menuItems.size() } );
   }

   public final void setScreen( Screen screen )
   {
      this.screen = screen;
      // Changing screen always resets the cursor, the customize row and the dirty flag.
      selectedItem = 0;
      dirty = false;
      customizeRow = 0;
   }

   // Levels are laid out in rows of seven.
   public final void moveLevelCursor( int dx, int dy, int levelCount )
   {
      // Example: from level 3, moving down one row (dy 1) gives level 10, which is then clamped to
      // the range 1 to levelCount.
      selectedLevel = MathUtil.clamp( dy * 7 + ( selectedLevel + dx ), 1, levelCount );
   }

   public final void moveSelection( int step )
   {
      Screen current = screen;
      int slot = 0;
      if( current == Screen.MENU ) {
         // Items 0 and 1 both start from slot 0, because item 0 is at the head of the selectable
         // list and item 1 is not in it.
         if( selectedItem > 1 ) {
            int indexOf = selectableMenuIndices().indexOf( selectedItem );
            if( indexOf >= 0 ) {
               slot = indexOf;
            }
         }
         int target = slot + step;
         // The list size is added before the modulo so that a negative step stays in range;
         // example: from item 2 (slot 1), step 1 goes to slot 2, which is item 3.
         int wrapped = ( selectableMenuIndices().size() + target ) % selectableMenuIndices().size();
         selectedItem = ( (Number) selectableMenuIndices().get( wrapped ) ).intValue();
      } else {
         int ordinal = current.ordinal();
         if( ordinal != 0 ) {
            // Options and pause have four entries; other non-menu screens leave selectedItem
            // unchanged.
            if( ordinal == 1 || ordinal == 5 ) {
               slot = 4;
            }
         } else {
            slot = menuItems.size() + 1;
         }
         // Screens with no entry count skip this step, which also avoids a modulo by zero;
         // example: with 4 entries, item 0 and step -1 give (0 - 1 + 4) % 4 = 3.
         if( slot > 0 ) {
            selectedItem = ( selectedItem + step + slot ) % slot;
         }
      }
   }

}
