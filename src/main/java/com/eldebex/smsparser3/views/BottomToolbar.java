/*
 * Bottom editor toolbar with back, next and done buttons and a menu panel whose pager holds one
 * page of two-column action buttons per non-empty menu group. setItems passes the groups to
 * populate, which builds the pages, sizes the panel and sets the expanded field; the menu button
 * then toggles between collapse and expand. Both animate the pager height, rotate the menu button
 * and cross-fade the two header layouts. Every button and cell action goes to the public listener
 * field, which may be null. isExpanded reads the pager's laid-out height, while the expanded field
 * only gates expand.
 */
package com.eldebex.smsparser3.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;

import java.util.ArrayList;

public final class BottomToolbar extends LinearLayout {

	/**
	 * Length in ms of the platform's medium animation time, used by every collapse and expand
	 * animation.
	 */
	private int animDuration;
	/**
	 * Pixel height of one menu row: 27dp times the user's font scale, e.g. 54px at density 2 and
	 * scale 1, or 59.4px at scale 1.1.
	 */
	private float rowHeight;
	/**
	 * Pager height for the visible rows, set by populate; expand animates to this plus peekHeight.
	 */
	private float expandedHeight;
	/**
	 * 40dp in pixels, added to expandedHeight as the expand target.
	 */
	private int peekHeight;

	public interface ActionListener2 {
		public void onAction(EditorAction action, String widgetProperty);
	}

	/**
	 * Cell taps pass the leaf description as widgetProperty, while back, next and done pass null;
	 * every click listener checks this field for null first.
	 */
	public ActionListener2 listener;

	public ImageButton backButton, nextButton, doneButton;

	public ImageView menuButton;

	public View shadowView;

	/**
	 * Cap on the rows counted into expandedHeight.
	 */
	private final int maxVisibleRows = 6;

	private Context context;

	private RelativeLayout headerBack, headerButtons;

    /**
     * Set true by populate and false by setItems on empty input, and expand does nothing while it
     * is false; collapse leaves it unchanged.
     */
    public boolean expanded = false;

	/**
	 * Its height stands for the panel's open state; see isExpanded.
	 */
	ViewPager pager;

	public BottomToolbar(Context context) {
		super(context);
		this.context = context;
		animDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

		// dp values
		int dp27 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, this.context.getResources()
				.getDisplayMetrics());
		float fontScale = getResources().getConfiguration().fontScale;
		rowHeight = fontScale * dp27;
		peekHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.context.getResources()
				.getDisplayMetrics());

		LayoutInflater inflater = LayoutInflater.from(this.context);
		// With attachToRoot true the layout's children are added to this toolbar and the returned
		// view is the toolbar itself, so the lookups below search those children.
		View bottomMenuView = inflater.inflate(R.layout.view_bottom_toolbar, this, true);
		setBackgroundColor(Color.TRANSPARENT);
		shadowView = bottomMenuView.findViewById(R.id.imageBottomMenuShadow);
		menuButton = (ImageView) bottomMenuView.findViewById(R.id.buttonBottomMenu);
		backButton = (ImageButton) bottomMenuView.findViewById(R.id.buttonBack);
		nextButton = (ImageButton) bottomMenuView.findViewById(R.id.buttonNext);
		doneButton = (ImageButton) bottomMenuView.findViewById(R.id.buttonDone);
		headerBack = (RelativeLayout) bottomMenuView.findViewById(R.id.layoutHeaderBack);
		headerButtons = (RelativeLayout) bottomMenuView.findViewById(R.id.layoutHeaderButtons);
		pager = (ViewPager) bottomMenuView.findViewById(R.id.viewPagerButtons);
	}

	/**
	 * True when a group has no categories or every category's items list is null or empty;
	 * populate skips such groups, so its inner loop never sees null categories.
	 */
	private static boolean isEmptyCategory(Menu2 group) {
		if (group.categories != null) {
			for (Category category : group.categories) {
				if (category.items != null && category.items.size() > 0) {
					return false;
				}
			}
		}
		return true;
	}

	public void setItems(ArrayList<Menu2> groups) {
		// A null or empty list hides the button and its shadow; a non-empty list whose groups are
		// all empty still shows them, with no pages.
		if (groups != null && groups.size() != 0) {
			shadowView.setVisibility(View.VISIBLE);
			menuButton.setVisibility(View.VISIBLE);
			populate(groups);
			menuButton.setOnClickListener(new BottomMenuToggleListener(this));
		} else {
			shadowView.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
            expanded = false;
		}
	}

	public static final class State {
		public boolean backEnabled, nextEnabled, doneEnabled;
		public ArrayList<Menu2> groups;

		public State(boolean backEnabled, boolean nextEnabled, boolean doneEnabled,
										ArrayList<Menu2> groups) {
			this.backEnabled = backEnabled;
			this.nextEnabled = nextEnabled;
			this.doneEnabled = doneEnabled;
			this.groups = groups;
		}
	}

	/**
	 * Runs whatever the expanded field holds; both toggle listeners and toggle() call it only when
	 * isExpanded is true.
	 */
	public void collapse() {
		RotateAnimation rotateAnimation = new RotateAnimation(180, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(animDuration);
		// Fill-after holds the button at its end angle, so it stays rotated until the next toggle.
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setFillEnabled(true);

		// ofInt, so CollapseUpdateListener receives Integer animated values, while expand uses
		// Float values.
		ValueAnimator va = ValueAnimator.ofInt(pager.getHeight(), 0);
		va.setDuration(animDuration);
		va.addUpdateListener(new CollapseUpdateListener(this));
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setFillAfter(true);
		animation.setDuration(animDuration);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				headerBack.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// The buttons header is shown before the fade starts; the back header is hidden only when
		// its fade ends.
		headerButtons.setVisibility(View.VISIBLE);
		va.start();
		menuButton.startAnimation(rotateAnimation);
		headerBack.startAnimation(animation);
	}

	/**
	 * Mirror of collapse that rotates the button from 0 to 180 degrees, grows the pager and fades
	 * the back header in, but only while the expanded field is true.
	 */
	public void expand() {
		if (expanded) {
			RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(animDuration);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setFillEnabled(true);

			// Target example at density 2: 5 rows of 54px plus an 80px peek gives 350px.
			ValueAnimator va = ValueAnimator.ofFloat(pager.getHeight(), expandedHeight + peekHeight);
			va.setDuration(animDuration);
			va.addUpdateListener(new ExpandUpdateListener(this));
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setFillAfter(true);
			animation.setDuration(animDuration);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					headerButtons.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			// The back header is made visible first so its fade-in shows; the buttons header is
			// hidden only when that fade ends.
			headerBack.setVisibility(View.VISIBLE);
			va.start();
			menuButton.startAnimation(rotateAnimation);
			headerBack.startAnimation(animation);
		}
	}

	/**
	 * Builds all pages and a new adapter on each call; titles and views are filled in step, so
	 * page i gets title i.
	 */
	public void populate(ArrayList<Menu2> groups) {
		expanded = true;
		ArrayList<String> titles = new ArrayList<>();
		ArrayList<View> views = new ArrayList<>();
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout, row;
		// Reset so the height reflects only this call's groups.
		expandedHeight = 0;
		int numRows = 0;
		for (Menu2 group : groups) {
			if (isEmptyCategory(group))
				continue;
			titles.add(context.getResources().getText(group.index).toString().trim());
			// Inflated with the pager as parent for its layout params but not attached; it reaches
			// the pager only through the adapter.
			View view = inflater.inflate(R.layout.layout_menu_tab, pager, false);
			layout = (LinearLayout) view.findViewById(R.id.layoutButtons);
			views.add(view);
			int rows = 0;
			for (Category subGroup : group.categories) {
				if (subGroup.items == null || subGroup.items.size() <= 0)
					continue;
				// A header row is added only for a labelled category in a group with more than one
				// category, empty ones included, and counts as one row.
				if (subGroup.label != null && !subGroup.label.isEmpty() && group.categories.size() > 1) {
					TextView textView = (TextView) inflater.inflate(R.layout.layout_menu_group, layout, false);
					textView.setText(subGroup.label);
					layout.addView(textView);
					rows += 1;
				}
				// Two items per row, so a category with n items takes (n + 1) / 2 rows: 5 items
				// give 3.
				for (int i = 0; i < subGroup.items.size(); i += 2) {
					row = new LinearLayout(context);
					row.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setGravity(Gravity.CENTER_HORIZONTAL);
					View cell1 = inflater.inflate(R.layout.layout_menu_cell, row, false);
					MenuButtonView button1 = (MenuButtonView) cell1.findViewById(R.id.menuButton);

					View cell2 = inflater.inflate(R.layout.layout_menu_cell, row, false);
					MenuButtonView button2 = (MenuButtonView) cell2.findViewById(R.id.menuButton);

					row.addView(cell1);
					row.addView(cell2);

					layout.addView(row);

					Leaf item1 = subGroup.items.get(i);
					// With an odd count, the last row's second cell is still added, to keep the
					// row's layout, but hidden: it has no action to run on a tap.
					Leaf item2 = (i + 1) < subGroup.items.size() ? subGroup.items.get(i + 1) : null;

					// A null or empty label falls back to the string resource at the item's index.
					String title = item1.label != null && item1.label.length() > 0 ? item1.label : context.getResources().getText(item1.index).toString().trim();
					button1.setText(title);
					button1.setActionListener(new FirstCellListener(this, item1));

					if (item2 != null) {
						title = item2.label != null && item2.label.length() > 0 ? item2.label : context.getResources().getText(item2.index).toString().trim();
						button2.setText(title);
						button2.setActionListener(new SecondCellListener(this, item2));
					} else {
						cell2.setVisibility(View.INVISIBLE);
					}
					rows += 1;
				}
			}
			// The tallest page sets the panel height: pages of 3 and 5 rows give 5.
			numRows = Math.max(numRows, rows);
		}

		// A page needing 9 rows still yields 6 rows of height.
		numRows = Math.min(maxVisibleRows, numRows);
		// expandedHeight is 0 here, so the result is simply numRows * rowHeight.
		expandedHeight = Math.max(numRows * rowHeight, expandedHeight);

		ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(views, titles);
		pager.setAdapter(pagerAdapter);
	}

	/**
	 * Returns true only when it started a collapse.
	 */
	public boolean toggle() {
		// collapse the panel if it is expanded
		if (isExpanded()) {
			collapse();
			return true;
		} else
			return false;
	}

	/**
	 * Uses the pager's laid-out height, not the expanded field, so a pager not yet laid out reads
	 * 0 and counts as collapsed.
	 */
	public boolean isExpanded() {
		return pager.getHeight() > 0;
	}

}
