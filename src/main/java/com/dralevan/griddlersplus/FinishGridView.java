/*
 * Shows a solved puzzle: a congratulation text with its name and solve time at the top, the
 * finished board below it, and a snow or confetti effect over both. onLayoutChange sizes the text
 * and the board, then renders the cells once into a bitmap. Each later draw only places that
 * bitmap through a matrix for the zoom, so the cells are not drawn again every frame. Taps cycle
 * the effect and pinches shrink the board; drags and block fills do nothing. Every draw posts
 * another invalidate about 30 ms later on the main thread, which keeps the effect moving.
 */
package com.dralevan.griddlersplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class FinishGridView extends GridBoardView {
	/**
	 * The board rendered at squareSize with no zoom applied; null until the board has a size, and
	 * for a moment while it is rebuilt.
	 */
	private Bitmap cachedBitmap;
	private float boardWidth, boardHeight, boardLeft, boardTop;
	private final Confetti snowEffect = new Confetti();
	private final Matrix bitmapMatrix = new Matrix();
	private float maxSquareSize;
	/**
	 * 1 shows the board at its fitted size. Only the drawn bitmap is scaled by this value;
	 * squareSize and the bitmap stay unchanged.
	 */
	private float zoomScale = 1f;
	private final TextPaint textPaint = new TextPaint();
	private StaticLayout congratulationLayout;
	/**
	 * Bound to the main looper, so the repeated invalidate always runs on the UI thread.
	 */
	private final Handler uiHandler;

	/**
	 * Recycles the old bitmap only after clearing the field, so onDraw never draws a recycled
	 * bitmap. Does nothing until the board has a positive size.
	 */
	private void buildCachedBitmap() {
		if (boardWidth > 0 && boardHeight > 0) {
			Bitmap oriCachedBitmap = cachedBitmap;
			cachedBitmap = null;
			if (oriCachedBitmap != null) {
				oriCachedBitmap.recycle();
			}
			// The casts cut the size to whole pixels. For example, a board 745.9 px wide gives a
			// bitmap 745 px wide.
			Bitmap bm = Bitmap.createBitmap((int) boardWidth, (int) boardHeight, Bitmap.Config.ARGB_8888);
			Canvas backCanvas = new Canvas(bm);
			paint.setStyle(Paint.Style.FILL);

			paint.setColor(ColorRole.MAIN_AREA.color);
			backCanvas.drawRect(0, 0, boardWidth, boardHeight, paint);

			// The outline is drawn after the fill so it stays visible on top of it.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			backCanvas.drawRect(0, 0, boardWidth, boardHeight, paint);

			// Cells are drawn at 0,0 because this bitmap has its own coordinates; onDraw places it
			// at the board position.
			GridState.drawCells(bm, dataModel.getCells(), 0, 0, squareSize);

			cachedBitmap = bm;
		}
	}

	@Override
	public float computeSquareSize(int viewX, int viewY) {
		// Fits the grid plus clue borders, with 0.4 cell of margin. Example: 10 columns, border 3,
		// width 1000 gives 1000 / 13.4 ≈ 74.6.
		return Math.min(viewX / (dataModel.getWidth() + dataModel.getRowHintCount() + 0.4f), viewY / (dataModel.getHeight() + dataModel.getColumnHintCountValue() + 0.4f));
	}

	@Override
	public void setSquareSize(float sz) {
		// Clamps to [1, maxSquareSize], so zooming never goes past the fitted size from
		// onLayoutChange.
		if (sz < 1) sz = 1;
		if (sz > maxSquareSize) sz = maxSquareSize;
		squareSize = sz;
		boardWidth = squareSize * dataModel.getWidth();
		boardHeight = squareSize * dataModel.getHeight();
		// Example: squareSize 50 on a grid 10 wide and 20 high, in a 1000x1600 view, gives a
		// 500x1000 board with left 250 and top 300 plus the text height.
		boardLeft = (getWidth() - boardWidth) / 2;
		// Centers the board, then moves it down by the height of the text.
		boardTop = (getHeight() - boardHeight) / 2 + (congratulationLayout == null ? 0 : congratulationLayout.getHeight());
	}

	public FinishGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FinishGridView(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);
		textPaint.setAntiAlias(true);
		// The size is 20 dp; at density 3 that is 60 px.
		textPaint.setTextSize(getResources().getDisplayMetrics().density * 20);
		textPaint.setColor(Color.BLACK);
		uiHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public void drawContent(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(ColorRole.BACKGROUND.color);
		canvas.drawPaint(paint);
		canvas.save();
		// The text sits 20 px below the top edge. Its layout is as wide as the view, so its
		// centered lines are centered on the screen.
		canvas.translate(0, 20);
		// Needs onLayoutChange to have run, because congratulationLayout is only built there.
		congratulationLayout.draw(canvas);
		canvas.restore();

		// originX and originY, inherited from the base view, are added to the centered board
		// position.
		float x1 = originX + boardLeft;
		float y1 = originY + boardTop;

		if (cachedBitmap != null) {
			bitmapMatrix.reset();
			// Scales about the board center. Example: zoomScale 0.5 and board width 600 give a 150
			// px shift so the board stays centered.
			bitmapMatrix.postScale(zoomScale, zoomScale);
			bitmapMatrix.postTranslate(x1 + boardWidth * (1 - zoomScale) / 2, y1 + boardHeight * (1 - zoomScale) / 2);
			canvas.drawBitmap(cachedBitmap, bitmapMatrix, paint);
		} else {
			// This frame only builds the bitmap. The repeated invalidate below draws it about 30
			// ms later.
			buildCachedBitmap();
		}
		// The effect is drawn after the board so it falls over it.
		snowEffect.draw(canvas);

		// keep the snow animation running
		uiHandler.postDelayed(this::invalidate, 30);
	}

	@Override
	public void handleDragMove(MotionEvent e) {
	}

	@Override
	public void onTouchDragStart(MotionEvent e) {
	}

	@Override
	public void fillBlockSelection(MotionEvent e) {
	}

	@Override
	public void onZoom(MotionEvent e, float span) {
		// Scales by the pinch ratio, clamped to [0.1, 1], so the board can shrink but never grow
		// past its fitted size.
		zoomScale *= span / pinchStartDistance;
		// Example: zoomScale 0.8 with span 300 and pinchStartDistance 400 gives 0.6. No invalidate
		// is needed here, because the 30 ms redraw loop picks up the new scale.
		if (zoomScale > 1) {
			zoomScale = 1;
		}
		if (zoomScale < 0.1f) {
			zoomScale = 0.1f;
		}
	}

	@Override
	public boolean handleTouchAt(float x, float y, boolean dragging) {
		// Each tap moves NONE → CONFETTI → DRAWABLE → NONE.
		switch (snowEffect.getMode()) {
		case NONE:
			snowEffect.setMode(Confetti.EffectMode.CONFETTI);
			break;
		case CONFETTI:
			snowEffect.setMode(Confetti.EffectMode.DRAWABLE);
			break;
		case DRAWABLE:
			snowEffect.setMode(Confetti.EffectMode.NONE);
			break;
		}
		// Always true, so every tap counts as handled, whether or not it lands on the board.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		updateCongratulationText(getWidth());
		float puzzleRatio = (float) dataModel.getHeight() / dataModel.getWidth();
		// 20 px of horizontal padding in total, which is 10 on each side once the board is
		// centered.
		int viewWidth = getWidth() - 20;
		// Space left under the text, with 20 px of padding.
		float viewHeight = getHeight() - congratulationLayout.getHeight() - 20;
		float heightLimitedWidth = viewHeight / puzzleRatio;
		// Example: view 1000x1600, text 200, 20 rows by 10 columns. The ratio is 2, so 980 wide
		// would need 1960 high. The board is fitted to 690x1380 and squareSize becomes 69.
		boardWidth = viewWidth;
		boardHeight = puzzleRatio * boardWidth;
		// too wide for the space below the text: fit to the height instead
		if (boardWidth > heightLimitedWidth) {
			boardWidth = heightLimitedWidth;
			boardHeight = viewHeight;
		}
		// The fitted size is also the zoom ceiling used by setSquareSize.
		maxSquareSize = squareSize = boardWidth / dataModel.getWidth();
		boardLeft = (getWidth() - boardWidth) / 2;
		// Centers the board in the space under the text. With the numbers above: (1600 - 200 -
		// 1380) / 2 + 200 = 210.
		boardTop = (getHeight() - congratulationLayout.getHeight() - boardHeight) / 2 + congratulationLayout.getHeight();
		// Renders the bitmap again at the new squareSize, so each layout change replaces the old
		// rendering.
		buildCachedBitmap();
		Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.snow_flake, null);
		// Restarts the effect over the whole view, so each layout change gives it the new bounds.
		snowEffect.start(drawable, 0, getWidth(), 0, getHeight());
	}

	public Bitmap getBmPreview() {
		// May be null before the first layout. The view keeps ownership: the next rebuild recycles
		// the bitmap returned here.
		return cachedBitmap;
	}

	public void resetZoom() {
		// No invalidate is needed here; the running redraw loop shows the reset on its next frame.
		zoomScale = 1;
		// Resetting also turns the snow off.
		snowEffect.setMode(Confetti.EffectMode.NONE);
	}

	private void updateCongratulationText(int width) {
		// The name and the formatted solve time are read each time this runs, which is on every
		// layout change.
		String text = getContext().getString(R.string.text_congratulation, dataModel.getName(), GriddlerUtils.formatDuration(dataModel.getSolveTime()));
		// Wraps at the given width, centers each line, uses a line spacing multiplier of 1 with no
		// extra spacing, and includes font padding.
		congratulationLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
	}
}
