/*
 * Exercises BreakoutGame rules on the game of a real activity, with frames of 1/60 s stepped by
 * hand and the ball placed directly. It covers wall and paddle bounces with the angle taken from
 * the hit point, brick hits and points, the bomb, extra lives, lost balls, capsule drop limits,
 * the gun cooldown, minimum vertical speed, wrap-around and reverse. Each test starts from level 1
 * with the ball already launched.
 */
package game;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.game.MainActivity;
import app.game.PongView;

@RunWith(RobolectricTestRunner.class)
public class BreakoutGameTest {
    BreakoutGame g;
    Ball ball;

    @Before
    public void playing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        g = ((PongView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).game;
        g.startGame(1, false);
        // A zero serve delay lets launchBalls release the ball at once.
        g.serveDelay = 0f;
        g.launchBalls();
        ball = g.balls.get(0);
    }

    void frame() {
        g.updateFrame(1f / 60f);
    }

    void place(float x, float y, float vx, float vy) {
        ball.x = x;
        ball.y = y;
        ball.vx = vx;
        ball.vy = vy;
    }

    @Test
    public void wallsAndPaddleTurnTheBall() {
        place(10f, 400f, -300f, -100f);
        frame();
        assertTrue(ball.vx > 0);
        // x 475 is near the right wall of the 482-wide field.
        place(475f, 400f, 300f, -100f);
        frame();
        assertTrue(ball.vx < 0);
        place(200f, 8f, 100f, -300f);
        frame();
        assertTrue(ball.vy > 0);
        // the right edge of the paddle sends the ball off at 330 degrees, the middle straight up
        place(241f + 43.5f, 614f, 0f, 300f);
        frame();
        assertEquals(330.0, Math.toDegrees(Math.atan2(ball.vy, ball.vx)) + 360.0, 0.01);
        place(241f, 614f, 0f, 300f);
        frame();
        assertEquals(0f, ball.vx, 0.01f);
        assertTrue(ball.vy < 0);
        // past the paddle the ball goes on and is lost under the field
        place(20f, 614f, 0f, 300f);
        frame();
        assertTrue(ball.vy > 0);
    }

    @Test
    public void bricksTakeHitsBreakForPointsAndTheBombBreaksNeighbours() {
        Brick two = new Brick(3, 5, 2, false);
        Brick wall = new Brick(4, 5, 1, true);
        g.bricks = new ArrayList<>(List.of(two, wall));
        // a ball rising into the brick bounces down and takes a hit
        place(3 * 48.2f + 24f, 6 * 26f + 8f, 0f, -300f);
        frame();
        assertTrue(ball.vy > 0);
        assertEquals(1, two.hits);
        assertTrue(two.alive);
        // The second hit breaks the two-hit brick, adds 20 points and records it in brokenBricks;
        // hits on the unbreakable brick leave it alive.
        g.hitBrick(two);
        assertFalse(two.alive);
        assertEquals(20, g.score);
        assertEquals(1, g.brokenBricks.size());
        g.hitBrick(wall);
        assertTrue(wall.alive);

        List<Brick> grid = new ArrayList<>();
        // Builds a 4 by 3 grid with index col * 3 + row, so index 4 is column 1, row 1, and the
        // unbreakable brick sits at column 2, row 2.
        for (int col = 0; col < 4; col++) for (int row = 0; row < 3; row++) grid.add(new Brick(col, row, 3, col == 2 && row == 2));
        g.bricks = grid;
        g.bombMode = true;
        // The bomb breaks its brick and neighbours in columns 0 to 2, whatever their hits, except
        // the unbreakable one; column 3 stays, and the bomb is used up.
        g.hitBrick(grid.get(4));
        assertFalse(g.bombMode);
        for (Brick brick : grid) assertEquals(brick.col == 3 || brick.unbreakable, brick.alive);
        // unbreakable bricks don't hold the level back
        g.bricks = List.of(wall);
        frame();
        assertEquals(GameState.LEVEL_CLEAR, g.state);
    }

    @Test
    public void anExtraLifeComesEvery4000Points() {
        int lives = g.lives;
        // Breaking a brick at 3990 crosses 4000 for one life and moves the next threshold to 8000.
        g.score = 3990;
        g.breakBrick(new Brick(0, 0, 1, false));
        assertEquals(lives + 1, g.lives);
        assertEquals(8000, g.nextExtraLifeScore);
        // From 12500, awardExtraLives pays for both 8000 and 12000, two more lives, and moves the
        // threshold to 16000.
        g.score = 12500;
        g.awardExtraLives();
        assertEquals(lives + 3, g.lives);
        assertEquals(16000, g.nextExtraLifeScore);
    }

    @Test
    public void onlyTheLastBallCostsALifeAndClearsThePowerUps() {
        // A second ball stays in play, so losing the first costs no life and keeps catch mode on.
        g.balls.add(new Ball(100f, 300f, 0f, -300f, false));
        g.paddle.width = 132f;
        g.stickyMode = true;
        place(20f, 720f, 0f, 300f);
        frame();
        assertEquals(3, g.lives);
        assertTrue(g.stickyMode);
        g.balls.get(0).y = 720f;
        frame();
        assertEquals(2, g.lives);
        assertFalse(g.stickyMode);
        // Losing the last ball resets the paddle to 87 wide, turns catch off and holds a new ball
        // on the paddle.
        assertEquals(87f, g.paddle.width, 0f);
        assertTrue(g.balls.get(0).stuck);
        g.lives = 1;
        g.score = 700;
        g.serveDelay = 0f;
        g.launchBalls();
        g.balls.get(0).y = 720f;
        frame();
        assertEquals(GameState.GAME_OVER, g.state);
        assertEquals(700, g.highScore);
    }

    @Test
    public void brokenBricksDropAtMostThreeCapsulesAndTwoLives() {
        List<Brick> many = new ArrayList<>();
        // The 400 bricks give many drop chances, and clearing the list at three keeps drops
        // possible.
        for (int i = 0; i < 400; i++) many.add(new Brick(i % 10, 2, 1, false));
        g.bricks = many;
        boolean dropped = false;
        for (Brick brick : many) {
            g.breakBrick(brick);
            dropped |= !g.capsules.isEmpty();
            assertTrue(g.capsules.size() <= 3);
            if (g.capsules.size() == 3) g.capsules.clear();
        }
        assertTrue(dropped);
        assertTrue(g.lifeDropCount <= 2);
    }

    @Test
    public void shotsNeedAmmoAndWaitForTheCooldown() {
        g.gunMode = true;
        g.performAction();
        assertTrue(g.laserQueue.isEmpty());
        // Two actions at once spend one ammo but queue two bolts, so each shot is a pair and the
        // second action waits on the cooldown.
        g.ammo = 3;
        g.performAction();
        g.performAction();
        assertEquals(2, g.ammo);
        assertEquals(2, g.laserQueue.size());
        // 15 frames are a quarter second, enough for the cooldown to pass.
        for (int i = 0; i < 15; i++) frame();
        g.performAction();
        assertEquals(1, g.ammo);
        // a ball held by the catch is launched instead of firing
        ball.stuck = true;
        g.gunCooldown = 0f;
        g.performAction();
        assertFalse(ball.stuck);
        assertEquals(1, g.ammo);
    }

    @Test
    public void verticalSpeedIsKeptAtAFifthOfTheSpeed() {
        // Speed is about 295.17, so vy is raised to about 59.03 and vx is reduced to keep the same
        // speed.
        Ball flat = new Ball(0f, 0f, 295f, 10f, false);
        BreakoutGame.enforceMinimumVerticalSpeed(flat);
        float speed = (float) Math.hypot(295f, 10f);
        assertEquals(speed * 0.2f, flat.vy, 0.01f);
        assertEquals(speed, Math.hypot(flat.vx, flat.vy), 0.01f);
        // A flat ball gets an upward vertical speed and keeps its leftward direction.
        Ball level = new Ball(0f, 0f, -300f, 0f, false);
        BreakoutGame.enforceMinimumVerticalSpeed(level);
        assertTrue(level.vy < 0 && level.vx < 0);
        // A speed of 0.5 is left with vy at 0.
        Ball still = new Ball(0f, 0f, 0.5f, 0f, false);
        BreakoutGame.enforceMinimumVerticalSpeed(still);
        assertEquals(0f, still.vy, 0f);
    }

    @Test
    public void wrapAroundAndReverseChangeHowThePaddleMoves() {
        // Without wrap the paddle stops with its right edge at 482, giving a centre of 438.5.
        g.paddle.centerX = 470f;
        g.movePaddleBy(20f);
        assertEquals(482f - 43.5f, g.paddle.centerX, 0f);
        // With wrap, 470 + 20 = 490 goes past 482 and comes back at 8.
        g.wrapAround = true;
        g.paddle.centerX = 470f;
        g.movePaddleBy(20f);
        assertEquals(8f, g.paddle.centerX, 0.001f);
        // a paddle over the right edge also catches the ball on the left
        g.paddle.centerX = 470f;
        place(10f, 614f, 0f, 300f);
        frame();
        assertTrue(ball.vy < 0);
        // Reverse flips moves: +10 goes left, and position 100 maps to 482 - 100 = 382.
        g.reverseUntil = g.clock + 8f;
        g.paddle.centerX = 200f;
        g.movePaddleBy(10f);
        assertEquals(190f, g.paddle.centerX, 0f);
        g.setPaddlePosition(100f);
        assertEquals(382f, g.paddle.centerX, 0f);
    }
}
