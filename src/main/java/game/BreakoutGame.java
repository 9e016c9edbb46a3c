/*
 * Holds the whole state of one Breakout session: score, lives, paddle, balls, bricks, falling
 * capsules and shots. Three kinds of call drive it: performAction responds to the single action
 * input according to the current state, movePaddleBy and setPaddlePosition steer the paddle or the
 * aim of a held ball, and updateFrame advances the physics by a time step. Shots requested by
 * input wait in laserQueue under its lock and join lasers only during updateFrame. Every brick hit
 * passes through hitBrick and breakBrick, which add score, spawn capsules and check for extra
 * lives, and notable changes are reported through listener.onEvent. The field is 482 wide and y
 * grows downward, so a negative vy moves a ball up.
 */
package game;

import app.util.MathUtil;
import kotlin.random.XorWowRandom;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import app.error.AppException;
import app.game.EventHandlerFunction;
import events.GameListener;

public final class BreakoutGame {

    /**
     * Launch and paddle-bounce speed before scaling; the speed actually used adds levelIndex * 4
     * and levelTime * 1.5 and is capped by MAX_BALL_SPEED, so level 3 with levelTime 20 gives 255
     * + 12 + 30 = 297.
     */
    private static final float BALL_SPEED = 255f;
    private static final float MAX_BALL_SPEED = 430f;
    /**
     * While clock is before slowUntil, this factor scales each ball's time step rather than its
     * velocity, so ball speeds are unchanged when the effect ends.
     */
    private static final float SLOW_BALL_FACTOR = 0.55f;
    private static final float CAPSULE_FALL_SPEED = 120f;
    /**
     * Length added to clock by the slow and reverse pickups.
     */
    private static final float POWER_TIME = 8f;
    /**
     * Score gap between free lives; nextExtraLifeScore starts here and grows by this amount for
     * each life awarded.
     */
    private static final int FREE_EVERY_SCORE = 4000;
    /**
     * Every pickup except LIFE, which breakBrick handles by its own drop chance rule.
     */
    public static final ArrayList<PickupType> POWER_TYPES;

    static {
        ArrayList<PickupType> list = new ArrayList<>();
        for (PickupType type : PickupType.values()) {
            if (type != PickupType.LIFE) list.add(type);
        }
        POWER_TYPES = list;
    }

    public final GameListener listener;
    public GameState state = GameState.TITLE;
    /**
     * State restored when leaving pause; performAction stores it just before pausing.
     */
    public GameState previousState = GameState.TITLE;

    public int score;
    public int highScore;
    public int lives = 3;
    public int levelIndex = 1;
    /**
     * When set, loadLevel takes layouts from a shuffled bag of all levels, and levelIndex then
     * only affects ball speed.
     */
    public boolean randomLevel;
    public float levelTime;

    public final Paddle paddle = new Paddle();
    public final ArrayList<Ball> balls = new ArrayList<>();
    /**
     * loadLevel replaces this list as a whole; bricks are never removed from it, only marked not
     * alive, which is why every scan skips dead ones.
     */
    public List<Brick> bricks = Collections.emptyList();
    public final ArrayList<Capsule> capsules = new ArrayList<>();
    public final ArrayList<Laser> lasers = new ArrayList<>();
    /**
     * performAction stages shots here under this list's lock, and updateFrame moves them into
     * lasers, so input never appends to lasers directly.
     */
    public final ArrayList<Laser> laserQueue = new ArrayList<>();
    public final ArrayList<BrokenBrick> brokenBricks = new ArrayList<>();

    /**
     * Aim in degrees for held balls; 270 points straight up because sin 270° is -1 and up is
     * negative y.
     */
    public float launchAngle = 270f;
    /**
     * Game time that advances only in PLAYING and SERVE; slowUntil and reverseUntil are deadlines
     * on this clock, so pausing freezes them.
     */
    public float clock;
    public float pickupFlash;
    public String lastCapsuleName = "";

    public PickupType paddleMode;
    public boolean stickyMode;
    public boolean gunMode;
    public boolean laserMode;
    public boolean bombMode;
    public float reverseUntil;
    public float slowUntil;
    public boolean wrapAround;
    /**
     * Shots left for whichever of gunMode or laserMode is active; each fire costs one, whether it
     * spawns two gun shots or one laser. resetPowerUps leaves it untouched, so leftover ammo
     * carries over but can only be fired after another gun or laser pickup.
     */
    public int ammo;
    public float gunCooldown;
    /**
     * Countdown set by resetBall during which launchBalls will not release the ball.
     */
    public float serveDelay;
    /**
     * Life capsules dropped on the current level; breakBrick allows at most two, and loadLevel
     * resets the count.
     */
    public int lifeDropCount;
    public int nextExtraLifeScore = FREE_EVERY_SCORE;
    public final XorWowRandom rng;

    public BreakoutGame(EventHandlerFunction listener) {
        this.listener = listener;
        // Starts the paddle centred on the 482-wide field at the base width that resetPowerUps
        // restores.
        paddle.centerX = 241f;
        paddle.width = 87f;

        // xorwow generator seeded from the current time
        long nanoTime = System.nanoTime();
        // The 64-bit time is split into two 32-bit seed words. XorWowRandom also keeps the
        // inverted low word, so at least one state word is non-zero, and discards its first 64
        // outputs so closely spaced seeds drift apart before use.
        int seedLow = (int) nanoTime;
        int seedHigh = (int) (nanoTime >> 32);
        rng = new XorWowRandom(seedLow, seedHigh);
    }

    /**
     * Begins a new run while keeping highScore; a classic start level is clamped into
     * 1..classicLevels.size(), so 0 becomes 1, while random runs always count from level 1.
     */
    public final void startGame(int startLevel, boolean random) {
        score = 0;
        ammo = 0;
        lives = 3;
        randomLevel = random;
        levelIndex = random ? 1 : MathUtil.clamp(startLevel, 1, LevelList.classicLevels.size());
        nextExtraLifeScore = FREE_EVERY_SCORE;
        loadLevel();
    }

    public final void performAction() {
        // dispatch on the ordinal of the current state
        switch (state.ordinal()) {
            // These three ordinals start a new classic run at level 1.
            case 0:
            case 4:
            case 6:
                startGame(1, false);
                break;
            case 1:
                launchBalls();
                break;
            case 2: {
                // A held ball takes priority: the action releases it instead of firing, and no
                // ammo is spent.
                boolean ballAttached = false;
                for (Ball ball : balls) {
                    if (ball.stuck) {
                        ballAttached = true;
                        break;
                    }
                }
                if (ballAttached) {
                    launchBalls();
                    break;
                }
                // Limits the fire rate: gun shots set a cooldown of 0.22 and laser shots 0.35, and
                // updateFrame counts it down.
                if (gunCooldown > 0f) {
                    break;
                }

                if (gunMode && ammo > 0) {
                    ammo--;
                    synchronized (laserQueue) {
                        // Two non-piercing shots start 6 units inside each paddle end; with width
                        // 87 and centre 241 they start at x 203.5 and 278.5.
                        laserQueue.add(new Laser(paddle.centerX - paddle.width / 2f + 6f, false));
                        laserQueue.add(new Laser(paddle.centerX + paddle.width / 2f - 6f, false));
                    }
                    gunCooldown = 0.22f;
                    listener.onEvent(GameEvent.GUN);
                    break;
                }

                if (laserMode && ammo > 0) {
                    ammo--;
                    synchronized (laserQueue) {
                        // One piercing shot from the paddle centre.
                        laserQueue.add(new Laser(paddle.centerX, true));
                    }
                    gunCooldown = 0.35f;
                    listener.onEvent(GameEvent.GUN);
                }
                break;
            }
            case 3:
                // After the last classic level the run ends as a win and highScore is updated;
                // random runs never end this way and keep loading levels.
                if (!randomLevel && levelIndex >= LevelList.classicLevels.size()) {
                    if (score > highScore) {
                        highScore = score;
                    }
                    state = GameState.WIN;
                    listener.onEvent(GameEvent.WIN);
                    break;
                }
                levelIndex++;
                loadLevel();
                break;
            case 5:
                // Toggles pause: leaving it restores previousState, and only PLAYING or SERVE can
                // be paused; in any other state this branch changes nothing.
                if (state == GameState.PAUSED) {
                    state = previousState;
                    break;
                }
                if (state == GameState.PLAYING || state == GameState.SERVE) {
                    previousState = state;
                    state = GameState.PAUSED;
                }
                break;
            default:
                throw new AppException();
        }
    }

    public final void updateFrame(float dt) {
        // Nothing advances outside PLAYING and SERVE, which also freezes the clock-based deadlines
        // while paused.
        if (state != GameState.PLAYING && state != GameState.SERVE) {
            return;
        }
        clock += dt;
        if (gunCooldown > 0f) {
            gunCooldown -= dt;
        }
        if (pickupFlash > 0f) {
            pickupFlash -= dt;
        }
        // The timers also run in SERVE, so serveDelay can expire while the ball waits on the
        // paddle.
        if (serveDelay > 0f) {
            serveDelay -= dt;
        }
        if (state != GameState.PLAYING) {
            return;
        }

        levelTime += dt;
        // Brick break effects count down their remaining time and are dropped once it reaches
        // zero.
        Iterator<BrokenBrick> brokenItr = brokenBricks.iterator();
        while (brokenItr.hasNext()) {
            BrokenBrick chip = brokenItr.next();
            chip.remaining -= dt;
            if (chip.remaining <= 0f) {
                brokenItr.remove();
            }
        }

        float speedMultiplier = clock < slowUntil ? SLOW_BALL_FACTOR : 1f;
        Iterator<Ball> ballItr = balls.iterator();
        while (ballItr.hasNext()) {
            Ball ball = ballItr.next();
            if (ball.stuck) {
                continue;
            }

            float remainingTime = dt * speedMultiplier;
            // Before moving, the vertical speed is raised to at least a fifth of the ball's speed,
            // so a ball cannot travel almost horizontally.
            enforceMinimumVerticalSpeed(ball);
            float speed = (float) Math.sqrt(ball.vx * ball.vx + ball.vy * ball.vy);
            // Substeps keep each move under half a radius so a fast ball cannot pass through a
            // brick or the paddle; speed 300 over dt 1/60 with radius 6 moves 5 units, giving
            // ceil(5 / 3) = 2 steps, and the count stays within 1..64.
            int steps = MathUtil.clamp((int) Math.ceil((speed * remainingTime) / (ball.radius * 0.5f)), 1, 64);
            float stepTime = remainingTime / steps;
            for (int i = 0; i < steps; i++) {
                ball.x += ball.vx * stepTime;
                ball.y += ball.vy * stepTime;

                // Walls force the sign of the velocity instead of negating it, so a ball already
                // heading away is not turned back; there is no bottom wall.
                if (ball.x - ball.radius < 0f) {
                    ball.x = ball.radius;
                    ball.vx = Math.abs(ball.vx);
                }
                if (ball.x + ball.radius > 482f) {
                    ball.x = 482f - ball.radius;
                    ball.vx = -Math.abs(ball.vx);
                }
                if (ball.y - ball.radius < 0f) {
                    ball.y = ball.radius;
                    ball.vy = Math.abs(ball.vy);
                }

                // The paddle is checked only while the ball moves down, so a rising ball crossing
                // the paddle band is not bounced again; centre y 634 and height 23 give a band
                // from 622.5 to 645.5.
                if (ball.vy > 0f) {
                    float paddleTop = 634f - 23f / 2f;
                    float paddleBottom = 634f + 23f / 2f;
                    if (ball.y + ball.radius >= paddleTop && ball.y - ball.radius <= paddleBottom) {
                        float hitCenter = Float.NaN;
                        // The horizontal test is widened by the radius; with wrapAround the paddle
                        // can stick out past an edge, so its copy shifted by 482 is tested as
                        // well, and hitCenter holds the centre of whichever copy was struck.
                        if (ball.x >= paddle.left() - ball.radius && ball.x <= paddle.right() + ball.radius) {
                            hitCenter = paddle.centerX;
                        } else if (wrapAround) {
                            if (paddle.left() < 0f && ball.x >= paddle.left() + 482f - ball.radius
                                    && ball.x <= paddle.right() + 482f + ball.radius) {
                                hitCenter = paddle.centerX + 482f;
                            } else if (paddle.right() > 482f && ball.x >= paddle.left() - 482f - ball.radius
                                    && ball.x <= paddle.right() - 482f + ball.radius) {
                                hitCenter = paddle.centerX - 482f;
                            }
                        }

                        if (!Float.isNaN(hitCenter)) {
                            // A sticky catch stores the ball's offset from the centre, clamped to
                            // the half width, and freezes it just above the paddle until it is
                            // launched.
                            if (stickyMode) {
                                ball.stuck = true;
                                ball.offset = MathUtil.clamp(ball.x - hitCenter, -paddle.width / 2f, paddle.width / 2f);
                                ball.vx = 0f;
                                ball.vy = 0f;
                                ball.y = paddleTop - ball.radius - 1f;
                                launchAngle = 270f;
                            } else {
                                // The bounce angle depends on where the ball struck: offset over
                                // half width gives -1..1, which maps to 270 ± 60 degrees, so the
                                // right end gives 330 (up and right) and the centre straight up.
                                // The speed comes from level and levelTime, not from the incoming
                                // ball.
                                float hitFactor = MathUtil.clamp((ball.x - hitCenter) / (paddle.width / 2f), -1f, 1f);
                                double angle = Math.toRadians(hitFactor * 60.0 + 270.0);
                                float speed2 = Math.min(MAX_BALL_SPEED, BALL_SPEED + levelIndex * 4f + levelTime * 1.5f);
                                ball.vx = (float) (Math.cos(angle) * speed2);
                                ball.vy = (float) (Math.sin(angle) * speed2);
                                ball.y = paddleTop - ball.radius;
                            }
                            listener.onEvent(GameEvent.PADDLE_HIT);
                            // Skips the brick check for this substep only; the remaining substeps
                            // still run.
                            continue;
                        }
                    }
                }

                // Of all live bricks touching the ball, the one with the deepest overlap is
                // chosen, so a substep hits at most one brick even at a corner between bricks.
                Brick hitBrick = null;
                float bestOverlap = -1f;
                float hitBrickRefX = 0f;
                float hitBrickRefY = 0f;
                for (Brick brick : bricks) {
                    if (!brick.alive) {
                        continue;
                    }
                    // Bricks are 48.2 by 26 cells on a grid starting at the origin; ten columns
                    // span the 482 field width exactly.
                    float brickX = brick.col * 48.2f;
                    float brickY = brick.row * 26f + 0f;
                    float closestX = MathUtil.clamp(ball.x, brickX, brickX + 48.2f);
                    float closestY = MathUtil.clamp(ball.y, brickY, brickY + 26f);
                    // These point from the nearest brick point to the ball centre and are both
                    // zero only when the centre lies inside the brick.
                    float refX = ball.x - closestX;
                    float refY = ball.y - closestY;
                    float distSq = refX * refX + refY * refY;
                    if (distSq <= ball.radius * ball.radius) {
                        float overlap = ball.radius - (float) Math.sqrt(distSq);
                        if (overlap > bestOverlap) {
                            bestOverlap = overlap;
                            hitBrick = brick;
                            hitBrickRefX = refX;
                            hitBrickRefY = refY;
                        }
                    }
                }
                if (hitBrick != null) {
                    float overlapX = ball.radius - Math.abs(hitBrickRefX);
                    float overlapY = ball.radius - Math.abs(hitBrickRefY);
                    // With the centre inside the brick no contact side is known, so the larger
                    // velocity component is reversed.
                    if (hitBrickRefX == 0f && hitBrickRefY == 0f) {
                        if (Math.abs(ball.vx) > Math.abs(ball.vy)) {
                            ball.vx = -ball.vx;
                        } else {
                            ball.vy = -ball.vy;
                        }
                    } else if (Math.abs(hitBrickRefX) > Math.abs(hitBrickRefY)) {
                        // Otherwise the axis with the larger separation is taken as the contact
                        // side, the velocity there points away, and the ball is pushed out by
                        // radius minus separation; radius 6 and refX 4 push it 2 units further
                        // out.
                        ball.vx = hitBrickRefX > 0f ? Math.abs(ball.vx) : -Math.abs(ball.vx);
                        ball.x += hitBrickRefX > 0f ? overlapX : -overlapX;
                    } else {
                        ball.vy = hitBrickRefY > 0f ? Math.abs(ball.vy) : -Math.abs(ball.vy);
                        ball.y += hitBrickRefY > 0f ? overlapY : -overlapY;
                    }
                    // The bounce is applied first; hitBrick may then break or damage the brick or
                    // set off a bomb.
                    hitBrick(hitBrick);
                }
            }

            // A ball is lost once its top edge passes 694, below the paddle.
            if (ball.y - ball.radius > 694f) {
                ballItr.remove();
            }
        }

        // A life is lost only when the last ball is gone; effects, capsules and shots are cleared,
        // and either the game ends or a new ball waits in SERVE. The return skips the rest of this
        // frame.
        if (balls.isEmpty()) {
            lives--;
            resetPowerUps();
            capsules.clear();
            lasers.clear();
            synchronized (laserQueue) {
                laserQueue.clear();
            }
            brokenBricks.clear();
            listener.onEvent(GameEvent.LIFE_LOST);
            if (lives <= 0) {
                state = GameState.GAME_OVER;
                if (score > highScore) {
                    highScore = score;
                }
                listener.onEvent(GameEvent.GAME_OVER);
            } else {
                resetBall();
                state = GameState.SERVE;
            }
            return;
        }

        Iterator<Capsule> capsuleItr = capsules.iterator();
        while (capsuleItr.hasNext()) {
            Capsule capsule = capsuleItr.next();
            capsule.y += CAPSULE_FALL_SPEED * dt;
            // Capsules and lasers are only flagged here and removed afterwards by the removeIf
            // calls below.
            if (capsule.y > 694f) {
                // A capsule that falls past 694 has been missed.
                capsule.alive = false;
                continue;
            }

            float capsuleHalfWidth = 40f / 2f;
            float capsuleHalfHeight = 16f / 2f;
            float paddleHalfHeight = 23f / 2f;
            // Pickup test of a 40-by-16 box around the capsule against the paddle's box; unlike
            // balls, capsules are not tested against the wrapped copy of the paddle.
            if (capsule.y + capsuleHalfHeight >= 634f - paddleHalfHeight
                    && capsule.y - capsuleHalfHeight <= 634f + paddleHalfHeight
                    && capsule.x + capsuleHalfWidth >= paddle.left()
                    && capsule.x - capsuleHalfWidth <= paddle.right()) {
                capsule.alive = false;
                PickupType type = capsule.type;
                // Each catch scores 50, which can itself cross an extra-life threshold.
                score += 50;
                lastCapsuleName = type.displayName;
                pickupFlash = 1.5f;
                listener.onEvent(GameEvent.CAPSULE);
                awardExtraLives();
                // the effect is chosen by the pickup type's ordinal
                switch (type.ordinal()) {
                    case 0:
                        // Widens the paddle to 132 and reruns clampPaddleAndStickBalls so it stays
                        // on the field and held balls follow.
                        paddleMode = PickupType.LONG;
                        paddle.width = 132f;
                        clampPaddleAndStickBalls();
                        break;
                    case 1:
                        // Sticky, gun and laser exclude each other: each of these three cases
                        // turns the other two off.
                        stickyMode = true;
                        laserMode = false;
                        gunMode = false;
                        break;
                    case 2:
                        gunMode = true;
                        laserMode = false;
                        stickyMode = false;
                        // Ammo adds to any left over.
                        ammo += 25;
                        break;
                    case 3:
                        laserMode = true;
                        gunMode = false;
                        stickyMode = false;
                        ammo += 10;
                        break;
                    case 4: {
                        // Only moving balls are split; if every ball is held, this pickup does
                        // nothing.
                        ArrayList<Ball> copies = new ArrayList<>();
                        for (Ball ball : balls) {
                            if (!ball.stuck) {
                                copies.add(ball);
                            }
                        }
                        if (copies.isEmpty()) {
                            break;
                        }

                        List<Double> extraAngles;
                        // A lone ball gets copies at -30 and +30 degrees from its heading, making
                        // three balls; with two or more balls each gets one copy at +30 degrees,
                        // doubling the count.
                        if (copies.size() == 1) {
                            extraAngles = List.of(new Double[]{-30.0, 30.0});
                        } else {
                            extraAngles = Collections.singletonList(30D);
                        }

                        ArrayList<Ball> extras = new ArrayList<>();
                        for (Ball source : copies) {
                            float speed = (float) Math.sqrt(source.vx * source.vx + source.vy * source.vy);
                            for (Number angleDegrees : extraAngles) {
                                // Each copy keeps its source's speed, with the heading from atan2
                                // turned by the offset, then its vertical speed is checked like
                                // any other ball.
                                double angle = Math.atan2(source.vy, source.vx) + Math.toRadians(angleDegrees.doubleValue());
                                Ball ball = new Ball(source.x, source.y, (float) (Math.cos(angle) * speed), (float) (Math.sin(angle) * speed), false);
                                enforceMinimumVerticalSpeed(ball);
                                extras.add(ball);
                            }
                        }
                        balls.addAll(extras);
                        break;
                    }
                    case 5:
                        bombMode = true;
                        break;
                    case 6:
                        // Set relative to clock, so catching the same effect again restarts its
                        // length rather than adding to it.
                        slowUntil = clock + POWER_TIME;
                        break;
                    case 7:
                        // Wrapping stays on until resetPowerUps runs on a lost life or a new
                        // level.
                        wrapAround = true;
                        break;
                    case 8:
                        reverseUntil = clock + POWER_TIME;
                        break;
                    case 9:
                        lives++;
                        listener.onEvent(GameEvent.EXTRA_LIFE);
                        break;
                    default:
                        throw new AppException();
                }
            }
        }
        capsules.removeIf(capsule -> !capsule.alive);

        // Staged shots are drained under the same lock performAction uses, so shots fired between
        // frames join all at once.
        synchronized (laserQueue) {
            if (!laserQueue.isEmpty()) {
                lasers.addAll(laserQueue);
                laserQueue.clear();
            }
        }

        Iterator<Laser> laserItr = lasers.iterator();
        while (laserItr.hasNext()) {
            Laser laser = laserItr.next();
            // Shots move up at 500 per unit of dt, piercing ones 1.6 times faster (800), and each
            // is treated as a point.
            laser.y -= 500f * dt * (laser.piercing ? 1.6f : 1f);
            if (laser.y < -20f) {
                laser.alive = false;
                continue;
            }
            for (Brick brick : bricks) {
                if (!brick.alive) {
                    continue;
                }
                float brickX = brick.col * 48.2f;
                float brickY = brick.row * 26f + 0f;
                if (laser.x >= brickX && laser.x <= brickX + 48.2f && laser.y >= brickY && laser.y <= brickY + 26f) {
                    hitBrick(brick);
                    // A normal shot stops at the first brick it is inside; a piercing shot hits
                    // every brick it overlaps this frame, unbreakable ones included, and keeps
                    // going.
                    if (!laser.piercing) {
                        laser.alive = false;
                        break;
                    }
                }
            }
        }
        lasers.removeIf(laser -> !laser.alive);

        // The level counts as cleared when no breakable brick is alive, since unbreakable bricks
        // never have to go; clearing adds 100.
        boolean done = true;
        for (Brick brick : bricks) {
            if (brick.alive && !brick.unbreakable) {
                done = false;
                break;
            }
        }
        if (done) {
            state = GameState.LEVEL_CLEAR;
            score += 100;
            listener.onEvent(GameEvent.LEVEL_CLEAR);
            awardExtraLives();
        }
    }

    /**
     * Relative steering; while any ball is held, movement turns the aim instead of moving the
     * paddle, at 0.55 degrees per unit, so delta 20 turns it 11 degrees within 210..330.
     */
    public final void movePaddleBy(float delta) {
        if (state != GameState.PLAYING && state != GameState.SERVE) {
            return;
        }
        if (isReversed()) {
            delta = -delta;
        }
        if (hasAttachedBall()) {
            launchAngle = MathUtil.clamp(launchAngle + delta * 0.55f, 210f, 330f);
            return;
        }
        paddle.centerX += delta;
        clampPaddleAndStickBalls();
    }

    /**
     * Absolute steering; reversal mirrors x across the field, so 100 becomes 382. With a held ball
     * the aim is 270 plus 60 times the offset from the centre over the paddle width, so a point
     * 43.5 right of an 87-wide paddle aims at 300.
     */
    public final void setPaddlePosition(float x) {
        if (state != GameState.PLAYING && state != GameState.SERVE) {
            return;
        }
        if (isReversed()) {
            x = 482f - x;
        }
        if (hasAttachedBall()) {
            launchAngle = 270f + MathUtil.clamp((x - paddle.centerX) / paddle.width, -1f, 1f) * 60f;
            return;
        }
        paddle.centerX = x;
        clampPaddleAndStickBalls();
    }

    /**
     * Releases every held ball at launchAngle with the current level speed and leaves moving balls
     * alone; during serveDelay the call does nothing, and otherwise SERVE becomes PLAYING.
     */
    public final void launchBalls() {
        if (serveDelay > 0f) {
            return;
        }
        double angle = Math.toRadians(launchAngle);
        float speed = Math.min(MAX_BALL_SPEED, BALL_SPEED + levelIndex * 4f + levelTime * 1.5f);
        for (Ball ball : balls) {
            if (ball.stuck) {
                ball.stuck = false;
                ball.vx = (float) (Math.cos(angle) * speed);
                ball.vy = (float) (Math.sin(angle) * speed);
            }
        }
        if (state == GameState.SERVE) {
            state = GameState.PLAYING;
        }
    }

    public final boolean isReversed() {
        return clock < reverseUntil;
    }

    public final boolean hasAttachedBall() {
        for (Ball ball : balls) {
            if (ball.stuck) {
                return true;
            }
        }
        return false;
    }

    /**
     * With wrapAround, the centre is shifted once by 482 and not clamped; otherwise it is clamped
     * so the whole paddle stays on the field, so width 87 keeps the centre within 43.5..438.5.
     * Held balls are then placed at the centre plus their offset, 1 unit above the paddle top.
     */
    public final void clampPaddleAndStickBalls() {
        if (wrapAround) {
            if (paddle.centerX < 0f) {
                paddle.centerX += 482f;
            }
            if (paddle.centerX > 482f) {
                paddle.centerX -= 482f;
            }
        } else {
            paddle.centerX = MathUtil.clamp(
                paddle.centerX,
                paddle.width / 2f,
                482f - paddle.width / 2f
            );
        }
        for (Ball ball : balls) {
            if (ball.stuck) {
                ball.x = paddle.centerX + ball.offset;
                ball.y = 634f - 23f / 2f - ball.radius - 1f;
            }
        }
    }

    public final void hitBrick(Brick brick) {
        if (!brick.alive) {
            return;
        }
        // Unbreakable bricks only report a hit and do not use up a pending bomb.
        if (brick.unbreakable) {
            listener.onEvent(GameEvent.BRICK_HIT);
            return;
        }

        // The bomb is used up on the next breakable brick, which breaks with its eight neighbours
        // whatever hits they have left.
        if (bombMode) {
            bombMode = false;
            for (Brick neighbor : bricks) {
                if (neighbor.alive && Math.abs(neighbor.col - brick.col) <= 1 && Math.abs(neighbor.row - brick.row) <= 1) {
                    breakBrick(neighbor);
                }
            }
            return;
        }

        // Bricks that need several hits lose one per contact and break at zero.
        brick.hits--;
        if (brick.hits <= 0) {
            breakBrick(brick);
        } else {
            listener.onEvent(GameEvent.BRICK_HIT);
        }
    }

    public final void breakBrick(Brick brick) {
        // The guard means a brick that is already dead, or unbreakable, is never scored twice,
        // which matters for overlapping bomb blasts.
        if (!brick.alive || brick.unbreakable) {
            return;
        }
        brick.alive = false;
        brokenBricks.add(new BrokenBrick(brick.col, brick.row));
        // A brick worth 5 points adds 50 to the score.
        score += brick.points * 10;
        listener.onEvent(GameEvent.BRICK_BREAK);
        awardExtraLives();

        float x = brick.col * 48.2f + 24.1f;
        float y = brick.row * 26f + 0f + 13f;
        // One roll decides the drop: below 0.02 gives a life if fewer than two have dropped this
        // level; otherwise below 0.20 gives a random power. Once the life limit is reached, a roll
        // below 0.02 still gives a power, and nothing drops while three capsules are falling.
        float roll = rng.nextFloat();
        if (roll < 0.02f && lifeDropCount < 2 && capsules.size() < 3) {
            lifeDropCount++;
            capsules.add(new Capsule(x, y, PickupType.LIFE));
        } else if (roll < 0.20f && capsules.size() < 3) {
            capsules.add(new Capsule(x, y, POWER_TYPES.get(rng.nextInt(POWER_TYPES.size()))));
        }
    }

    public final void awardExtraLives() {
        // Loops so that several thresholds crossed at once each pay out: going from 3990 to 8010
        // gives two lives and moves the next threshold to 12000.
        while (score >= nextExtraLifeScore) {
            lives++;
            nextExtraLifeScore += FREE_EVERY_SCORE;
            listener.onEvent(GameEvent.EXTRA_LIFE);
        }
    }

    /**
     * Keeps |vy| at least 20% of the speed while keeping the total speed and horizontal direction;
     * vx 300, vy 10 (speed about 300.2) becomes vy 60.0, vx about 294.1. Speeds below 1, such as a
     * held ball's, are left alone, and a vy of zero takes the sign -1, so a horizontal ball is
     * turned upward.
     */
    public static void enforceMinimumVerticalSpeed(Ball ball) {
        float speed = (float) Math.sqrt(ball.vx * ball.vx + ball.vy * ball.vy);
        if (speed < 1f) {
            return;
        }
        float minimumVertical = speed * 0.20f;
        if (Math.abs(ball.vy) >= minimumVertical) {
            return;
        }

        float sign = ball.vy == 0f ? (ball.vy > 0f ? 1f : -1f) : (ball.vy > 0f ? 1f : -1f);
        float horizontalSign = ball.vx == 0f ? 1f : (ball.vx > 0f ? 1f : -1f);
        ball.vy = minimumVertical * sign;
        float horizontalSquared = speed * speed - ball.vy * ball.vy;
        if (horizontalSquared < 0f) {
            horizontalSquared = 0f;
        }
        ball.vx = (float) Math.sqrt(horizontalSquared) * horizontalSign;
    }

    /**
     * Replaces every ball with one held ball on the paddle centre just above it, aims straight up
     * and starts a 0.3 serve delay.
     */
    public final void resetBall() {
        balls.clear();
        balls.add(new Ball(paddle.centerX, 634f - 23f / 2f - 7f, 0f, 0f, true));
        launchAngle = 270f;
        serveDelay = 0.3f;
    }

    /**
     * Clears every effect and restores the base width; ammo and lifeDropCount are not changed
     * here.
     */
    public final void resetPowerUps() {
        paddleMode = null;
        stickyMode = false;
        laserMode = false;
        gunMode = false;
        bombMode = false;
        wrapAround = false;
        reverseUntil = 0f;
        slowUntil = 0f;
        paddle.width = 87f;
    }

    public final void loadLevel() {
        if (randomLevel) {
            // random levels are drawn from a shuffled bag of indices, refilled when empty
            if (LevelList.shuffledOrder.isEmpty()) {
                // Builds the indices 0..n-1 of allLevels and shuffles them with rng; the bag is
                // kept in LevelList, so it carries over between runs.
                Collection levels = LevelList.allLevels;
                IntProgression range = new IntRange(0, levels.size() - 1);
                ArrayList order;
                if (!(range instanceof Collection)) {
                    order = new ArrayList<>();
                    Iterator iterator = range.iterator();
                    while (true) {
                        IntProgressionIterator progression = (IntProgressionIterator) iterator;
                        if (!progression.hasNext()) {
                            break;
                        }
                        order.add(progression.next());
                    }
                } else {
                    order = new ArrayList<>((Collection) range);
                }
                for (int i = order.size() - 1; i > 0; i--) {
                    int j = rng.nextInt(i + 1);
                    // set returns the old element at i, which is stored at j, so this one line
                    // swaps the two slots.
                    order.set(j, order.set(i, order.get(j)));
                }
                LevelList.shuffledOrder = order;
            }
            List order = LevelList.shuffledOrder;
            // Takes the last index from the bag, so every level is used once before the bag is
            // refilled.
            bricks = LevelList.buildBricks((LevelLayout) LevelList.allLevels.get(((Number) order.remove(order.size() - 1)).intValue()));
        } else {
            // levelIndex counts classic layouts from 1 and is clamped into range.
            bricks = LevelList.buildBricks((LevelLayout) LevelList.classicLevels.get(MathUtil.clamp(levelIndex - 1, 0, LevelList.classicLevels.size() - 1)));
        }
        // Each new level clears capsules, shots, effects and power-ups, then serves a new ball.
        capsules.clear();
        lasers.clear();
        synchronized (laserQueue) {
            laserQueue.clear();
        }
        brokenBricks.clear();
        resetPowerUps();
        levelTime = 0f;
        lifeDropCount = 0;
        resetBall();
        state = GameState.SERVE;
    }
}
