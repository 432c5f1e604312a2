/*
 * Edits a send-SMS task. The task arrives as a parcelable argument. Edit fields hold the caption,
 * the splitter and, on multi-SIM devices, the SIM choice. A two-page pager holds the phone
 * expression on page 0 and the message expression on page 1. Editor actions from the content
 * toolbar menus either append operands to the page being shown or go to the Listener together with
 * a freshly built task and the current page index. buildTask writes all widget state back into the
 * same task object. The pager pages, expression views, adapters and menus are set up in the
 * runWhenReady callback of onCreateView, so the methods that use them must not run before it.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.adapters.ViewPagerAdapter;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.expression.ExpressionViewBuilder;
import com.eldebex.smsparser3.expression.ValueAdapter;
import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public class SendSmsFragment extends BaseTaskFragment
{
    /**
     * The instance read from the arguments in onCreate; buildTask mutates it in place and returns
     * this same object rather than a new task.
     */
    private Task2 task;
    private EditText captionEdit;
    private EditText splitterEdit;
    private RadioButton sim1Button;
    private RadioButton sim2Button;

    /**
     * First taken from the fragment layout in onCreateView, then replaced inside runWhenReady by
     * the view on the message page, which is the one bound to data and used afterwards.
     */
    private ExpressionView messageExpression;

    /**
     * Assigned only inside runWhenReady and stays null until that callback runs.
     */
    private ExpressionView phoneExpression;

    /**
     * Message and phone adapters are both created in runWhenReady and both use expressionCallback
     * as their entity source.
     */
    private ExpressionViewBuilder messageAdapter;

    private ExpressionViewBuilder phoneAdapter;

    /**
     * Page 0 is the phone expression and page 1 the message expression; currentExpression and
     * currentAdapter both rely on this order.
     */
    private ViewPager pager;

    /**
     * Callbacks to the host. The int argument is always the pager's current page index at the
     * moment of the call.
     */
    public interface Listener
    {
        ArrayList<Entity> getItems(EntityType type);
        void onPhoneSourceSelected(Task2 task, ContactSource source, int position);
        void onItemAdded(Task2 task, ExpressionOperand item, int position);
    }

    /**
     * Set from outside, cleared in onDetach; every use in this class checks it for null first.
     */
    public Listener listener;
    /**
     * Bridges both value adapters to the listener, giving them an empty list of entities when no
     * listener is attached.
     */
    ExpressionViewBuilder.EntitySource expressionCallback = new ExpressionViewBuilder.EntitySource()
    {
        @Override
        public final ArrayList<Entity> getEntities(EntityType type)
        {
            if (listener!=null)
            {
                return listener.getItems(type);
            }else
            {
                return new ArrayList<>();
            }
        }

        @Override
        public final void onEntitySelected(ExpressionOperand entity)
        {
            if (listener!=null)
            {
                // The task is rebuilt first so the listener receives the current unsaved edits
                // along with the chosen operand.
                listener.onItemAdded(buildTask(),entity,pager.getCurrentItem());
            }
        }
    };

    /**
     * The two argument keys are read back in onCreate; position selects the pager page shown
     * first, e.g. 1 opens on the message page.
     */
    public static SendSmsFragment newInstance(Task2 task, int position)
    {
        SendSmsFragment instance = new SendSmsFragment();
        Bundle args = new Bundle();
        args.putParcelable("com.eldebex.smsparser3.extra.ENTITY", task);
        args.putInt("com.eldebex.smsparser3.extra.POSITION", position);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Any page index other than 0 maps to the message expression.
     */
    private ExpressionView currentExpression()
    {
        if (pager.getCurrentItem() == 0)
        {
            return phoneExpression;
        }else
        {
            return messageExpression;
        }
    }

    /**
     * Swaps the toolbar items by page: page 0 gets menuSections, and any other page gets
     * menuSectionsWithNewLine, so a new-line item is offered only while the message page is shown.
     * An expanded toolbar is collapsed first, before its items are replaced.
     */
    final void refreshMenu()
    {
        if (contentToolbar.isExpanded())
        {
            contentToolbar.collapse();
        }

        contentToolbar.setItems(position==0
                ?menuSections
                :menuSectionsWithNewLine);
    }

    /**
     * Initial page from the arguments, then kept in step by onPageSelected; only refreshMenu reads
     * it, while the action handlers ask the pager directly.
     */
    int position;

    /**
     * Routes toolbar actions. ADD_TEXT goes through the current page's adapter. Selection actions
     * append an operand carrying data, which is the uuid stored in the menu leaf. Phone-source and
     * formula actions are handed to the listener with a built task. Anything else falls through to
     * the base class.
     */
    @Override
    public void onAction(EditorAction action, String data)
    {
        switch (action)
        {
            case ADD_TEXT:
            {
                currentAdapter().applyEntity(new ExpressionOperand(ScriptToken.TEXT),false);
            }break;

            case SELECT_GROUP:
            {
                currentExpression().appendEntry(new ExpressionOperand(ScriptToken.GROUP, data));
            }break;

            case SELECT_VARIABLE:
            {
                currentExpression().appendEntry(new ExpressionOperand(ScriptToken.VARIABLE, data));
            }break;

            case SELECT_ROW:
            {
                currentExpression().appendEntry(new ExpressionOperand(ScriptToken.ROW, data));
            }break;

            case SELECT_STATISTIC:
            {
                currentExpression().appendEntry(new ExpressionOperand(ScriptToken.STATISTIC, data));
            }break;

            case GROUP_PHONE_NUMBER:
            {
                // Reuses the group uuid from the group-phone menu but tags it PHONE_FROM_GROUP, so
                // the operand means the group's phone number rather than its value.
                currentExpression().appendEntry(new ExpressionOperand(ScriptToken.PHONE_FROM_GROUP, data));
            }break;

            case PHONE_FROM_SMS:
            {
                // Without a listener this action, like the other phone sources and ADD_FORMULA,
                // does nothing.
                if (listener!=null)
                {
                    listener.onPhoneSourceSelected(buildTask(),ContactSource.SMS_LOG, pager.getCurrentItem());
                }
            }break;

            case PHONE_FROM_CALLS_LOG:
            {
                if (listener!=null)
                {
                    listener.onPhoneSourceSelected(buildTask(),ContactSource.CALLS_LOG, pager.getCurrentItem());
                }
            }break;

            case PHONE_FROM_CONTACTS:
            {
                if (listener!=null)
                {
                    listener.onPhoneSourceSelected(buildTask(),ContactSource.CONTACTS_LIST, pager.getCurrentItem());
                }
            }break;

            case ADD_FORMULA:
            {
                if (listener!=null)
                {
                    listener.onItemAdded(buildTask(),new ExpressionOperand(ScriptToken.FORMULA), pager.getCurrentItem());
                }
            }break;

            case NEW_LINE:
            {
                currentExpression().appendEntry(new ExpressionOperand(ScriptToken.NEW_LINE));
            }break;

            default:
            {
                super.onAction(action, data);
            }
        }
    }

    @Override
    public final boolean validateRequiredFields()
    {
        // Base checks run first; the expression checks run only if those pass.
        boolean result = super.validateRequiredFields();
        if (result)
        {
            // The phone expression is checked before the message expression, and the second check
            // is skipped once one fails. So with both empty the pager moves to page 0, one toast
            // is shown and false is returned.
            if (phoneExpression.getExpressionOperands().size()==0)
            {
                // Switching to the empty page shows the user which expression the error refers to.
                pager.setCurrentItem(0);
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                result = false;
            }

            if (result && messageExpression.getExpressionOperands().size()==0)
            {
                pager.setCurrentItem(1);
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                result = false;
            }
        }
        return result;
    }

    @Override
    public String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_send_sms);
    }

    @Override
    protected final Task2 buildTask()
    {
        // Caption and splitter are overwritten on every build. The SIM id is written only on
        // multi-SIM devices, because the radio buttons are looked up only there.
        task.caption = captionEdit.getText().toString();

        if (task.extension==null)
        {
            task.extension = new Extension();
        }

        task.extension.addParameter(ParameterKey.SPLITTER, splitterEdit.getText().toString(), true);

        if (Settings2.getInstance().isMultiSim())
        {
            // The id is 0 when SIM 1 is checked and 1 otherwise, so with neither button checked
            // the value written is 1.
            task.extension.addIntParameter(ParameterKey.SIM_ID,sim1Button.isChecked()?0:1);
        }

        if (task.extension.expression==null)
        {
            task.extension.expression = new Expression();
        }
        // The message goes into the extension's own expression, while the phone number lives in a
        // separate PHONE parameter below. Missing containers are created so populateExpression
        // always has a target.
        messageExpression.populateExpression(task.extension.expression);

        Parameter phoneParam = task.extension.getParameter(ParameterKey.PHONE);
        if (phoneParam==null)
        {
            phoneParam = new Parameter();
            phoneParam.setType(ParameterKey.PHONE);
            task.extension.attachParameter(phoneParam);
        }
        if (phoneParam.expression==null)
        {
            phoneParam.expression = new Expression();
        }
        phoneExpression.populateExpression(phoneParam.expression);
        return task;
    }

    /**
     * Both menu lists hold seven sections in the same order: group, variable, row, statistic,
     * phone source, group phone number, other. Only the last section differs.
     */
    protected ArrayList<Menu2> menuSections;

    protected ArrayList<Menu2> menuSectionsWithNewLine;

    /**
     * Builds the two menu lists independently, querying the listener for parsers and for
     * statistics once per list, so no Menu2, Category or Leaf object is shared between them.
     * Without a listener the parser-based sections and the statistic category are empty. A parser
     * contributes a category to a section only if it has at least one group, variable or row of
     * that kind.
     */
    protected void buildMenus()
    {
        menuSections = new ArrayList<Menu2>();
        ArrayList<Category> groupCategories = new ArrayList<>();
        ArrayList<Category> groupPhoneCategories = new ArrayList<>();
        ArrayList<Category> variableCategories = new ArrayList<>();
        ArrayList<Category> rowCategories = new ArrayList<>();

        if (listener!=null)
        {
            ArrayList<Entity> parsers = listener.getItems(EntityType.PARSER);
            for(Entity entity:parsers)
            {
                // The cast assumes every entity returned for PARSER is a Parser2; any other type
                // throws ClassCastException.
                final Parser2 parser = (Parser2)entity;

                if (parser.groups!=null&&parser.groups.size()>0)
                {
                    // Each category is an anonymous ArrayList subclass filled by an instance
                    // initializer, which is why parser is declared final.
                    groupCategories.add(new Category(parser.caption, new ArrayList<Leaf>(){{
                        for(Group2 group:parser.groups)
                        {
                            add(new Leaf(EditorAction.SELECT_GROUP, group.caption, group.getUuid()));
                        }
                    }}));

                    // The same groups are listed a second time with GROUP_PHONE_NUMBER leaves for
                    // the group-phone-number section.
                    groupPhoneCategories.add(new Category(parser.caption, new ArrayList<Leaf>(){{
                        for(Group2 group:parser.groups)
                        {
                            add(new Leaf(EditorAction.GROUP_PHONE_NUMBER, group.caption, group.getUuid()));
                        }
                    }}));
                }

                if (parser.variables!=null&&parser.variables.size()>0)
                {
                    variableCategories.add(new Category(parser.caption,new ArrayList<Leaf>(){{
                        for(Variable2 variable:parser.variables)
                        {
                            add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
                        }
                    }}));
                }

                if (parser.rows!=null&&parser.rows.size()>0)
                {
                    rowCategories.add(new Category(parser.caption,new ArrayList<Leaf>(){{
                        for(Row2 row:parser.rows)
                        {
                            add(new Leaf(EditorAction.SELECT_ROW, row.caption, row.getUuid()));
                        }
                    }}));
                }
            }
        }

        menuSections.add(new Menu2(R.string.menu_select_group, groupCategories));
        menuSections.add(new Menu2(R.string.menu_select_variable, variableCategories));
        menuSections.add(new Menu2(R.string.menu_select_row, rowCategories));
        // Statistics form a single uncaptioned category, filled when the menus are built.
        menuSections.add(new Menu2(R.string.menu_select_statistic, new ArrayList<Category>(){{
            add(new Category(new ArrayList<Leaf>(){{
                if (listener!=null)
                {
                    ArrayList<Entity> items = listener.getItems(EntityType.STATISTIC);
                    for(Entity entity:items)
                    {
                        Statistic2 statistic = (Statistic2)entity;
                        add(new Leaf(EditorAction.SELECT_STATISTIC,statistic.caption,statistic.getUuid()));
                    }
                }
            }}));
        }}));
        // These leaves carry no data; onAction turns them into listener calls with the matching
        // ContactSource.
        menuSections.add(new Menu2(R.string.menu_select_phone, new ArrayList<Category>(){{
            add(new Category(new ArrayList<Leaf>(){{
                add(new Leaf(EditorAction.PHONE_FROM_SMS, R.string.menu_select_phone_sms));
                add(new Leaf(EditorAction.PHONE_FROM_CALLS_LOG, R.string.menu_select_phone_recent));
                add(new Leaf(EditorAction.PHONE_FROM_CONTACTS, R.string.menu_select_phone_contacts));
            }}));
        }}));
        menuSections.add(new Menu2(R.string.menu_select_group_phone_number, groupPhoneCategories));
        menuSections.add(new Menu2(R.string.menu_other, new ArrayList<Category>(){{
            add(new Category(new ArrayList<Leaf>(){{
                add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
                add(new Leaf(EditorAction.ADD_FORMULA, R.string.menu_formula));
            }}));
        }}));

        // A second full pass rather than a copy, so later additions to this list, such as the
        // subclass adding to its last section, leave menuSections untouched.
        menuSectionsWithNewLine = new ArrayList<Menu2>();
        ArrayList<Category> groupCategoriesEx = new ArrayList<>();
        ArrayList<Category> groupPhoneCategoriesEx = new ArrayList<>();
        ArrayList<Category> variableCategoriesEx = new ArrayList<>();
        ArrayList<Category> rowCategoriesEx = new ArrayList<>();

        if (listener!=null)
        {
            ArrayList<Entity> parsers = listener.getItems(EntityType.PARSER);
            for(Entity entity:parsers)
            {
                final Parser2 parser = (Parser2)entity;

                if (parser.groups!=null&&parser.groups.size()>0)
                {
                    groupCategoriesEx.add(new Category(parser.caption, new ArrayList<Leaf>(){{
                        for(Group2 group:parser.groups)
                        {
                            add(new Leaf(EditorAction.SELECT_GROUP, group.caption, group.getUuid()));
                        }
                    }}));

                    groupPhoneCategoriesEx.add(new Category(parser.caption, new ArrayList<Leaf>(){{
                        for(Group2 group:parser.groups)
                        {
                            add(new Leaf(EditorAction.GROUP_PHONE_NUMBER, group.caption, group.getUuid()));
                        }
                    }}));
                }

                if (parser.variables!=null&&parser.variables.size()>0)
                {
                    variableCategoriesEx.add(new Category(parser.caption,new ArrayList<Leaf>(){{
                        for(Variable2 variable:parser.variables)
                        {
                            add(new Leaf(EditorAction.SELECT_VARIABLE, variable.caption, variable.getUuid()));
                        }
                    }}));
                }

                if (parser.rows!=null&&parser.rows.size()>0)
                {
                    rowCategoriesEx.add(new Category(parser.caption,new ArrayList<Leaf>(){{
                        for(Row2 row:parser.rows)
                        {
                            add(new Leaf(EditorAction.SELECT_ROW, row.caption, row.getUuid()));
                        }
                    }}));
                }
            }
        }

        menuSectionsWithNewLine.add(new Menu2(R.string.menu_select_group, groupCategoriesEx));
        menuSectionsWithNewLine.add(new Menu2(R.string.menu_select_variable, variableCategoriesEx));
        menuSectionsWithNewLine.add(new Menu2(R.string.menu_select_row, rowCategoriesEx));
        menuSectionsWithNewLine.add(new Menu2(R.string.menu_select_statistic, new ArrayList<Category>(){{
            add(new Category(new ArrayList<Leaf>(){{
                if (listener!=null)
                {
                    ArrayList<Entity> items = listener.getItems(EntityType.STATISTIC);
                    for(Entity entity:items)
                    {
                        Statistic2 statistic = (Statistic2)entity;
                        add(new Leaf(EditorAction.SELECT_STATISTIC,statistic.caption,statistic.getUuid()));
                    }
                }
            }}));
        }}));
        menuSectionsWithNewLine.add(new Menu2(R.string.menu_select_phone, new ArrayList<Category>(){{
            add(new Category(new ArrayList<Leaf>(){{
                add(new Leaf(EditorAction.PHONE_FROM_SMS, R.string.menu_select_phone_sms));
                add(new Leaf(EditorAction.PHONE_FROM_CALLS_LOG, R.string.menu_select_phone_recent));
                add(new Leaf(EditorAction.PHONE_FROM_CONTACTS, R.string.menu_select_phone_contacts));
            }}));
        }}));
        menuSectionsWithNewLine.add(new Menu2(R.string.menu_select_group_phone_number, groupPhoneCategoriesEx));
        // The seventh section, at index 6; it differs from its counterpart in menuSections only by
        // the NEW_LINE leaf between text and formula.
        menuSectionsWithNewLine.add(new Menu2(R.string.menu_other, new ArrayList<Category>(){{
            add(new Category(new ArrayList<Leaf>(){{
                add(new Leaf(EditorAction.ADD_TEXT, R.string.menu_add_text));
                add(new Leaf(EditorAction.NEW_LINE, R.string.menu_new_line));
                add(new Leaf(EditorAction.ADD_FORMULA, R.string.menu_formula));
            }}));
        }}));
    }

    /**
     * Same page rule as currentExpression: page 0 uses the phone adapter and every other page the
     * message adapter.
     */
    protected final ExpressionViewBuilder currentAdapter()
    {
        return (pager.getCurrentItem()==0
                ?phoneAdapter
                :messageAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The task comes from the arguments on every creation. Edits reach it only through
        // buildTask.
        task = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        position = getArguments().getInt("com.eldebex.smsparser3.extra.POSITION");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The preview menu is inflated before the base class adds its own items.
        inflater.inflate(R.menu.menu_preview,menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = createContentView(inflater,container, R.layout.fragment_task_sms, new BottomToolbar.State(false, false, true, null), 0, 0);

        captionEdit = (EditText)rootView.findViewById(R.id.editTextCaption);
        splitterEdit = (EditText) rootView.findViewById(R.id.editTextSplitter);
        pager = (ViewPager) rootView.findViewById(R.id.viewPager);
        messageExpression = (ExpressionView) rootView.findViewById(R.id.viewExpression);

        // On single-SIM devices the SIM group is hidden and both radio fields stay null.
        if (Settings2.getInstance().isMultiSim())
        {
            rootView.findViewById(R.id.groupSim).setVisibility(View.VISIBLE);
            sim1Button = (RadioButton) rootView.findViewById(R.id.radioSim1);
            sim2Button = (RadioButton) rootView.findViewById(R.id.radioSim2);
        }else
        {
            rootView.findViewById(R.id.groupSim).setVisibility(View.GONE);
        }

        captionEdit.setText(task.caption);

        if (task.extension!=null)
        {
            Parameter simParam = task.extension.getParameter(ParameterKey.SIM_ID);
            // The SIM buttons exist only on multi-SIM devices.
            if (simParam!=null && Settings2.getInstance().isMultiSim())
            {
                // Integer.valueOf throws NumberFormatException if the stored value is not an
                // integer; any value other than 0 or 1 leaves both buttons unchecked.
                int simId = Integer.valueOf(simParam.value);
                sim1Button.setChecked(simId==0);
                sim2Button.setChecked(simId==1);
            }

            Parameter splitterParam = task.extension.getParameter(ParameterKey.SPLITTER);
            if (splitterParam!=null)
            {
                splitterEdit.setText(splitterParam.value);
            }
        }

        // The menus, pages, expression views and adapters are assigned only when this callback
        // runs. currentExpression, currentAdapter, validate and buildTask rely on it having run.
        runWhenReady(()->{

            buildMenus();
            refreshMenu();

            // Pages are added phone first, then message, matching the labels and the index rule
            // used by currentExpression and currentAdapter.
            final LayoutInflater childInflater = LayoutInflater.from(getActivity());
            final ArrayList<String> labels = new ArrayList<>();
            labels.add(getResources().getString(R.string.title_phone));
            labels.add(getResources().getString(R.string.title_message));

            final ArrayList<View> pages = new ArrayList<>();

            View phonePage = childInflater.inflate(R.layout.fragment_expression, pager, false);
            phoneExpression = (ExpressionView)phonePage.findViewById(R.id.viewExpression);
            pages.add(phonePage);

            View messagePage = childInflater.inflate(R.layout.fragment_expression, pager, false);
            messageExpression = (ExpressionView) messagePage.findViewById(R.id.viewExpression);
            pages.add(messagePage);

            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pages, labels);
            pager.setAdapter(viewPagerAdapter);
            // The stored page is restored before the change listener is attached, so this does not
            // call onPageSelected; position already holds the same value, so the menu built just
            // above matches the page.
            pager.setCurrentItem(position);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {

                }

                @Override
                public void onPageSelected(int position)
                {
                    // The listener's parameter shadows the field, hence the qualified name.
                    SendSmsFragment.this.position = position;
                    refreshMenu();
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {

                }
            });

            // A new list is filled from the stored operands, so the stored list itself is not
            // handed to the view; changes reach the task only through buildTask.
            ArrayList<ExpressionOperand> phoneList = new ArrayList<>();
            if (task.extension!=null)
            {
                Parameter phoneParam = task.extension.getParameter(ParameterKey.PHONE);
                if (phoneParam!=null&&phoneParam.expression!=null && phoneParam.expression.operands!=null)
                {
                    phoneList.addAll(phoneParam.expression.operands);
                }
            }
            // Each page gets its own ValueAdapter, which receives this fragment.
            phoneAdapter = new ValueAdapter(this);
            phoneAdapter.setSource(expressionCallback);
            phoneExpression.bindData(phoneAdapter, phoneList);

            ArrayList<ExpressionOperand> messageList = new ArrayList<>();
            if (task.extension != null && task.extension.expression != null && task.extension.expression.operands!=null)
            {
                messageList.addAll(task.extension.expression.operands);
            }
            messageAdapter = new ValueAdapter(this);
            messageAdapter.setSource(expressionCallback);
            messageExpression.bindData(messageAdapter,messageList);
        });
        return rootView;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();

        // After detach the callbacks no longer reach the host: entity lookups return an empty list
        // and listener actions are skipped.
        listener = null;
    }
}
