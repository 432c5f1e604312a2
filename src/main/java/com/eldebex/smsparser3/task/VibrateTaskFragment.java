/*
 * Edits a task whose content is an expression made of vibrate and pause tokens. The bottom toolbar
 * offers two menu leaves whose actions arrive in onAction, which appends the matching operand to
 * the ExpressionView; other actions go to the base class. onCreateView seeds the view with a new
 * list holding the stored operands. validateRequiredFields rejects an empty pattern or one with a
 * pause at either end, and buildTask writes the view's operands into the task's expression,
 * creating the extension and expression on first save.
 */
package com.eldebex.smsparser3.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.expression.ValueAdapter;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.tree2.Category;
import com.eldebex.smsparser3.tree2.Leaf;
import com.eldebex.smsparser3.tree2.Menu2;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.views.BottomToolbar;
import com.eldebex.smsparser3.views.ExpressionView;

import java.util.ArrayList;

public final class VibrateTaskFragment extends BaseTaskFragment
{
    private Task2 entity;
    private EditText captionInput;
    private ExpressionView expressionView;

    public static VibrateTaskFragment newInstance(final Task2 entity)
    {
        VibrateTaskFragment fragment = new VibrateTaskFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.eldebex.smsparser3.extra.ENTITY", entity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onAction(final EditorAction action, final String data)
    {
        // SET_VIBRATE and SET_PAUSE come from the toolbar leaves built in onCreateView; each adds
        // one token at the end of the pattern.
        switch(action)
        {
            case SET_VIBRATE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.VIBRATE));
                break;
            case SET_PAUSE:
                expressionView.appendEntry(new ExpressionOperand(ScriptToken.PAUSE));
                break;
            default:
                super.onAction(action, data);
                break;
        }
    }

    @Override
    public final boolean validateRequiredFields()
    {
        boolean valid = super.validateRequiredFields();
        if(valid)
        {
            ArrayList<ExpressionOperand> operands = expressionView.getExpressionOperands();
            // Emptiness is checked first so get(0) below is never called on an empty list.
            // Example: [VIBRATE, PAUSE, VIBRATE] passes, [PAUSE, VIBRATE] and [VIBRATE, PAUSE]
            // fail, and a lone PAUSE fails on both ends.
            if(operands.size() == 0)
            {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_empty);
                valid = false;
            }
            // The pattern must neither start nor end with a pause
            else if(operands.get(0).getType() == ScriptToken.PAUSE ||
                    operands.get(operands.size() - 1).getType() == ScriptToken.PAUSE)
            {
                ToastNotifier.getInstance().showResourceError(R.string.error_expression_vibrate);
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public final String getScreenTitle()
    {
        return getActivity().getResources().getString(R.string.title_task_vibrate);
    }

    @Override
    protected final Task2 buildTask()
    {
        entity.caption = captionInput.getText().toString();
        // The extension and the expression are created on first save; populateExpression is then
        // handed the task's own Expression object to fill, and the same task instance from the
        // arguments is returned.
        if(entity.extension == null)
        {
            entity.extension = new Extension();
        }
        if(entity.extension.expression == null)
        {
            entity.extension.expression = new Expression();
        }
        expressionView.populateExpression(entity.extension.expression);
        return entity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        entity = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // The preview menu is inflated before the base class adds its items.
        inflater.inflate(R.menu.menu_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState)
    {
        // Builds one toolbar menu holding a single category with the vibrate and pause leaves,
        // using anonymous ArrayList subclasses (double-brace initialization) to fill the lists
        // inline.
        ArrayList<Menu2> toolbarMenu = new ArrayList<>();
        toolbarMenu.add(new Menu2(R.string.menu_other, new ArrayList<Category>()
        {
            {
                add(new Category(new ArrayList<Leaf>()
                {
                    {
                        add(new Leaf(EditorAction.SET_VIBRATE, R.string.menu_vibr));
                        add(new Leaf(EditorAction.SET_PAUSE, R.string.menu_pause));
                    }
                }));
            }
        }));

        View layout = createContentView(inflater,
                                        container,
                                        R.layout.fragment_task_vibrate,
                                        new BottomToolbar.State(false, false, true, toolbarMenu),
                                        0,
                                        0);

        captionInput = layout.findViewById(R.id.editTextCaption);
        expressionView = layout.findViewById(R.id.viewExpression);

        captionInput.setText(entity.caption);

        // A new list is always passed, so the view is bound even when the task has no extension,
        // expression or operand list yet; only the list is new, and the operand objects are the
        // task's own.
        ArrayList<ExpressionOperand> operands = new ArrayList<>();
        if(entity.extension != null && entity.extension.expression != null && entity.extension.expression.operands != null)
        {
            operands.addAll(entity.extension.expression.operands);
        }
        // The adapter is built with this fragment and handed to the view together with the
        // operands.
        ValueAdapter adapter = new ValueAdapter(this);
        expressionView.bindData(adapter, operands);

        return layout;
    }
}
