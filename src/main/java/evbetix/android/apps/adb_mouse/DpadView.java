/*
 * Draws a five-section directional pad from the path data of a vector drawable and reports the
 * section on which a touch is released. The constructor parses the drawable's path elements into
 * unscaled paths keyed by direction. onSizeChanged derives a scale from the viewport size and
 * rebuilds scaled copies, which onDraw fills with the tint colour. Touch handling uses
 * directionAt, a test on the distance and angle from the view centre, to track one pressed section
 * and calls the listener on ACTION_UP.
 */
package evbetix.android.apps.adb_mouse;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.DpadDirection;
import unnamed.PathDataNode;
import unnamed.PathParser;
import unnamed.Logger;
import unnamed.SectionClickListener;
import unnamed.NumberChecks;
import unnamed.StringUtil;

/**
 * D-pad controller with directional touch zones.
 *
 * <p>Divides the circular control into five sections: Up, Down, Left, Right,
 * and Center. Each section renders a path from
 * {@code res/drawable/ic_dpad.xml} with a translucent white pressed state.
 * Use {@link #setOnSectionClick} to receive callbacks.
 *
 * <p>Path data is embedded in the ic_dpad.xml drawable and parsed at
 * runtime using {@link PathParser}.
 *
 * @see SectionClickListener
 * @see PathParser
 */
public final class DpadView extends View
{
	public final Paint fillPaint;
	public final Paint pressPaint;
	/**
	 * Unscaled paths in viewport units, filled only by loadPaths; the insertion order from the XML
	 * is the order in which onDraw paints them.
	 */
	public final LinkedHashMap<DpadDirection, Path> sourcePaths;
	/**
	 * Scaled copies of sourcePaths, replaced on every size change and read by onDraw.
	 */
	public final LinkedHashMap<DpadDirection, Path> scaledPaths;
	/**
	 * Defaults to 200 when the drawable has no usable viewportWidth.
	 */
	public float viewportSize;
	/**
	 * Converts viewport units to pixels: a 400 px view over a 200 viewport gives 2.
	 */
	public float scale;
	public float centerX;
	public float centerY;
	public int tintColor = Color.BLACK;

	public SectionClickListener onSectionClick;
	/**
	 * NONE means no section shows press feedback and no click is pending.
	 */
	public DpadDirection pressedDirection = DpadDirection.NONE;

	/**
	 * Creates a dpad view from inflation.
	 */
	public DpadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pressPaint.setStyle(Paint.Style.FILL);
		pressPaint.setColor(Color.WHITE);

		sourcePaths = new LinkedHashMap<>();
		scaledPaths = new LinkedHashMap<>();
		viewportSize = 200f;
		scale = 1f;

		TypedValue tv = new TypedValue();
		// If the theme has no colorPrimary, the tint stays black.
		if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, tv, true))
		{
			setTintColor(tv.data);
		}

		// Runs after the viewportSize default is set, so a value read from the XML overrides it.
		loadPaths();
	}

	/**
	 * Sets the tint color used for drawing.
	 *
	 * @param color Tint color (ARGB format)
	 */
	public final void setTintColor(final int color)
	{
		tintColor = color;
		invalidate();
	}

	/**
	 * Gets the current tint color.
	 *
	 * @return Tint color (ARGB format)
	 */
	public final int getTintColor()
	{
		return tintColor;
	}

	/**
	 * Sets the section click listener.
	 *
	 * @param listener Callback for section presses
	 */
	public final void setOnSectionClick(SectionClickListener listener)
	{
		onSectionClick = listener;
	}

	/**
	 * Gets the current section click listener.
	 *
	 * @return Listener or null if none set
	 */
	public final SectionClickListener getOnSectionClick()
	{
		return onSectionClick;
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w / 2f;
		centerY = h / 2f;
		// Only the viewport width is read, so one factor serves both axes: a 300 x 500 view gives
		// 300 / 200 = 1.5.
		scale = Math.min(w, h) / viewportSize;
		rebuildPaths();
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int w = getMeasuredWidth();
		final int h = getMeasuredHeight();
		// Forces a square view so the scaled viewport fills it in both directions.
		final int size = Math.min(w, h);
		setMeasuredDimension(size, size);
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		for (Map.Entry<DpadDirection, Path> section : scaledPaths.entrySet())
		{
			DpadDirection dir = section.getKey();
			Path path = section.getValue();

			// setColor also sets alpha, and setAlpha then forces the fill opaque even if the tint
			// is translucent.
			fillPaint.setColor(tintColor);
			fillPaint.setAlpha(0xFF);
			canvas.drawPath(path, fillPaint);

			if (dir == pressedDirection)
			{
				// About 24% white, drawn over the opaque fill of the pressed section only.
				pressPaint.setAlpha(60);
				canvas.drawPath(path, pressPaint);
			}
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				final DpadDirection section = directionAt(event.getX(), event.getY());
				if (section != DpadDirection.NONE)
				{
					pressedDirection = section;
					performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
					invalidate();
					// Consume the event; the click is reported on ACTION_UP
					return true;
				}
				// A touch outside the outer radius is not consumed and falls through to
				// super.onTouchEvent.
				break;
			case MotionEvent.ACTION_MOVE:
				// Clear press feedback if finger moves off the pressed segment
				if (pressedDirection != DpadDirection.NONE)
				{
					final DpadDirection currentSection = directionAt(event.getX(), event.getY());
					// Moving back onto the original section does not restore the press, so the
					// release there sends no click.
					if (currentSection != pressedDirection)
					{
						pressedDirection = DpadDirection.NONE;
						invalidate();
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				// A click is sent only if the press survived every move since ACTION_DOWN.
				if (pressedDirection != DpadDirection.NONE)
				{
					final DpadDirection direction = pressedDirection;
					pressedDirection = DpadDirection.NONE;
					invalidate();
					// Notify the listener when the touch is released
					if (onSectionClick != null)
					{
						onSectionClick.onClick(direction);
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// Clear press feedback when touch is cancelled
				if (pressedDirection != DpadDirection.NONE)
				{
					pressedDirection = DpadDirection.NONE;
					invalidate();
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Load path data from ic_dpad.xml and parse to Path objects.
	 */
	private void loadPaths()
	{
		// try-with-resources closes the parser even when parsing throws.
		try (final XmlResourceParser parser = getContext().getResources().getXml(R.drawable.ic_dpad))
		{
			int eventType = parser.getEventType();
			final String TAG_VECTOR = "vector";
			final String ATTR_WIDTH = "viewportWidth";
			final String TAG_PATH = "path";
			final String ATTR_NAME = "name";
			final String ATTR_PATH_DATA = "pathData";
			final String ATTR_FILL_TYPE = "fillType";
			final String FILL_TYPE_EVENT_ODD = "evenOdd";
			final String FILL_TYPE_EVENT_ODD_NUM = "1";

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (StringUtil.same(parser.getName(), TAG_VECTOR))
					{
						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; i++)
						{
							if (StringUtil.same(parser.getAttributeName(i), ATTR_WIDTH))
							{
								String widthValue = parser.getAttributeValue(i);
								Float width;
								try
								{
									// A value that fails the check or does not parse leaves width
									// null, and viewportSize falls back to 200.
									width = NumberChecks.isValidFloat(widthValue) ? Float.parseFloat(widthValue) : null;
								}
								catch (NumberFormatException e)
								{
									width = null;
								}
								viewportSize = width != null ? width : 200f;
							}
						}
					}
					else if (StringUtil.same(parser.getName(), TAG_PATH))
					{
						int attrCount = parser.getAttributeCount();
						String pathName = null;
						String pathData = null;
						boolean evenOdd = false;

						for (int i = 0; i < attrCount; i++)
						{
							String attrName = parser.getAttributeName(i);
							// Skipped because a switch on a null String would throw
							// NullPointerException.
							if (attrName == null)
							{
								continue;
							}
							switch (attrName)
							{
								case ATTR_NAME:
									pathName = parser.getAttributeValue(i);
									break;
								case ATTR_PATH_DATA:
									pathData = parser.getAttributeValue(i);
									break;
								case ATTR_FILL_TYPE:
									// Accept both the numeric and the named form
									evenOdd = StringUtil.same(parser.getAttributeValue(i), FILL_TYPE_EVENT_ODD_NUM)
											|| StringUtil.same(parser.getAttributeValue(i), FILL_TYPE_EVENT_ODD);
									break;
							}
						}

						// A path whose name is missing or unknown is ignored. A repeated name
						// replaces the earlier path but keeps its original draw position in the
						// LinkedHashMap.
						DpadDirection direction = null;
						if (pathName != null)
						{
							switch (pathName)
							{
								case "up":
									direction = DpadDirection.UP;
									break;
								case "down":
									direction = DpadDirection.DOWN;
									break;
								case "left":
									direction = DpadDirection.LEFT;
									break;
								case "right":
									direction = DpadDirection.RIGHT;
									break;
								case "center":
									direction = DpadDirection.CENTER;
									break;
							}
						}

						if (direction != null && pathData != null)
						{
							Path path = new Path();
							PathDataNode[] nodes = PathParser.parse(pathData);
							try
							{
								PathDataNode.toPath(nodes, path);
							}
							catch (RuntimeException e)
							{
								Logger.error("Error in parsing " + pathData, e);
								// Rethrown after logging, so a bad path makes the constructor
								// fail.
								throw e;
							}
							if (evenOdd)
							{
								path.setFillType(Path.FillType.EVEN_ODD);
							}
							sourcePaths.put(direction, path);
						}
					}
				}
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException | IOException e)
		{
			// The checked exception escapes unchecked. The throw keyword only satisfies flow
			// analysis, because sneakyThrow never returns.
			throw sneakyThrow(e);
		}
	}

	private void rebuildPaths()
	{
		// Scales about the origin with no translation, matching viewport coordinates that start at
		// the top-left.
		final Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		scaledPaths.clear();
		for (Map.Entry<DpadDirection, Path> sourcePathEntry : sourcePaths.entrySet())
		{
			// Copies the source path so that repeated resizes never compound the scaling.
			final Path scaledPath = new Path(sourcePathEntry.getValue());
			scaledPath.transform(matrix);
			scaledPaths.put(sourcePathEntry.getKey(), scaledPath);
		}
	}

	/**
	 * dy is flipped so that positive means up. The radii 100 and 25 are in viewport units and grow
	 * with scale. Example: with scale 2 and the centre at (200, 200), a touch at (200, 380) gives
	 * dx = 0, dy = -180 and distance 180, which lies between 50 and 200. Then 0 > -180 holds
	 * twice, so the result is DOWN.
	 */
	public final DpadDirection directionAt(float x, float y)
	{
		float dx = x - centerX;
		float dy = centerY - y;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);
		if (distance > 100f * scale)
		{
			return DpadDirection.NONE;
		}
		if (distance < 25f * scale)
		{
			return DpadDirection.CENTER;
		}

		// The two diagonals split the ring into quarters. DOWN needs dy below both dx and -dx,
		// that is dy < -|dx|. Points exactly on a diagonal match no strict test and fall through
		// to UP.
		if (dx > dy && -dx > dy)
		{
			return DpadDirection.DOWN;
		}
		if (dx > dy && -dx < dy)
		{
			return DpadDirection.RIGHT;
		}
		if (dx < dy && -dx > dy)
		{
			return DpadDirection.LEFT;
		}
		return DpadDirection.UP;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so the original exception object is thrown unchanged.
		throw (T) thrown;
	}
}
