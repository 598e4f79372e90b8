/*
 * Holds lines of coloured words for chart text and wraps each line to a given width when drawn or
 * measured. drawTechDetail and measureHeight run the same wrap loop with the same 9dp paint, so
 * the height one returns matches the space the other fills. Any change to one loop must be made in
 * both. Lines created with canRemove false survive clear.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;

import java.util.ArrayList;
import java.util.Iterator;

public class AttrMultiLineText implements Iterable<AttrMultiLineText.Line> {
	public static class Word {
		public final String text;
		public final int color;
		Word(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}
	public static class Line implements Iterable<Word> {
		public boolean canRemove = true;
		final ArrayList<Word> list = new ArrayList<>();
		public void add(String s, int color) {
			list.add(new Word(s, color));
		}
		@Override
		public Iterator<Word> iterator() {
			return list.iterator();
		}
	}
	
	private final ArrayList<Line> lines = new ArrayList<>();

	public void clear() {
		// Removal goes through the iterator so the list can shrink during the walk without a
		// ConcurrentModificationException.
		Iterator<Line> it = lines.iterator();
		while (it.hasNext()) {
			Line line = it.next();
			if (line.canRemove)
				it.remove();
		}
	}
	public void drawTechDetail(Context context, Canvas canvas, double x, double y, double width) {
		Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;

		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setTextSize(9 * density);
		FontMetrics fm = paint.getFontMetrics();
		
		for (Line line: lines) {
			final double height = fm.descent - fm.ascent;
			double dx = 0, dy = 0, lineWidth = 0, lineHeight = 0;
			for (Word w : line) {
				double fontWidth = paint.measureText(w.text);
				// Wrap rule: with width 100 and words 60 and 50 wide, the second word gives 110 >=
				// 100, so it starts a new row lower by the row height plus one dp. A word wider
				// than width on an empty row still wraps once, adding only the one-dp gap, and is
				// then drawn in full.
				if (lineWidth + fontWidth >= width) {
					dy += lineHeight + 1 * density;
					dx = lineWidth = 0;
					lineHeight = 0;
				}
				lineWidth += fontWidth;
				lineHeight = Math.max(lineHeight, height);

				paint.setColor(w.color);
				// Ascent is negative, so subtracting it puts the baseline one ascent below the row
				// top and keeps the glyphs inside the row.
				canvas.drawText(w.text, (float)(x + dx), (float)(y + dy - fm.ascent), paint);
				dx += fontWidth;
			}
			y += (float)(dy + lineHeight) + 1 * density;
		}
	}
	public int getCount() {
		return lines.size();
	}
	@Override
	public Iterator<Line> iterator() {
		return lines.iterator();
	}
	public int measureHeight(Context context, double width) {
		Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;
		
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setTextSize(9 * density);
		FontMetrics fm = paint.getFontMetrics();

		
		double y = 0;
		for (Line line: lines) {
			final double height = fm.descent - fm.ascent;
			double dx = 0, dy = 0, lineWidth = 0, lineHeight = 0;
			for (Word w : line) {
				double fontWidth = paint.measureText(w.text);
				if (lineWidth + fontWidth >= width) {
					dy += lineHeight + 1 * density;
					dx = lineWidth = 0;
					lineHeight = 0;
				}
				lineWidth += fontWidth;
				lineHeight = Math.max(lineHeight, height);
			}
			y += (float)(dy + lineHeight) + 1 * density;
		}
		
		return (int)y;
	}
	public Line nextLine(boolean canRemove) {
		Line line = new Line();
		line.canRemove = canRemove;
		lines.add(line);
		return line;
	}
}
