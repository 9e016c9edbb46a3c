/*
 * Draws every frame of a brick-breaker game onto an Android Canvas, from the menu screens to the
 * live play field and its side HUD. Layout is written in fixed design units that are multiplied by
 * scale, and play-field positions pass through toScreenX and toScreenY, which add a 22 by 26 unit
 * margin before scaling. drawGame is the per-frame entry point. It copies the caller's settings
 * into fields and rebuilds the cached background bitmaps when the chosen background changes. It
 * then draws either a menu screen or the bricks, pickups, lasers, paddle, balls and HUD. Loaded
 * bitmaps may be null, and many drawing steps then fall back to shapes painted in code; Paint
 * objects and RectF scratch fields are shared between methods, so draws set the size, color or
 * shader they need just before use.
 */
package render;

import app.util.MathUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import app.firestore.ScoreEntry;
import app.game.MenuState;
import app.game.Screen;

import game.Ball;
import game.Brick;
import game.BreakoutGame;
import game.BrokenBrick;
import game.Capsule;
import game.Laser;
import game.LevelList;
import game.Paddle;
import game.PickupType;

import kotlin.text.StringsKt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Renderer
{
	/**
	 * Left margin, in design units, added to every play-field x before scaling; drawWalls in fancy
	 * mode puts its inner left edge at the same 22 units.
	 */
	private static final float PLAY_ORIGIN_X = 22f;

	/**
	 * Top margin for play-field y; it matches the 26-unit inner top edge drawWalls uses in fancy
	 * mode, so game y 0 lands on that wall's inner edge.
	 */
	private static final float PLAY_ORIGIN_Y = 26f;

	/**
	 * Pixels per design unit. With scale 1.5 the 520-unit left panel becomes 780 pixels wide, and
	 * every size and position in this class is multiplied the same way.
	 */
	public float scale = 1f;

	/**
	 * Bitmap filtering smooths sprites when drawBitmap stretches them into destination rectangles
	 * of another size.
	 */
	public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * Reused by getSpriteRect on every call, so the returned Rect is only valid until the next
	 * call.
	 */
	public final Rect spriteRect = new Rect();

	public int screenWidth = 720;

	public int screenHeight = 720;

	/**
	 * Overwritten by each drawGame call; shown on the options screen when no name is being edited.
	 */
	public String username = "NOOB";


	/**
	 * Scoreboard entry id to draw in yellow; empty means no row is highlighted.
	 */
	public String highlightName = "";

	/**
	 * Index of the chosen background slot; drawGame stores it clamped to the slots 0..5.
	 */
	public int level;

	public int ballStyle;



	/**
	 * Cached panel behind the play field, built by buildBackground at 520 design units wide and
	 * full screen height.
	 */
	public Bitmap leftPanel;

	/**
	 * Drawn at x 520*scale, to the right of the play field, when set.
	 */
	public Bitmap rightPanel;

	/**
	 * Screen-sized image drawn behind the menu screens, built by buildBackdrop.
	 */
	public Bitmap backdrop;

	/**
	 * Used by buildBackdrop when the chosen level slot holds no bitmap.
	 */
	public Bitmap fallbackBackdrop;

	/**
	 * Per-level background art; null slots make both builders fall back to fallbackBackdrop or to
	 * drawing in code.
	 */
	public final Bitmap[] levelBackgrounds = new Bitmap[6];


	/**
	 * Level the panels were last built for; starting at -1 makes the first drawGame call rebuild
	 * even when the choice is 0.
	 */
	public int lastLevelIndex = -1;

	/**
	 * drawGame uses rows 0..4 for bricks being broken, rows 5..7 for hit counts of one, two, and
	 * three or more, and row 8 for unbreakable bricks.
	 */
	public Bitmap spriteSheet;

	public Bitmap hudBitmap;

	public Bitmap paddleBitmap;

	public Bitmap longPaddleBitmap;

	public Bitmap lifeBitmap;

	public Bitmap logoBitmap;

	public Bitmap optionsButtonBitmap;

	public Bitmap menuButtonBitmap;

	/**
	 * Shader for wallPaint; when null the walls draw in wallPaint's own color.
	 */
	public BitmapShader wallShader;

	/**
	 * Wall-clock milliseconds when the menu credit text started; 0 means no credit is showing, and
	 * drawMenu sets it back to 0 once the fade ends.
	 */
	public long flashStartTime;

	/**
	 * One sprite per ball style; a null slot draws the matching ballColors entry instead.
	 */
	public final Bitmap[] ballSprites = new Bitmap[8];

	/**
	 * Flat colors for the eight ball styles, indexed the same way as ballSprites.
	 */
	public final int[] ballColors = {
			Color.rgb(12, 12, 14),
			Color.rgb(30, 90, 220),
			Color.rgb(200, 30, 25),
			Color.rgb(200, 30, 200),
			Color.rgb(210, 175, 55),
			Color.rgb(70, 140, 210),
			Color.rgb(140, 70, 200),
			Color.rgb(200, 40, 30)
	};

	public final Paint wallPaint = new Paint();

	public final Paint brickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Shared outline paint; drawGame, drawMenu, drawWalls and drawWallSegment set its style, width
	 * and color before they use it.
	 */
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Used by drawPaddle's fallback, which sets and then clears its shader.
	 */
	public final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Its shader is replaced for every capsule and cleared afterwards, so one capsule's gradient
	 * does not carry into other draws.
	 */
	public final Paint capsulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public final Paint laserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		laserPaint.setColor(Color.rgb(255, 90, 40));
	}

	/**
	 * Yellow italic caption paint that drawStat uses for HUD labels.
	 */
	public final Paint scorePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		scorePaint.setColor(Color.rgb(255, 214, 0));
		scorePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
		scorePaint.setTextAlign(Paint.Align.CENTER);
		scorePaint.setShadowLayer(4f, 3f, 3f, Color.BLACK);
	}

	/**
	 * Shared by menu buttons, drawStat values and, as a template, the leaderboard paints; callers
	 * change its size and color, so drawMenu resets the color to white after its button loops.
	 */
	public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setShadowLayer(3f, 2f, 2f, Color.BLACK);
	}

	/**
	 * Large yellow headings and game-state banners; each use sets its own text size.
	 */
	public final Paint highlightTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		highlightTitlePaint.setColor(Color.rgb(255, 214, 0));
		highlightTitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC));
		highlightTitlePaint.setTextAlign(Paint.Align.CENTER);
		highlightTitlePaint.setShadowLayer(5f, 3f, 3f, Color.BLACK);
	}

	public final Paint hudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		hudPaint.setColor(Color.WHITE);
		hudPaint.setTextAlign(Paint.Align.CENTER);
		hudPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
	}

	/**
	 * Capsule labels.
	 */
	public final Paint bannerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	{
		bannerPaint.setColor(Color.WHITE);
		bannerPaint.setTypeface(Typeface.DEFAULT_BOLD);
		bannerPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Loads a typeface from the assets fonts folder and returns null on any failure, such as a
	 * missing file, so callers must handle null.
	 */
	public static Typeface loadFont(final Context context, final String name)
	{
		try
		{
			return Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
		}
		catch(final Exception ignored)
		{
			return null;
		}
	}

	/**
	 * Decodes a bitmap from the assets sprites folder; try-with-resources closes the stream, and a
	 * missing or undecodable asset yields null, which the draw methods treat as no sprite.
	 */
	public static Bitmap loadSprite(final Context context, final String name)
	{
		try(InputStream in = context.getAssets().open("sprites/" + name))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch(final Exception e)
		{
			return null;
		}
	}

	/**
	 * Scratch rectangle shared by most draws, drawPaddle and drawBall included; anything a caller
	 * put in it is overwritten by those calls.
	 */
	public final RectF tmpRectF = new RectF();

	/**
	 * Returned by cellRect and overwritten by each call.
	 */
	public final RectF cellRectF = new RectF();

	/**
	 * shaderPaint and shadePaint are used only by drawWallSegment: the first carries the gradient,
	 * the second the dark overlay drawn on top.
	 */
	public final Paint shaderPaint = new Paint();

	public final Paint shadePaint = new Paint();
	{
		shadePaint.setColor(Color.argb(115, 0, 0, 0));
	}

	// The sprite sheet is split into 9 rows of equal height.
	public Rect getSpriteRect(final int index)
	{
		// With no sheet there is no source rectangle, and callers then draw fallback shapes.
		if(spriteSheet == null) return null;

		// Example: a 96x432 sheet gives rows 48 pixels tall, so index 5 maps to x 0..96, y
		// 240..288.
		final int h = spriteSheet.getHeight() / 9;
		final int w = spriteSheet.getWidth();
		spriteRect.set(0, index * h, w, (index + 1) * h);
		return spriteRect;
	}

	/**
	 * Builds leftPanel for the current level: the level's art stretched to 520 design units by
	 * full screen height, or else a gray panel with bevelled blocks drawn in code.
	 */
	public void buildBackground()
	{
		// At least 1 pixel, since Bitmap.createBitmap rejects a zero width.
		final int sideW = Math.max(1, (int) (520 * scale));

		// Recorded before building so drawGame can tell the panels are current for this level.
		lastLevelIndex = level;

		final int idx = MathUtil.clamp(level, 0, levelBackgrounds.length - 1);
		final Bitmap src = levelBackgrounds[idx];
		if(src != null)
		{
			// Stretched without keeping aspect ratio; the early return skips the panel drawn in
			// code.
			leftPanel = Bitmap.createScaledBitmap(src, sideW, screenHeight, true);
			return;
		}
		final Bitmap bmp = Bitmap.createBitmap(sideW, screenHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.rgb(184, 188, 192));

		// Block positions in 520-wide design units, scaled below; some of them overlap.
		final List<RectF> blocks = List.of(new RectF[]
				{
						new RectF(30, 90, 220, 260),
						new RectF(240, 40, 470, 200),
						new RectF(60, 290, 320, 470),
						new RectF(340, 230, 500, 430),
						new RectF(20, 500, 250, 660),
						new RectF(280, 460, 480, 650),
						new RectF(150, 150, 400, 340)
				});

		final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
		light.setStyle(Paint.Style.STROKE);
		light.setStrokeWidth(2.5f * scale);
		light.setColor(Color.argb(90, 255, 255, 255));

		final Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
		dark.setStyle(Paint.Style.STROKE);
		dark.setStrokeWidth(2.5f * scale);
		dark.setColor(Color.argb(60, 40, 40, 46));

		final Paint fill = new Paint();
		fill.setColor(Color.argb(26, 255, 255, 255));

		// Each block gets a faint fill, a dark outline, and a light outline moved 1.5 units up and
		// left, which leaves dark edges showing on the lower right as a bevel.
		for(final RectF block : blocks)
		{
			final RectF r = new RectF(block.left * scale, block.top * scale, block.right * scale,
					block.bottom * scale);
			canvas.drawRoundRect(r, 10f * scale, 10f * scale, fill);
			canvas.drawRoundRect(r, 10f * scale, 10f * scale, dark);
			r.offset(-1.5f * scale, -1.5f * scale);
			canvas.drawRoundRect(r, 10f * scale, 10f * scale, light);
		}

		final Paint shadeX = new Paint();
		// Horizontal shading over the whole panel, lighter on the left and darker on the right.
		shadeX.setShader(new LinearGradient(0, 0, sideW, 0, new int[]
				{
						Color.argb(30, 255, 255, 255), Color.TRANSPARENT, Color.argb(24, 0, 0, 0)
				}, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, sideW, screenHeight, shadeX);

		leftPanel = bmp;
	}

	/**
	 * Builds backdrop to fill the whole screen: the level art or fallbackBackdrop, scaled to cover
	 * and center-cropped, or a gray gradient with five seam lines when neither exists.
	 */
	public void buildBackdrop()
	{
		final int idx = MathUtil.clamp(level, 0, levelBackgrounds.length - 1);

		final Bitmap source = levelBackgrounds[idx] != null ? levelBackgrounds[idx] : fallbackBackdrop;
		if(source != null)
		{
			final float bw = source.getWidth();
			final float bh = source.getHeight();

			// Cover fit: the larger factor fills both dimensions. Example: a 1080x1920 source on a
			// 720x720 screen gives max(0.667, 0.375) = 0.667, so it scales to 720x1280 and the
			// crop starts 280 pixels down.
			final float fit = Math.max(screenWidth / bw, screenHeight / bh);
			final int sw = (int) (bw * fit);
			final int sh = (int) (bh * fit);
			final Bitmap scaled = Bitmap.createScaledBitmap(source, sw, sh, true);
			final Bitmap cropped = Bitmap.createBitmap(scaled, (sw - screenWidth) / 2,
					(sh - screenHeight) / 2, screenWidth, screenHeight);
			// createBitmap may return the scaled bitmap itself when no crop is needed, and
			// createScaledBitmap the source itself at factor 1, so it is recycled only when it is
			// neither the result nor the loaded art.
			if(scaled != cropped && scaled != source) scaled.recycle();
			backdrop = cropped;
			return;
		}

		final Bitmap bmp = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);

		final Paint sheen = new Paint();
		sheen.setShader(new LinearGradient(0, 0, screenWidth, 0, Color.rgb(150, 154, 160),
				Color.rgb(120, 124, 130), Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, screenWidth, screenHeight, sheen);

		final Paint seam = new Paint();
		seam.setColor(Color.argb(90, 50, 50, 55));
		seam.setStrokeWidth(2.5f * scale);
		// Five short seams near the top right: x runs from screenWidth - 18*scale for i 0 to
		// screenWidth - 54*scale for i 4.
		for(int i = 0; i < 5; i++)
		{
			final float x = screenWidth - (18 + 9 * i) * scale;
			canvas.drawLine(x, 8 * scale, x, 26 * scale, seam);
		}

		backdrop = bmp;
	}

	/**
	 * Screen rectangle of a brick cell 48.2 by 26 design units. Example at scale 1: column 2, row
	 * 3 starts at x 96.4 + 22 = 118.4 and y 78 + 26 = 104 and spans to 166.6, 130. The shared
	 * cellRectF is returned, so use it before calling again.
	 */
	public RectF cellRect(final int col, final int row)
	{
		final float s = scale;
		final float x = toScreenX(col * 48.2f);
		final float y = toScreenY(row * 26f);
		cellRectF.set(x, y, x + 48.2f * s, y + 26f * s);
		return cellRectF;
	}

	/**
	 * Per-frame entry point. username, ballStyle and highlightName are copied into fields first so
	 * helpers can read them; backgroundChoice picks the level art and also sets level, which the
	 * customize screen marks as picked.
	 */
	public void drawGame(final Canvas canvas, final BreakoutGame game, final MenuState menu,
			final boolean sfxOn, final float trackpadSpeed, final int maxUnlockedLevel, final String username,
			final int ballStyle, final List<ScoreEntry> scoreboard, final String boardStatus,
			final float scrollOffset, final String highlightName, final int backgroundChoice)
	{
		this.username = username;

		this.ballStyle = ballStyle;

		this.highlightName = highlightName;

		// A rebuild runs when the choice differs from the stored level or from the level the
		// panels were built for; buildBackground records lastLevelIndex, so an unchanged valid
		// choice skips this branch on later frames.
		if(backgroundChoice != this.level || lastLevelIndex != backgroundChoice)
		{
			// The stored level is clamped to the background slots, so a choice outside 0..5
			// stays different from this.level and forces a rebuild every frame.
			this.level = MathUtil.clamp(backgroundChoice, 0, levelBackgrounds.length - 1);
			buildBackground();
			buildBackdrop();
		}

		final float s = scale;

		// Menu-type screens draw on the full-screen backdrop and return early; PAUSE is not in
		// this list and is drawn over the play field below.
		if(menu.screen == Screen.MENU || menu.screen == Screen.OPTIONS || menu.screen == Screen.LEVELS
				|| menu.screen == Screen.CUSTOMIZE || menu.screen == Screen.LEADERBOARD)
		{
			if(backdrop != null) canvas.drawBitmap(backdrop, 0, 0, null);

			if(menu.screen != Screen.MENU)
			{
				// Screens other than the main menu get a plain wall frame across the full width
				// with a floor.
				drawWalls(canvas, true, false, true);
			}

			switch(menu.screen)
			{
				case CUSTOMIZE ->
				{
					final float cx = screenWidth / 2f;
					highlightTitlePaint.setTextSize(48f * s);
					canvas.drawText("CUSTOMIZE", cx, 120 * s, highlightTitlePaint);

					// Ball style grid: 4 columns and 2 rows of 92-unit cells, each card inset by 8
					// units.
					final float sw = 92f * s;
					final float gap = 10f * s;
					final float menuBall = 24f * s;

					final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
					bg.setColor(Color.argb(90, 0, 0, 20));
					final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
					ring.setStyle(Paint.Style.STROKE);

					hudPaint.setTextSize(22f * s);
					canvas.drawText("BALL STYLE", cx, 170 * s, hudPaint);
					final float bLeft = 176f * s;
					final float bTop = 190f * s;
					for(int i = 0; i < 8; i++)
					{
						// Style i sits at column i % 4, row i / 4, so style 5 is column 1 of the
						// second row, 102 units lower.
						final int c = i % 4;
						final int r = i / 4;
						final float x = bLeft + c * sw;
						final float y = bTop + r * (sw + gap);
						tmpRectF.set(x + 8 * s, y + 8 * s, x + sw - 8 * s, y + sw - 8 * s);
						canvas.drawRoundRect(tmpRectF, 14 * s, 14 * s, bg);
						// A yellow ring marks the pick while this row has focus, a white ring
						// marks it otherwise, and the other cards stay dim.
						final boolean previewing = (menu.customizeRow == 0) && (i == ballStyle);
						final boolean picked = i == ballStyle;
						ring.setColor(previewing ? Color.rgb(255, 214, 0) : (picked ? Color.WHITE
								: Color.argb(90, 255, 255, 255)));
						ring.setStrokeWidth((previewing || picked ? 4f : 2f) * s);
						// The ring is drawn before drawBall because drawBall overwrites tmpRectF.
						canvas.drawRoundRect(tmpRectF, 14 * s, 14 * s, ring);
						drawBall(canvas, x + sw / 2, y + sw / 2, menuBall, i);
					}

					hudPaint.setTextSize(22f * s);
					canvas.drawText("BACKGROUND", cx, 410 * s, hudPaint);
					final float bw = 130f * s;
					final float bGap = 16f * s;
					final float lLeft = 149f * s;
					final float lTop = 430f * s;
					// Background grid: 3 columns of 130 by 92 unit cards, rows 108 units apart;
					// the art is clipped to the rounded card.
					for(int i = 0; i < levelBackgrounds.length; i++)
					{
						final float x = lLeft + (i % 3) * (bw + bGap);
						final float y = lTop + (i / 3) * (sw + bGap);
						tmpRectF.set(x, y, x + bw, y + sw);
						canvas.drawRoundRect(tmpRectF, 8 * s, 8 * s, bg);
						if(levelBackgrounds[i] != null)
						{
							// save and restore keep the clip path from limiting later draws.
							canvas.save();
							final Path clip = new Path();
							clip.addRoundRect(tmpRectF, 8 * s, 8 * s, Path.Direction.CW);
							canvas.clipPath(clip);
							canvas.drawBitmap(levelBackgrounds[i], null, tmpRectF, bitmapPaint);
							canvas.restore();
						}
						final boolean previewing = (menu.customizeRow == 1) && (i == level);
						final boolean picked = i == level;
						ring.setColor(previewing ? Color.rgb(255, 214, 0) : (picked ? Color.WHITE
								: Color.argb(90, 255, 255, 255)));
						ring.setStrokeWidth((previewing || picked ? 4f : 2f) * s);
						canvas.drawRoundRect(tmpRectF, 8 * s, 8 * s, ring);
					}
				}
				case LEADERBOARD ->
				{
					final float cx = screenWidth / 2f;
					highlightTitlePaint.setTextSize(48f * s);
					canvas.drawText("LEADERBOARDS", cx, 120 * s, highlightTitlePaint);
					// A non-empty status text replaces the table; with no status and a null list
					// only the title and key hint are drawn.
					if(boardStatus.length() > 0)
					{
						hudPaint.setTextSize(22f * s);
						canvas.drawText(boardStatus, cx, 360 * s, hudPaint);
					}
					else if(scoreboard != null)
					{
						// An empty list shows a prompt, and the loop below then draws no rows.
						if(scoreboard.isEmpty())
						{
							hudPaint.setTextSize(22f * s);
							canvas.drawText("NO SCORES YET - SET ONE!", cx, 360 * s, hudPaint);
						}
						final float rowH = 46f * s;
						final float top = 170f * s;
						final float bottom = 630f * s;
						// Scroll offset in design units, so rows move up as it grows.
						final float offset = scrollOffset * s;

						// Copies of titlePaint with left or right alignment, so the shared paint
						// stays centered; the local scorePaint hides the field of the same name.
						final Paint rankPaint = new Paint(titlePaint);
						rankPaint.setTextAlign(Paint.Align.LEFT);
						final Paint namePaint = new Paint(titlePaint);
						namePaint.setTextAlign(Paint.Align.LEFT);
						final Paint scorePaint = new Paint(titlePaint);
						scorePaint.setTextAlign(Paint.Align.RIGHT);
						final Paint zebra = new Paint();
						zebra.setColor(Color.argb(28, 0, 0, 0));
						canvas.save();
						// The clip starts 0.62 of a row above the first baseline so the first
						// row's text and stripe are not cut off.
						canvas.clipRect(0, top - rowH * 0.62f, screenWidth, bottom);
						int rank = 0;
						for(final ScoreEntry entry : scoreboard)
						{
							rank++;
							// Example at scale 1 with scrollOffset 100: rank 1 lands at 70 and is
							// skipped, being above 124 (top minus one row), while rank 3 lands at
							// 162 and is drawn, partly clipped.
							final float rowY = top + (rank - 1) * rowH - offset;
							if(rowY < top - rowH || rowY > bottom + rowH) continue;
							// Stripe behind ranks 1, 3, 5 and so on.
							if((rank - 1) % 2 == 0) canvas.drawRect(70f * s, rowY - rowH * 0.62f,
									screenWidth - 70f * s, rowY + rowH * 0.30f, zebra);
							// The highlight needs a non-empty highlightName equal to the entry id,
							// so an entry with an empty id never matches.
							final boolean self = highlightName.length() > 0 &&
									highlightName.equals(entry.id());
							final int color = self ? Color.rgb(255, 214, 0) : Color.WHITE;
							rankPaint.setTextSize(26f * s);
							rankPaint.setColor(color);
							namePaint.setTextSize(26f * s);
							namePaint.setColor(color);
							scorePaint.setTextSize(26f * s);
							scorePaint.setColor(color);
							canvas.drawText(rank + ".", 84f * s, rowY, rankPaint);
							drawBall(canvas, 148f * s, rowY - 9f * s, 10f * s, entry.style());
							canvas.drawText(entry.name(), 172f * s, rowY, namePaint);
							canvas.drawText(String.valueOf(entry.score()), screenWidth - 84f * s, rowY,
									scorePaint);
						}
						canvas.restore();
					}
					hudPaint.setTextSize(18f * s);
					canvas.drawText("SPACE - REFRESH   BACK - RETURN", cx, 670 * s, hudPaint);
				}
				// MENU and OPTIONS go through drawMenu.
				default -> drawMenu(canvas, menu, sfxOn, trackpadSpeed, game.highScore, maxUnlockedLevel);
			}
			return;
		}

		// The remaining screens draw the side panels; only GAME and PAUSE draw the play field, and
		// other screens fall through to drawMenu at the end.
		if(leftPanel != null) canvas.drawBitmap(leftPanel, 0, 0, null);
		if(rightPanel != null) canvas.drawBitmap(rightPanel, 520 * s, 0, null);

		final boolean playing = menu.screen == Screen.GAME || menu.screen == Screen.PAUSE;
		// While playing, the walls use the fancy inner edges that match the play-field origin and
		// have no floor; otherwise a floor closes the frame.
		drawWalls(canvas, !playing, playing, false);
		if(menu.screen == Screen.GAME || menu.screen == Screen.PAUSE)
		{
			canvas.save();
			// Clips to play coordinates 0..482 by 0..694 so bricks, balls and a wrapped paddle
			// stay off the walls and HUD; the clip is restored before the HUD.
			canvas.clipRect(toScreenX(0), toScreenY(0), toScreenX(482f), toScreenY(694f));

			for(final Brick brick : game.bricks)
			{
				if(!brick.alive) continue;

				// Sprite row and fallback colors follow the hit count: 1 or fewer uses row 5 and
				// the darkest red, 2 uses row 6, and 3 or more uses row 7 and the brightest red;
				// unbreakable bricks use row 8.
				int idx;
				final int fill;
				final int stroke;
				if(brick.unbreakable)
				{
					idx = 8;
					fill = Color.WHITE;
					stroke = Color.rgb(150, 150, 150);
				}
				else
				{
					idx = 5;
					if(brick.hits >= 3) idx = 7;
					else if(brick.hits == 2) idx = 6;
					fill = brick.hits >= 3 ? Color.rgb(255, 70, 60)
							: (brick.hits == 2 ? Color.rgb(190, 35, 28) : Color.rgb(120, 12, 10));
					stroke = brick.hits >= 3 ? Color.rgb(140, 20, 15)
							: (brick.hits == 2 ? Color.rgb(110, 14, 10) : Color.rgb(60, 5, 4));
				}
				final Rect src = getSpriteRect(idx);
				if(src != null)
				{
					canvas.drawBitmap(spriteSheet, src, cellRect(brick.col, brick.row), bitmapPaint);
				}
				else
				{
					final RectF r = cellRect(brick.col, brick.row);
					tmpRectF.set(r.left + 2 * s, r.top + 2 * s, r.right - 2 * s, r.bottom - 2 * s);
					brickPaint.setColor(fill);
					canvas.drawRoundRect(tmpRectF, 4 * s, 4 * s, brickPaint);
					strokePaint.setStyle(Paint.Style.STROKE);
					strokePaint.setStrokeWidth(1.5f * s);
					strokePaint.setColor(stroke);
					canvas.drawRoundRect(tmpRectF, 4 * s, 4 * s, strokePaint);
				}
			}

			// Broken bricks step backwards through sprite rows 4..0 as remaining falls from 0.35
			// to 0. Example: remaining 0.1 gives elapsed 0.25 and frame int(0.25/0.35*5) = 3, so
			// row 1; remaining 0 clamps frame 5 to 4, row 0, and remaining above 0.35 clamps
			// elapsed to 0, row 4.
			final Iterator<BrokenBrick> fading = game.brokenBricks.iterator();
			while(fading.hasNext())
			{
				final BrokenBrick broken = fading.next();
				// Without a sheet, fading bricks are not drawn at all.
				if(spriteSheet == null) continue;
				final float elapsed = Math.max(0f, 0.35f - broken.remaining);
				final int frame = MathUtil.clamp((int) (elapsed / 0.35f * 5f), 0, 4);
				final Rect src = getSpriteRect(4 - frame);
				if(src != null)
				{
					canvas.drawBitmap(spriteSheet, src, cellRect(broken.col, broken.row), bitmapPaint);
				}
			}

			final Iterator<Capsule> capsuleIterator = game.capsules.iterator();
			while(capsuleIterator.hasNext())
			{
				final Capsule capsule = capsuleIterator.next();
				// Extra-life capsules draw as a heart 22 units across at the capsule center: a
				// sprite when lifeBitmap exists, or else two cubic curves meeting at top and
				// bottom points.
				if(capsule.type == PickupType.LIFE)
				{
					final float cx = toScreenX(capsule.x);
					final float cy = toScreenY(capsule.y);
					final float life = 11 * s;
					if(lifeBitmap != null)
					{
						tmpRectF.set(cx - life, cy - life, cx + life, cy + life);
						canvas.drawBitmap(lifeBitmap, null, tmpRectF, bitmapPaint);
					}
					else
					{
						final Path heart = new Path();
						heart.moveTo(cx, cy + life * 1.1f * 0.35f);
						heart.cubicTo(cx - life * 0.55f, cy - life * 1.1f * 0.05f,
								cx - life * 0.55f, cy - life * 1.1f * 0.55f, cx,
								cy - life * 1.1f * 0.2f);
						heart.cubicTo(cx + life * 0.55f, cy - life * 1.1f * 0.55f,
								cx + life * 0.55f, cy - life * 1.1f * 0.05f, cx,
								cy + life * 1.1f * 0.35f);
						heart.close();
						final Paint hp = new Paint(Paint.ANTI_ALIAS_FLAG);
						hp.setColor(Color.rgb(240, 90, 130));
						canvas.drawPath(heart, hp);
						hp.setColor(Color.argb(90, 255, 200, 220));
						hp.setStyle(Paint.Style.STROKE);
						hp.setStrokeWidth(life * 0.12f);
						canvas.drawPath(heart, hp);
					}
				}
				else
				{
					// Other capsules are 40 by 16 play units centered on the capsule, with a blue
					// gradient when the type is positive and red otherwise, and the type label
					// near the middle.
					tmpRectF.set(toScreenX(capsule.x - 40f / 2), toScreenY(capsule.y - 16f / 2),
							toScreenX(capsule.x + 40f / 2), toScreenY(capsule.y + 16f / 2));
					final Paint paint = capsulePaint;
					paint.setShader(new LinearGradient(0, tmpRectF.top, 0, tmpRectF.bottom,
							capsule.type.positive ? Color.rgb(140, 190, 250) : Color.rgb(240, 110, 110),
							capsule.type.positive ? Color.rgb(40, 100, 200) : Color.rgb(160, 30, 30),
							Shader.TileMode.CLAMP));
					canvas.drawRoundRect(tmpRectF, 9 * s, 9 * s, paint);
					paint.setShader(null);
					bannerPaint.setTextSize(12 * s);
					canvas.drawText(capsule.type.label, tmpRectF.centerX(),
							tmpRectF.centerY() + 4 * s, bannerPaint);
				}
			}

			final Iterator<Laser> laserIterator = game.lasers.iterator();
			while(laserIterator.hasNext())
			{
				final Laser laser = laserIterator.next();
				final float x = laser.x;
				// A piercing laser is a beam from the top of the field down to laser.y; any other
				// laser is a 9-unit bolt whose bottom is at laser.y.
				if(laser.piercing)
				{
					canvas.drawRect(toScreenX(x) - 2 * s, toScreenY(0), toScreenX(x) + 2 * s,
							toScreenY(laser.y), laserPaint);
				}
				else
				{
					canvas.drawRect(toScreenX(x) - 2 * s, toScreenY(laser.y) - 9 * s,
							toScreenX(x) + 2 * s, toScreenY(laser.y), laserPaint);
				}
			}

			final Paddle paddle = game.paddle;
			// The long sprite is used only in LONG mode and only when loaded; otherwise
			// paddleBitmap, which may itself be null and then triggers the drawn fallback.
			final Bitmap paddleBmp = game.paddleMode == PickupType.LONG ? longPaddleBitmap : null;
			final Bitmap paddleSprite = paddleBmp != null ? paddleBmp : paddleBitmap;
			drawPaddle(this, paddle, paddleSprite, canvas, s, paddle.centerX);
			// With wrap-around, a paddle whose left edge is below 0 is drawn again 482 units to
			// the right, and one past 482 is drawn again 482 units to the left; the clip hides the
			// overflowing parts.
			if(game.wrapAround)
			{
				if(paddle.left() < 0) drawPaddle(this, paddle, paddleSprite, canvas, s, paddle.centerX + 482f);
				else if(paddle.right() > 482f) drawPaddle(this, paddle, paddleSprite, canvas, s, paddle.centerX - 482f);
			}

			// Style is clamped to 0..7; a null sprite falls back to a gradient circle in the
			// style's flat color, with a light spot offset up and left by 0.4 radius.
			final Bitmap selBall = ballSprites[MathUtil.clamp(ballStyle, 0, ballSprites.length - 1)];
			final Iterator<Ball> iterator = game.balls.iterator();
			while(iterator.hasNext())
			{
				final Ball ball = iterator.next();
				final float radius = ball.radius;
				if(selBall != null)
				{
					tmpRectF.set(toScreenX(ball.x - radius), toScreenY(ball.y - radius),
							toScreenX(ball.x + radius), toScreenY(ball.y + radius));
					canvas.drawBitmap(selBall, null, tmpRectF, bitmapPaint);
				}
				else
				{
					final int base = ballColors[MathUtil.clamp(ballStyle, 0, ballColors.length - 1)];
					final Paint paint = ballPaint;
					paint.setShader(new RadialGradient(
							toScreenX(ball.x) - radius * 0.4f * s, toScreenY(ball.y) - radius * 0.4f * s,
							radius * 2.2f * s, Color.rgb(200, 200, 205), base, Shader.TileMode.CLAMP));
					canvas.drawCircle(toScreenX(ball.x), toScreenY(ball.y), radius * s, paint);
					paint.setShader(null);
				}
			}

			// The aim line is drawn only for the first ball stuck to the paddle: 30 play units
			// along launchAngle in degrees, with y growing downward, so -90 points straight up.
			final Ball aimBall = game.balls.stream().filter(b -> b.stuck).findFirst().orElse(null);
			if(aimBall != null)
			{
				final float aim = 30f;
				final double rad = Math.toRadians(game.launchAngle);
				final float ex = aimBall.x + (float) (Math.cos(rad) * aim);
				final float ey = aimBall.y + (float) (Math.sin(rad) * aim);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(2.5f * s);
				strokePaint.setColor(Color.argb(210, 255, 214, 0));
				canvas.drawLine(toScreenX(aimBall.x), toScreenY(aimBall.y), toScreenX(ex),
						toScreenY(ey), strokePaint);
			}
			// Ends the play-field clip begun by the save above, so the HUD can draw over the right
			// panel.
			canvas.restore();

			// HUD column centered at x 620; each drawStat pair puts the label at its baseline and
			// the value 52 units lower, for example SCORE at 88 and its value at 140.
			final float hx = 620 * s;
			drawStat(this, s, canvas, hx, "SCORE", String.valueOf(game.score), 88f);
			drawStat(this, s, canvas, hx, "AMMO", String.valueOf(game.ammo), 248f);

			// Active modes are joined on one line at y 336, between the AMMO value and the LIVES
			// label.
			final List<String> powerUps = new ArrayList<>();
			if(game.gunMode) powerUps.add("GUN");
			if(game.laserMode) powerUps.add("LASER");
			if(game.stickyMode) powerUps.add("CATCH");
			if(game.bombMode) powerUps.add("BOMB");
			if(game.wrapAround) powerUps.add("WRAP");
			if(game.isReversed()) powerUps.add("FLIP!");

			if(!powerUps.isEmpty())
			{
				hudPaint.setTextSize(16 * s);
				canvas.drawText(String.join(" ", powerUps), hx, 336 * s, hudPaint);
			}
			drawStat(this, s, canvas, hx, "LIVES", String.valueOf(game.lives), 408f);
			drawStat(this, s, canvas, hx, "HISCORE", String.valueOf(game.highScore), 568f);
			hudPaint.setTextSize(20 * s);
			// Shows the level index, prefixed ENDLESS for random levels.
			canvas.drawText((game.randomLevel ? "ENDLESS " : "LVL ") + game.levelIndex, hx, 690 * s, hudPaint);

			// Pause dims the whole frame and draws the pause menu on top; otherwise a state banner
			// is centered at x 260, over the play field.
			if(menu.screen == Screen.PAUSE)
			{
				canvas.drawColor(Color.argb(150, 0, 0, 0));
				drawMenu(canvas, menu, sfxOn, trackpadSpeed, game.highScore, maxUnlockedLevel);
			}
			else
			{
				final float cx = 260f * s;
				final float cy = screenHeight / 2f;
				// Other states draw no banner.
				switch(game.state)
				{
					case SERVE ->
					{
						hudPaint.setTextSize(22 * s);
						canvas.drawText("SPACE TO LAUNCH", cx, cy, hudPaint);
					}
					case GAME_OVER ->
					{
						highlightTitlePaint.setTextSize(44 * s);
						canvas.drawText("GAME OVER", cx, cy - 20 * s, highlightTitlePaint);
						hudPaint.setTextSize(22 * s);
						canvas.drawText("SPACE FOR MENU", cx, cy + 25 * s, hudPaint);
					}
					case LEVEL_CLEAR ->
					{
						highlightTitlePaint.setTextSize(40 * s);
						canvas.drawText("LEVEL " + game.levelIndex + " CLEAR!", cx, cy - 20 * s, highlightTitlePaint);
						hudPaint.setTextSize(22 * s);
						canvas.drawText("SPACE FOR NEXT LEVEL", cx, cy + 25 * s, hudPaint);
					}
					case WIN ->
					{
						highlightTitlePaint.setTextSize(40 * s);
						canvas.drawText("YOU BEAT ALL THE LEVELS!", cx, cy - 20 * s, highlightTitlePaint);
						hudPaint.setTextSize(22 * s);
						canvas.drawText("SPACE FOR MENU", cx, cy + 25 * s, hudPaint);
					}
					case PAUSED ->
					{
						highlightTitlePaint.setTextSize(44 * s);
						canvas.drawText("PAUSED", cx, cy, highlightTitlePaint);
					}
				}
				// The last capsule's name shows while pickupFlash is positive and a name is set.
				if(game.pickupFlash > 0 && game.lastCapsuleName.length() > 0)
				{
					hudPaint.setTextSize(26 * s);
					canvas.drawText(game.lastCapsuleName, cx, 200 * s, hudPaint);
				}
			}
		}
		else
		{
			// Screens outside the menu list and play draw only the panels, the walls and drawMenu
			// output.
			drawMenu(canvas, menu, sfxOn, trackpadSpeed, game.highScore, maxUnlockedLevel);
		}
	}

	/**
	 * Draws a HUD caption and its value, both centered on cx, with baseline given in design units;
	 * it sets text size on the shared scorePaint and titlePaint on every call, since other draws
	 * change them.
	 */
	public static void drawStat(final Renderer renderer, final float s,
			final Canvas canvas, final float cx, final String label, final String value,
			final float baseline)
	{
		renderer.scorePaint.setTextSize(32 * s);
		renderer.titlePaint.setTextSize(38 * s);
		canvas.drawText(label, cx, baseline * s, renderer.scorePaint);
		canvas.drawText(value, cx, (baseline + 52f) * s, renderer.titlePaint);
	}

	// Converts play-field coordinates to screen pixels.
	public float toScreenX(final float gameX)
	{
		return (gameX + PLAY_ORIGIN_X) * scale;
	}

	/**
	 * Example: game y 0 at scale 1.5 becomes (0 + 26) * 1.5 = 39 pixels.
	 */
	public float toScreenY(final float gameY)
	{
		return (gameY + PLAY_ORIGIN_Y) * scale;
	}

	/**
	 * Draws the paddle centered on cx in play units, 23 units tall and centered on y 634, using
	 * the renderer's tmpRectF. A bitmap is stretched to that rectangle; otherwise a blue gradient
	 * body gets dark end caps 10 units wide from 20% down and a light strip at the top center.
	 */
	public static void drawPaddle(final Renderer renderer, final Paddle paddle, final Bitmap bitmap,
			final Canvas canvas, final float s, final float cx)
	{
		final float left = renderer.toScreenX(cx - paddle.width / 2f);
		final float right = renderer.toScreenX(paddle.width / 2f + cx);
		final float halfHeight = 23f / 2;
		final float top = renderer.toScreenY(634f - halfHeight);
		final float bottom = renderer.toScreenY(634f + halfHeight);
		final RectF rect = renderer.tmpRectF;
		if(bitmap != null)
		{
			rect.set(left, top, right, bottom);
			canvas.drawBitmap(bitmap, null, rect, renderer.bitmapPaint);
		}
		else
		{
			final Paint paint = renderer.buttonPaint;
			paint.setShader(new LinearGradient(0, top, 0, bottom, Color.rgb(120, 165, 255),
					Color.rgb(18, 38, 130), Shader.TileMode.CLAMP));
			rect.set(left, top, right, bottom);
			canvas.drawRoundRect(rect, 8 * s, 8 * s, paint);
			// Cleared so the flat cap and highlight colors show.
			paint.setShader(null);
			paint.setColor(Color.rgb(14, 24, 84));
			final float em = top + (bottom - top) * 0.2f;
			rect.set(left, em, left + 10 * s, bottom);
			canvas.drawRoundRect(rect, 5 * s, 5 * s, paint);
			rect.set(right - 10 * s, em, right, bottom);
			canvas.drawRoundRect(rect, 5 * s, 5 * s, paint);
			paint.setColor(Color.argb(200, 235, 242, 255));
			rect.set(renderer.toScreenX(cx) - 9 * s, top + 2.5f * s,
					renderer.toScreenX(cx) + 9 * s, top + 6.5f * s);
			canvas.drawRoundRect(rect, 3 * s, 3 * s, paint);
		}
	}

	/**
	 * Draws the title and item list for MENU, OPTIONS, LEVELS and PAUSE. LEVELS returns right
	 * after its grid, MENU uses per-item bounds from MenuState plus two corner buttons, and
	 * OPTIONS and PAUSE use a centered list 400 units wide.
	 */
	public void drawMenu(final Canvas canvas, final MenuState menu, final boolean sfxOn,
			final float trackpadSpeed, final int highScore, final int maxUnlockedLevel)
	{
		final float s = scale;
		final float cx = screenWidth / 2f;
		final Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
		panel.setColor(Color.argb(45, 0, 0, 0));
		final Paint panelEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
		panelEdge.setStyle(Paint.Style.STROKE);
		panelEdge.setStrokeWidth(2f * s);
		panelEdge.setColor(Color.argb(70, 255, 255, 255));

		if(menu.screen == Screen.MENU)
		{
			final float logoW = 530f * s;
			final float logoTop = 66f * s;
			final float logoLeft = cx - logoW / 2;
			if(logoBitmap != null)
			{
				// Height follows the logo's aspect ratio at 530 units wide; with no logo, both the
				// logo and the hiscore line are skipped.
				final float logoH = logoW * logoBitmap.getHeight() / logoBitmap.getWidth();
				final float logoBottom = logoTop + logoH;
				tmpRectF.set(logoLeft, logoTop, logoLeft + logoW, logoBottom);
				canvas.drawBitmap(logoBitmap, null, tmpRectF, bitmapPaint);
				final Paint hp = new Paint(hudPaint);
				hp.setTextAlign(Paint.Align.LEFT);
				hp.setTextSize(28f * s);
				canvas.drawText("HISCORE: " + highScore, logoLeft + logoW * 0.07f,
						logoBottom + 6 * s, hp);
			}
		}
		else
		{
			highlightTitlePaint.setTextSize(54f * s);
			canvas.drawText(switch(menu.screen)
			{
				case LEVELS -> "LEVEL SELECT";
				case OPTIONS -> "OPTIONS";
				case PAUSE -> "PAUSED";
				default -> "BRICK BREAKER";
			}, cx, 180f * s, highlightTitlePaint);
		}

		if(menu.screen == Screen.LEVELS)
		{
			// Seven columns of square cells whose size comes from MathUtil.levelCellSize for the
			// level count; startX centers the 7-column row inside the 720-unit design width.
			final float size = MathUtil.levelCellSize(LevelList.classicLevels.size()) * s;
			final float startX = (720f - MathUtil.levelCellSize(LevelList.classicLevels.size()) * 7) / 2 * s;
			final float topY = 250f * s;
			// Inset of at least 3 pixels, else a twelfth of the cell.
			final float pad = Math.max(3f, size / 12f);
			final Paint cellFill = new Paint(Paint.ANTI_ALIAS_FLAG);
			final Paint cellEdge = new Paint(Paint.ANTI_ALIAS_FLAG);
			cellEdge.setStyle(Paint.Style.STROKE);
			final Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			numPaint.setTypeface(titlePaint.getTypeface());
			numPaint.setTextAlign(Paint.Align.CENTER);

			final Paint padlockBody = new Paint(Paint.ANTI_ALIAS_FLAG);
			padlockBody.setColor(Color.rgb(40, 40, 40));
			final Paint padlockShackle = new Paint(Paint.ANTI_ALIAS_FLAG);
			padlockShackle.setColor(Color.rgb(40, 40, 40));
			padlockShackle.setStyle(Paint.Style.STROKE);

			for(int i = 1; i <= LevelList.classicLevels.size(); i++)
			{
				final int col = (i - 1) % 7;
				final int row = (i - 1) / 7;
				final float x = startX + col * size;
				final float y = topY + row * size;
				// Levels up to maxUnlockedLevel are unlocked; the selected cell is yellow whether
				// or not it is unlocked.
				final boolean unlocked = i <= maxUnlockedLevel;
				final boolean selected = i == menu.selectedLevel;
				tmpRectF.set(x + pad, y + pad, x + size - pad, y + size - pad);
				cellFill.setColor(selected ? Color.rgb(255, 214, 0)
						: (unlocked ? Color.rgb(178, 34, 34) : Color.rgb(140, 143, 148)));
				canvas.drawRoundRect(tmpRectF, 8 * s, 8 * s, cellFill);
				cellEdge.setColor(selected ? Color.WHITE : Color.argb(120, 0, 0, 0));
				cellEdge.setStrokeWidth((selected ? 3f : 2f) * s);
				canvas.drawRoundRect(tmpRectF, 8 * s, 8 * s, cellEdge);
				if(unlocked)
				{
					numPaint.setColor(selected ? Color.BLACK : Color.WHITE);
					numPaint.setTextSize(size * 0.35f);
					canvas.drawText(String.valueOf(i), tmpRectF.centerX(), tmpRectF.centerY() + size * 0.12f,
							numPaint);
				}
				else
				{
					final float lcx = tmpRectF.centerX();
					final float lcy = tmpRectF.centerY();
					// Padlock parts are laid out for a 76-unit cell and scaled by this ratio.
					final float len = size / 76f;
					padlockShackle.setStrokeWidth(3.5f * len);
					// The shackle is the upper half of an ellipse: a sweep of 180 degrees starting
					// at 180.
					canvas.drawArc(lcx - 8 * len, lcy - 16 * len, lcx + 8 * len, lcy + 2 * len, 180,
							180, false, padlockShackle);
					canvas.drawRoundRect(lcx - 11 * len, lcy - 2 * len, lcx + 11 * len, lcy + 14 * len,
							3 * len, 3 * len, padlockBody);
					if(selected)
					{
						numPaint.setColor(Color.BLACK);
						numPaint.setTextSize(11 * len);
						canvas.drawText("LOCKED", lcx, tmpRectF.bottom - 4 * len, numPaint);
					}
				}
				if(i == LevelList.classicLevels.size()) break;
			}
			return;
		}

		if(menu.screen == Screen.MENU)
		{
			final List<String> items = menu.menuItems;
			for(int i = 0; i < items.size(); i++)
			{
				// The first two buttons share a row; the rest stack below.
				final float y = ((i <= 1 ? 0 : i - 1) * 72f + 330f) * s;
				final float[] bounds = MenuState.menuItemBounds(i);
				final float left = bounds[0] * s;
				final float right = bounds[1] * s;
				final boolean selected = i == menu.selectedItem;
				// Button 1 always reads LEVELS and never gets arrows, whatever its item text.
				final boolean levelsButton = i == 1;
				// Example at scale 1: items 0 and 1 both have y 330 and span 290..344, item 2 sits
				// at 402 and item 3 at 474.
				tmpRectF.set(left, y - 40 * s, right, y + 14 * s);
				canvas.drawRoundRect(tmpRectF, 10 * s, 10 * s, panel);
				canvas.drawRoundRect(tmpRectF, 10 * s, 10 * s, panelEdge);
				titlePaint.setColor(selected ? Color.rgb(255, 214, 0) : Color.WHITE);
				String label = levelsButton ? "LEVELS" : items.get(i);
				if(selected && !levelsButton) label = "> " + label + " <";
				final float textSize = (selected ? 34f : 28f) * s;
				titlePaint.setTextSize(textSize);
				// Shrink the text when it does not fit inside the button.
				final float maxWidth = right - left - 24f * s;
				final float measured = titlePaint.measureText(label);
				// Example: a 34-unit label measuring 250 pixels against a 200-pixel limit drops to
				// 200/250*34 = 27.2.
				if(measured > maxWidth) titlePaint.setTextSize(maxWidth / measured * textSize);
				final Paint.FontMetrics fm = titlePaint.getFontMetrics();
				// Centers the text vertically: ascent is negative, so subtracting half of ascent
				// plus descent puts the glyphs' middle on the button's center.
				canvas.drawText(label, (left + right) / 2, tmpRectF.centerY() - (fm.ascent + fm.descent) / 2,
						titlePaint);
			}
			// Restores the shared paint's color for later users.
			titlePaint.setColor(Color.WHITE);

			// A selection one past the last item moves to the corner options button.
			final boolean backHighlighted = menu.selectedItem == items.size();

			final float bcx = 664f * s;
			final float by = 664f * s;
			final float gr = 30 * s;
			if(optionsButtonBitmap != null)
			{
				if(backHighlighted)
				{
					final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
					glow.setColor(Color.argb(90, 255, 214, 0));
					canvas.drawCircle(bcx, by, gr * 1.15f, glow);
				}
				tmpRectF.set(bcx - gr, by - gr, bcx + gr, by + gr);
				// SRC_IN tints the icon's opaque pixels solid yellow; the filter is removed right
				// after so later bitmaps are not tinted.
				bitmapPaint.setColorFilter(backHighlighted
						? new PorterDuffColorFilter(Color.rgb(255, 214, 0), PorterDuff.Mode.SRC_IN)
						: null);
				canvas.drawBitmap(optionsButtonBitmap, null, tmpRectF, bitmapPaint);
				bitmapPaint.setColorFilter(null);
			}
			else
			{
				final Paint gear = new Paint(Paint.ANTI_ALIAS_FLAG);
				gear.setColor(backHighlighted ? Color.rgb(255, 214, 0) : Color.rgb(70, 74, 80));
				canvas.save();
				// Fallback gear: eight teeth, each drawn with the canvas rotated a further 45
				// degrees about the center.
				for(int t = 0; t < 8; t++)
				{
					canvas.save();
					canvas.rotate(t * 45f, bcx, by);
					tmpRectF.set(bcx - gr * 0.18f, by - gr - gr * 0.22f, bcx + gr * 0.18f,
							by - gr * 0.55f);
					canvas.drawRoundRect(tmpRectF, 3 * s, 3 * s, gear);
					canvas.restore();
				}
				canvas.restore();
				canvas.drawCircle(bcx, by, gr * 0.78f, gear);
				final Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
				eye.setColor(Color.rgb(140, 144, 150));
				canvas.drawCircle(bcx, by, gr * 0.32f, eye);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setStrokeWidth(2f * s);
				strokePaint.setColor(backHighlighted ? Color.WHITE
						: Color.argb(120, 0, 0, 0));
				canvas.drawCircle(bcx, by, gr * 0.78f, strokePaint);
			}

			final float leftButtonX = 56 * s;
			final float leftButtonY = 664 * s;
			final float leftButtonRadius = 30 * s;
			if(menuButtonBitmap != null)
			{
				tmpRectF.set(leftButtonX - leftButtonRadius, leftButtonY - leftButtonRadius,
						leftButtonX + leftButtonRadius, leftButtonY + leftButtonRadius);
				canvas.drawBitmap(menuButtonBitmap, null, tmpRectF, bitmapPaint);
			}

			// Times are seconds since flashStartTime: fade in to 0.6, hold to 2.2, fade out to
			// 2.8. Example: at 2.5 alpha is 1 - 0.3/0.6 = 0.5, so the text alpha is 95.
			if(flashStartTime != 0L)
			{
				// Fade in, hold, fade out, then stop showing the credit.
				final float age = (System.currentTimeMillis() - flashStartTime) / 1000f;
				float alpha;
				// A negative age, from a start time ahead of the clock, shows nothing.
				if(age < 0)
				{
					alpha = 0;
				}
				else if(age < 0.6f)
				{
					alpha = age / 0.6f;
				}
				else if(age < 0.6f + 1.6f)
				{
					alpha = 1;
				}
				else if(age < 0.6f + 1.6f + 0.6f)
				{
					alpha = 1 - (age - 0.6f - 1.6f) / 0.6f;
				}
				else
				{
					alpha = 0;
					// Clearing the start time stops this check until flashStartTime is set again.
					flashStartTime = 0L;
				}
				if(alpha > 0)
				{
					final Paint flash = new Paint(Paint.ANTI_ALIAS_FLAG);
					flash.setColor(Color.argb((int) (190 * alpha), 255, 255, 255));
					flash.setTextSize(18 * s);
					flash.setTextAlign(Paint.Align.CENTER);
					flash.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
					flash.setShadowLayer(2f, 1f, 1f, Color.argb((int) (alpha * 160), 0, 0, 0));
					canvas.drawText("courtesy of pixelstudio.example", screenWidth / 2f, 670 * s, flash);
				}
			}
		}
		else
		{
			// MENU is handled above, so only PAUSE and OPTIONS produce items here.
			final List<String> items = switch(menu.screen)
			{
				case MENU -> menu.menuItems;
				case PAUSE -> List.of("RESUME", "SFX: " + (sfxOn ? "ON" : "OFF"),
						"TRACKPAD SPEED: " + MenuState.formatSizeBar(trackpadSpeed), "QUIT TO MENU");
				// While a name is being edited, the typed text is padded with underscores to four
				// characters, so AB shows as [AB__].
				case OPTIONS -> List.of("SFX: " + (sfxOn ? "ON" : "OFF"),
						"TRACKPAD SPEED: " + MenuState.formatSizeBar(trackpadSpeed),
						menu.dirty ? "USERNAME: [" + StringsKt.padEnd(menu.statusMessage, 4, '_') + "]"
								: "USERNAME: " + username, "BACK");
				default -> List.of();
			};
			int i = 0;
			for(String item : items)
			{
				// The options list starts 60 units higher than the others; rows are 72 units
				// apart.
				final float y = ((menu.screen == Screen.OPTIONS ? 270f : 330f) + i * 72f) * s;
				final boolean selected = i == menu.selectedItem;
				tmpRectF.set(cx - 400 * s / 2, y - 40 * s, cx + 400 * s / 2, y + 14 * s);
				canvas.drawRoundRect(tmpRectF, 10 * s, 10 * s, panel);
				canvas.drawRoundRect(tmpRectF, 10 * s, 10 * s, panelEdge);
				titlePaint.setTextSize((selected ? 34f : 28f) * s);
				titlePaint.setColor(selected ? Color.rgb(255, 214, 0) : Color.WHITE);
				if(selected) item = "> " + item + " <";
				final Paint.FontMetrics fm = titlePaint.getFontMetrics();
				canvas.drawText(item, cx, tmpRectF.centerY() - (fm.ascent + fm.descent) / 2, titlePaint);
				i++;
			}
			titlePaint.setColor(Color.WHITE);
		}
		// Key hints appear only on the pause screen.
		if(menu.screen == Screen.PAUSE)
		{
			hudPaint.setTextSize(18 * s);
			canvas.drawText("SPACE - SELECT/CYCLE   BACK - RETURN", cx, 640 * s, hudPaint);
			canvas.drawText("IN-GAME: B - PAUSE   M - MUTE", cx, 670 * s, hudPaint);
		}
	}

	/**
	 * Draws one ball of the given style centered at cx, cy with radius r in pixels; styles outside
	 * 0..7 are clamped, so 9 draws style 7. Writes tmpRectF when a sprite exists.
	 */
	public void drawBall(final Canvas canvas, final float cx, final float cy, final float r, final int style)
	{
		final int i = MathUtil.clamp(style, 0, ballSprites.length - 1);
		final Bitmap sprite = ballSprites[i];
		if(sprite != null)
		{
			tmpRectF.set(cx - r, cy - r, cx + r, cy + r);
			canvas.drawBitmap(sprite, null, tmpRectF, bitmapPaint);
		}
		else
		{
			final Paint paint = ballPaint;
			// Clears any gradient left on the shared paint so the flat color shows.
			paint.setShader(null);
			paint.setColor(ballColors[MathUtil.clamp(style, 0, ballColors.length - 1)]);
			canvas.drawCircle(cx, cy, r, paint);
		}
	}

	/**
	 * Draws the wall frame. bottom adds a 16-unit floor, fancy adds gradient top and left strips
	 * and moves the inner edges to 22 and 26 units to match the play-field origin, and wide spans
	 * the whole screen instead of 520 units.
	 */
	public void drawWalls(final Canvas canvas, final boolean bottom, final boolean fancy,
			final boolean wide)
	{
		final float s = scale;
		final float width = wide ? screenWidth : 520 * s;
		final float height = screenHeight;
		final Paint paint = wallPaint;
		paint.setShader(wallShader);
		// Example at scale 1 in fancy mode: top strip 0..10, left strip 0..6, wall fill reaching
		// inner top 26 and inner left 22; the right wall is always 16 units thick.
		final float innerTop = (fancy ? 26 : 16) * s;
		final float innerLeft = (fancy ? 22 : 16) * s;
		final float t = (fancy ? 10 : 0) * s;
		final float side = (fancy ? 6 : 0) * s;
		final float baseY = (bottom ? height - 16 * s : height);

		if(t > 0) drawWallSegment(canvas, new RectF(0, 0, width, t));
		if(side > 0) drawWallSegment(canvas, new RectF(0, t, side, baseY));
		canvas.drawRect(side, t, width, innerTop, paint);
		canvas.drawRect(side, innerTop, innerLeft, baseY, paint);
		canvas.drawRect(width - 16 * s, innerTop, width, baseY, paint);
		// The floor spans from x 0, under the left strip as well.
		if(bottom) canvas.drawRect(0, height - 16 * s, width, height, paint);

		final Paint outline = strokePaint;
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(2f * s);
		outline.setColor(Color.argb(160, 20, 20, 24));
		// The dark outline traces the inner opening.
		canvas.drawRect(innerLeft, innerTop, width - 16 * s, baseY, outline);
	}

	/**
	 * Draws one raised wall strip: a diagonal gray gradient, then a translucent black overlay,
	 * then a faint white outline.
	 */
	public void drawWallSegment(final Canvas canvas, final RectF rect)
	{
		final float s = scale;
		final Paint paint = shaderPaint;
		paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
				Color.rgb(150, 154, 160), Color.rgb(120, 124, 130), Shader.TileMode.CLAMP));
		canvas.drawRect(rect, paint);
		paint.setShader(null);
		canvas.drawRect(rect, shadePaint);
		final Paint outline = strokePaint;
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(1.5f * s);
		outline.setColor(Color.argb(90, 255, 255, 255));
		canvas.drawRect(rect, outline);
	}
}
