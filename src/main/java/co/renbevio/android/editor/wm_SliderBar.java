/*
 * A side panel 250 dp wide and full height that lists items in a RecyclerView backed by
 * SliderBarAdapter; it stays hidden until setItems fills it. At construction it prerenders six
 * heading-label bitmaps in the theme heading color, stored in numberBitmaps under the keys "1" to
 * "6". refreshColors applies the theme colors and makes the adapter rebind. A click on the bar
 * itself hides it.
 */
package co.renbevio.android.editor;

import app.apiclient.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.sync.BitmapUtil;
import app.sync.DisplayUtils;

import app.editor.MapResultCallback;
import app.editor.SliderBarAdapter;

import app.theme.ThemeManager;

public class wm_SliderBar extends LinearLayout {
	public static final int DEFAULT_INDEX = 0;

	public final ArrayList<Object> items = new ArrayList<>();
	public final SliderBarAdapter adapter = new SliderBarAdapter(this);
	public final View contentView;
	public final HashMap<String, Bitmap> numberBitmaps;
	public final View dividerView;
	public WeakReference<MapResultCallback> delegateRef;

	public wm_SliderBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.wm_layout_silder_bar, null);
		addView(contentView, new LinearLayout.LayoutParams(DisplayUtils.dpToPx(250f, true), ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.TRANSPARENT);
		setElevation(10);

		// Heading labels "H1" to "H6" drawn into bitmaps.
		numberBitmaps = new HashMap<>();
		// Each label gets its own 100x100 ARGB bitmap, and the map key is the plain number rather
		// than the label text.
		for (int i = 1; i < 7; ++i) {
			final String number = StringUtils.combine(i, "H");
			final float textSizeInPixels = DisplayUtils.dpToPx(24f, true);
			final int color = ThemeManager.getInstance().theme.headingTextColor();
			final BitmapFactory.Options options = BitmapUtil.decodeOptions;
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(textSizeInPixels);
			paint.setColor(color);
			paint.setAntiAlias(true);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextAlign(Paint.Align.LEFT);
			final Bitmap output = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(output);
			final float baselineX = 0;
			// Subtracting the negative ascent places the tops of the glyphs about 15 px below the
			// bitmap's top edge rather than above it.
			final float baselineY = -paint.ascent() + 15; // ascent() is negative
			canvas.drawText(number, baselineX, baselineY, paint);
			numberBitmaps.put(i + "", output);
		}
		final RecyclerView recyclerView = contentView.findViewById(R.id.items_view);
		// Tells the RecyclerView its size does not depend on the adapter's contents.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(adapter);
		setVisibility(View.GONE);
		dividerView = contentView.findViewById(R.id.diver_view);
		// Adds 20 dp above the list when DisplayUtils asks for a top margin.
		if (DisplayUtils.needsTopMargin()) {
			final LayoutParams layoutParams = (LayoutParams) recyclerView.getLayoutParams();
			layoutParams.setMargins(0, DisplayUtils.dpToPx(20f, true), 0, 0);
			recyclerView.setLayoutParams(layoutParams);
		}
		setOnClickListener(view -> hide());
		refreshColors();
	}

	public final void hide() {
		setVisibility(View.GONE);
	}

	public final void refreshColors() {
		if (contentView != null) {
			contentView.setBackgroundColor(ThemeManager.getInstance().theme.panelBackgroundColor());
		}
		if (dividerView != null) {
			dividerView.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public void set_delegate(@NonNull MapResultCallback delegate) {
		delegateRef = new WeakReference<>(delegate);
	}

	/**
	 * Replaces the items and shows the bar.
	 */
	public final void setItems(final ArrayList<Object> objects) {
		// The item list is replaced in place; an empty argument leaves the bar empty, but it is
		// still shown and rebound.
		if (!items.isEmpty())
			items.clear();
		if (!objects.isEmpty())
			items.addAll(objects);
		setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}
}
