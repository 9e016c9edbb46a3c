/*
 * Hosts a Breakout-style game on a SurfaceView. The constructor loads saved settings, sprites,
 * fonts and the level file. surfaceCreated starts a "GameLoop" thread running run(), and
 * surfaceDestroyed stops it. Each loop pass turns held keys and pending paddle impulses into
 * paddle motion, advances the game while the GAME screen is shown, and draws one frame. On the UI
 * thread, touch, key, trackball, scroll and captured-pointer events either steer the paddle or
 * drive the menus, depending on menu.screen. Both threads share game, renderer and the velocity
 * fields under lock. Preference writes and leaderboard requests go through settings and
 * leaderboardClient.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.firestore.FirestoreConfig;
import app.leaderboard.AppStorage;
import app.level.IndexList;
import app.level.LevelBuilder;
import app.sound.SoundPlayer;
import app.util.MathUtil;
import game.BreakoutGame;
import game.GameState;
import game.LevelLayout;
import game.LevelList;
import game.LevelLoader;
import game.Paddle;
import kotlin.text.StringsKt;
import render.Renderer;

/**
 * Acting as its own SurfaceHolder.Callback ties the loop thread's lifetime to the drawing surface.
 * Acting as its own Runnable means the loop body is run() below.
 */
public final class PongView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public final BreakoutGame game;
    public final SoundPlayer sound;
    public final Renderer renderer;
    public final AppStorage settings;
    public final MenuState menu;
    /**
     * The loop thread holds this monitor while it updates and draws. Input handlers take it before
     * moving the paddle or starting a level, so a frame never sees a half-applied change.
     */
    public final Object lock = new Object();

    /**
     * The loop checks this flag on every pass. It is volatile so that the false written by
     * surfaceDestroyed on the UI thread reaches the loop thread.
     */
    public volatile boolean running;
    public boolean surfaceReady;
    public Thread gameThread;
    public final FirestoreConfig leaderboardClient;
    /**
     * Null means no list yet, for example while a fetch runs. Its size sets the scroll limit as
     * size * 46 - 460, never below 0. For example, 15 entries give 690 - 460 = 230 units of
     * scroll.
     */
    public volatile List leaderboardEntries;
    public volatile String statusMessage = "";
    public float leaderboardScroll;
    /**
     * touchStartY, scrollStartOffset and dragged record one leaderboard touch. Scrolling is
     * measured from the touch-down point, and dragged stops a finger that moved from also counting
     * as a tap.
     */
    public float touchStartY;
    public float scrollStartOffset;
    public boolean dragged;
    /**
     * Uptime of the last arrow key that allowRepeat accepted.
     */
    public long lastKeyTime;
    /**
     * Saved under "trackpad_sensitivity". Its closest index in MenuState.sizeSteps also picks the
     * MenuState.speedSteps multiplier used by nudgePaddle and trackpad paddle motion.
     */
    public float trackpadSensitivity;
    /**
     * trackpadX and trackpadY keep the part of a trackpad or scroll movement that did not yet
     * reach a full 20-unit step. Small movements add up across events this way.
     */
    public float trackpadX;
    public float trackpadY;

    /**
     * These are uptime deadlines read by the loop. onKeyDown sets one to Long.MAX_VALUE while a
     * direction key is held, and onKeyUp sets it to 0. The loop treats a side as held while uptime
     * is below its deadline. Holding both sides gives -1 + 1 = 0, so the paddle does not move.
     */
    public volatile long leftHoldUntil;
    public volatile long rightHoldUntil;
    /**
     * Volatile because nudges and trackpad motion write it on the UI thread while the loop reads
     * and clears it.
     */
    public volatile float paddleVelocity;

    public volatile float glideVelocity;
    /**
     * Uptime of the last nudge. nudgePaddle uses it to measure the gap between presses. The loop
     * uses it to choose how fast the glide fades.
     */
    public volatile long lastUpdateTime;
    /**
     * When a nudge comes in a new direction, both velocities are cleared. The new push then starts
     * from rest instead of first cancelling the old glide.
     */
    public int lastDirection;

    /**
     * Set on a touch-down that has already acted, such as a pause, a menu tap or an activation.
     * The matching ACTION_UP then does not call activateSelection a second time.
     */
    public boolean suppressTap;

    /**
     * The order matters. settings must exist first because the mute flag, sensitivity, high score
     * and pending-upload flag are all read from its prefs. Asset and level loading can throw
     * checked I/O exceptions, and the catch at the end rethrows them unchanged.
     */
    public PongView(Context context) {
        super(context);
        try {
            this.settings = new AppStorage(context);
            SoundPlayer sound = new SoundPlayer();
            // The saved mute state is restored before anything can play sound.
            sound.muted = ((SharedPreferences) settings.prefs).getBoolean("muted", false);
            this.sound = sound;
            this.game = new BreakoutGame(new EventHandlerFunction(this));
            this.leaderboardClient = new FirestoreConfig(context);
            Renderer renderer = new Renderer();
            // Six playfield backgrounds fill slots 0 to 5, the same range setBgChoice clamps
            // "bg_choice" to.
            Bitmap[] backgrounds = renderer.levelBackgrounds;
            backgrounds[0] = Renderer.loadSprite(context, "background_playfield.png");
            backgrounds[1] = Renderer.loadSprite(context, "background_playfield_2.png");
            backgrounds[2] = Renderer.loadSprite(context, "background_playfield_3.png");
            backgrounds[3] = Renderer.loadSprite(context, "background_playfield_4.png");
            backgrounds[4] = Renderer.loadSprite(context, "background_playfield_5.png");
            backgrounds[5] = Renderer.loadSprite(context, "background_playfield_6.png");
            renderer.hudBitmap = Renderer.loadSprite(context, "background_hud.png");
            renderer.fallbackBackdrop = Renderer.loadSprite(context, "main-menu-bg.png");
            renderer.paddleBitmap = Renderer.loadSprite(context, "paddle.png");
            renderer.longPaddleBitmap = Renderer.loadSprite(context, "paddlelong.png");
            renderer.spriteSheet = Renderer.loadSprite(context, "bricks.png");
            renderer.logoBitmap = Renderer.loadSprite(context, "title.png");
            renderer.optionsButtonBitmap = Renderer.loadSprite(context, "options-icon.png");
            renderer.menuButtonBitmap = Renderer.loadSprite(context, "skull.png");
            renderer.lifeBitmap = Renderer.loadSprite(context, "lifeheart.png");

            // Loads ball1.png to ball8.png into slots 0 to 7, the range setBallStyle clamps
            // "ball_color" to.
            for (int i = 0; i < 8; i++) {
                renderer.ballSprites[i] = Renderer.loadSprite(context, "ball" + (i + 1) + ".png");
            }

            // If a font fails to load, the affected paints keep their default typeface and the
            // game still starts.
            Typeface typeface = Renderer.loadFont(context, "chintzys.ttf");
            if (typeface != null) {
                renderer.scorePaint.setTypeface(typeface);
                renderer.highlightTitlePaint.setTypeface(typeface);
            }

            Typeface retroTypeface = Renderer.loadFont(context, "RETROTECH.ttf");
            if (retroTypeface != null) {
                renderer.titlePaint.setTypeface(retroTypeface);
                renderer.hudPaint.setTypeface(retroTypeface);
            }

            this.renderer = renderer;
            this.menu = new MenuState();
            // The default of 12 is only a starting point; adjustSensitivity snaps later values to
            // the nearest entry of MenuState.sizeSteps.
            this.trackpadSensitivity = ((SharedPreferences) settings.prefs).getFloat("trackpad_sensitivity", 12.0F);

            // LevelLoader.parseLine receives one line at a time and works on the shared list,
            // index list and two builders. flushLevel runs once after the last line with the same
            // four objects. Every level is in levels only after that call.
            ArrayList levels = new ArrayList<>();
            IndexList indexList = new IndexList();
            indexList.items = new ArrayList<>();
            LevelBuilder rowBuilder = new LevelBuilder();
            LevelBuilder levelBuilder = new LevelBuilder();
            InputStream stream = context.getAssets().open("levels.txt");
            LevelLoader loader = new LevelLoader(levels, indexList, levelBuilder, rowBuilder);
            // Try-with-resources closes the reader, and the asset stream under it, even if
            // parseLine throws partway through the file.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    loader.parseLine(line);
                }
            }
            LevelList.flushLevel(levels, indexList, levelBuilder, rowBuilder);
            LevelList.allLevels = levels;
            // Classic levels are the parsed levels not marked custom. The Continue option, the
            // level grid and trackpad navigation all size themselves from this list. An empty list
            // would leave no level to start, so construction fails instead.
            ArrayList classicLevels = new ArrayList<>();
            for (Object level : levels) {
                if (!((LevelLayout) level).custom) {
                    classicLevels.add(level);
                }
            }
            LevelList.classicLevels = classicLevels;
            if (classicLevels.isEmpty()) {
                throw new IllegalArgumentException("levels.txt contains no classic levels");
            }
            LevelList.customLevels = new ArrayList<>();

            // Registering the callback is what makes surface events start and stop the loop.
            // Focusability lets the view receive key events. The TYPE_NULL pointer icon hides the
            // mouse cursor over the game.
            this.getHolder().addCallback(this);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.setDefaultFocusHighlightEnabled(false);
            this.setPointerIcon(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL));
            this.game.highScore = this.settings.getHighScore();
            // A score upload that never completed in an earlier session is resent at startup, but
            // only when there is a high score to send.
            if (((SharedPreferences) settings.prefs).getBoolean("upload_pending", false) && this.settings.getHighScore() > 0) {
                this.uploadScore();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; it throws thrown itself. The leading throw only tells the
            // compiler this path ends, so final fields need no assignment after it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        this.surfaceReady = true;
        this.running = true;
        Thread thread = new Thread(this, "GameLoop");
        thread.start();
        this.gameThread = thread;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The loop thread draws under lock, so the renderer's sizes, shader and bitmaps are
        // replaced under lock too and no frame mixes old and new ones.
        synchronized (lock) {
            Renderer renderer = this.renderer;
            renderer.screenWidth = width;
            renderer.screenHeight = height;
            // Every layout is expressed in a 720-unit square scaled to the shorter side. For
            // example, 1920x1080 gives scale 1.5.
            renderer.scale = Math.min(width, height) / 720.0F;
            // The stripe tile is 28 design units with an 8-pixel floor. At scale 1.5 it is 42 px.
            // At scale 0.25 it would be 7, so it becomes 8.
            int tileSize = (int) (renderer.scale * 28.0F);
            if (tileSize < 8) {
                tileSize = 8;
            }

            // Yellow and black hazard stripes for the walls.
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            Bitmap tile = Bitmap.createBitmap(tileSize, tileSize, config);
            Canvas tileCanvas = new Canvas(tile);
            tileCanvas.drawColor(Color.rgb(226, 194, 0));
            Paint stripePaint = new Paint(1);
            stripePaint.setColor(Color.rgb(16, 16, 16));
            float size = tileSize;
            stripePaint.setStrokeWidth(size / 2.0F);
            // The three stroke lines lie on x + y = 0, x + y = size and x + y = 2 * size, spaced
            // one tile apart. The corner stripes are drawn past the tile edges, so each repeated
            // tile continues the stripe of its neighbour.
            float negative = -size;
            float twice = size * 2;
            tileCanvas.drawLine(negative, twice, twice, negative, stripePaint);
            tileCanvas.drawLine(0.0F, twice, twice, 0.0F, stripePaint);
            tileCanvas.drawLine(negative, size, size, negative, stripePaint);
            Shader.TileMode mode = Shader.TileMode.REPEAT;
            renderer.wallShader = new BitmapShader(tile, mode, mode);
            renderer.buildBackground();

            float scale = renderer.scale;
            // The side panel takes the width left of screenWidth after the 520-unit play area,
            // with at least 1 pixel because createBitmap rejects a width of 0. For example, 1920
            // px wide at scale 1.5 gives 1920 - 780 = 1140.
            int panelWidth = (int) (renderer.screenWidth - 520.0F * scale);
            if (panelWidth < 1) {
                panelWidth = 1;
            }

            Bitmap hudBackground = renderer.hudBitmap;
            if (hudBackground != null) {
                // copy(config, true) gives a mutable bitmap, which the Canvas needs to draw the
                // 115-alpha darkening over the stretched HUD image.
                Bitmap panel = Bitmap.createScaledBitmap(hudBackground, panelWidth, renderer.screenHeight, true).copy(config, true);
                new Canvas(panel).drawColor(Color.argb(115, 0, 0, 0));
                renderer.rightPanel = panel;
            } else {
                // When background_hud.png did not load, a substitute panel is painted: a grey
                // gradient, a dark left edge, four rounded slots and five vent lines at the top
                // right.
                Bitmap panel = Bitmap.createBitmap(panelWidth, renderer.screenHeight, config);
                Canvas panelCanvas = new Canvas(panel);
                Paint gradientPaint = new Paint();
                float panelRight = panelWidth;
                gradientPaint.setShader(new LinearGradient(0.0F, 0.0F, panelRight, 0.0F, Color.rgb(150, 154, 160),
                        Color.rgb(120, 124, 130), Shader.TileMode.CLAMP));
                panelCanvas.drawRect(0.0F, 0.0F, panelRight, renderer.screenHeight, gradientPaint);
                Paint edgePaint = new Paint();
                edgePaint.setColor(Color.argb(120, 30, 30, 34));
                edgePaint.setStrokeWidth(3.0F * scale);
                float edgeX = scale * 1.5F;
                panelCanvas.drawLine(edgeX, 0.0F, edgeX, renderer.screenHeight, edgePaint);
                Paint slotFill = new Paint(1);
                slotFill.setColor(Color.argb(45, 0, 0, 0));
                Paint slotStroke = new Paint(1);
                slotStroke.setStyle(Paint.Style.STROKE);
                slotStroke.setStrokeWidth(scale * 2.0F);
                slotStroke.setColor(Color.argb(70, 255, 255, 255));
                for (Object item : List.of(new Float[]{44.0F, 204.0F, 364.0F, 524.0F})) {
                    float top = ((Number) item).floatValue();
                    float inset = 14.0F * scale;
                    // Each slot starts at a listed design y and is 116 units tall, inset 14 units
                    // on both sides. For example, the first slot spans y 44 to 160, times scale.
                    RectF slot = new RectF(inset, top * scale, panelRight - inset, (top + 116.0F) * scale);
                    float radius = 10.0F * scale;
                    panelCanvas.drawRoundRect(slot, radius, radius, slotFill);
                    panelCanvas.drawRoundRect(slot, radius, radius, slotStroke);
                }

                Paint ventPaint = new Paint();
                ventPaint.setColor(Color.argb(90, 50, 50, 55));
                ventPaint.setStrokeWidth(2.5F * scale);
                for (int i = 0; i < 5; i++) {
                    // Vent lines sit 18, 27, 36, 45 and 54 design units from the panel's right
                    // edge, between y 8 and y 26.
                    float ventX = panelRight - (i * 9.0F + 18.0F) * scale;
                    panelCanvas.drawLine(ventX, scale * 8.0F, ventX, scale * 26.0F, ventPaint);
                }

                renderer.rightPanel = panel;
            }

            // The backdrop is rebuilt last, after the wall shader, background and side panel for
            // the new size are in place.
            renderer.buildBackdrop();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        try {
            this.surfaceReady = false;
            this.running = false;
            Thread thread = this.gameThread;
            if (thread != null) {
                thread.join(500L);
            }

            this.gameThread = null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void run() {
        long lastFrame = System.nanoTime();

        while (running) {
            long now = System.nanoTime();
            // The frame time is capped at 50 ms. After a 300 ms stall the game advances only 0.05
            // s, so the ball and paddle do not jump.
            float dt = (now - lastFrame) / 1.0E9F;
            if (dt > 0.05F) {
                dt = 0.05F;
            }
            long uptime = SystemClock.uptimeMillis();
            // The hold deadlines are volatile and read before the lock is taken. Left gives -1,
            // right gives +1, and both give 0.
            float carried = 0.0F;
            float hold;
            if (uptime < leftHoldUntil) {
                hold = -1.0F;
            } else {
                hold = 0.0F;
            }
            if (uptime < rightHoldUntil) {
                hold += 1.0F;
            }

            synchronized (lock) {
                if (hold != 0.0F && menu.screen == Screen.GAME) {
                    // A held key moves the paddle at 420 units per second. At dt = 0.016 that is
                    // about 6.7 units per frame.
                    game.movePaddleBy(hold * 420.0F * dt);
                }
                // paddleVelocity collects impulses from nudges and the trackpad since the last
                // frame. It is used once and then cleared, while glideVelocity carries over between
                // frames.
                float impulse = paddleVelocity;
                paddleVelocity = 0.0F;
                // The clamp keeps a burst of quick nudges or a fast swipe from exceeding 2600
                // units per second.
                float velocity = MathUtil.clamp(glideVelocity + impulse, -2600.0F, 2600.0F);
                if (velocity != 0.0F) {
                    if (menu.screen == Screen.GAME) {
                        game.movePaddleBy(velocity * dt);
                    }
                    // The glide fades slowly right after a nudge and faster once nudges stop.
                    velocity *= (float) Math.exp(-dt / (uptime - lastUpdateTime <= 64L ? 0.055F : 0.022F));
                    if (Math.abs(velocity) < 8.0F) {
                        velocity = 0.0F;
                    }
                    // The wall check applies only when wrap-around is off and no ball is attached.
                    // With a reversed game, positive velocity moves the paddle left, so the sign
                    // is flipped before comparing with the edges. The edges 0.5 and 481.5 sit just
                    // inside the 0 to 482 range used by touch.
                    if (!game.wrapAround && !game.hasAttachedBall()) {
                        Paddle paddle = game.paddle;
                        float direction;
                        if (game.isReversed()) {
                            direction = -velocity;
                        } else {
                            direction = velocity;
                        }
                        // Drop the glide once the paddle rests against the wall it is moving toward.
                        if ((!(direction < 0.0F) || !(paddle.left() <= 0.5F))
                                && (!(direction > 0.0F) || !(paddle.right() >= 481.5F))) {
                            carried = velocity;
                        }
                    } else {
                        carried = velocity;
                    }
                } else {
                    carried = velocity;
                }
                glideVelocity = carried;
                if (menu.screen == Screen.GAME) {
                    // The game advances only on the GAME screen, so pause and menu screens freeze
                    // play while drawing continues.
                    game.updateFrame(dt);
                }
            }

            Canvas canvas;
            try {
                // A hardware canvas is tried first, and a software canvas is used if that throws.
                // A null canvas, for example once the surface is gone, skips drawing for this
                // pass.
                canvas = getHolder().lockHardwareCanvas();
            } catch (Exception e) {
                canvas = getHolder().lockCanvas();
            }
            if (canvas != null) {
                try {
                    synchronized (lock) {
                        // Drawing holds the lock so no input handler changes game or menu state in
                        // the middle of a frame. The finally block posts the canvas even if
                        // drawGame throws, so the surface is not left locked.
                        String username = ((SharedPreferences) settings.prefs).getString("username", "NOOB");
                        renderer.drawGame(canvas, game, menu, !sound.muted, trackpadSensitivity, settings.getMaxLevel(),
                                username == null ? "NOOB" : username,
                                ((SharedPreferences) settings.prefs).getInt("ball_color", 0), leaderboardEntries,
                                statusMessage, leaderboardScroll, settings.getPlayerId(),
                                ((SharedPreferences) settings.prefs).getInt("bg_choice", 0));
                    }
                } finally {
                    getHolder().unlockCanvasAndPost(canvas);
                }
            }
            // lastFrame is taken from the start of this pass, so the next dt also includes the
            // time spent updating and drawing.
            lastFrame = now;
        }
    }

    /**
     * Scores can be sent only when both the project id and the API key of the leaderboard client
     * are set.
     */
    private final boolean getCanSubmitScores() {
        FirestoreConfig client = leaderboardClient;
        return client.projectId != null && client.apiKey != null;
    }

    /**
     * The ball colour is clamped to 0 to 7 and saved. It is sent along with the score, so an
     * existing high score is uploaded again to carry the new colour.
     */
    private final void setBallStyle(int style) {
        AppStorage storage = settings;
        ((SharedPreferences) storage.prefs).edit().putInt("ball_color", MathUtil.clamp(style, 0, 7)).apply();
        if (storage.getHighScore() > 0) {
            uploadScore();
        }
    }

    private final void setBgChoice(int choice) {
        ((SharedPreferences) settings.prefs).edit().putInt("bg_choice", MathUtil.clamp(choice, 0, 5)).apply();
    }

    /**
     * customizeRow picks the row on the customize screen: 0 for ball colour, 1 for background.
     * Adding the count before the modulo keeps a delta of -1 from going negative. For example,
     * from 0: (0 - 1 + 8) % 8 = 7.
     */
    public final void cycleStyle(int delta) {
        SharedPreferences prefs = (SharedPreferences) settings.prefs;
        if (menu.customizeRow == 0) {
            setBallStyle((prefs.getInt("ball_color", 0) + delta + 8) % 8);
        } else {
            // The background index wraps over six values. From 5 with +1: (5 + 1 + 6) % 6 = 0.
            setBgChoice((prefs.getInt("bg_choice", 0) + delta + 6) % 6);
        }
    }

    public final void adjustSensitivity(int delta) {
        // The step index wraps with floorMod in both directions. Stepping up from the last entry
        // gives index 0, and stepping down from 0 gives the last entry. The chosen step is saved
        // immediately.
        int index = MenuState.findClosestSizeIndex(trackpadSensitivity) + delta;
        List steps = MenuState.sizeSteps;
        float sensitivity = trackpadSensitivity = ((Number) steps.get(Math.floorMod(index, steps.size()))).floatValue();
        ((SharedPreferences) settings.prefs).edit().putFloat("trackpad_sensitivity", sensitivity).apply();
    }

    public final void moveMenuSelection(int delta) {
        Screen screen = menu.screen;
        // On the main menu, left and right only switch between items 0 and 1. Other items stay
        // selected.
        if (screen == Screen.MENU) {
            int selected = menu.selectedItem;
            if (selected == 0 && delta > 0) {
                menu.selectedItem = 1;
            } else if (selected == 1 && delta < 0) {
                menu.selectedItem = 0;
            }
        } else if (screen == Screen.CUSTOMIZE) {
            cycleStyle(delta);
        } else if (screen == Screen.OPTIONS && menu.selectedItem == 1) {
            adjustSensitivity(delta);
        } else if (screen == Screen.PAUSE && menu.selectedItem == 2) {
            adjustSensitivity(delta);
        } else {
            // The four-row OPTIONS and PAUSE lists wrap around. From row 3 with +1: (3 + 1 + 4) %
            // 4 = 0. Screens with a count of 0 keep their selection.
            int count = 0;
            if (screen == Screen.MENU) {
                count = menu.menuItems.size() + 1;
            } else if (screen == Screen.OPTIONS || screen == Screen.PAUSE) {
                count = 4;
            }
            if (count > 0) {
                menu.selectedItem = (menu.selectedItem + delta + count) % count;
            }
        }
    }

    public final void fetchLeaderboard() {
        // The screen switches and the old list and scroll are cleared before any request. The
        // board therefore shows empty, not stale, entries while loading. If the client is not
        // configured, the status message explains this and no request is made.
        menu.setScreen(Screen.LEADERBOARD);
        leaderboardEntries = null;
        leaderboardScroll = 0.0F;
        FirestoreConfig client = leaderboardClient;
        if (client.projectId != null && client.apiKey != null) {
            statusMessage = "LOADING...";
            // Mode 0 marks this as the fetch callback. uploadScore uses mode 1 for its own
            // callback.
            LeaderboardCallback fetch = new LeaderboardCallback(this, 0);
            SharedPreferences prefs = (SharedPreferences) settings.prefs;
            // When an upload is still pending, it is sent first and the board is fetched from
            // PendingUploadCallback afterwards. That way the player's own latest score can appear in the
            // results.
            if (prefs.getBoolean("upload_pending", false) && getCanSubmitScores()) {
                // Push the pending score first, then load the board.
                String playerId = settings.getPlayerId();
                String username = prefs.getString("username", "NOOB");
                leaderboardClient.submitScore(playerId, username != null ? username : "NOOB", settings.getHighScore(),
                        prefs.getInt("ball_color", 0), new PendingUploadCallback(this, fetch));
            } else {
                fetch.fetchScores();
            }
            return;
        }
        statusMessage = "LEADERBOARD NOT CONFIGURED";
    }

    /**
     * Serving, playing or a cleared level opens the pause screen, game over or a win returns to
     * the menu, and any other state does nothing.
     */
    public final void pauseOrExit() {
        GameState state = game.state;
        if (state == GameState.SERVE || state == GameState.PLAYING || state == GameState.LEVEL_CLEAR) {
            menu.setScreen(Screen.PAUSE);
        } else if (state == GameState.GAME_OVER || state == GameState.WIN) {
            menu.setScreen(Screen.MENU);
        }
    }

    public final void startLevel(int level, boolean random) {
        // startGame runs under the lock so the loop never updates or draws a half-initialised
        // level. The screen changes to GAME only afterwards, so updateFrame cannot run before the
        // level is ready.
        synchronized (lock) {
            game.startGame(level, random);
        }
        menu.screen = Screen.GAME;
    }

    public final void toggleMute() {
        // XOR with true flips the flag. The new value is saved so the constructor restores it on
        // the next launch.
        boolean muted = sound.muted ^= true;
        ((SharedPreferences) settings.prefs).edit().putBoolean("muted", muted).apply();
    }

    public final void nudgePaddle(int direction) {
        long now = SystemClock.uptimeMillis();
        // The push factor is clamp(52 / (elapsed + 22) + 0.72, 0.75, 2.1). Presses 10 ms apart
        // give 2.345, clamped to 2.1. Presses 100 ms apart give 1.15. Presses 1000 ms apart give
        // 0.77. The first nudge after launch sees a very large gap and gets the 0.75 floor.
        long elapsed = now - lastUpdateTime;
        lastUpdateTime = now;
        synchronized (lock) {
            if (direction != lastDirection) {
                glideVelocity = 0.0F;
                paddleVelocity = 0.0F;
                lastDirection = direction;
            }
            float current = paddleVelocity;
            // The base push is the speed step for the current sensitivity times 135 in the nudge
            // direction. It adds to any impulse the loop has not yet used.
            float push = ((Number) MenuState.speedSteps.get(MenuState.findClosestSizeIndex(trackpadSensitivity))).floatValue()
                    * (direction * 135.0F);
            // Quick repeated presses push harder than slow ones.
            paddleVelocity = MathUtil.clamp(52.0F / (elapsed + 22.0F) + 0.72F, 0.75F, 2.1F) * push + current;
        }
    }

    public final void uploadScore() {
        if (!getCanSubmitScores()) {
            return;
        }
        AppStorage storage = settings;
        ((SharedPreferences) storage.prefs).edit().putBoolean("upload_pending", true).apply();
        String playerId = storage.getPlayerId();
        SharedPreferences prefs = (SharedPreferences) storage.prefs;
        String username = prefs.getString("username", "NOOB");
        String name = username != null ? username : "NOOB";
        int highScore = storage.getHighScore();
        int ballColor = prefs.getInt("ball_color", 0);
        LeaderboardCallback callback = new LeaderboardCallback(this, 1);
        leaderboardClient.submitScore(playerId, name, highScore, ballColor, callback);
    }

        /**
         * Runs the action for the current screen and selection. Enter-type keys, taps and short
         * in-game touches all end up here.
         */
        public final void activateSelection()
        {
            switch (menu.screen)
            {
                case MENU:
                    {
                        int n = menu.selectedItem;
                        // Continue starts at the highest unlocked level if it is below the classic
                        // level count, otherwise at level 1. With 30 classic levels, a max of 12
                        // starts level 12 and a max of 30 starts level 1.
                        if (n == 0)
                            startLevel((settings.getMaxLevel() < LevelList.classicLevels.size())
                                    ? settings.getMaxLevel() : 1, false);
                        else if (n == 1)
                        {
                            menu.selectedLevel = settings.getMaxLevel();
                            menu.setScreen(Screen.LEVELS);
                        }
                        else if (n == 2)
                            startLevel(1, true);
                        else if (n == 3)
                            menu.setScreen(Screen.CUSTOMIZE);
                        else if (n == 4)
                            fetchLeaderboard();
                        else if (n == menu.menuItems.size())
                            menu.setScreen(Screen.OPTIONS);
                    }
                    break;
                case LEVELS:
                    // Locked levels can be highlighted but do not start.
                    if (menu.selectedLevel <= settings.getMaxLevel())
                        startLevel(menu.selectedLevel, false);
                    break;
                case CUSTOMIZE:
                    // Flips between row 0 (ball colour) and row 1 (background).
                    menu.customizeRow = 1 - menu.customizeRow;
                    break;
                case LEADERBOARD:
                    fetchLeaderboard();
                    break;
                case GAME:
                    if (game.state == GameState.GAME_OVER || game.state == GameState.WIN)
                    {
                        // exit game and go to menu
                        menu.setScreen(Screen.MENU);
                    }
                    else
                    {
                        synchronized (lock)
                        {
                            // The game action runs under the lock because it changes state the
                            // loop thread reads.
                            game.performAction();
                        }
                        // The level index is stored as the new max_level only when it exceeds the
                        // current one. Random runs never change it, so they cannot unlock levels.
                        if (!game.randomLevel && game.levelIndex > settings.getMaxLevel())
                            ((SharedPreferences) settings.prefs).edit().putInt("max_level", game.levelIndex).apply();
                    }
                    break;
                case PAUSE:
                {
                    // PAUSE rows: 0 resumes, 1 toggles mute, 2 steps sensitivity up, and 3 returns
                    // to the menu.
                    int n = menu.selectedItem;
                    if (n == 0)
                        menu.screen = Screen.GAME;
                    else if (n == 1)
                        toggleMute();
                    else if (n == 2)
                        adjustSensitivity(1);
                    else if (n == 3)
                        menu.setScreen(Screen.MENU);
                }
                break;
                case OPTIONS:
                {
                    int n = menu.selectedItem;
                    if (n == 0)
                        toggleMute();
                    else if (n == 1)
                        adjustSensitivity(1);
                    else if (n == 2)
                    {
                        // Starts name entry. While dirty is set, onKeyDown edits
                        // menu.statusMessage as the name buffer. That buffer is separate from this
                        // view's own statusMessage field.
                        menu.dirty = true;
                        menu.statusMessage = "";
                    }
                    else if (n == 3)
                        menu.setScreen(Screen.MENU);
                }
                break;
            }
        }

        // A/Q steer left and L/P steer right, matched by key code or by the typed character.
        public static int keyDirection(int keyCode, KeyEvent event)
        {
            // Key codes are checked first. The typed-character fallback covers layouts where those
            // letters arrive with other codes. getUnicodeChar returns 0 for keys without a
            // character, so such keys give 0.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A || keyCode == KeyEvent.KEYCODE_Q)
                return -1;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_L || keyCode == KeyEvent.KEYCODE_P)
                return 1;
            char c = Character.toLowerCase((char) event.getUnicodeChar());
            if (c == 'a' || c == 'q')
                return -1;
            if (c == 'l' || c == 'p')
                return 1;
            return 0;
        }

        @Override public final boolean onGenericMotionEvent(MotionEvent event)
        {
            // Trackball motion is small, so it is multiplied by 10.
            if ((event.getSource() & InputDevice.SOURCE_CLASS_TRACKBALL) != 0)
            {
                moveTrackpad(event.getX() * 10f, event.getY() * 10f);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL)
            {
                float x = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                float y = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // A vertical-only wheel still moves horizontally because y is used when there is
                // no horizontal scroll. y is negated for the vertical axis because AXIS_VSCROLL is
                // positive for scrolling up. One wheel notch up gives dx = 12 and dy = -12.
                moveTrackpad((x != 0f ? x : y) * 12f, -y * 12f);
                return true;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override public final boolean onCapturedPointerEvent(MotionEvent event)
        {
            // Captured pointer events carry relative AXIS_X and AXIS_Y motion, which is passed on
            // without scaling.
            moveTrackpad(event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y));
            return true;
        }

        /**
         * Each full 20 units of accumulated motion gives one cursor or style step, and the
         * remainder is kept. For example, dx = 45 gives two steps and leaves 5. During play, dx
         * becomes a paddle impulse instead.
         */
        public final void moveTrackpad(float dx, float dy)
        {
            switch (menu.screen) {
                case LEVELS:
                    float gridStep = 20f;
                    trackpadX += dx;
                    trackpadY += dy;
                    int size = LevelList.classicLevels.size();
                    while (trackpadX >= gridStep) {
                        menu.moveLevelCursor(1, 0, size);
                        trackpadX -= gridStep;
                    }
                    while (trackpadX <= -gridStep) {
                        menu.moveLevelCursor(-1, 0, size);
                        trackpadX += gridStep;
                    }
                    while (trackpadY >= gridStep) {
                        menu.moveLevelCursor(0, 1, size);
                        trackpadY -= gridStep;
                    }
                    while (trackpadY <= -gridStep) {
                        menu.moveLevelCursor(0, -1, size);
                        trackpadY += gridStep;
                    }
                    break;
                case CUSTOMIZE:
                    float customizeStep = 20f;
                    trackpadX += dx;
                    trackpadY += dy;
                    while (trackpadX >= customizeStep) {
                        cycleStyle(1);
                        trackpadX -= customizeStep;
                    }
                    while (trackpadX <= -customizeStep) {
                        cycleStyle(-1);
                        trackpadX += customizeStep;
                    }
                    while (trackpadY >= customizeStep) {
                        menu.customizeRow = 1;
                        trackpadY -= customizeStep;
                    }
                    while (trackpadY <= -customizeStep) {
                        menu.customizeRow = 0;
                        trackpadY += customizeStep;
                    }
                    break;
                case LEADERBOARD: {
                    List entries = leaderboardEntries;
                    // Scrolls 1.4 units per unit of dy, kept within the same range as touch
                    // dragging.
                    leaderboardScroll = MathUtil.clamp(dy * 1.4f + leaderboardScroll, 0f,
                            Math.max(0f, (entries != null ? entries.size() : 0) * 46f - 460f));
                    break;
                }
                case GAME:
                    synchronized (lock) {
                        // The impulse is the sensitivity's speed step times dx times 110. The loop
                        // picks it up on its next pass.
                        paddleVelocity = ((Number) MenuState.speedSteps.get(MenuState.findClosestSizeIndex(trackpadSensitivity))).floatValue()
                                * dx * 110f + paddleVelocity;
                    }
                    break;
                default:
                    float menuStep = 20f;
                    // Other screens use only vertical motion to move the selection.
                    trackpadY += dy;
                    while (trackpadY >= menuStep) {
                        menu.moveSelection(1);
                        trackpadY -= menuStep;
                    }
                    while (trackpadY <= -menuStep) {
                        menu.moveSelection(-1);
                        trackpadY += menuStep;
                    }
            }
        }

        @Override public final boolean onTouchEvent(MotionEvent event)
        {
            // The scale is recomputed from the view size, matching the scale that surfaceChanged
            // gives the renderer. designX is shifted 22 units to line up with the playfield's left
            // edge.
            float scale = Math.min(getWidth(), getHeight()) / 720.0F;
            float designX = event.getX() / scale - 22.0F;
            float designY = event.getY() / scale;
            if (menu.screen != Screen.GAME)
            {
                if (menu.screen == Screen.LEADERBOARD)
                {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN)
                    {
                        // The scroll is measured from the touch-down point. Down at y 300 with
                        // scroll 100, then moving to y 250, gives delta -50 and scroll 150.
                        touchStartY = designY;
                        scrollStartOffset = leaderboardScroll;
                        dragged = false;
                    }
                    else if (action == MotionEvent.ACTION_MOVE)
                    {
                        float delta = designY - touchStartY;
                        if (Math.abs(delta) > 6f) dragged = true;
                        List entries = leaderboardEntries;
                        leaderboardScroll = MathUtil.clamp(scrollStartOffset - delta, 0f,
                                Math.max(0f, (entries != null ? entries.size() : 0) * 46f - 460f));
                    }
                    else if (action == MotionEvent.ACTION_UP && !dragged)
                    {
                        if (designY > 640) menu.setScreen(Screen.MENU);
                        else fetchLeaderboard();
                    }
                    return true;
                }
                // Menus hit-test in the 720-unit design frame.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    // Menu hit tests use the unshifted x, unlike designX, which applies only to
                    // the playfield.
                    float tapX = event.getX() / scale;
                    // A tap that resumes the game must not also act there on its ACTION_UP.
                    suppressTap = true;
                    switch (menu.screen)
                    {
                        case MENU:
                        {
                            // Round buttons in the bottom corners: options on the right, the left one
                            // only records the tap time for the renderer.
                            float optionsDx = tapX - 664.0F;
                            float cornerDy = designY - 664.0F;
                            float cornerDySq = cornerDy * cornerDy;
                            if (optionsDx * optionsDx + cornerDySq <= 1936.0F)
                            {
                                menu.setScreen(Screen.OPTIONS);
                            }
                            else
                            {
                                float leftDx = tapX - 56.0F;
                                if (!(leftDx * leftDx + cornerDySq <= 1936.0F))
                                {
                                    int hit = -1;
                                    int count = menu.menuItems.size();
                                    for (int i = 0; i < count; i++)
                                    {
                                        // Items 0 and 1 share the row at y 330, and their x ranges
                                        // from menuItemBounds tell them apart. Later rows step by
                                        // 72: item 2 is at 402 and item 3 at 474. A row is hit
                                        // from 36 above to 20 below its centre.
                                        float rowY = (i <= 1 ? 0 : i - 1) * 72.0F + 330.0F;
                                        if (!(designY < rowY - 36.0F) && !(designY > rowY + 20.0F))
                                        {
                                            float[] bounds = MenuState.menuItemBounds(i);
                                            if (tapX <= bounds[1] && bounds[0] <= tapX)
                                            {
                                                hit = i;
                                                break;
                                            }
                                        }
                                    }
                                    if (hit >= 0) { menu.selectedItem = hit; activateSelection(); }
                                    return true;
                                }
                                // The left corner button only records the tap time for the
                                // renderer and changes no screen.
                                renderer.flashStartTime = System.currentTimeMillis();
                            }
                            break;
                        }
                        case LEVELS:
                        {
                            int cols = 7, max = LevelList.classicLevels.size();
                            float cellSize = MathUtil.levelCellSize(max);
                            // The grid has seven columns centred in the 720-unit width and starts
                            // at y 250. Level numbers are 1-based. With 80-unit cells the grid
                            // starts at x 80, so a tap at (250, 420) gives cx = 2, cy = 2 and
                            // level 2 * 7 + 2 + 1 = 17.
                            int cx = (int) Math.floor((tapX - (720.0F - MathUtil.levelCellSize(max) * cols) / 2) / cellSize);
                            int cy = (int) Math.floor((designY - 250.0F) / cellSize);
                            int hit = -1;
                            if (cx >= 0 && cx < cols && cy >= 0)
                            {
                                int idx = cy * cols + cx + 1;
                                if (idx >= 1 && idx <= max)
                                {
                                    hit = idx;
                                }
                            }
                            if (hit > 0)
                            {
                                menu.selectedLevel = hit;
                                if (hit <= settings.getMaxLevel()) startLevel(hit, false);
                            }
                            break;
                        }
                        case CUSTOMIZE:
                        {
                            // Ball swatches: two rows of four.
                            int ballHit = -1;
                            // Ball swatch rows start at y 190 and 292 and are 92 units tall, so
                            // the 10-unit gaps hit nothing. The int cast rounds toward zero, so y
                            // 150 gives row 0, and the rowTop check then rejects it. A tap at
                            // (300, 320) gives row 1 and column floor(124 / 92) = 1, so swatch 5.
                            int ballRow = (int) ((designY - 190.0F) / 102.0F);
                            if (ballRow >= 0 && ballRow < 2)
                            {
                                float rowTop = ballRow * 102.0F + 190.0F;
                                if (!(designY < rowTop) && !(designY > rowTop + 92.0F))
                                {
                                    int ballCol = (int) Math.floor((tapX - 176.0F) / 92.0F);
                                    if (ballCol >= 0 && ballCol < 4)
                                    {
                                        int ballIdx = ballRow * 4 + ballCol;
                                        if (ballIdx >= 0 && ballIdx < 8) ballHit = ballIdx;
                                    }
                                }
                            }
                            // Background swatches: two rows of three.
                            int backgroundHit = -1;
                            // Background swatch rows start at y 430 and 538, and columns are 146
                            // wide from x 149. A tap at (300, 450) gives row 0 and column
                            // floor(151 / 146) = 1, so background 1.
                            int backgroundRow = (int) ((designY - 430.0F) / 108.0F);
                            if (backgroundRow >= 0 && backgroundRow < 2)
                            {
                                float backgroundTop = backgroundRow * 108.0F + 430.0F;
                                if (!(designY < backgroundTop) && !(designY > backgroundTop + 92.0F))
                                {
                                    int backgroundCol = (int) Math.floor((tapX - 149.0F) / 146.0F);
                                    if (backgroundCol >= 0 && backgroundCol < 3)
                                    {
                                        int backgroundIdx = backgroundRow * 3 + backgroundCol;
                                        if (backgroundIdx >= 0 && backgroundIdx < 6) backgroundHit = backgroundIdx;
                                    }
                                }
                            }
                            // A ball swatch takes priority over a background swatch. A tap on
                            // neither below y 660 returns to the menu.
                            if (ballHit >= 0) { menu.customizeRow = 0; setBallStyle(ballHit); }
                            else if (backgroundHit >= 0) { menu.customizeRow = 1; setBgChoice(backgroundHit); }
                            else if (designY > 660) menu.setScreen(Screen.MENU);
                            break;
                        }
                        default:
                        {
                            int count = 0;
                            if (menu.screen == Screen.MENU) count = menu.menuItems.size();
                            else if (menu.screen == Screen.OPTIONS || menu.screen == Screen.PAUSE) count = 4;
                            // Rows are 72 units apart, centred from y 270 on OPTIONS and y 330
                            // otherwise, each starting 36 units above its centre. On OPTIONS, a
                            // tap at y 320 gives floor((320 - 234) / 72) = 1, the sensitivity row.
                            int row = (int) Math.floor((designY - ((menu.screen == Screen.OPTIONS ? 270.0F : 330.0F) - 36.0F)) / 72.0F);
                            if (row >= 0 && row < count) { menu.selectedItem = row; activateSelection(); }
                            break;
                        }
                    }
                }
                return true;
            }

            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    float tapX = event.getX() / scale;
                    float tapY = event.getY() / scale;
                    // Pause button hit
                    if (tapX > 600 && tapY < 120)
                    {
                        pauseOrExit();
                        suppressTap = true;
                    }
                    else if (game.state != GameState.PLAYING && game.state != GameState.SERVE)
                    {
                        activateSelection();
                        suppressTap = true;
                    }
                    else
                    {
                        // The paddle jumps to the finger's playfield x, clamped to 0 to 482, and
                        // follows it on ACTION_MOVE.
                        synchronized (lock) { game.setPaddlePosition(MathUtil.clamp(designX, 0.0F, 482.0F)); }
                        suppressTap = false;
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    synchronized (lock)
                    {
                        game.setPaddlePosition(MathUtil.clamp(designX, 0.0F, 482.0F));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A short touch under 180 ms whose touch-down did not already act calls
                    // activateSelection on release.
                    if (!suppressTap && (event.getEventTime() - event.getDownTime()) < 180) activateSelection();
                    return true;
            }
            return super.onTouchEvent(event);
        }

    /**
     * The minimum gap between accepted arrow-key steps in menus.
     */
    private static final int ARROW_REPEAT_MS = 140;

    // Handle arrow keys (D-pad), Enter (centre), Back and simple letter keys.
    // D-pad auto-repeats; in the menus we throttle so holding an arrow moves one
    // step at a time instead of blasting through the whole list.
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        Screen screen = menu.screen;

        // Username editing on the options screen.
        if (screen == Screen.OPTIONS && menu.dirty) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                menu.dirty = false;
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // Removes the last character. An empty buffer stays empty because the length is
                // floored at 0.
                menu.statusMessage = StringsKt.take(menu.statusMessage, Math.max(0, menu.statusMessage.length() - 1));
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (menu.statusMessage.length() > 0) {
                    // The name is padded with X to four characters, cut to four and uppercased, so
                    // "ab" is saved as "ABXX". An empty buffer keeps the old name. Confirming a
                    // new name resends the high score, since the name is part of the entry.
                    String padded = StringsKt.padEnd(menu.statusMessage, 4, 'X');
                    ((SharedPreferences) settings.prefs).edit()
                            .putString("username", StringsKt.take(padded, 4).toUpperCase(Locale.ROOT)).apply();
                    if (settings.getHighScore() > 0) uploadScore();
                }
                menu.dirty = false;
                return true;
            }
            char typed = Character.toUpperCase((char) event.getUnicodeChar());
            // Only letters and digits are added, up to four of them. Keys with no character give 0
            // and are ignored.
            if (typed != 0 && Character.isLetterOrDigit(typed) && menu.statusMessage.length() < 4) {
                menu.statusMessage = menu.statusMessage + typed;
            }
            return true;
        }

        // Leaderboard screen: back closes it, centre restarts the fetch.
        if (screen == Screen.LEADERBOARD) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                menu.setScreen(Screen.MENU);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE) {
                fetchLeaderboard();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        // The level grid navigates in two dimensions.
        if (screen == Screen.LEVELS) {
            switch (keyCode) {
                // Only D-pad keys are throttled. Letter keys in the default branch move the cursor
                // on every key event, including auto-repeats.
                case KeyEvent.KEYCODE_DPAD_LEFT: if (allowRepeat()) menu.moveLevelCursor(-1, 0, LevelList.classicLevels.size()); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: if (allowRepeat()) menu.moveLevelCursor(1, 0, LevelList.classicLevels.size()); return true;
                case KeyEvent.KEYCODE_DPAD_UP: if (allowRepeat()) menu.moveLevelCursor(0, -1, LevelList.classicLevels.size()); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: if (allowRepeat()) menu.moveLevelCursor(0, 1, LevelList.classicLevels.size()); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    activateSelection();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    menu.setScreen(Screen.MENU);
                    return true;
                default:
                    // A/Q = left, L/P = right, W = up, S = down
                    char ch = Character.toLowerCase((char) event.getUnicodeChar());
                    if (ch == 'a' || ch == 'q') { menu.moveLevelCursor(-1, 0, LevelList.classicLevels.size()); return true; }
                    if (ch == 'l' || ch == 'p') { menu.moveLevelCursor(1, 0, LevelList.classicLevels.size()); return true; }
                    if (ch == 'w') { menu.moveLevelCursor(0, -1, LevelList.classicLevels.size()); return true; }
                    if (ch == 's') { menu.moveLevelCursor(0, 1, LevelList.classicLevels.size()); return true; }
                    return super.onKeyDown(keyCode, event);
            }
        }

        // Customize: left/right (or A/L) cycle the style, up/down (or W/S) pick the row, enter switches the row.
        if (screen == Screen.CUSTOMIZE) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: if (allowRepeat()) cycleStyle(-1); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: if (allowRepeat()) cycleStyle(1); return true;
                case KeyEvent.KEYCODE_DPAD_UP: if (allowRepeat()) menu.customizeRow = 0; return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: if (allowRepeat()) menu.customizeRow = 1; return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    activateSelection();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    menu.setScreen(Screen.MENU);
                    return true;
                default:
                    char ch = Character.toLowerCase((char) event.getUnicodeChar());
                    if (ch == 'a' || ch == 'q') { cycleStyle(-1); return true; }
                    if (ch == 'l' || ch == 'p') { cycleStyle(1); return true; }
                    if (ch == 'w') { menu.customizeRow = 0; return true; }
                    if (ch == 's') { menu.customizeRow = 1; return true; }
                    return super.onKeyDown(keyCode, event);
            }
        }

        // Everything else: arrows move the paddle in the game, move the cursor in menus.
        if (screen == Screen.GAME) {
            // D-pad keys nudge the paddle into a glide, and each auto-repeat adds another nudge.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                nudgePaddle(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                nudgePaddle(1);
                return true;
            }
            // Letter keys jump 26 units on the first press only. They then set a hold deadline, so
            // the loop moves the paddle at 420 units per second until onKeyUp clears it.
            int dir = keyDirection(keyCode, event);
            if (dir != 0) {
                if (event.getRepeatCount() == 0) {
                    synchronized (lock) { game.movePaddleBy(dir * 26f); }
                }
                if (dir < 0) leftHoldUntil = Long.MAX_VALUE;
                else rightHoldUntil = Long.MAX_VALUE;
                return true;
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    pauseOrExit();
                    return true;
                case KeyEvent.KEYCODE_M:
                    toggleMute();
                    return true;
                case KeyEvent.KEYCODE_B:
                    pauseOrExit();
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    // Only the first press activates, so holding the key does not repeat the
                    // action.
                    if (event.getRepeatCount() == 0) activateSelection();
                    return true;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

        // What remains here are the MENU, OPTIONS and PAUSE screens. Up and down move the
        // selection, while left and right change the value of the selected row through
        // moveMenuSelection.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: if (allowRepeat()) menu.moveSelection(-1); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: if (allowRepeat()) menu.moveSelection(1); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: if (allowRepeat()) moveMenuSelection(-1); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: if (allowRepeat()) moveMenuSelection(1); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER: activateSelection(); return true;
            case KeyEvent.KEYCODE_BACK:
                if (screen == Screen.OPTIONS || screen == Screen.LEVELS) { menu.setScreen(Screen.MENU); return true; }
                if (screen == Screen.PAUSE) { menu.screen = Screen.GAME; return true; }
                // On other screens, such as the main menu, Back returns false so the system can
                // handle it.
                return false;
            case KeyEvent.KEYCODE_B:
                if (screen == Screen.PAUSE) { menu.screen = Screen.GAME; return true; }
                break;
            default:
                break;
        }
        // Letter directions move the selection without the repeat throttle.
        int dir = keyDirection(keyCode, event);
        if (dir == -1) { menu.moveSelection(-1); return true; }
        if (dir == 1) { menu.moveSelection(1); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing a direction key ends its hold on every screen, so a key released while a menu
        // is open does not leave the paddle moving.
        int dir = keyDirection(keyCode, event);
        if (dir == -1) {
            leftHoldUntil = 0L;
            return true;
        }
        if (dir == 1) {
            rightHoldUntil = 0L;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Accepts at most one step every 140 ms. A refused press does not reset the timer. Presses at
     * 0, 100 and 150 ms are accepted, refused and accepted.
     */
    private boolean allowRepeat() { long now = SystemClock.uptimeMillis(); if (now - lastKeyTime < ARROW_REPEAT_MS) return false; lastKeyTime = now; return true; }

    /**
     * T is inferred as RuntimeException at the call sites, so checked exceptions pass through
     * without a throws clause. Erasure makes the cast a no-op, so the original throwable is thrown
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
