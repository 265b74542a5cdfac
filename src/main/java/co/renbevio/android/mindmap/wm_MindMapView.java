/*
 * Draws a mind-map tree on a Canvas inside a FrameLayout and handles dragging, flinging, pinch
 * scaling, arrow-key navigation and in-place editing of node text. An OutlineLayout supplies the
 * data. reload turns it into a tree of Connector nodes, and onDraw walks that tree twice, links
 * first and then nodes, under a canvas scale and an offset kept in map units. Editing puts a
 * StyledEditText child over the selected node, and commitEdit reads its text back and hands any
 * change to a weakly held MindMapListener. Paints are built lazily during drawing and dropped by
 * clearPaints. reset sets the default scale of 0.65 and registers on the EventBus; release
 * unregisters and stops the refresh timer.
 */
package co.renbevio.android.mindmap;

import app.editor.EditorGestureListener;
import app.editor.NotifyingSpannableBuilder;
import app.editor.StyledEditText;
import app.events.RefreshEvent;
import app.events.StateEvent;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;
import app.markdown.StyledNode;
import app.mindmap.layout.ActionModeCallback;
import app.mindmap.layout.ActionTask;
import app.mindmap.layout.Connector;
import app.mindmap.layout.LayoutType;
import app.mindmap.layout.MindMapEvent;
import app.mindmap.layout.MindMapListener;
import app.mindmap.layout.MindMapTask;
import app.mindmap.layout.OutlineLayout;
import app.mindmap.layout.RenderItem;
import app.mindmap.layout.ScaleListener;
import app.settings.adapters.RefreshTask;
import app.ai.CategoryStore;
import app.sync.ExportRunnable;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.UiHandler;
import app.sync.UserAccount;
import app.theme.ThemeColors;
import app.theme.ThemeManager;
import app.ui.ActionRunnable;
import app.ui.EditorTouchListener;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class wm_MindMapView
extends FrameLayout
{
	public static final int DEFAULT_VALUE = 0;

	/**
	 * Multiplies map units into view pixels. onDraw scales the canvas by it, and touch deltas are
	 * divided by it. It stays 0 until reset or centerView sets 0.65.
	 */
	public float scale;
	/**
	 * Passed to LayoutType.fromMode when a tree is built. centerView handles the values 0 to 4.
	 */
	public int layoutMode;
	/**
	 * Sizes converted once from dp at construction and used as strokes, margins and gaps
	 * throughout the drawing code.
	 */
	public final int strokeThin = DisplayUtils.dp(1.0f, true);
	public final int strokeWidth = DisplayUtils.dp(2.0f, true);
	public final int dashSize = DisplayUtils.dp(4.0f, true);
	public final int padding = DisplayUtils.dp(5.0f, true);
	public final int cornerRadius = DisplayUtils.dp(8.0f, true);
	public final int gap = DisplayUtils.dp(10.0f, true);
	public final int nodeMinWidth = DisplayUtils.dp(100.0f, true);

	// Logic
	public OutlineLayout mindMap = null;
	/**
	 * Root of the tree built by reload. While it is null, onDraw draws nothing and setOffset pins
	 * both offsets to 0.
	 */
	public Connector rootNode = null;
	/**
	 * Node drawn with the highlight outline and targeted by editing, sibling and child insertion.
	 * reload carries it across rebuilds by id.
	 */
	public Connector selectedNode = null;
	/**
	 * Last pointer position. It is rewritten on every move, so each move applies only the distance
	 * since the previous event.
	 */
	public float touchDownX = 0;
	public float touchDownY = 0;
	/**
	 * Map-space translation added to every node bound before drawing. It is clamped by setOffset,
	 * except when centerView writes it directly.
	 */
	public float offsetX = 0;
	public float offsetY = 0;
	public final Scroller scroller;
	public final ScaleGestureDetector scaleDetector;
	public final GestureDetector gestureDetector;
	public VelocityTracker velocityTracker = null;
	/**
	 * Cached viewport in map units. Every setScale call sets it to null so that get_visible_rect
	 * rebuilds it at the new scale.
	 */
	public RectF visibleRect = null;
	public boolean readOnly = false;
	public String aiText = null;
	public final ActionModeCallback actionCallback = new ActionModeCallback(this);
	public ActionMode actionMode = null;
	/**
	 * Non-null only while a node is being edited. isEditing, addChild, addSibling and setOffset
	 * all branch on it.
	 */
	public StyledEditText editor = null;
	/**
	 * Pixels subtracted from the view height when the visible rectangle is computed. scrollToNode
	 * doubles its bottom margin when this is smaller than gap.
	 */
	public int bottomInset = 0;
	/**
	 * True from construction until reset, and again after release. While it is true, commitEdit
	 * does not call requestFocus.
	 */
	public boolean suppressFocus = true;
	/**
	 * MindMapEvent entries for the AI result buttons, cleared and refilled on every onDraw.
	 * handleTap therefore tests the buttons of the last frame drawn.
	 */
	public final ArrayList hitAreas = new ArrayList<>();

	// Graphics
	public Paint fillPaint = null;
	/**
	 * Drawing paints stay null until drawNodes or drawLinks first needs them. clearPaints nulls
	 * them again so that they are rebuilt from the current theme.
	 */
	public Paint topicPaint = null;
	public Paint subtopicPaint = null;
	public Paint sectionPaint = null;
	public Paint sectionStrokePaint = null;
	public Paint selectionFillPaint = null;
	public Paint dashedPaint = null;
	public Paint buttonFillPaint = null;
	public Paint buttonStrokePaint = null;
	public Paint buttonPaint = null;
	public TextPaint topicTextPaint = null;
	public TextPaint mainTopicTextPaint = null;
	public TextPaint subtopicTextPaint = null;
	public TextPaint aiTextPaint = null;
	public Paint linkPaint = null;
	public Paint highlightPaint = null;
	/**
	 * Decoded once when the field is initialized; clearPaints does not touch it, unlike aiIcon.
	 */
	public final Bitmap aiKeepIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.mindmap_ai_keep);
	public Bitmap aiIcon = null;
	/**
	 * Holds three animation bitmaps. thinkingFrame picks frame 1, 2 or 3 when an AI node is drawn,
	 * and 0 draws none of them.
	 */
	public final ArrayList thinkingFrames = new ArrayList<>();
	public int thinkingFrame = 0;
	/**
	 * Each call site checks both the reference and its referent, because get() returns null once
	 * the listener has been collected.
	 */
	public WeakReference listenerRef = null;
	private Timer refreshTimer = null;

	public wm_MindMapView(Context context, @Nullable AttributeSet attrs)
	{
		// The gesture detectors and the touch listener all receive this view so their callbacks
		// can act on its state. The EventBus is not registered here; that waits for reset.
		super(context, attrs);
		scroller = new Scroller(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
		gestureDetector = new GestureDetector(context, new EditorGestureListener(2, this));
		setOnTouchListener(new EditorTouchListener(this, 2));

		startRefreshTimer();
	}

	/**
	 * Guarded by the null check, so repeated calls from the constructor, onAttachedToWindow and
	 * reset keep one timer. The task runs every 500 ms from time 0 on the Timer's own thread.
	 */
	private void startRefreshTimer()
	{
		if(refreshTimer != null) return;
		refreshTimer = new Timer();
		refreshTimer.schedule(new RefreshTask(3, this), 0, 500);
	}

	/**
	 * A null, empty or unregistered name falls back to the current theme. renderToBitmap passes
	 * "light" so that exports use that theme when it is registered.
	 */
	private static ThemeColors themeColors(String name)
	{
		ThemeManager manager = ThemeManager.getInstance();
		HashMap themes = manager.themes;
		return (!TextUtils.isEmpty(name) && themes.containsKey(name)) ? (ThemeColors)themes.get(name): manager.theme;
	}

	/**
	 * loadFontTypeface is called before the typeface field is read, so every caller gets a loaded
	 * font.
	 */
	private static Typeface preparedTypeface()
	{
		DisplaySettings settings = DisplaySettings.getInstance();
		settings.loadFontTypeface();
		return settings.typeface;
	}

	@Override
	public final void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Reapplying the same scale drops the viewport cache sized for the old dimensions and
		// commits any open edit, whose layout depended on the old size.
		setScale(scale);
	}

	@Override
	public final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		startRefreshTimer();
	}

	@Override
	public final void onDetachedFromWindow()
	{
		// release runs before super, so the timer and EventBus registration end while the view is
		// still attached.
		release();
		super.onDetachedFromWindow();
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if(rootNode == null) return;

		// During a fling, each frame moves the offset to the scroller's position through
		// setOffset, which clamps it, and invalidates to request the next frame until the scroller
		// finishes.
		if(scroller.computeScrollOffset())
		{
			setOffset(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		}

		// Cleared before drawing because the button loop below adds entries again on every frame.
		hitAreas.clear();

		canvas.save();
		// Everything drawn after this point is in unscaled canvas units: node bounds plus the
		// offset.
		canvas.scale(scale, scale);
		// Links are drawn before nodes so the node boxes cover the line ends. drawNodes also reads
		// linkPaint, which drawLinks creates, so this order is needed.
		drawLinks(rootNode, canvas);
		drawNodes(rootNode, canvas);

		// buttons around AI result areas
		if(mindMap != null && !mindMap.rectsByTag.isEmpty())
		{
			float r = cornerRadius;
			// Dividing by 0.65 makes the buttons appear at their dp size at the default scale. For
			// example, 28 dp divided by 0.65 is about 43.1 units, and 43.1 times 0.65 is back to
			// 28 dp.
			float p = padding / 0.65f;
			float s = DisplayUtils.dp(28.0f, true) / 0.65f;
			for(String id : (Set<String>)mindMap.rectsByTag.keySet())
			{
				RectF rect = (RectF)mindMap.rectsByTag.get(id);
				if(rect == null) continue;
				// Tag rectangles are in map units, so the offset is added to match the node
				// drawing above.
				rect = new RectF(rect.left + offsetX, rect.top + offsetY, rect.right + offsetX, rect.bottom + offsetY);
				canvas.drawRoundRect(rect, r, r, dashedPaint);

				// The keep button sits in the bottom-right corner of the area, inset by p on both
				// sides.
				RectF ai = new RectF(rect.right - s - p, rect.bottom - s - p, rect.right - p, rect.bottom - p);
				canvas.drawRoundRect(ai, r, r, buttonFillPaint);
				canvas.drawBitmap(aiKeepIcon, (ai.width() - aiKeepIcon.getWidth()) / 2.0f + ai.left, (ai.height() - aiKeepIcon.getHeight()) / 2.0f + ai.top, null);

				// Stored in canvas units (map plus offset), which handleTap matches by dividing
				// the tap by the scale without subtracting the offset. Kind 2 marks the keep
				// button and kind 1 the repeat button.
				hitAreas.add(new MindMapEvent(id, ai, 2));

				// The repeat button uses the same row as the keep button and sits one button width
				// and a gap p to its left.
				RectF repeat = new RectF(ai.left - s - p, ai.top, ai.left - p, ai.bottom);
				canvas.drawRoundRect(repeat, r, r, buttonPaint);
				canvas.drawRoundRect(repeat, r, r, buttonStrokePaint);
				canvas.drawBitmap(aiIcon, (repeat.width() - aiIcon.getWidth()) / 2.0f + repeat.left, (repeat.height() - aiIcon.getHeight()) / 2.0f + repeat.top, null);

				hitAreas.add(new MindMapEvent(id, repeat, 1));
			}
		}

		canvas.restore();
	}

	/**
	 * Offsets are not clamped here. Callers that change the offset alongside the scale, such as
	 * centerView, rely on that.
	 */
	public final void setScale(float scale)
	{
		this.scale = scale;

		// The editor's size and margins were computed for the old scale, so the edit is committed
		// instead of being left misplaced.
		commitEdit();
		dismissActionMode();
		visibleRect = null;
		if(!scroller.isFinished()) scroller.abortAnimation();
		invalidate();
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e)
	{
		// The scale detector sees every event first. Its isInProgress result decides below whether
		// a move also drags the map.
		scaleDetector.onTouchEvent(e);

		// The tracker is obtained lazily on the first event and recycled on up or cancel, so each
		// gesture starts with fresh velocity data.
		if(velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(e);

		switch(e.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any running fling, so the map holds still under the finger.
				if(!scroller.isFinished()) scroller.abortAnimation();
				touchDownX = e.getX();
				touchDownY = e.getY();

				return true;

			case MotionEvent.ACTION_MOVE:
				if(!scaleDetector.isInProgress())
				{
					// Pixel deltas become map units by dividing by the scale. At scale 0.65, a 13
					// px drag moves the offset by 20 units.
					setOffset(offsetX + (e.getX() - touchDownX) / scale, offsetY + (e.getY() - touchDownY) / scale);
					touchDownX = e.getX();
					touchDownY = e.getY();

					invalidate();
					dismissActionMode();
				}

				return true;

			// Cancel is handled like up, so an interrupted gesture also ends with a fling.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Velocity is measured in pixels per second with no upper cap.
				velocityTracker.computeCurrentVelocity(1000, Float.MAX_VALUE);
				// The velocity is converted to map units so the scroller runs in the same space as
				// offsetX and offsetY.
				int vX = (int)(velocityTracker.getXVelocity() / scale);
				int vY = (int)(velocityTracker.getYVelocity() / scale);

				// The fling bounds are unlimited because setOffset clamps each frame that onDraw
				// takes from the scroller.
				scroller.fling(
					(int)offsetX, (int)offsetY, vX, vY,  // start, velocity
					Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE); // min, max

				invalidate();

				velocityTracker.recycle();
				velocityTracker = null;

				return true;

		}

		return super.onTouchEvent(e);
	}

	@Subscribe
	public void onEvent(RefreshEvent event)
	{
		// Events without a change are ignored. A map that is in the thinking state is parsed again
		// before the tree is rebuilt.
		if(!event.changed) return;

		if(mindMap != null && mindMap.thinking) mindMap.parseDocument();

		// Clearing the AI text and its paint makes drawNodes rebuild both from the current limit
		// and subscription state.
		aiText = null;
		aiTextPaint = null;

		// reload(false) rebuilds the tree without recentering, so the user's pan position is kept.
		reload(false);
	}

	@Subscribe
	public void onEvent(StateEvent event)
	{
		// Only events flagged sheetTooBig are handled, and only a guid equal to the map's
		// sourceKey switches the view to read-only. Nothing here switches it back; reset and
		// set_readonly do.
		if(!event.sheetTooBig) return;

		HashMap data = event.data;
		if(data != null && mindMap != null && mindMap.sourceKey != null)
		{
			String guid = (String)data.get("guid");
			if(guid != null && mindMap.sourceKey.equals(guid))
			{
				readOnly = true;

				if(listenerRef != null && listenerRef.get() != null)
				{
					((MindMapListener)listenerRef.get()).showMessage(R.string.mindmap_readonly);
				}
			}
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Tab adds a sibling and Enter adds a child. The arrow keys map to navigate codes 1 up, 3
		// down, 4 left and 2 right. Space is consumed with no action.
		if(keyCode == KeyEvent.KEYCODE_TAB) // sibling
		{
			addSibling();
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_ENTER) // child
		{
			addChild();
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_SPACE)
		{
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			navigate(1);
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			navigate(3);
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			navigate(4);
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			navigate(2);
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_Z && event.isCtrlPressed() && event.isShiftPressed()) // redo
		{
			// This branch is tested before the plain Ctrl+Z branch, which would also match a
			// Ctrl+Shift+Z press.
			if(listenerRef != null && listenerRef.get() != null)
			{
				((MindMapListener)listenerRef.get()).redo();
			}
			return true;
		}
		else
		if(keyCode == KeyEvent.KEYCODE_Z && event.isCtrlPressed()) // undo
		{
			// Reached only when Shift is not held. The key is consumed even when no listener is
			// alive.
			if(listenerRef != null && listenerRef.get() != null)
			{
				((MindMapListener)listenerRef.get()).saveAsync();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public final void onNodeUpdated(NotifyingSpannableBuilder source, String selectedId)
	{
		// Runs only when the builder passed in is the same object as the map's current text, so
		// changes to other buffers are ignored.
		if(mindMap == null || mindMap.text != source) return;

		mindMap.parseDocument();
		reload(false);

		// Applying the current offset again clamps it against the rebuilt tree's size and moves an
		// open editor onto its node.
		setOffset(offsetX, offsetY);
		if(!TextUtils.isEmpty(selectedId))
		{
			// The first visible node whose id equals selectedId is handed to a MindMapTask of kind
			// 0 on the "main" executor. No match means no task.
			for(Object item : mindMap.visibleNodes)
			{
				Connector node = (Connector)item;
				if(node.id.equals(selectedId))
				{
					final Connector tsk = node;
					ExecutorUtil.execute2("main", new MindMapTask(this, tsk, 0));
					break;
				}
			}
		}
	}

	public void set_mindmap(OutlineLayout mindMap)
	{
		this.mindMap = mindMap;
		// Passing true makes reload center the new map once a root exists.
		reload(true);
	}

	public void set_readonly(boolean readonly)
	{
		readOnly = readonly;
	}

	public final boolean isEditing()
	{
		return (editor != null);
	}

	public final void release()
	{
		// Set first so that no later step requests focus for a view that is being torn down.
		suppressFocus = true;

		dismissActionMode();

		// The EventBus.getDefault() calls pair with reset: reset calls j only when e is false, and release
		// calls l only when e is true.
		if(EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);

		// refreshTimer is set back to null so that a later attach or reset can start a new timer.
		if(refreshTimer != null)
		{
			refreshTimer.cancel();
			refreshTimer = null;
		}

		if(editor != null)
		{
			hideKeyboard();
			removeView(editor);
			editor = null;
		}
	}

	/**
	 * Restores every field to its starting state and removes any editor. Registration on the
	 * EventBus and the timer are both guarded, so calling reset again does not register twice.
	 */
	public final void reset()
	{
		scale = 0.65f;
		layoutMode = 0;

		dismissActionMode();
		mindMap = null;

		rootNode = null;
		selectedNode = null;
		touchDownX = 0;
		touchDownY = 0;
		offsetX = 0;
		offsetY = 0;
		visibleRect = null;

		readOnly = false;
		aiText = null;

		thinkingFrames.clear();
		hitAreas.clear();
		thinkingFrame = 0;

		bottomInset = 0;

		if(editor != null)
		{
			hideKeyboard();
			removeView(editor);
			editor = null;
		}

		setFocusable(true);
		setFocusableInTouchMode(true);

		if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
		startRefreshTimer();

		// Cleared last, so commitEdit may request focus only after the view is fully set up again.
		suppressFocus = false;
	}

	public final String getTitle()
	{
		if(mindMap != null)
		{
			return mindMap.spanTag;
		}

		return null;
	}

	/**
	 * Returns -1 when no map is loaded. The value comes from the map's cursor field.
	 */
	public final int getMindMapId()
	{
		if(mindMap != null)
		{
			return mindMap.cursor;
		}

		return -1;
	}

	/**
	 * Builds a separate OutlineLayout from the current one and lays it out again, so the on-screen
	 * tree and selection are not touched. Sizes are in fixed pixels with a 100 px margin on each
	 * side and the "light" theme. Returns null with no map or when either tree dimension is over
	 * 30000.
	 */
	public final Bitmap renderToBitmap()
	{
		if(mindMap == null) return null;

		OutlineLayout layout = new OutlineLayout(mindMap);

		Connector root = layout.buildRootNode(LayoutType.fromMode(layoutMode));
		if(root.size.getHeight() > 30000 || root.size.getWidth() > 30000) return null;

		// Subscribers get the custom footer and others get the trial footer string. An empty
		// result means no footer and no extra height.
		String powered = UserAccount.getInstance().isSubscribed() ? DisplaySettings.getInstance().customFooter: wm_Application.getStringResource(R.string.renbevio_footer_trial);

		// For a tree of 1000 by 600 with a footer, the bitmap is 1200 by 850: 200 extra on width,
		// and 250 on height instead of 200. RGB_565 has no alpha, which is why the white
		// background is painted first.
		Bitmap cnv = Bitmap.createBitmap(Math.round(root.size.getWidth()) + 200, Math.round(root.size.getHeight()) + ((!TextUtils.isEmpty(powered)) ? 250: 200), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(cnv);


		Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);

		fillPaint.setColor(Color.WHITE);


		Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashedPaint.setStyle(Paint.Style.STROKE);
		dashedPaint.setColor(themeColors("light").guideLineColor());
		dashedPaint.setStrokeWidth(2);


		Paint topicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		topicPaint.setStyle(Paint.Style.FILL);
		topicPaint.setColor(themeColors("light").primaryColor());


		Paint subtopicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		subtopicPaint.setStyle(Paint.Style.FILL);
		subtopicPaint.setColor(themeColors("light").cardBackgroundColor());


		Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sectionPaint.setStyle(Paint.Style.FILL);
		sectionPaint.setColor(Color.TRANSPARENT);


		Paint sectionStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		sectionStrokePaint.setStyle(Paint.Style.STROKE);
		sectionStrokePaint.setColor(themeColors("light").guideLineColor());
		sectionStrokePaint.setStrokeWidth(2);


		TextPaint topicTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		topicTextPaint.setColor(themeColors("light").strongTextColor());
		topicTextPaint.setTextSize(Math.round(72));
		topicTextPaint.setTypeface(preparedTypeface());


		TextPaint mainTopicTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mainTopicTextPaint.setColor(themeColors("light").textColor());
		mainTopicTextPaint.setTextSize(Math.round(54));
		mainTopicTextPaint.setTypeface(preparedTypeface());


		TextPaint subtopicTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		subtopicTextPaint.setColor(themeColors("light").bodyTextColor());
		subtopicTextPaint.setTextSize(Math.round(36));
		subtopicTextPaint.setTypeface(preparedTypeface());



		// Paints the whole bitmap white before any links or nodes are drawn.
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), fillPaint);

		// Every link is gathered into one path, moved by the 100 px margin and stroked once.
		Path path = new Path();
		collectPaths(root, path);
		path.offset(100, 100);
		canvas.drawPath(path, dashedPaint);

		drawTree(root, canvas, topicPaint, subtopicPaint, sectionPaint, sectionStrokePaint, topicTextPaint, mainTopicTextPaint, subtopicTextPaint);

		if(!TextUtils.isEmpty(powered))
		{
			AssetManager assets = getContext().getAssets();
			Bitmap logo = null;
			// If the logo asset fails to open or decode, logo stays null and only the footer text
			// is drawn.
			try(InputStream in = assets.open("powerby.png"))
			{
				logo = BitmapFactory.decodeStream(in);
			}
			catch(Exception ex)
			{
				logo = null;
			}

			// The logo is drawn 66 px square. x centers the group of logo, 20 px gap and text. For
			// example, on a 1200 px canvas with 300 px of text, x = (1200 - 386) / 2 = 407.
			int h = (logo != null) ? Math.round(66): 0;
			int w = DisplayUtils.buildTextLayout(powered, null, Math.round(36), Integer.MAX_VALUE).getWidth();
			int g = Math.round(20);
			int x = (canvas.getWidth() - (w + h + g)) / 2;
			int y = canvas.getHeight() - h - Math.round(60);

			if(logo != null)
			{
				canvas.drawBitmap(logo, new Rect(0, 0, logo.getWidth(), logo.getHeight()), new Rect(x, y, x + h, y + h), null);

				// The text starts after the logo and the gap.
				x += g + h;
			}

			// draw text
			TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			p.setTextSize(36);
			p.setColor(Color.rgb(135, 135, 135));
			Paint.FontMetrics metrics = p.getFontMetrics();
			float textHeight = metrics.bottom - metrics.top;
			// metrics.top is negative, so subtracting it moves the baseline down. This centers the
			// text's full height within the logo's height.
			canvas.drawText(powered, x, Math.round((h - textHeight) / 2f) + y - metrics.top, p);
		}

		return cnv;
	}

	public final void addSibling()
	{
		// Nothing happens in read-only mode or while editing. With no selection or with the root
		// selected, the call becomes addChild.
		if(readOnly || editor != null) return;
		if(selectedNode == null || selectedNode.level == 0)
		{
			addChild();
			return;
		}

		String text = getResources().getString(R.string.subtopic);
		if(listenerRef != null && listenerRef.get() != null)
		{
			// The listener receives the selected node's start, label text, id and end.
			if(selectedNode != null)
			{
				((MindMapListener)listenerRef.get()).insertSibling(selectedNode.start, text, selectedNode.id, selectedNode.end);
			}
			else
			{
				((MindMapListener)listenerRef.get()).insertSibling(getMindMapId(), text, getTitle(), getMindMapId());
			}
		}
	}

	public final void addChild()
	{
		if(readOnly) return;
		// While editing, the Enter path commits the edit instead of inserting a node.
		if(editor != null)
		{
			commitEdit();
			return;
		}

		// Below a level-1 node the new child gets the subtopic label; under the root, a level-1
		// node or no selection it gets the main-topic label.
		String text = (selectedNode != null && selectedNode.level > 1) ? getResources().getString(R.string.subtopic): getResources().getString(R.string.main_topic);

		if(listenerRef != null && listenerRef.get() != null)
		{
			if(selectedNode != null)
			{
				String parentPublicId = selectedNode.id;
				int listId = selectedNode.start;
				int position = selectedNode.end;
				boolean makeParent = true;
				// A node with this id is replaced by the map's title and id, with position equal
				// to the id, and makeParent stays true.
				if("DEFTITLE_unorderlist".equals(parentPublicId))
				{
					parentPublicId = getTitle();
					listId = getMindMapId();
					position = listId;
				}
				else
				{
					// For other nodes, makeParent stays true only when the id ends with "heading".
					if(!parentPublicId.endsWith("heading")) makeParent = false;
				}

				((MindMapListener)listenerRef.get()).insertChild(text, parentPublicId, listId, position, makeParent);
			}
			else
			{
				((MindMapListener)listenerRef.get()).insertChild(text, getTitle(), getMindMapId(), getMindMapId(), true);
			}
		}
	}

	public final void startEdit(Connector node, boolean selectAll)
	{
		// Read-only views and nodes that are not editable are ignored. Any earlier edit is
		// committed before a new editor is created, so only one editor exists at a time.
		if(readOnly || !node.editable) return;

		dismissActionMode();
		commitEdit();

		editor = new StyledEditText(getContext());
		editor.setCursorVisible(true);
		editor.setFocusable(true);
		editor.setFocusableInTouchMode(true);
		editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editor.setLongClickable(true);
		editor.setHorizontallyScrolling(false);
		editor.setHorizontalScrollBarEnabled(false);
		editor.setVerticalScrollBarEnabled(false);
		editor.setGravity(Gravity.TOP);
		editor.setTextIsSelectable(true);
		editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		editor.setClickable(true);

		editor.setImeOptions(EditorInfo.IME_ACTION_DONE);


		editor.setPadding(padding, padding, padding, padding);

		// strip the markdown block prefix before editing
		String text = node.text;
		MarkdownParser3.isHorizontalRule(text);
		// Only the markdown block prefix is removed before editing. A heading loses up to six '#'
		// signs and one space, so "## Title" becomes "Title". Quote, "`` " and "%% " lines lose
		// their marker and one space.
		if(MarkdownParser3.headingLevel(text) > 0)
		{
			text = DisplayUtils.stripLeading(' ', 1, DisplayUtils.stripLeading('#', 6, text));
		}
		else
		if(text.startsWith("> "))
		{
			text = DisplayUtils.stripLeading(' ', 1, DisplayUtils.stripLeading('>', 1, text));
		}
		else
		if(text.startsWith("`` "))
		{
			text = DisplayUtils.stripLeading(' ', 1, DisplayUtils.stripLeading('`', 2, text));
		}
		else
		if(text.startsWith("%% "))
		{
			text = DisplayUtils.stripLeading(' ', 1, DisplayUtils.stripLeading('%', 2, text));
		}
		else
		{
			String blanks = "\t ";

			// Finds the first character that is not a tab or space. A line made only of blanks
			// gives start -1 and so an empty line.
			int start = -1;
			int length = text.length();
			for(int i = 0; i < length; i++)
			{
				String ch = text.substring(i, i + 1);
				if(blanks.contains(ch)) continue;

				start = i;
				break;
			}

			String line = (start < 0) ? "": text.substring(start);

			// A line starting with one of the listed two-character bullet prefixes loses it, so "
			// - item" is edited as "item".
			if(line.startsWith("- ") || line.startsWith("+ ") || line.startsWith("* ") || line.startsWith("\u2022 "))
			{
				text = line.substring(2);
				// Within a bullet line, if the text before the first ". " passes
				// isCanonicalInteger, everything after that ". " is used as the text instead.
				int index = line.indexOf(". ");
				if(index > 0)
				{
					if(MarkdownParser3.isCanonicalInteger(line.substring(0, index))) text = line.substring(index + 2);
				}
			}
		}

		editor.set_text(text);
		// Selection changes are sent to an ActionTask of kind 0, and the done action runs a
		// MindMapTask of kind 1 for this node.
		editor.set_on_selection_changed(new ActionTask(0, this));
		if(selectAll) editor.selectAll();

		editor.set_on_done(new MindMapTask(this, node, 1));

		// Layout parameters are set before addView, so the editor is first laid out over the node.
		layoutEditor(node);
		addView(editor);

		// Focus is requested before showSoftInput so that the keyboard has a focused target.
		editor.requestFocus();
		((InputMethodManager)wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editor, 0);


		if(listenerRef != null && listenerRef.get() != null)
		{
			((MindMapListener)listenerRef.get()).onEditStarted();
		}

		// A MindMapTask of kind 2 for the node is posted to run 250 ms later.
		UiHandler.postDelayed(new MindMapTask(this, node, 2), 250);
	}

	public final void commitEdit()
	{
		if(editor != null)
		{
			// Without a selected node the editor is still removed, but its text is not saved.
			if(selectedNode != null)
			{
				String value = editor.getText().toString();

				// trim leading and trailing whitespace code points
				int l = value.length();
				// Trims by code point with Character.isWhitespace, so surrogate pairs are stepped
				// over whole.
				int i = 0;
				while(i < l)
				{
					int code = value.codePointAt(i);
					if(Character.isWhitespace(code)) i += Character.charCount(code); else break;
				}

				int j = l;
				while(j > i)
				{
					int code = value.codePointBefore(j);
					if(Character.isWhitespace(code)) j -= Character.charCount(code); else break;
				}

				// For example, "  Hello\nWorld \n" trims to "Hello\nWorld", and removing the
				// newline gives "HelloWorld".
				value = value.substring(i, j).replace("\n", "");

				updateNodeText(selectedNode, value);
			}

			hideKeyboard();
			removeView(editor);
			editor = null;

			// Gives focus back to the map view while suppressFocus is false, so key presses go to
			// onKeyDown again.
			if(!suppressFocus) requestFocus();
		}
	}

	public final void updateNodeText(Connector node, String text)
	{
		// Unchanged text is dropped. A change is sent only while a listener is alive, through an
		// ActionRunnable of kind 18 on the "main" executor.
		if(node.text != null && node.text.equals(text)) return;

		if(listenerRef != null && listenerRef.get() != null)
		{
			ExecutorUtil.execute2("main", new ActionRunnable(this, text, node, 18));
		}
	}

	public final void scrollToNode(Connector node)
	{
		// margins kept between the node and the visible edges
		float fixBottom = (bottomInset < gap) ? nodeMinWidth * 2: nodeMinWidth;
		float fixTop = nodeMinWidth;
		float fixLeft = nodeMinWidth;
		float fixRight = nodeMinWidth;

		RectF rect = null;
		// While editing, the editor view is kept in sight instead of the node. Its pixel bounds
		// divided by the scale give the same canvas units as the visible rectangle.
		if(editor != null)
		{
			// When the editor nearly fills the screen width, the remaining width is split evenly
			// between the left and right margins.
			if(wm_Application.getScreenWidth() - editor.getWidth() < Math.max(fixLeft, fixRight))
			{
				fixLeft = (wm_Application.getScreenWidth() - editor.getWidth()) / 2.0f;
				fixRight = fixLeft;
			}

			if(get_visible_rect().height() * scale - editor.getHeight() < Math.max(fixTop, fixBottom))
			{
				// When the editor nearly fills the height, the spare height goes one third to the
				// top margin and two thirds to the bottom.
				fixTop = (get_visible_rect().height() * scale - editor.getHeight()) / 3.0f;
				fixBottom = fixTop * 2.0f;
			}

			float left = (float)editor.getLeft() / scale;
			float top = (float)editor.getTop() / scale;
			float right = (float)editor.getWidth() / scale + left;
			float btm = (float)editor.getHeight() / scale + top;

			rect = new RectF(left, top, right, btm);
		}
		else
		{
			// Without an editor, the node bounds plus the offset are used, and only the horizontal
			// margins shrink for a wide node.
			rect = new RectF(node.bounds.left + offsetX, node.bounds.top + offsetY, node.bounds.right + offsetX, node.bounds.bottom + offsetY);
			if(wm_Application.getScreenWidth() - rect.width() * scale < Math.max(fixLeft, fixRight))
			{
				fixLeft = (wm_Application.getScreenWidth() - rect.width() * scale) / 2.0f;
				fixRight = fixLeft;
			}
		}

		float x = offsetX;
		float y = offsetY;
		// The bottom is corrected first and the rectangle is moved along with it, so the top check
		// sees the new position. When both edges conflict, the top wins. For example, with a
		// visible bottom of 1000, a margin of 200 and a rectangle bottom of 900, the shift is
		// -100.
		if(rect.bottom > get_visible_rect().bottom - fixBottom)
		{
			float shift = get_visible_rect().bottom - fixBottom - rect.bottom;
			y += shift;
			rect.top += shift;
			rect.bottom += shift;
		}
		if(rect.top < get_visible_rect().top + fixTop) y += get_visible_rect().top + fixTop - rect.top;
		// Right and left follow the same pattern, and the left check wins a conflict.
		if(rect.right > get_visible_rect().right - fixRight)
		{
			float shift = get_visible_rect().right - fixRight - rect.right;
			x += shift;
			rect.left += shift;
			rect.right += shift;
		}
		if(rect.left < get_visible_rect().left + fixLeft) x += get_visible_rect().left + fixLeft - rect.left;

		// setOffset clamps the result and moves any editor along with the map.
		setOffset(x, y);
	}

	private RectF get_visible_rect()
	{
		if(visibleRect == null)
		{
			// Built lazily from the view size divided by the scale, minus bottomInset on the
			// height. A 1080 by 1920 view at scale 0.65 gives about 1661.5 by 2953.8 units.
			visibleRect = new RectF(0, 0, getWidth() / scale, (getHeight() - bottomInset) / scale);
		}

		return visibleRect;
	}

	public final void hideKeyboard()
	{
		if(editor != null)
		{
			editor.clearFocus();
			((InputMethodManager)wm_Application.instance.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editor.getWindowToken(), 0);
		}
	}

	public final void dismissActionMode()
	{
		if(actionMode != null)
		{
			actionMode.finish();
			actionMode = null;
		}
	}

	/**
	 * Each paint, the AI icon and the thinking frames are rebuilt on the next drawNodes or
	 * drawLinks from the current theme. aiText is kept; the RefreshEvent handler clears it.
	 */
	public final void clearPaints()
	{
		fillPaint = null;
		topicPaint = null;
		subtopicPaint = null;
		sectionPaint = null;
		sectionStrokePaint = null;
		selectionFillPaint = null;
		dashedPaint = null;
		buttonFillPaint = null;
		buttonStrokePaint = null;
		buttonPaint = null;
		topicTextPaint = null;
		mainTopicTextPaint = null;
		subtopicTextPaint = null;
		aiTextPaint = null;
		linkPaint = null;
		highlightPaint = null;
		thinkingFrames.clear();
		aiIcon = null;
	}

	// rebuilds the root node and restores the selection
	public final void reload(boolean center)
	{
		// Any open edit is committed before the rebuild, so its text is saved against the old
		// selectedNode before that node is replaced.
		commitEdit();
		dismissActionMode();

		if(mindMap != null)
		{
			// The selection is carried across by id and looked up in the rebuilt visibleNodes. If
			// no node has that id, nothing is selected.
			String id = (selectedNode != null) ? selectedNode.id: null;
			selectedNode = null;

			rootNode = mindMap.buildRootNode(LayoutType.fromMode(layoutMode));

			if(!TextUtils.isEmpty(id))
			{
				for(Object item : mindMap.visibleNodes)
				{
					Connector node = (Connector)item;
					if(id.equals(node.id))
					{
						selectedNode = node;
						break;
					}
				}
			}
		}

		clearPaints();
		if(center && rootNode != null) centerView(false);
		invalidate();
	}

	public final void centerView(boolean animate)
	{
		// Before layout the height is 0, so a task built from this view and animate is posted for
		// 6 ms later and nothing moves yet.
		if(getHeight() == 0)
		{
			UiHandler.postDelayed(new com.google.android.material.internal.b(this, animate, 10), 6);
			return;
		}

		// An axis that the layout mode does not center keeps nodeMinWidth as its offset, and
		// unknown modes keep it for both axes.
		float y = nodeMinWidth;
		float x = nodeMinWidth;

		switch(layoutMode)
		{
			case 0:
				// The view size is divided by the 0.65 scale that is set below. For a 1950 px tall
				// view, a root 650 units tall and bounds.top of 0: (3000 - 1000) × 0.45 = 900.
				y = (-rootNode.bounds.top) + ((float)getHeight() / 0.65f - rootNode.bounds.height() / 0.65f) * 0.45f;
				break;

			case 1:
				x = (-rootNode.bounds.left) + ((float)getWidth() / 0.65f - rootNode.bounds.width() / 0.65f) * 0.5f;
				y = (-rootNode.bounds.top) + ((float)getHeight() / 0.65f - rootNode.bounds.height() / 0.65f) * 0.45f;
				break;

			case 2:
				y = (-rootNode.bounds.top) + ((float)getHeight() / 0.65f - rootNode.bounds.height() / 0.65f) * 0.45f;
				break;

			case 3:
				x = (-rootNode.bounds.left) + ((float)getWidth() / 0.65f - rootNode.bounds.width() / 0.65f) * 0.5f;
				break;

			case 4:
				x = (-rootNode.bounds.left) + ((float)getWidth() / 0.65f - rootNode.bounds.width() / 0.65f) * 0.5f;
				break;
		}

		// Set directly, without the clamps in setOffset. setScale then commits any edit and drops
		// the viewport cache for the new scale.
		offsetX = x;
		offsetY = y;
		setScale(0.65f);
	}

	public final void setOffset(float x, float y)
	{
		// With no tree, both offsets are pinned to 0 whatever is passed in.
		if(rootNode == null)
		{
			offsetX = 0;
			offsetY = 0;
			return;
		}

		offsetX = x;
		offsetY = y;

		// The maximums keep the map's left and top edges at least 100 units inside the view. At
		// width 1080 and scale 0.65, offsetX can be at most 1561.5.
		offsetX = Math.min(offsetX, getWidth() / scale - 100);
		offsetY = Math.min(offsetY, getHeight() / scale - 100);

		// The minimums keep part of the map on screen: a root 3000 units wide gives offsetX at
		// least -2800. The minimum is applied last, so it wins if the two bounds cross.
		offsetX = Math.max(offsetX, -rootNode.size.getWidth() + 200.0f);
		offsetY = Math.max(offsetY, -rootNode.size.getHeight() + 100.0f);

		// An open editor follows its node. If there is no selected node, the edit is committed
		// instead.
		if(editor != null)
		{
			if(selectedNode != null)
			{
				layoutEditor(selectedNode);
			}
			else
			{
				commitEdit();
			}
		}
	}

	public final void layoutEditor(Connector node)
	{
		int fontSize;
		// The base sizes 36, 27 and 18 follow the node level, are scaled, and are never below 18.
		// At scale 0.65, the root gets round(23.4) = 23, and a level-2 node gets 12, which is
		// raised to 18.
		if(node.level == 0)
		{
			fontSize = Math.round(scale * 36.0f);
		}
		else if(node.level == 1)
		{
			fontSize = Math.round(scale * 27.0f);
		}
		else
		{
			fontSize = Math.round(scale * 18.0f);
		}
		fontSize = Math.max(18, fontSize);

		editor.textSize = fontSize;
		editor.lineSpacingMultiplier = 1.2f;
		editor.applyStyle();

		AttributedString source = MarkdownParser2.getInstance().parseTag(fontSize, node.text);

		// A new AttributedString is built from the parsed plain text, and each parsed span goes
		// through StyledNode's constructor into it before sorting.
		AttributedString disconnected = new AttributedString(source.text.toString());

		Iterator iterator = source.spans.iterator();
		while(iterator.hasNext())
		{
			StyledNode span = (StyledNode)iterator.next();
			StyledNode copy = new StyledNode(span);
			disconnected.spans.add(copy);
		}

		disconnected.sortSpans(false);

		// The width is the node's on-screen width plus gap, but at least the measured width of a
		// fixed sample string plus gap, and never more than the screen width.
		float width = Math.min(wm_Application.getScreenWidth(), Math.max(node.bounds.width() * scale + gap, DisplayUtils.measureWidth("\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211gH", preparedTypeface(), fontSize) + gap));
		// The minimum height is two line heights of the sample text at the editor font size, plus
		// two gaps.
		float minEditorHeight = DisplayUtils.lineHeight("\u6211gH", preparedTypeface(), fontSize) * 2 + gap + gap;
		float textHeight = DisplayUtils.dp(DisplayUtils.buildLayout(disconnected.getSpannable(true), Math.round(width), 1.2f).getHeight(), true);
		float maxEditorHeight = wm_Application.getScreenHeight() / 3f;
		// The text height is clamped between the minimum height and one third of the screen
		// height.
		float height = Math.max(Math.min(textHeight, maxEditorHeight), minEditorHeight);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
		// Map bounds plus the offset, times the scale, give pixel margins. Subtracting padding
		// lines the editor's text up with the node's own text.
		params.topMargin = Math.round((node.bounds.top + offsetY) * scale) - padding;
		params.leftMargin = Math.round((node.bounds.left + offsetX) * scale) - padding;

		editor.setLayoutParams(params);
	}

	public final void navigate(int direction) // 1 up, 2 right, 3 down, 4 left
	{
		if(mindMap == null || rootNode == null) return;

		// With no selection, any arrow key selects the root.
		if(selectedNode == null)
		{
			selectNode(rootNode);
			return;
		}

		Connector target = null;

		if(direction == 1)
		{
			// The starting best is a diagonal of the whole map, so any candidate inside the map
			// qualifies. AI nodes and nodes whose ids are in allIds are never chosen.
			double best = Math.sqrt(Math.pow(rootNode.size.getWidth() * 1.1f, 2) + Math.pow(rootNode.size.getHeight(), 2));

			double edge = Math.max(DisplayUtils.dp(300.0f, true), selectedNode.bounds.width());

			for(Object item : mindMap.visibleNodes)
			{
				Connector node = (Connector)item;
				if(node == selectedNode) continue;
				if(node.isAi || mindMap.allIds.contains(node.id)) continue;

				// Candidates lie wholly above the selection and horizontally overlap a band that
				// reaches edge beyond the selection's left or right side. The edge is at least 300
				// dp, or the selection's width if that is larger.
				if(node.bounds.bottom <= selectedNode.bounds.top && ((node.bounds.right >= selectedNode.bounds.left - edge && node.bounds.left <= selectedNode.bounds.left) || (node.bounds.left >= selectedNode.bounds.left && node.bounds.left <= selectedNode.bounds.right + edge)))
				{
					double horizontal = Math.abs(node.bounds.left - selectedNode.bounds.left);
					double vertical = Math.abs(node.bounds.bottom - (selectedNode.bounds.height() / 2.0f + selectedNode.bounds.top));
					// Horizontal distance counts 1.1 times as much as vertical. For example, 30
					// across and 100 up gives sqrt(33² + 100²) ≈ 105.3.
					double distance = Math.sqrt(Math.pow(horizontal * 1.1, 2) + Math.pow(vertical, 2));
					if(distance < best)
					{
						target = node;
						best = distance;
					}
				}
			}
		}
		else
		if(direction == 2)
		{
			double best = Math.sqrt(Math.pow(rootNode.size.getWidth(), 2) + Math.pow(rootNode.size.getHeight() * 1.1, 2));

			double edge = Math.max(DisplayUtils.dp(100.0f, true), selectedNode.bounds.height());

			for(Object item : mindMap.visibleNodes)
			{
				Connector node = (Connector)item;
				if(node == selectedNode) continue;
				if(node.isAi || mindMap.allIds.contains(node.id)) continue;

				// Candidates lie wholly to the right of the selection and overlap a vertical band
				// of at least 100 dp, or the selection's height if that is larger. Here vertical
				// distance counts 1.1 times as much.
				if(node.bounds.left >= selectedNode.bounds.right && ((node.bounds.bottom >= selectedNode.bounds.top - edge && node.bounds.top <= selectedNode.bounds.top) || (node.bounds.top >= selectedNode.bounds.top && node.bounds.top <= selectedNode.bounds.bottom + edge)))
				{
					double horizontal = Math.abs(node.bounds.left - (selectedNode.bounds.width() / 2.0f + selectedNode.bounds.left));
					double vertical = Math.abs(node.bounds.top - selectedNode.bounds.top);
					double distance = Math.sqrt(Math.pow(horizontal, 2) + Math.pow(vertical * 1.1, 2));
					if(distance < best)
					{
						target = node;
						best = distance;
					}
				}
			}
		}
		else
		if(direction == 3)
		{
			double best = Math.sqrt(Math.pow(rootNode.size.getWidth() * 1.1f, 2) + Math.pow(rootNode.size.getHeight(), 2));

			double edge = Math.max(DisplayUtils.dp(300.0f, true), selectedNode.bounds.width());

			for(Object item : mindMap.visibleNodes)
			{
				Connector node = (Connector)item;
				if(node == selectedNode) continue;
				if(node.isAi || mindMap.allIds.contains(node.id)) continue;

				// Uses the same band and scoring as up, but for candidates wholly below. Vertical
				// distance is still measured from the candidate's bottom to the selection's
				// middle.
				if(node.bounds.top >= selectedNode.bounds.bottom && ((node.bounds.right >= selectedNode.bounds.left - edge && node.bounds.left <= selectedNode.bounds.left) || (node.bounds.left >= selectedNode.bounds.left && node.bounds.left <= selectedNode.bounds.right + edge)))
				{
					double horizontal = Math.abs(node.bounds.left - selectedNode.bounds.left);
					double vertical = Math.abs(node.bounds.bottom - (selectedNode.bounds.height() / 2.0f + selectedNode.bounds.top));
					double distance = Math.sqrt(Math.pow(horizontal * 1.1, 2) + Math.pow(vertical, 2));
					if(distance < best)
					{
						target = node;
						best = distance;
					}
				}
			}
		}
		else
		if(direction == 4)
		{
			double best = Math.sqrt(Math.pow(rootNode.size.getWidth(), 2) + Math.pow(rootNode.size.getHeight() * 1.1, 2));

			double edge = Math.max(DisplayUtils.dp(100.0f, true), selectedNode.bounds.height());

			for(Object item : mindMap.visibleNodes)
			{
				Connector node = (Connector)item;
				if(node == selectedNode) continue;
				if(node.isAi || mindMap.allIds.contains(node.id)) continue;

				// Uses the same band and scoring as right, for candidates wholly to the left.
				if(node.bounds.right <= selectedNode.bounds.left && ((node.bounds.bottom >= selectedNode.bounds.top - edge && node.bounds.top <= selectedNode.bounds.top) || (node.bounds.top >= selectedNode.bounds.top && node.bounds.top <= selectedNode.bounds.bottom + edge)))
				{
					double horizontal = Math.abs(node.bounds.left - (selectedNode.bounds.width() / 2.0f + selectedNode.bounds.left));
					double vertical = Math.abs(node.bounds.top - selectedNode.bounds.top);
					double distance = Math.sqrt(Math.pow(horizontal, 2) + Math.pow(vertical * 1.1, 2));
					if(distance < best)
					{
						target = node;
						best = distance;
					}
				}
			}
		}

		if(target != null) selectNode(target);
	}

	public final void drawLinks(Connector node, Canvas canvas)
	{
		// INITIALIZE
		if(linkPaint == null)
		{
			linkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			linkPaint.setStyle(Paint.Style.STROKE);
			linkPaint.setColor(themeColors(null).guideLineColor());
			linkPaint.setStrokeWidth(strokeWidth);
		}

		// Each node's path reaches to its parent. The path is built in map units and moved by the
		// offset.
		Path path = node.buildPath();
		if(path != null)
		{
			path.offset(offsetX, offsetY);

			if(node.parent != null)
			{
				RectF a = new RectF(node.bounds.left + offsetX, node.bounds.top + offsetY, node.bounds.right + offsetX, node.bounds.bottom + offsetY);
				RectF b = new RectF(node.parent.bounds.left + offsetX, node.parent.bounds.top + offsetY, node.parent.bounds.right + offsetX, node.parent.bounds.bottom + offsetY);

				// skip links whose both ends are off screen
				if((!node.parent.collapsed) && !(a.bottom < 0 && b.bottom < 0) && !(a.right < 0 && b.right < 0) && !(a.top > get_visible_rect().bottom && b.top > get_visible_rect().bottom) && !(a.left > get_visible_rect().right && b.left > get_visible_rect().right)
					&& (node.parent.children.size() <= 200 || (!(a.top < -10000) && !(a.bottom > 10000) && !(a.left < -10000) && !(a.right > 10000)))
				)
				{
					canvas.save();
					canvas.drawPath(path, linkPaint);
					canvas.restore();
				}
			}
			else
			{
				canvas.save();
				canvas.drawPath(path, linkPaint);
				canvas.restore();
			}
		}

		// Children of a collapsed node are not visited, so their links are never drawn.
		if(node.children == null || node.children.isEmpty() || node.collapsed) return;
		for(Object child : node.children)
		{
			drawLinks((Connector)child, canvas);
		}
	}

	public final void drawNodes(Connector node, Canvas canvas)
	{
		// INITIALIZE
		if(fillPaint == null)
		{
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(ThemeManager.getInstance().theme.backgroundColor());
		}

		if(topicPaint == null)
		{
			topicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			topicPaint.setStyle(Paint.Style.FILL);
			topicPaint.setColor(themeColors(null).primaryColor());
		}

		if(subtopicPaint == null)
		{
			subtopicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			subtopicPaint.setStyle(Paint.Style.FILL);
			subtopicPaint.setColor(themeColors(null).cardBackgroundColor());
		}

		if(sectionPaint == null)
		{
			sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sectionPaint.setStyle(Paint.Style.FILL);
			sectionPaint.setColor(Color.TRANSPARENT);
		}

		if(sectionStrokePaint == null)
		{
			sectionStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			sectionStrokePaint.setStyle(Paint.Style.STROKE);
			sectionStrokePaint.setColor(themeColors(null).guideLineColor());
			sectionStrokePaint.setStrokeWidth(strokeWidth);
		}

		if(selectionFillPaint == null)
		{
			selectionFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectionFillPaint.setStyle(Paint.Style.FILL);
			selectionFillPaint.setColor(ThemeManager.getInstance().theme.accentColor());
		}

		if(dashedPaint == null)
		{
			dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashedPaint.setStyle(Paint.Style.STROKE);
			dashedPaint.setColor(ThemeManager.getInstance().theme.guideLineColor());
			dashedPaint.setPathEffect(new DashPathEffect(new float[] {dashSize, dashSize}, 0));
			dashedPaint.setStrokeWidth(strokeThin);
		}

		if(buttonFillPaint == null)
		{
			buttonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			buttonFillPaint.setStyle(Paint.Style.FILL);
			buttonFillPaint.setColor(ThemeManager.getInstance().theme.buttonBackgroundColor());
		}

		if(buttonStrokePaint == null)
		{
			buttonStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			buttonStrokePaint.setStyle(Paint.Style.STROKE);
			buttonStrokePaint.setColor(ThemeManager.getInstance().theme.borderColor());
			buttonStrokePaint.setStrokeWidth(strokeThin);
		}

		if(buttonPaint == null)
		{
			buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			buttonPaint.setStyle(Paint.Style.FILL);
			buttonPaint.setColor(ThemeManager.getInstance().theme.accentColor());
		}

		if(aiIcon == null) aiIcon = BitmapFactory.decodeResource(getResources(), ThemeManager.getInstance().theme.mindMapAiRes);

		if(topicTextPaint == null)
		{
			topicTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			topicTextPaint.setColor(themeColors(null).strongTextColor());
			topicTextPaint.setTextSize(DisplayUtils.dp(Math.round(36.0f), false));
			topicTextPaint.setTypeface(preparedTypeface());
		}

		if(mainTopicTextPaint == null)
		{
			mainTopicTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mainTopicTextPaint.setColor(themeColors(null).textColor());
			mainTopicTextPaint.setTextSize(DisplayUtils.dp(Math.round(27.0f), false));
			mainTopicTextPaint.setTypeface(preparedTypeface());
		}

		if(subtopicTextPaint == null)
		{
			subtopicTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			subtopicTextPaint.setColor(themeColors(null).bodyTextColor());
			subtopicTextPaint.setTextSize(DisplayUtils.dp(18.0f, false));
			subtopicTextPaint.setTypeface(preparedTypeface());
		}

		if(highlightPaint == null)
		{
			highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			highlightPaint.setStyle(Paint.Style.STROKE);
			highlightPaint.setColor(ThemeManager.getInstance().theme.highlightColor());
			highlightPaint.setStrokeWidth(strokeWidth);
		}

		// Built once and kept until the RefreshEvent handler clears it, so a later change in the
		// limit or subscription shows only after that event.
		if(aiText == null)
		{
			// The AI message depends on aiLimited and on the subscription at the moment it is
			// first built. The RefreshEvent handler clears it so that it gets rebuilt.
			if(CategoryStore.getInstance().aiLimited)
			{
				aiText = UserAccount.getInstance().isSubscribed() ? wm_Application.getStringResource(R.string.ai_limited_member): wm_Application.getStringResource(R.string.ai_limited);
			}
			else
			{
				aiText = wm_Application.getStringResource(R.string.ai_thinking) + "...";
			}
		}

		if(aiTextPaint == null)
		{
			aiTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			if(CategoryStore.getInstance().aiLimited)
				aiTextPaint.setColor(ThemeManager.getInstance().theme.markRedColor());
			else
				aiTextPaint.setColor(ThemeManager.getInstance().theme.hintTextColor());
			aiTextPaint.setTextSize(DisplayUtils.dp(18.0f, false));
		}

		if(thinkingFrames.isEmpty())
		{
			thinkingFrames.add(BitmapFactory.decodeResource(getResources(), R.mipmap.ai_thinking1));
			thinkingFrames.add(BitmapFactory.decodeResource(getResources(), R.mipmap.ai_thinking2));
			thinkingFrames.add(BitmapFactory.decodeResource(getResources(), R.mipmap.ai_thinking3));
		}
		//INITIALIZE END

		float r = cornerRadius;

		RectF nodeRect = node.bounds;
		ArrayList txt = node.items;
		int nodeIndex = node.level;

		RectF rect = new RectF(nodeRect.left + offsetX, nodeRect.top + offsetY, nodeRect.right + offsetX, nodeRect.bottom + offsetY);
		// Culling skips only the box and its content. The toggle code below and the recursion
		// still run, so toggleRect stays current for off-screen nodes.
		if(rect.left >= get_visible_rect().right || rect.right <= get_visible_rect().left || rect.top >= get_visible_rect().bottom || rect.bottom <= get_visible_rect().top){} // skip - don't waste time rendering
		else if(node.isAi)
		{
			// AI placeholder nodes get an accent fill and a dashed border. When AI is limited,
			// only the message is drawn, with no animation and no indent for it.
			canvas.drawRoundRect(rect, r, r, selectionFillPaint);
			canvas.drawRoundRect(rect, r, r, dashedPaint);

			int indent = DisplayUtils.dp(10.0f, false);
			int left = Math.round(rect.left + indent);
			int offset = 0;

			if(!CategoryStore.getInstance().aiLimited)
			{
				int top = Math.round((rect.height() - ((Bitmap)thinkingFrames.get(0)).getHeight()) / 2.0f + rect.top);
				// Frame 0 draws no bitmap but still reserves the width of the first frame, so the
				// text does not jump between frames.
				if (thinkingFrame == 1) canvas.drawBitmap((Bitmap)thinkingFrames.get(0), left, top, null);
				else if (thinkingFrame == 2) canvas.drawBitmap((Bitmap)thinkingFrames.get(1), left, top, null);
				else if (thinkingFrame == 3) canvas.drawBitmap((Bitmap)thinkingFrames.get(2), left, top, null);
				offset = ((Bitmap)thinkingFrames.get(0)).getWidth() + padding;
			}

			Paint.FontMetrics metrics = aiTextPaint.getFontMetrics();
			float textHeight = metrics.bottom - metrics.top;

			// The text baseline is computed so that its full height is centered in the node box.
			canvas.drawText(aiText, left + offset, (rect.height() - textHeight) / 2f + rect.top - metrics.top, aiTextPaint);
		}
		else // node
		{
			// Level 0 is filled with the primary color and level 1 with the card color. Level 2
			// gets a transparent fill and an outline. Deeper levels get only the transparent fill.
			if(nodeIndex == 0)
			{
				canvas.drawRoundRect(rect, r, r, topicPaint);
			}
			else if(nodeIndex == 1)
			{
				canvas.drawRoundRect(rect, r, r, subtopicPaint);
			}
			else if(nodeIndex == 2)
			{
				canvas.drawRoundRect(rect, r, r, sectionPaint);
				canvas.drawRoundRect(rect, r, r, sectionStrokePaint);
			}
			else
			{
				canvas.drawRoundRect(rect, r, r, sectionPaint);
			}

			if(txt != null && !txt.isEmpty())
			{
				float y = 0;
				Iterator iterator = txt.iterator();
				while(iterator.hasNext())
				{
					RenderItem item = (RenderItem)iterator.next();

					// The top spacing before each item is 20, 15 or 10 dp for level 0, level 1 and
					// deeper levels.
					float spacing = DisplayUtils.dp(((nodeIndex == 0) ? 2.0f: ((nodeIndex == 1) ? 1.5f: 1.0f)) * 10.0f, false);

					String tag = item.type;
					float spanHeight = item.height;
					float spanWidth = item.width;
					Bitmap spanImage = item.image;

					if("text".equals(tag))
					{
						TextPaint paint = (nodeIndex == 0) ? topicTextPaint: ((nodeIndex == 1) ? mainTopicTextPaint: subtopicTextPaint);

						// the layout is cached on the item until paint or width change
						int exactWidth = Math.max(1, (int)Math.ceil(spanWidth));
						// The layout is built again only when there is none, or when the paint or
						// the rounded-up width differs from the cached ones. The width is at least
						// 1, so a zero or negative width never reaches the builder.
						if(item.layout == null || item.layoutPaint != paint || item.layoutWidth != exactWidth)
						{
							item.layoutPaint = paint;
							item.layoutWidth = exactWidth;
							StaticLayout.Builder builder = StaticLayout.Builder.obtain(item.text, 0, item.text.length(), paint, exactWidth)
								.setIncludePad(false)
								.setLineSpacing(0, 1)
								.setAlignment(Layout.Alignment.ALIGN_CENTER);
							DisplayUtils.configureBuilder(builder);
							item.layout = builder.build();
						}

						Layout layout = item.layout;

						canvas.save();
						// Each item is centered horizontally in the node and placed below the
						// previous items by the running y.
						canvas.translate(nodeRect.left + (nodeRect.width() - spanWidth) / 2.0f + offsetX, nodeRect.top + y + spacing + offsetY);
						layout.draw(canvas);
						canvas.restore();
					}
					else if("image".equals(item.type))
					{
						int width = Math.round(spanWidth);
						int height = Math.round(spanHeight);
						int left = (int)Math.floor((nodeRect.width() - width) / 2.0f + (nodeRect.left + offsetX));
						int top = Math.round(nodeRect.top + offsetY + y + spacing);
						Rect dst = new Rect(left, top, left + width, top + height);

						int bw = DisplayUtils.dp(spanImage.getWidth(), false);
						int bh = DisplayUtils.dp(spanImage.getHeight(), false);
						// A bitmap smaller than the box, measured at its dp size, shrinks the
						// target to that size and centers it. A 100 dp bitmap in a 200 wide box is
						// drawn 100 wide with 50 on each side.
						if(bw < width)
						{
							dst = new Rect(dst.left + (dst.width() - bw) / 2, dst.top, dst.left + (dst.width() - bw) / 2 + bw, dst.bottom);
						}
						if(bh < dst.height())
						{
							dst = new Rect(dst.left, dst.top + (dst.height() - bh) / 2, dst.right, dst.top + (dst.height() - bh) / 2 + bh);
						}

						int src1 = spanImage.getWidth();
						int src2 = spanImage.getHeight();
						Rect source = new Rect(0, 0, src1, src2);

						// rounded
						canvas.save();
						Path clip = new Path();
						clip.addRoundRect(new RectF(dst), r, r, Path.Direction.CW);
						// The clip path rounds the image corners with the node's corner radius.
						canvas.clipPath(clip);
						canvas.drawBitmap(spanImage, source, dst, null);
						canvas.restore();
					}

					// Each item moves the next one down by its height plus gap.
					y += spanHeight + gap;
				}
			}

			if(selectedNode == node)
			{
				int p = padding;
				// The highlight outline lies padding outside the node box.
				RectF localRect = new RectF(rect.left - p, rect.top - p, rect.right + p, rect.bottom + p);
				canvas.save();
				canvas.drawRoundRect(localRect, r, r, highlightPaint);
				canvas.restore();
			}
		}

		// The toggle icon is drawn only on collapsed or selected nodes below the root that have
		// children or are collapsed. toggleRect is kept in map units because handleTap tests it
		// against map coordinates.
		if(node.collapsed || selectedNode == node)
		{
			Path path = null;

			// expand / collapse icon
			if(nodeIndex > 0 && ((node.children != null && !node.children.isEmpty()) || node.collapsed))
			{
				PointF f = node.getLabelPosition();
				PointF start = new PointF(Math.round(f.x), Math.round(f.y));
				float browse = Math.round(DisplayUtils.dp(16.0f, true) / 2.0f);
				f = new PointF(start.x - browse, start.y - browse);
				RectF browseRect = new RectF(f.x, f.y, f.x + browse * 2, f.y + browse * 2);
				node.toggleRect = browseRect;
				path = new Path();
				path.addCircle(start.x, start.y, browse, Path.Direction.CW);

				if(node.collapsed)
				{
					// For a collapsed node, a stem goes from the circle toward the anchor point.
					// At anchor height, it starts from the circle side nearer the node's center.
					// Otherwise it starts from the bottom edge when the circle is above the node's
					// middle, and from the top edge when it is below.
					if(start.y == node.getAnchorPoint().y)
					{
						if(start.x > node.bounds.left + node.bounds.width() / 2.0f)
						{
							path.moveTo(f.x, start.y);
						}
						else
						{
							path.moveTo(f.x + browseRect.width(), start.y);
						}
					}
					else
					if(start.y < node.bounds.top + node.bounds.height() / 2f)
					{
						path.moveTo(start.x, f.y + browseRect.height());
					}
					else
					{
						path.moveTo(start.x, f.y);
					}

					PointF target = node.getAnchorPoint();
					path.lineTo(target.x, target.y);
				}

				// A horizontal bar inset by crossPadding makes a minus sign. A collapsed node also
				// gets the vertical bar, which makes a plus.
				float pos = f.y + browse;
				float crossPadding = DisplayUtils.dp(3.0f, true);
				path.moveTo(f.x + crossPadding, pos);
				path.lineTo(f.x + browseRect.width() - crossPadding, pos);

				if(node.collapsed)
				{
					path.moveTo(f.x + browse, f.y + crossPadding);
					path.lineTo(f.x + browse, f.y + browseRect.height() - crossPadding);
				}
			}
			else
			{
				node.toggleRect = null;
			}

			// draw icon
			if(path != null)
			{
				// The offset is applied only after toggleRect is recorded, so the stored rectangle
				// stays in map units.
				path.offset(offsetX, offsetY);

				canvas.save();
				canvas.drawPath(path, fillPaint);

				// linkPaint was created by drawLinks earlier in the same onDraw.
				canvas.drawPath(path, linkPaint);
				canvas.restore();
			}
		}

		if(node.children == null || node.children.isEmpty() || node.collapsed) return;
		for(Object child : node.children)
		{
			drawNodes((Connector)child, canvas);
		}
	}

	public final void selectNode(Connector node)
	{
		// Passing null clears the selection. The listener hears of the change before the view
		// scrolls, and only a non-null node is scrolled into view.
		dismissActionMode();

		selectedNode = node;

		if(listenerRef != null && listenerRef.get() != null)
		{
			((MindMapListener)listenerRef.get()).onNodeSelected(selectedNode);
		}

		if(node != null) scrollToNode(node);
		invalidate();
	}

	public static void handleTap(wm_MindMapView view, float x, float y, boolean bottom)
	{
		ArrayList hitAreas = view.hitAreas;
		int rect = view.padding;

		if(view.mindMap == null || view.mindMap.visibleNodes.isEmpty()) return;

		view.commitEdit();
		view.dismissActionMode();

		// Converts the tap to map units. At scale 0.65 with offsetX 200, x = 650 gives 1000 - 200
		// = 800.
		float mapX = x / view.scale - view.offsetX;
		float mapY = y / view.scale - view.offsetY;

		boolean innerContains = false;
		for(Object item : view.mindMap.visibleNodes)
		{
			Connector node = (Connector)item;
			if(node.toggleRect == null) continue;
			RectF inner = node.toggleRect;
			RectF area = new RectF(inner.left - rect, inner.top - rect, inner.right + rect, inner.bottom + rect);
			if(area.contains(mapX, mapY))
			{
				if(view.listenerRef != null && view.listenerRef.get() != null)
				{
					// Toggle icons react even in read-only mode, through a MindMapTask of kind 3.
					ExecutorUtil.execute2("main", new MindMapTask(view, node, 3));
				}

				innerContains = true;
				break;
			}
		}

		if(!innerContains && !view.readOnly && !hitAreas.isEmpty())
		{
			Iterator iterator = hitAreas.iterator();
			while(iterator.hasNext())
			{
				MindMapEvent event = (MindMapEvent)iterator.next();
				RectF inner = event.rect;
				RectF area = new RectF(inner.left - rect, inner.top - rect, inner.right + rect, inner.bottom + rect);
				// The AI button rectangles already include the offset, so the tap is divided by
				// the scale but the offset is not subtracted.
				if(area.contains(x / view.scale, y / view.scale))
				{
					if(view.listenerRef != null && view.listenerRef.get() != null)
					{
						ExecutorUtil.execute2("main", new ExportRunnable(14, view, event));
					}
					innerContains = true;
					break;
				}
			}
		}

		if(!innerContains)
		{
			Connector hitAreaContains = null;
			if(view.mindMap != null)
			{
				// first node under the tap, including its expand / collapse icon
				for(Object item : view.mindMap.visibleNodes)
				{
					Connector node = (Connector)item;
					RectF inner = node.bounds;
					RectF area = new RectF(inner);
					if(node.level > 0)
					{
						if(node.children != null && !node.children.isEmpty() || node.collapsed)
						{
							PointF f = node.getLabelPosition();
							PointF center = new PointF(Math.round(f.x), Math.round(f.y));
							float browse = Math.round(DisplayUtils.dp(16.0f, true) / 2.0f);
							f = new PointF(center.x - browse, center.y - browse);
							RectF dst = new RectF(f.x, f.y, f.x + browse * 2, f.y + browse * 2);

							if(dst.left < area.left) area.left = dst.left;
							if(dst.top < area.top) area.top = dst.top;
							if(dst.right > area.right) area.right = dst.right;
							if(dst.bottom > area.bottom) area.bottom = dst.bottom;
						}
					}

					if(area.contains(mapX, mapY))
					{
						if(!view.mindMap.allIds.contains(node.id)) hitAreaContains = node;
						break;
					}
				}
			}

			if(hitAreaContains != null)
			{
				// Tapping the selected node again does not call selectNode, so the view does not
				// scroll or notify again.
				if(view.selectedNode != hitAreaContains) view.selectNode(hitAreaContains);

				// With bottom set, an editable node in a writable view starts editing. Otherwise a
				// floating action mode opens for an editable selection.
				if(!view.readOnly && bottom && hitAreaContains.editable)
				{
					if(view.selectedNode == null) return;
					view.startEdit(view.selectedNode, false);
				}
				else // launch action mode
				{
					view.dismissActionMode();
					if(view.selectedNode != null && view.selectedNode.editable && !view.readOnly)
					{
						view.actionMode = view.startActionMode(view.actionCallback, ActionMode.TYPE_FLOATING);
					}
				}
			}
			else // unset selections
			{
				if(view.selectedNode != null)
				{
					view.selectNode(null);
					view.dismissActionMode();
				}
			}
		}
	}

	public static void collectPaths(Connector node, Path path)
	{
		// Unlike drawLinks, no collapse check or culling is done here, so paths under collapsed
		// nodes are included too.
		Path input = node.buildPath();
		if(input != null) path.addPath(input);

		if(node.children == null || node.children.isEmpty()) return;
		for(Object child : node.children)
		{
			collectPaths((Connector)child, path);
		}
	}

	public static void drawTree(Connector node, Canvas canvas, Paint topicPaint, Paint subtopicPaint, Paint sectionPaint, Paint sectionStrokePaint, TextPaint topicTextPaint, TextPaint mainTopicTextPaint, TextPaint subtopicTextPaint)
	{
		// Renders for export with fixed pixel values: a 100 px margin and corner radius 16. There
		// is no culling, collapse check, selection or AI styling, and every text layout is built
		// fresh.
		float pad = 100;
		float r = 16;

		RectF nodeRect = node.bounds;
		ArrayList txt = node.items;
		int nodeIndex = node.level;

		RectF rect = new RectF(nodeRect.left + pad, nodeRect.top + pad, nodeRect.right + pad, nodeRect.bottom + pad);

		if(nodeIndex == 0)
		{
			canvas.drawRoundRect(rect, r, r, topicPaint);
		}
		else if(nodeIndex == 1)
		{
			canvas.drawRoundRect(rect, r, r, subtopicPaint);
		}
		else if(nodeIndex == 2)
		{
			canvas.drawRoundRect(rect, r, r, sectionPaint);
			canvas.drawRoundRect(rect, r, r, sectionStrokePaint);
		}
		else
		{
			canvas.drawRoundRect(rect, r, r, sectionPaint);
		}

		if(!txt.isEmpty())
		{
			float y = 0;
			Iterator iterator = txt.iterator();
			while(iterator.hasNext())
			{
				RenderItem item = (RenderItem)iterator.next();

				// The top spacing is doubled to 40, 30 or 20 px for level 0, level 1 and deeper
				// levels.
				float spacing = 10 * ((nodeIndex == 0) ? 2.0f: ((nodeIndex == 1) ? 1.5f: 1.0f));
				spacing = 2 * spacing;

				String tag = item.type;
				float spanHeight = item.height;
				float spanWidth = item.width;
				Bitmap spanImage = item.image;

				if("text".equals(tag))
				{
					TextPaint paint = (nodeIndex == 0) ? topicTextPaint: ((nodeIndex == 1) ? mainTopicTextPaint: subtopicTextPaint);

					StaticLayout.Builder builder = StaticLayout.Builder.obtain(item.text, 0, item.text.length(), paint, (int)Math.ceil(spanWidth))
						.setIncludePad(false)
						.setLineSpacing(0, 1)
						.setAlignment(Layout.Alignment.ALIGN_CENTER);
					DisplayUtils.configureBuilder(builder);
					StaticLayout layout = builder.build();

					canvas.save();
					canvas.translate(nodeRect.left + (nodeRect.width() - spanWidth) / 2.0f + pad, nodeRect.top + y + spacing + pad);
					layout.draw(canvas);
					canvas.restore();
				}
				else if("image".equals(tag))
				{
					int width = Math.round(spanWidth);
					int height = Math.round(spanHeight);
					int left = (int)Math.floor(nodeRect.left + (nodeRect.width() - width) / 2.0f + pad);
					int top = Math.round(nodeRect.top + y + spacing + pad);
					Rect dst = new Rect(left, top, left + width, top + height);
					int src1 = spanImage.getWidth();
					int src2 = spanImage.getHeight();
					Rect source = new Rect(0, 0, src1, src2);

					// Unlike on-screen drawing, the bitmap's own pixel size is compared with the
					// box, with no dp conversion.
					int bw = spanImage.getWidth();
					int bh = spanImage.getHeight();
					if(bw < width)
					{
						dst = new Rect(dst.left + (dst.width() - bw) / 2, dst.top, dst.left + (dst.width() - bw) / 2 + bw, dst.bottom);
					}
					if(bh < dst.height())
					{
						dst = new Rect(dst.left, dst.top + (dst.height() - bh) / 2, dst.right, dst.top + (dst.height() - bh) / 2 + bh);
					}

					// rounded
					canvas.save();
					Path clip = new Path();
					clip.addRoundRect(new RectF(dst), r, r, Path.Direction.CW);
					canvas.clipPath(clip);
					canvas.drawBitmap(spanImage, source, dst, null);
					canvas.restore();
				}

				// Items are stacked with a fixed 20 px gap.
				y += spanHeight + Math.round(20);
			}
		}

		if(node.children == null || node.children.isEmpty()) return;
		for(Object child : node.children)
		{
			drawTree((Connector)child, canvas, topicPaint, subtopicPaint, sectionPaint, sectionStrokePaint, topicTextPaint, mainTopicTextPaint, subtopicTextPaint);
		}
	}

	/**
	 * This acts only when hasTextAfterCursor returns true. A selection collapses to its end.
	 * Otherwise the cursor moves one position, using cachedSelStart when the selection start is
	 * negative.
	 */
	public final void moveCursorRight()
	{
		if(editor != null)
		{
			if(editor.hasTextAfterCursor())
			{
				editor.arrowKeyMove = true;
				if(editor.hasSelection())
				{
					int end = editor.get_selection_end();
					editor.setClampedSelection(end, end);
				}
				else
				{
					int start = editor.get_selection_start();
					if(start < 0) start = editor.cachedSelStart;
					start += 1; // next character
					editor.setClampedSelection(start, start);
				}
			}

			editor.hasTextAfterCursor();
		}
	}

	public final void moveCursorLeft()
	{
		if(editor != null)
		{
			// Acts only when canDeleteBackward is true. A selection collapses to its start;
			// otherwise the cursor moves back one position, falling back to cachedSelStart when
			// the start is negative. Unlike moving right, arrowKeyMove is not set.
			if(editor.canDeleteBackward())
			{
				if(editor.hasSelection())
				{
					int start = editor.get_selection_start();
					editor.setClampedSelection(start, start);
				}
				else
				{
					int start = editor.get_selection_start();
					if(start < 0) start = editor.cachedSelStart;
					start -= 1; // previous character
					editor.setClampedSelection(start, start);
				}
			}

			editor.canDeleteBackward();
		}
	}
}
