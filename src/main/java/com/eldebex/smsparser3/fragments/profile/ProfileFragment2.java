/*
 * Edits a profile made of two expressions, a schedule or event expression and a task expression,
 * each shown on its own pager tab. The Profile arrives through the arguments bundle, its caption,
 * exact flag and operands are loaded into the views, and buildProfile writes the view state back
 * into that same object. Toolbar menus are built from entities that the ExpressionCallback loads,
 * and a picked menu leaf comes back through onAction, which either appends an operand to an
 * expression view or hands the built profile and a new operand to the callback. The position field
 * tracks the visible tab and decides which menu the toolbar shows.
 */
package com.eldebex.smsparser3.fragments.profile;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.ScheduleAdapter;
import com.eldebex.smsparser3.expression.TaskAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

/**
 * Overrides onAction, validateRequiredFields and buildProfile of ProfileFragment for the two-tab
 * profile editor.
 */
public final class ProfileFragment2 extends ProfileFragment
{
	/**
	 * Stores the profile and starting tab index in the arguments under the same keys onCreate
	 * reads back, so both are available when the framework re-creates the fragment.
	 */
	public static ProfileFragment2 newInstance(final Profile entity, int position)
	{
		final ProfileFragment2 fragment = new ProfileFragment2();
		final Bundle bundle = new Bundle();

		bundle.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
		bundle.putInt("com.eldebex.smsparser3.extra.POSITION", position);
		fragment.setArguments(bundle);

		return fragment;
	}

	//region Fields
	public ExpressionCallback callback;
	/**
	 * Bridges the expression panels to the callback: entity lookups give an empty list when no
	 * callback is set, and a selected operand is reported with a freshly built profile and the
	 * current pager page.
	 */
	ExpressionViewBuilder.EntitySource expressionListener = new ExpressionViewBuilder.EntitySource()
	{
		@Override
		public ArrayList<Entity> getEntities(EntityType entityType)
		{
			if (callback != null)
				return callback.loadItems(entityType);
			return new ArrayList<>();
		}

		@Override
		public void onEntitySelected(ExpressionOperand operand)
		{
			if (callback != null)
				callback.onItemSelected(buildProfile(), operand, pager.getCurrentItem());
		}
	};
	private Profile entity;
	private EditText captionField;
	private CheckBox exactCheckBox;
	private ExpressionView parserExpressionView;
	private ExpressionView actionExpressionView;
	private ExpressionViewBuilder parserPanel;
	private ExpressionViewBuilder actionPanel;
	/**
	 * Index of the visible tab: 0 is the schedule and event expression, any other value the task
	 * expression; package-private so PageChangeListener can update it.
	 */
	int position;
	private ViewPager pager;
	/**
	 * Both menu lists are built inside the whenProfileReady block; refreshMenu picks one of them
	 * by position.
	 */
	private ArrayList<Menu2> parserMenuItems;
	private ArrayList<Menu2> actionMenuItems;

	//endregion

	//region Lifecycle Methods
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Same keys as newInstance; the Profile read here is the object buildProfile later mutates
		// and returns.
		entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
		position = getArguments().getInt("com.eldebex.smsparser3.extra.POSITION");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = createContentView(inflater, container, R.layout.fragment_profile, new BottomToolbar.State(false, false, true, null),
				0, 0);

		captionField = (EditText) view.findViewById(R.id.editTextCaption);
		exactCheckBox = (CheckBox) view.findViewById(R.id.checkBoxIsExact);
		pager = (ViewPager) view.findViewById(R.id.viewPager);

		// Below API 21 the exact checkbox is hidden, but its state is still loaded here and
		// written back by buildProfile.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			exactCheckBox.setVisibility(View.GONE);
		}
		final View buttonInfo = view.findViewById(R.id.buttonInfo);
		buttonInfo.setOnClickListener(new InfoClickListener(this));

		captionField.setText(entity.caption);
		exactCheckBox.setChecked(entity.isExact);

		// Menus, tabs and expression bindings are all set up inside this block, which is passed to
		// the base class's whenProfileReady.
		whenProfileReady(() -> {
			parserMenuItems = new ArrayList<>();
			parserMenuItems.add(new Menu2(R.string.menu_schedule, new ScheduleMenu(ProfileFragment2.this)));

			final ArrayList<Category> groupsParsed = new ArrayList<>();
			final ArrayList<Category> groupValueChanged = new ArrayList<>();
			final ArrayList<Category> variablesChanged = new ArrayList<>();
			final ArrayList<Category> parsers = new ArrayList<>();
			final ArrayList<Category> allGroups = new ArrayList<>();
			// Without a callback the five parser-based menus still get added, each with an empty
			// category list.
			if (callback != null)
			{
				final Category category = new Category(new ArrayList<Leaf>());
				// Entities loaded as PARSER are cast to Parser2. Example: a parser with two groups
				// and no variables adds one leaf to parsers and one category each to allGroups,
				// groupsParsed and groupValueChanged, but nothing to variablesChanged.
				for (final Entity item : callback.loadItems(EntityType.PARSER))
				{
					final Parser2 parser = (Parser2)item;
					category.items.add(new Leaf(EditorAction.ADD_PROFILE_EVENT_SMS_PARSED, parser.caption, parser.getUuid()));
					allGroups.add(new Category(parser.caption, new AllGroupsParsedItems(ProfileFragment2.this, parser)));
					if (parser.groups != null && parser.groups.size() > 0)
					{
						groupsParsed.add(new Category(parser.caption, new GroupParsedItems(ProfileFragment2.this, parser)));
						groupValueChanged.add(new Category(parser.caption, new GroupValueChangedItems(ProfileFragment2.this, parser)));
					}
					if (parser.variables != null && parser.variables.size() > 0)
					{
						variablesChanged.add(new Category(parser.caption, new VariableChangedItems(ProfileFragment2.this, parser)));
					}
				}
				// All parser-parsed leaves share this single uncaptioned category.
				parsers.add(category);
			}
			// The order of these adds is the order of the toolbar entries.
			parserMenuItems.add(new Menu2(R.string.menu_event_parser_parsed, parsers));
			parserMenuItems.add(new Menu2(R.string.menu_event_all_groups_parsed, allGroups));
			parserMenuItems.add(new Menu2(R.string.menu_event_group_parsed, groupsParsed));
			parserMenuItems.add(new Menu2(R.string.menu_event_group_changed, groupValueChanged));
			parserMenuItems.add(new Menu2(R.string.menu_event_variable_changed, variablesChanged));

			// TaskMenu loads tasks through the callback while it is being built.
			actionMenuItems = new ArrayList<>();
			actionMenuItems.add(new Menu2(R.string.menu_select_task, new TaskMenu(ProfileFragment2.this)));
			actionMenuItems.add(new Menu2(R.string.menu_conditions, new ConditionMenu(ProfileFragment2.this)));

			// The menus exist now, so the toolbar can be filled for the starting position.
			refreshMenu();

			final LayoutInflater inflater2 = LayoutInflater.from(getActivity());
			// Titles must stay in the same order as the views list: tab 0 is the schedule
			// expression, tab 1 the tasks.
			final ArrayList<String> titles = new ArrayList<>();
			titles.add(getResources().getString(R.string.title_profile_tab_profile));
			titles.add(getResources().getString(R.string.title_profile_tab_tasks));

			final ArrayList<View> views = new ArrayList<>();
			// Both tabs inflate the same layout and are told apart only by which ExpressionView
			// field holds each one.
			final View viewTab1 = inflater2.inflate(R.layout.tab_expression, pager, false);
			parserExpressionView = (ExpressionView) viewTab1.findViewById(R.id.viewExpression);
			views.add(viewTab1);

			final View viewTab2 = inflater2.inflate(R.layout.tab_expression, pager, false);
			actionExpressionView = (ExpressionView) viewTab2.findViewById(R.id.viewExpression);
			views.add(viewTab2);

			final ViewPagerAdapter adapter = new ViewPagerAdapter(views, titles);
			pager.setAdapter(adapter);
			// Opens the tab stored in the arguments; onAction and the callback rely on 0 and 1
			// meaning these two tabs.
			pager.setCurrentItem(position);
			pager.setOnPageChangeListener(new PageChangeListener(this));

			// Each view is bound to a new list rather than the profile's own operand list; a null
			// expression or null operand list gives an empty start.
			final ArrayList<ExpressionOperand> parserOperands = new ArrayList<>();
			if (entity.scheduleExpression != null && entity.scheduleExpression.operands != null)
			{
				parserOperands.addAll(entity.scheduleExpression.operands);
			}
			// Each panel routes its entity lookups and selections through expressionListener.
			parserPanel = new ScheduleAdapter(this);
			parserPanel.setSource(expressionListener);
			parserExpressionView.bindData(parserPanel, parserOperands);

			final ArrayList<ExpressionOperand> actionOperands = new ArrayList<>();
			if (entity.taskExpression != null && entity.taskExpression.operands != null)
			{
				actionOperands.addAll(entity.taskExpression.operands);
			}
			actionPanel = new TaskAdapter(this);
			actionPanel.setSource(expressionListener);
			actionExpressionView.bindData(actionPanel, actionOperands);
		});

		return view;
	}
	//endregion

	//region Event Handlers
	final void refreshMenu()
	{
		// An expanded toolbar is collapsed first, then given the menu for the current tab: parser
		// and schedule menus at 0, task and condition menus otherwise.
		if (contentToolbar.isExpanded())
		{
			contentToolbar.collapse();
		}
		contentToolbar.setItems(position == 0 ? parserMenuItems : actionMenuItems);
	}
	//endregion

	//region Interface Methods
	@Override
	public final void onAction(EditorAction action, String param)
	{
		// Schedule, IF and ELSE_IF picks go to the callback with the built profile and tab index 0
		// or 1; event, task, ELSE and IF_END picks append an operand directly, with param stored
		// in it.
		switch (action)
		{
			case ADD_PROFILE_SCHEDULE_ONCE:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.SCHEDULE_ONCE), 0);
				break;
			}
			case ADD_PROFILE_SCHEDULE_DAILY:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.SCHEDULE_DAILY), 0);
				break;
			}
			case ADD_PROFILE_SCHEDULE_WEEKLY:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.SCHEDULE_WEEKLY), 0);
				break;
			}
			case ADD_PROFILE_SCHEDULE_MONTHLY:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.SCHEDULE_MONTHLY), 0);
				break;
			}
			case ADD_PROFILE_SCHEDULE_YEARLY:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.SCHEDULE_YEARLY), 0);
				break;
			}
			case ADD_PROFILE_SCHEDULE_REPEATED:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.SCHEDULE_REPEATED), 0);
				break;
			}
			// Consumed without any change, so this action never reaches super.onAction.
			case ADD_PROFILE_EVENT_SMS_INCOMING:
			{
				break;
			}
			case ADD_PROFILE_EVENT_SMS_PARSED:
			{
				parserExpressionView.appendEntry(new ExpressionOperand(ScriptToken.PARSER_PARSED, param));
				break;
			}
			case ADD_PROFILE_EVENT_ALL_GROUPS_PARSED:
			{
				parserExpressionView.appendEntry(new ExpressionOperand(ScriptToken.ALL_GROUPS_PARSED, param));
				break;
			}
			case ADD_PROFILE_EVENT_GROUP_PARSED:
			{
				parserExpressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP_PARSED, param));
				break;
			}
			case ADD_PROFILE_EVENT_GROUP_VALUE_CHANGED:
			{
				parserExpressionView.appendEntry(new ExpressionOperand(ScriptToken.GROUP_VALUE_CHANGED, param));
				break;
			}
			case ADD_PROFILE_EVENT_VARIABLE_VALUE_CHANGED:
			{
				parserExpressionView.appendEntry(new ExpressionOperand(ScriptToken.VARIABLE_VALUE_CHANGED, param));
				break;
			}
			case ADD_TASK:
			{
				// The task operand is appended first and then passed to the task panel's
				// onEntityClicked.
				final ExpressionOperand operand = new ExpressionOperand(ScriptToken.TASK, param);
				actionExpressionView.appendEntry(operand);
				actionPanel.onEntityClicked(operand);
				break;
			}
			case IF:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.IF), 1);
				break;
			}
			case IF_ELSE_IF:
			{
				if (callback != null)
					callback.onItemSelected(buildProfile(), new ExpressionOperand(ScriptToken.ELSE_IF), 1);
				break;
			}
			case ELSE:
			{
				actionExpressionView.appendEntry(new ExpressionOperand(ScriptToken.ELSE));
				break;
			}
			case IF_END:
			{
				actionExpressionView.appendEntry(new ExpressionOperand(ScriptToken.IF_END));
				break;
			}

			default:
				// Any action not listed above is handled by ProfileFragment.
				super.onAction(action, param);
		}
	}

	@Override
	public final boolean validateRequiredFields()
	{
		// Checks run in order and stop at the first failure, each switching to the tab with the
		// problem: base-class fields on tab 0, an empty schedule expression on tab 0, then an
		// empty task expression on tab 1.
		boolean valid = super.validateRequiredFields();
		if (!valid)
		{
			pager.setCurrentItem(0);
		}

		if (valid && parserExpressionView.getExpressionOperands().size() == 0)
		{
			// Both expression checks show the same error text; at most one of them fires per call
			// because each later check requires valid.
			ToastNotifier.getInstance().showResourceError(R.string.error_expression_formula);
			pager.setCurrentItem(0);
			valid = false;
		}

		if (valid && actionExpressionView.getExpressionOperands().size() == 0)
		{
			ToastNotifier.getInstance().showResourceError(R.string.error_expression_formula);
			pager.setCurrentItem(1);
			valid = false;
		}
		return valid;
	}

	@Override
	public final String getScreenTitle()
	{
		// The new-profile title is returned for every profile this fragment shows.
		return getActivity().getResources().getString(R.string.title_new_profile);
	}

	@Override
	protected final Profile buildProfile()
	{
		// Writes the view state into the same entity instance on each call, so repeated calls
		// return one shared, updated object.
		entity.caption = captionField.getText().toString();
		entity.isExact = exactCheckBox.isChecked();

		// Expressions are created on first need and then filled from the views by
		// populateExpression.
		if (entity.scheduleExpression == null)
			entity.scheduleExpression = new Expression();
		parserExpressionView.populateExpression(entity.scheduleExpression);

		if (entity.taskExpression == null)
			entity.taskExpression = new Expression();
		actionExpressionView.populateExpression(entity.taskExpression);
		return entity;
	}

	/**
	 * Host hook: loadItems supplies entities by type for the menus and panels; onItemSelected
	 * receives the built profile, an operand and a tab index, which is 0 for schedule picks, 1 for
	 * IF and ELSE_IF, and the current page for panel selections.
	 */
	public interface ExpressionCallback
	{
		ArrayList<Entity> loadItems(EntityType entityType);

		void onItemSelected(final Profile profile, final ExpressionOperand operand, int position);
	}
	//endregion
}
