/*
 * Plain JUnit tests of MenuState arithmetic without a view: wrap-around selection on each screen,
 * the nearest sensitivity step and its bar text, and level-grid moves in rows of seven.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuStateTest {
    @Test
    public void selectionWrapsWithinEachScreen() {
        MenuState menu = new MenuState();
        // From item 0, up wraps to 5 on MENU; OPTIONS wraps between 0 and 3, and LEVELS leaves
        // selectedItem at 0.
        menu.moveSelection(-1);
        assertEquals(5, menu.selectedItem);
        menu.selectedItem = 1;
        menu.moveSelection(1);
        assertEquals(2, menu.selectedItem);
        menu.setScreen(Screen.OPTIONS);
        menu.moveSelection(-1);
        assertEquals(3, menu.selectedItem);
        menu.moveSelection(1);
        assertEquals(0, menu.selectedItem);
        menu.setScreen(Screen.LEVELS);
        menu.moveSelection(1);
        assertEquals(0, menu.selectedItem);
    }

    @Test
    public void closestSizeStepPrefersTheSmallerOnATie() {
        // With steps 8, 12, 17, 24 and 32, 14.5 lies midway between 12 and 17 and takes the
        // smaller, index 1.
        assertEquals(0, MenuState.findClosestSizeIndex(10f));
        assertEquals(1, MenuState.findClosestSizeIndex(14.5f));
        assertEquals(2, MenuState.findClosestSizeIndex(15f));
        assertEquals(4, MenuState.findClosestSizeIndex(100f));
        assertEquals("|||··", MenuState.formatSizeBar(17f));
        assertEquals("|||||", MenuState.formatSizeBar(40f));
    }

    @Test
    public void levelCursorMovesInRowsOfSevenAndClamps() {
        MenuState menu = new MenuState();
        menu.moveLevelCursor(-1, 0, 10);
        assertEquals(1, menu.selectedLevel);
        // From 1, right 2 and down a row of 7 would reach 10, the count; then left 1 and up 7 from
        // 10 give 2.
        menu.moveLevelCursor(2, 1, 10);
        assertEquals(10, menu.selectedLevel);
        menu.moveLevelCursor(-1, -1, 10);
        assertEquals(2, menu.selectedLevel);
    }
}
