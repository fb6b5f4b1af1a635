/*
 * Turns touch events into an ordered list of grid cells and draws that list as lines between dots.
 * onTouchEvent passes each finger position to detectAndAddHit, which finds the dot with hitCell
 * and records it with addCell. pattern holds the drawing order and patternDrawLookup marks the
 * same cells on a grid; clearPattern resets both together. cellWidth and cellHeight start at 0 and
 * are set in onSizeChanged, so hits and drawing only work after layout. A finished pattern stays
 * on screen until the host calls clearPattern or a new touch begins.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码：a 3x3 grid of dots; dragging a finger across them draws a pattern, which is reported
 * to the OnPatternListener cell by cell and as a whole when the finger lifts.
 */
public class LockPatternView extends View {

	private static final int SIZE = 3;
	private static final int DEFAULT_SIZE_DP = 280;
	private static final int COLOR_NORMAL = 0xFFBBBBBB;
	private static final int COLOR_CORRECT = 0xFF3399FF;
	private static final int COLOR_WRONG = 0xFFFF3333;

	/** A dot of the grid, by row and column (0..2). */
	public static class Cell {
		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	/**
	 * Exactly one shared Cell object exists for each dot, so cells can be compared by reference.
	 */
	private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

	static {
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				CELLS[i][j] = new Cell(i, j);
			}
		}
	}

	/** How the drawn pattern is shown: while drawing / accepted (Correct) or rejected (Wrong). */
	public enum DisplayMode {
		/**
		 * Only Wrong changes the drawing; every other mode draws in COLOR_CORRECT.
		 */
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	/**
	 * Cells in drawing order; at most nine, because a used cell is never added again.
	 */
	private final ArrayList<Cell> pattern = new ArrayList<>(SIZE * SIZE);
	/**
	 * True for each cell that is in pattern; it must change together with pattern.
	 */
	private final boolean[][] patternDrawLookup = new boolean[SIZE][SIZE];
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path linePath = new Path();
	private OnPatternListener onPatternListener;
	private DisplayMode displayMode = DisplayMode.Correct;
	private boolean inputEnabled = true;
	private boolean patternInProgress;
	/**
	 * The last finger position, which is the end of the line trailing from the last dot while
	 * drawing.
	 */
	private float inProgressX = -1;
	private float inProgressY = -1;
	private float cellWidth;
	private float cellHeight;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setStyle(Paint.Style.FILL);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		this.onPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		pattern.clear();
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				patternDrawLookup[i][j] = false;
			}
		}
		displayMode = DisplayMode.Correct;
		patternInProgress = false;
		invalidate();
	}

	public void enableInput() {
		inputEnabled = true;
	}

	public void disableInput() {
		inputEnabled = false;
	}

	/**
	 * The pattern as text: each cell as the digit row * 3 + column, in drawing order, e.g. the top
	 * row from left to right is "012".
	 */
	public static String patternToString(List<Cell> pattern) {
		if (pattern == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(pattern.size());
		for (Cell cell : pattern) {
			// Row 2, column 1 gives 7. Going down the left column and then one step right gives
			// "0367".
			sb.append(cell.getRow() * SIZE + cell.getColumn());
		}
		return sb.toString();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Square, as large as the smaller side allows.
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		// If one side measured 0, the larger side is used instead: width 1080 with height 0 gives
		// a 1080 x 1080 view.
		if (size == 0) {
			size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		}
		if (size == 0) {
			// Nothing to fit into (wrap_content on both sides): a usual pad size.
			size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
		}
		// With a density of 3, the fallback size is 840 x 840 px.
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: size 840 with 20 px padding on each side gives (840 - 40) / 3 ≈ 266.7 px per
		// cell, and getCenterX(1) = 20 + 266.7 + 133.3 = 420.
		cellWidth = (w - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
		cellHeight = (h - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
	}

	private float getCenterX(int column) {
		return getPaddingLeft() + column * cellWidth + cellWidth / 2f;
	}

	private float getCenterY(int row) {
		return getPaddingTop() + row * cellHeight + cellHeight / 2f;
	}

	/** The cell whose dot (a circle of half the cell) holds the point, or null. */
	private Cell hitCell(float x, float y) {
		// The hit radius is 0.35 of the smaller cell side, for example 93.3 px for 266.7 px cells.
		// That is less than half a cell, so the circles never overlap and at most one cell
		// matches.
		float radius = Math.min(cellWidth, cellHeight) / 2f * 0.7f;
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				float dx = x - getCenterX(j);
				float dy = y - getCenterY(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return CELLS[i][j];
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		patternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		pattern.add(cell);
		if (onPatternListener != null) {
			// The listener receives the live list, which later hits still change;
			// onPatternDetected receives a copy instead.
			onPatternListener.onPatternCellAdded(pattern);
		}
	}

	/** Adds the cell under the point, with a skipped dot in between (e.g. 0 then 2 adds 1). */
	private void detectAndAddHit(float x, float y) {
		Cell cell = hitCell(x, y);
		// Points between dots, and dots already used, add nothing; each dot counts once.
		if (cell == null || patternDrawLookup[cell.getRow()][cell.getColumn()]) {
			return;
		}
		if (!pattern.isEmpty()) {
			Cell last = pattern.get(pattern.size() - 1);
			int dRow = cell.getRow() - last.getRow();
			int dColumn = cell.getColumn() - last.getColumn();
			// True only when each delta is 0 or ±2, which is a straight or diagonal jump over one
			// dot. Example: last (0,0) and hit (2,2) add the middle (1,1), giving "048". A step
			// such as (0,0) to (1,2) fills nothing.
			if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1 && (dRow % 2 == 0) && (dColumn % 2 == 0)) {
				Cell middle = CELLS[last.getRow() + dRow / 2][last.getColumn() + dColumn / 2];
				// A middle dot that is already used is passed over: drawing 1, then 0, then 2
				// gives "102".
				if (!patternDrawLookup[middle.getRow()][middle.getColumn()]) {
					addCell(middle);
				}
			}
		}
		addCell(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!inputEnabled || !isEnabled()) {
			// Returning false leaves the touch to the parent.
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Every new touch starts from an empty pattern, even one that misses all dots.
				clearPattern();
				if (onPatternListener != null) {
					onPatternListener.onPatternCleared();
				}
				detectAndAddHit(x, y);
				// Start is reported only when the touch lands on a dot; otherwise the move branch
				// reports it at the first dot reached.
				if (!pattern.isEmpty()) {
					patternInProgress = true;
					displayMode = DisplayMode.Correct;
					if (onPatternListener != null) {
						onPatternListener.onPatternStart();
					}
				}
				inProgressX = x;
				inProgressY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				int before = pattern.size();
				detectAndAddHit(x, y);
				if (before == 0 && !pattern.isEmpty()) {
					patternInProgress = true;
					if (onPatternListener != null) {
						onPatternListener.onPatternStart();
					}
				}
				inProgressX = x;
				inProgressY = y;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				// A touch that never hit a dot reports nothing when it lifts.
				if (!pattern.isEmpty()) {
					// Stops the trailing line at the last dot; the pattern itself stays drawn.
					patternInProgress = false;
					if (onPatternListener != null) {
						// A copy, so a later clearPattern or touch does not change the list the
						// host keeps.
						onPatternListener.onPatternDetected(new ArrayList<>(pattern));
					}
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				if (onPatternListener != null) {
					onPatternListener.onPatternCleared();
				}
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int activeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		// The dot radius is a sixth of the cell and the line width is half of that: a 266.7 px
		// cell gives a 44.4 px dot radius and a 22.2 px line.
		float radius = Math.min(cellWidth, cellHeight) / 6f;

		if (!pattern.isEmpty()) {
			linePaint.setColor(activeColor);
			linePaint.setStrokeWidth(radius / 2f);
			linePath.rewind();
			for (int i = 0; i < pattern.size(); i++) {
				Cell cell = pattern.get(i);
				float cx = getCenterX(cell.getColumn());
				float cy = getCenterY(cell.getRow());
				if (i == 0) {
					linePath.moveTo(cx, cy);
				} else {
					linePath.lineTo(cx, cy);
				}
			}
			if (patternInProgress) {
				// The line runs on from the last dot to the finger.
				linePath.lineTo(inProgressX, inProgressY);
			}
			canvas.drawPath(linePath, linePaint);
		}

		// The dots are drawn after the line so they sit on top of it.
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				dotPaint.setColor(patternDrawLookup[i][j] ? activeColor : COLOR_NORMAL);
				canvas.drawCircle(getCenterX(j), getCenterY(i), radius, dotPaint);
				if (patternDrawLookup[i][j]) {
					// A faint halo, alpha 48 of 255, is drawn 2.2 times the dot radius around each
					// used dot.
					dotPaint.setColor(Color.argb(48, Color.red(activeColor),
							Color.green(activeColor), Color.blue(activeColor)));
					canvas.drawCircle(getCenterX(j), getCenterY(i), radius * 2.2f, dotPaint);
				}
			}
		}
	}
}
