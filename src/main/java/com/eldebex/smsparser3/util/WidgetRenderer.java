/*
 * Turns a stored widget definition into RemoteViews and pushes it to the home screen. updateWidget
 * loads the widget bound to an app-widget id plus every parser, then buildWidgetView sets a
 * background colour or image, sorts the operands by order number and places them left to right in
 * row layouts of a fixed column count. A new row starts when an operand's first column lies behind
 * the cursor or its span would overflow the row. ROW operands are looked up in the parser list
 * stored in items for the current call, rendered to styled text and cached in TextCache. Click
 * handlers are attached only when interactive is true, which updateWidget passes and buildView
 * does not.
 */
package com.eldebex.smsparser3.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.activities.MainActivity;
import com.eldebex.smsparser3.broabcast.ActionListener;
import com.eldebex.smsparser3.model.type.ClickAction;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScaleType;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Widget;
import com.eldebex.smsparser3.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Builds {@link RemoteViews} for the home screen widget.
 * <p>Each operand of the widget (TEXT, IMAGE, LINE_HORIZONTAL, LINE_VERTICAL,
 * ROW) has its own inflated {@code RemoteViews} layout, placed into a grid of
 * rows and columns inside the widget root.</p>
 */

public final class WidgetRenderer {
	/**
	 * Source of the package name for every inflated layout and of the context for pending intents.
	 */
	private Context context;

	/** The parser entity list, cached for the current build call. */
	private ArrayList<Parser2> items;

	public WidgetRenderer(Context context) {
		this.context = context;
	}

	/**
	 * SIZE picks one of ten line layouts; the default 14 is outside 1 to 10 and so falls to the
	 * size-1 layout, as any other out-of-range size does.
	 */
	private RemoteViews buildLineView(ExpressionOperand operand, boolean vertical, boolean clickable) {
		Extension extension = operand.extension;

		Parameter sizeParam = extension.getParameter(ParameterKey.SIZE);
		int lineSize = 14;
		if (sizeParam != null && sizeParam.value != null) {
			lineSize = Integer.parseInt(sizeParam.value);
		}

		RemoteViews lineView;
		switch (lineSize) {
			case 1: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_1); break;
			case 2: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_2); break;
			case 3: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_3); break;
			case 4: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_4); break;
			case 5: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_5); break;
			case 6: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_6); break;
			case 7: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_7); break;
			case 8: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_8); break;
			case 9: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_9); break;
			case 10: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_10); break;
			default: lineView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_line_1); break;
		}

		int gravity = 1;
		Parameter gravityParam = extension.getParameter(ParameterKey.GRAVITY);
		if (gravityParam != null && gravityParam.value != null) {
			gravity = Integer.parseInt(gravityParam.value);
		}

		// Gravity 2, 4, 6 and 8 pick the same view whatever vertical is; every other value,
		// including the default 1, gives the centre line for the orientation.
		int lineViewId = R.id.viewLineHorizontalCenter;
		switch (gravity) {
			case 2: lineViewId = R.id.viewLineHorizontalTop; break;
			case 4: lineViewId = R.id.viewLineVerticalLeft; break;
			case 5:
				if (vertical) {
					lineViewId = R.id.viewLineVerticalCenter;
				}
				break;
			case 6: lineViewId = R.id.viewLineVerticalRight; break;
			case 8: lineViewId = R.id.viewLineHorizontalBotton; break;
			default:
				if (vertical) {
					lineViewId = R.id.viewLineVerticalCenter;
				}
				break;
		}

		Parameter colorParam = extension.getParameter(ParameterKey.COLOR);
		int lineColor = Color.BLACK;
		if (colorParam != null && colorParam.value != null) {
			// COLOR holds a signed decimal ARGB int, for example "-16777216" for opaque black.
			lineColor = Integer.parseInt(colorParam.value);
		}

		lineView.setViewVisibility(lineViewId, View.VISIBLE);
		lineView.setInt(lineViewId, "setBackgroundColor", lineColor);

		applyClickAction(extension, lineView, lineViewId, clickable);

		return lineView;
	}

	/**
	 * Returns null for a null widget; otherwise builds the whole tree in one pass, with
	 * interactive deciding whether any click handlers are set.
	 */
	private RemoteViews buildWidgetView(Widget widget, ArrayList<Parser2> sortedItems, boolean interactive) {
		if (widget == null) {
			return null;
		}

		// Stored so findItemByKey can resolve ROW operands during this call.
		this.items = sortedItems;

		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
		// Empties the row container so the rows added below are the only ones in it.
		widgetView.removeAllViews(R.id.widgetLayout);

		// Background color and image
		Parameter colorParam = (widget.extension != null)
			? widget.extension.getParameter(ParameterKey.COLOR)
			: null;

		// 0 is fully transparent, so a widget without COLOR or with an image gets no painted
		// background.
		int widgetColor = 0;
		if (colorParam != null) {
			widgetColor = Integer.parseInt(colorParam.value);
		}

		Parameter imageParam = (widget.extension != null)
			? widget.extension.getParameter(ParameterKey.IMAGE)
			: null;

		if (imageParam != null) {
			widgetView.removeAllViews(R.id.viewImageRoot);

			// If the image file is missing, no image layout is added, yet the colour is still
			// reset below, leaving the background transparent.
			if (BitmapCache.imageExists(imageParam.value)) {
				ScaleType scaleType = ScaleType.UNSPECIFIED;

				Parameter scaleParam = (widget.extension != null)
					? widget.extension.getParameter(ParameterKey.SCALE)
					: null;

				if (scaleParam != null) {
					// SCALE stores the ScaleType ordinal, so "0" selects the first constant.
					scaleType = ScaleType.values()[Integer.valueOf(scaleParam.value)];
				}

				RemoteViews imageView;

				// UNSPECIFIED and any unlisted scale use the centre layout.
				switch (scaleType) {
					case CENTER_CROP: imageView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_image_center_crop); break;
					case CENTER: imageView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_image_center); break;
					case FIT_CENTER: imageView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_image_fit_center); break;
					case FIT_XY: imageView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_image_fit_xy); break;
					default: imageView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_image_center); break;
				}

				widgetView.addView(R.id.viewImageRoot, imageView);

				Bitmap bitmap = FileStorage.loadImage(imageParam.value);

				// The bitmap goes to viewImage inside whichever scaled layout was just added.
				widgetView.setImageViewBitmap(R.id.viewImage, bitmap);
			}

			// An image replaces the background color
			widgetColor = 0;
		} else {
			// Clear the background image
			widgetView.setImageViewBitmap(R.id.viewImage, null);
		}

		widgetView.setInt(R.id.widgetRoot, "setBackgroundColor", widgetColor);

		// Grid layout
		Parameter columnsParam = (widget.extension != null)
			? widget.extension.getParameter(ParameterKey.COLUMNS)
			: null;

		// Without COLUMNS the grid has one column, so every operand gets its own row.
		int columns = 1;
		if (columnsParam != null) {
			columns = Integer.parseInt(columnsParam.value);
		}

		// Render the widget's operands
		if (widget.expression != null && widget.expression.operands != null) {
			// Sorting a copy keeps the widget's own operand list in its stored order.
			ArrayList<ExpressionOperand> widgetItems = new ArrayList<>();

			widgetItems.addAll(widget.expression.operands);

			Collections.sort(widgetItems, new OrderNumberComparator());

			// col is the zero-based index of the next free column in currentRowView.
			RemoteViews currentRowView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_row);

			int col = 0;

			for (ExpressionOperand operandInstance : widgetItems) {
				Extension extension = operandInstance.extension;

				// Operands without an extension are not rendered
				if (extension == null) {
					continue;
				}

				Parameter firstColumnParam = extension.getParameter(ParameterKey.FIRST_COLUMN);

				// Without FIRST_COLUMN the operand continues at the current column.
				int firstColumn = col;

				if (firstColumnParam != null) {
					firstColumn = Integer.parseInt(firstColumnParam.value);
					// FIRST_COLUMN is one-based and clamped: with 3 columns, FIRST_COLUMN 5 gives
					// min(5,3)-1 = 2, the last column, and FIRST_COLUMN 1 gives 0.
					firstColumn = Math.min(firstColumn, columns) - 1; // to zero-base and ensure we don't exceed the column count
				}

				// Move to the next row if the first column is less than the current column
				if (col > firstColumn) {
					// Example: 3 columns, col 2, firstColumn 0 gives one filler at column 2, the
					// row is committed and the operand starts a fresh row at 0.
					while (col < columns) {
						RemoteViews columnView = buildRowItemView(1);
						currentRowView.addView(R.id.widgetRow, columnView);
						col++;
					}

					widgetView.addView(R.id.widgetLayout, currentRowView);

					col = 0;

					currentRowView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_row);
				}

				// Fill empty columns if the first column is ahead of the current column
				if (col < firstColumn) {
					// Example: col 0 and firstColumn 2 add two single-column fillers, so the
					// operand lands in column 2.
					while (col < firstColumn) {
						RemoteViews columnView = buildRowItemView(1);
						currentRowView.addView(R.id.widgetRow, columnView);
						col++;
					}
				}

				Parameter countParam = extension.getParameter(ParameterKey.COLUMNS);

				int count = 1;

				if (countParam != null) {
					count = Integer.parseInt(countParam.value);
					// Capping the span keeps a cell from being wider than the row.
					count = Math.min(count, columns); // ensure we don't exceed the column count
				}

				// Fill the rest of the current row if the operand does not fit into it
				if (col + count > columns) {
					// Example: 3 columns, col 2, count 2 gives 4 > 3, so column 2 gets a filler
					// and the full row is committed just below.
					while (col < columns) {
						RemoteViews columnView = buildRowItemView(1);
						currentRowView.addView(R.id.widgetRow, columnView);
						col++;
					}
				}

				// This also commits a row that the previous operand filled exactly, since rows are
				// only committed when the next operand arrives.
				if (col == columns) {
					widgetView.addView(R.id.widgetLayout, currentRowView);

					col = 0;

					currentRowView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_row);
				}

				// Cell spanning count columns
				RemoteViews rowItemView = buildRowItemView(count);

				RemoteViews operandView = null;

				switch (operandInstance.getType()) {
					case IMAGE:
						if (extension != null) {
							Parameter imgParam = extension.getParameter(ParameterKey.IMAGE);

							if (imgParam != null) {
								String imagePath = imgParam.value;

								// An IMAGE operand with no path leaves its cell empty, but the
								// cell still takes count columns.
								if (imagePath != null && !imagePath.isEmpty()) {
									operandView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_image_view);

									ScaleType scaleType = ScaleType.UNSPECIFIED;

									Parameter scaleParam = (extension != null)
										? extension.getParameter(ParameterKey.SCALE)
										: null;

									if (scaleParam != null) {
										scaleType = ScaleType.values()[Integer.valueOf(scaleParam.value)];
									}

									// UNSPECIFIED keeps the centre view.
									int imageViewId = R.id.imageViewCenter;

									switch (scaleType) {
										case FIT_XY: imageViewId = R.id.imageViewFitXY; break;
										case CENTER: imageViewId = R.id.imageViewCenter; break;
										case CENTER_CROP: imageViewId = R.id.imageViewCenterCrop; break;
										case FIT_CENTER: imageViewId = R.id.imageViewFitCenter; break;
									}

									operandView.setViewVisibility(imageViewId, View.VISIBLE);

									// With a missing file the chosen image view is still shown,
									// just without a bitmap.
									if (BitmapCache.imageExists(imagePath)) {
										Bitmap bitmap = FileStorage.loadImage(imagePath);

										operandView.setImageViewBitmap(imageViewId, bitmap);
									}

									applyClickAction(extension, operandView, imageViewId, interactive);
								}

								if (operandView != null) {
									rowItemView.addView(R.id.widgetItem, operandView);
								}
							}
						}

						break;
					case LINE_HORIZONTAL:
						operandView = buildLineView(operandInstance, false, interactive);

						rowItemView.addView(R.id.widgetItem, operandView);
						break;
					case LINE_VERTICAL:
						operandView = buildLineView(operandInstance, true, interactive);

						rowItemView.addView(R.id.widgetItem, operandView);
						break;
					case ROW:
						SpannedRenderer renderer = new SpannedRenderer();

						// The operand's entityId names a Row2 inside one of the parsers; an
						// unknown id leaves the cell empty.
						Row2 row = findItemByKey(operandInstance.entityId);

						// Skip the cell if the referenced row is not found
						if (row != null) {
							ArrayList<ExpressionOperand> rowItems = new ArrayList<>();

							if (row.expression != null && row.expression.operands != null) {
								rowItems.addAll(row.expression.operands);
							}

							ArrayList<ExpressionOperand> cellItems = new ArrayList<>();

							if (extension != null && extension.expression != null && extension.expression.operands != null) {
								cellItems.addAll(extension.expression.operands);
							}

							Parameter operandColorParam = extension.getParameter(ParameterKey.COLOR);
							int cellColor = (operandColorParam != null) ? Integer.valueOf(operandColorParam.value) : Color.BLACK;

							HashMap<String, Integer> colors = new HashMap<>();

							// Maps each row operand's uuid to a colour: a cell operand whose
							// entityId matches supplies its own COLOR, otherwise the cell's COLOR,
							// otherwise black. Example: cell COLOR red, one matching override
							// blue, gives blue for that operand and red for the rest.
							for (ExpressionOperand rowOperand : rowItems) {
								ExpressionOperand pivotOperand = null;

								for (ExpressionOperand cellOperand : cellItems) {
									if (cellOperand.entityId.equals(rowOperand.getUuid())) {
										pivotOperand = cellOperand;
										break;
									}
								}

								if (pivotOperand == null) {
									pivotOperand = new ExpressionOperand();
									pivotOperand.entityId = rowOperand.getUuid();
								}

								if (pivotOperand.extension == null) {
									pivotOperand.extension = new Extension();
								}

								Parameter colorOp = pivotOperand.extension.getParameter(ParameterKey.COLOR);
								int color = (colorOp != null) ? Integer.valueOf(colorOp.value) : cellColor;

								colors.put(rowOperand.getUuid(), color);
							}

							TextCache.getInstance();
							// Keyed by widget uuid and operand uuid; a cached text is reused as
							// is, so the colours above only take effect when this pair has no
							// cache entry.
							Spanned spanned = TextCache.getSpanned(widget.getUuid(), operandInstance.getUuid());

							if (spanned == null) {
								spanned = renderer.renderRowWithColors(row, colors);

								TextCache.getInstance();
								TextCache.putSpanned(widget.getUuid(), operandInstance.getUuid(), spanned);
							}

							if (spanned != null) {
								operandView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_text_view);

								Parameter gravityParam = extension.getParameter(ParameterKey.GRAVITY);

								int gravity = 1;
								if (gravityParam != null && gravityParam.value != null) {
									gravity = Integer.parseInt(gravityParam.value);
								}

								Parameter sizeParam = extension.getParameter(ParameterKey.SIZE);

								int size = 14;
								if (sizeParam != null && sizeParam.value != null) {
									size = Integer.parseInt(sizeParam.value);
								}

								int gravityViewId = R.id.textViewGravity1;

								// Gravity 1 to 9 selects one of nine pre-positioned text views;
								// any other value keeps textViewGravity1.
								switch (gravity) {
									case 1: gravityViewId = R.id.textViewGravity1; break;
									case 2: gravityViewId = R.id.textViewGravity2; break;
									case 3: gravityViewId = R.id.textViewGravity3; break;
									case 4: gravityViewId = R.id.textViewGravity4; break;
									case 5: gravityViewId = R.id.textViewGravity5; break;
									case 6: gravityViewId = R.id.textViewGravity6; break;
									case 7: gravityViewId = R.id.textViewGravity7; break;
									case 8: gravityViewId = R.id.textViewGravity8; break;
									case 9: gravityViewId = R.id.textViewGravity9; break;
								}

								operandView.setViewVisibility(gravityViewId, View.VISIBLE);
								operandView.setTextViewText(gravityViewId, spanned);
								// Passed as a float through setTextSize, so TextView reads it in
								// scaled pixels.
								operandView.setFloat(gravityViewId, "setTextSize", size);

								applyClickAction(extension, operandView, gravityViewId, interactive);
							}
						}

						if (operandView != null) {
							rowItemView.addView(R.id.widgetItem, operandView);
						}

						break;
					case TEXT:
						String value = operandInstance.value;

						// A null or empty value leaves the cell empty while it still occupies its
						// columns.
						if (value != null && !value.isEmpty()) {
							operandView = new RemoteViews(context.getPackageName(), R.layout.layout_widget_text_view);

							Parameter gravityParam = extension.getParameter(ParameterKey.GRAVITY);

							int gravity = 1;
							if (gravityParam != null && gravityParam.value != null) {
								gravity = Integer.parseInt(gravityParam.value);
							}

							Parameter colorParam2 = extension.getParameter(ParameterKey.COLOR);

							int textColor = Color.BLACK;
							if (colorParam2 != null && colorParam2.value != null) {
								textColor = Integer.parseInt(colorParam2.value);
							}

							Parameter sizeParam = extension.getParameter(ParameterKey.SIZE);

							int size = 14;
							if (sizeParam != null && sizeParam.value != null) {
								size = Integer.parseInt(sizeParam.value);
							}

							int gravityViewId = R.id.textViewGravity1;

							switch (gravity) {
								case 1: gravityViewId = R.id.textViewGravity1; break;
								case 2: gravityViewId = R.id.textViewGravity2; break;
								case 3: gravityViewId = R.id.textViewGravity3; break;
								case 4: gravityViewId = R.id.textViewGravity4; break;
								case 5: gravityViewId = R.id.textViewGravity5; break;
								case 6: gravityViewId = R.id.textViewGravity6; break;
								case 7: gravityViewId = R.id.textViewGravity7; break;
								case 8: gravityViewId = R.id.textViewGravity8; break;
								case 9: gravityViewId = R.id.textViewGravity9; break;
							}

							operandView.setViewVisibility(gravityViewId, View.VISIBLE);
							operandView.setTextViewText(gravityViewId, value);
							operandView.setTextColor(gravityViewId, textColor);
							operandView.setFloat(gravityViewId, "setTextSize", size);

							applyClickAction(extension, operandView, gravityViewId, interactive);
						}

						if (operandView != null) {
							rowItemView.addView(R.id.widgetItem, operandView);
						}

						break;
				}

				// The cell is added even when empty so the grid columns stay aligned.
				currentRowView.addView(R.id.widgetRow, rowItemView);

				col += count;
			}

			// Fill any trailing empty columns in the current row
			if (col < columns) {
				while (col < columns) {
					// Same single-column filler that buildRowItemView(1) returns.
					RemoteViews columnView = new RemoteViews(context.getPackageName(), R.layout.widget_item_1);
					currentRowView.addView(R.id.widgetRow, columnView);
					col++;
				}
			}

			// The last row is always added; with no renderable operands it is a row of empty
			// fillers.
			widgetView.addView(R.id.widgetLayout, currentRowView);
		}

		// The widget's own ON_CLICK is bound to the root view.
		applyClickAction(widget.extension, widgetView, R.id.widgetRoot, interactive);

		return widgetView;
	}

	/** Entity lookup over the parser entity list cached for the current build call. */
	private Row2 findItemByKey(String itemKey) {
		// Linear scan over every parser's rows; the first row whose uuid matches wins, and null is
		// returned when none does.
		for (Parser2 parser : items) {
			if (parser.rows != null) {
				for (Row2 item : parser.rows) {
					if (item.getUuid().equals(itemKey)) {
						return item;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Does nothing when not interactive, when there is no extension or no ON_CLICK; ON_CLICK
	 * stores a ClickAction ordinal, and each pending intent takes its request code from
	 * IdGenerator.
	 */
	private void applyClickAction(Extension extension, RemoteViews remoteView, int viewId, boolean interactive) {
		if (!interactive) {
			return;
		}

		if (extension == null) {
			return;
		}

		Parameter clickParam = extension.getParameter(ParameterKey.ON_CLICK);

		if (clickParam != null) {
			ClickAction clickAction = ClickAction.values()[Integer.valueOf(clickParam.value)];

			Intent intent = null;
			PendingIntent pintent = null;

			switch (clickAction) {
				case DO_NOTHING:
					intent = new Intent();

					pintent = PendingIntent.getActivity(context, IdGenerator.getInstance().nextPersistentId(), intent, 0);

					remoteView.setOnClickPendingIntent(viewId, pintent);
					break;
				case OPEN_APP:
					intent = new Intent(context, MainActivity.class);

					pintent = PendingIntent.getActivity(context, IdGenerator.getInstance().nextPersistentId(), intent, 0);

					remoteView.setOnClickPendingIntent(viewId, pintent);
					break;
				case RUN_TASK:
					Parameter idEntParam = extension.getParameter(ParameterKey.ID_ENTITY);

					// RUN_TASK without ID_ENTITY sets no click handler at all.
					if (idEntParam != null) {
						intent = new Intent(context, ActionListener.class);

						// The broadcast carries the entity id to ActionListener under this action.
						intent.setAction("com.eldebex.smsparser3.action.WIDGET");
						intent.putExtra("com.eldebex.smsparser3.extra.ENTITY_ID", idEntParam.value);
						// Random extra keeps each intent distinct
						intent.putExtra(UUID.randomUUID().toString(), UUID.randomUUID().toString());

						// FLAG_CANCEL_CURRENT cancels any matching existing pending intent first,
						// so the new extras replace the old ones.
						pintent = PendingIntent.getBroadcast(context, IdGenerator.getInstance().nextPersistentId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

						remoteView.setOnClickPendingIntent(viewId, pintent);
					}

					break;
			}
		}
	}

	/**
	 * Spans 1 to 10 map to widget_item_1 to widget_item_10; zero, negative or larger spans get a
	 * single-column cell.
	 */
	private RemoteViews buildRowItemView(int count) {
		switch (count) {
			case 1: return new RemoteViews(context.getPackageName(), R.layout.widget_item_1);
			case 2: return new RemoteViews(context.getPackageName(), R.layout.widget_item_2);
			case 3: return new RemoteViews(context.getPackageName(), R.layout.widget_item_3);
			case 4: return new RemoteViews(context.getPackageName(), R.layout.widget_item_4);
			case 5: return new RemoteViews(context.getPackageName(), R.layout.widget_item_5);
			case 6: return new RemoteViews(context.getPackageName(), R.layout.widget_item_6);
			case 7: return new RemoteViews(context.getPackageName(), R.layout.widget_item_7);
			case 8: return new RemoteViews(context.getPackageName(), R.layout.widget_item_8);
			case 9: return new RemoteViews(context.getPackageName(), R.layout.widget_item_9);
			case 10: return new RemoteViews(context.getPackageName(), R.layout.widget_item_10);
		}

		return new RemoteViews(context.getPackageName(), R.layout.widget_item_1);
	}

	/**
	 * Builds the widget RemoteViews for the supplied widget and parser list,
	 * without click actions.
	 */
	public final RemoteViews buildView(Widget widget, ArrayList<Parser2> items) {
		return buildWidgetView(widget, items, false);
	}

	/**
	 * Looks up the widget bound to the app-widget id and does nothing if none is bound; the update
	 * goes to the stored widget.widgetId, and any failure is only printed.
	 */
	public final void updateWidget(int mAppWidgetId) {
		try {
			Widget widget = DatabaseManager.getInstance().findWidgetBinding(mAppWidgetId);

			ArrayList<Parser2> items = new ArrayList<>();

			// The full parser list is loaded on every update, since ROW cells may reference rows
			// from any parser.
			items.addAll(DatabaseManager.getInstance().getAllParsers());

			if (widget != null) {
				AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);

				RemoteViews widgetView = buildWidgetView(widget, items, true);

				mAppWidgetManager.updateAppWidget(widget.widgetId, widgetView);
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}
}
