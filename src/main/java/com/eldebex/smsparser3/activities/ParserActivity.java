/*
 * Runs a multi-screen editor for one Parser2, swapping fragments as the user moves between its
 * settings, phones, groups, variables, rows and finish steps. Navigation state lives in
 * viewModel.filter, a chain of TreeNode objects linked through parent. pushHistory adds a node
 * holding what copy(false) returns, and each child screen returns by setting filter to
 * filter.parent and reading that node's item to rebuild the previous screen. Before opening a
 * child editor, a listener usually overwrites the top node's item with the entity as edited so
 * far, so the value read after popping carries unsaved edits. Parser changes go to
 * viewModel.enqueue, and the close paths clear the shared view-model state and call finish, some
 * of them only once viewModel.completeListener fires.
 */
package com.eldebex.smsparser3.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;

import com.eldebex.smsparser.api.types.QueryType;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.model.type.ContactSource;
import com.eldebex.smsparser3.model.type.EntityType;
import com.eldebex.smsparser3.model.type.PeriodFilter;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model.type.StatisticPeriod;
import com.eldebex.smsparser3.crop.CropFragment;
import com.eldebex.smsparser3.date.DateAddFragment;
import com.eldebex.smsparser3.date.DateDiffFragment;
import com.eldebex.smsparser3.date.DateGetNumberFragment;
import com.eldebex.smsparser3.editor.ConditionFragment;
import com.eldebex.smsparser3.editor.ExpressionFragment;
import com.eldebex.smsparser3.editor.FormulaFragment;
import com.eldebex.smsparser3.fragments.selection.PhoneSelectFragment;
import com.eldebex.smsparser3.fragments.variable.BaseEditorFragment;
import com.eldebex.smsparser3.fragments.variable.EntityListFragment;
import com.eldebex.smsparser3.fragments.variable.FinishFragment;
import com.eldebex.smsparser3.fragments.variable.GroupEditFragment;
import com.eldebex.smsparser3.fragments.variable.GroupsFragment;
import com.eldebex.smsparser3.fragments.variable.ParserFragment;
import com.eldebex.smsparser3.fragments.variable.RowEditorFragment;
import com.eldebex.smsparser3.fragments.variable.SmsSelectFragment;
import com.eldebex.smsparser3.fragments.variable.TemplateFragment;
import com.eldebex.smsparser3.fragments.variable.VariableEditorFragment;
import com.eldebex.smsparser3.fragments.variable.VariablesFragment;
import com.eldebex.smsparser3.loader.EntityListLoader;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.model.TreeNode;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Extension;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.services.BackgroundService;
import com.eldebex.smsparser3.util.FormulaEvaluator;
import com.eldebex.smsparser3.util.IdGenerator;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.ServiceConnector;
import com.eldebex.smsparser3.util.TextCache;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.viewModels.ParserNameUpdater;
import com.eldebex.smsparser3.viewModels.ParserViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each listener below is an anonymous instance kept in a field and handed to the fragment it
 * creates. Their methods read the other listener fields only when they run, so the fields can
 * refer to one another whatever their declaration order. They all share one convention: push
 * before showing a child screen, and pop before rebuilding a parent screen.
 */
public class ParserActivity extends BaseActivity {

    /*NON UI RELATED FIELDS*/
    ParserViewModel viewModel;

    /*LISTENERS*/
    private void pushHistory(Entity item) {
        // Pushes one level onto the navigation chain: the new node points at the old top through
        // parent and becomes viewModel.filter. A null item is allowed and marks screens such as
        // phone, SMS or crop selection that carry no entity of their own; popping past such a node
        // lands on the entity stored beneath it.
        TreeNode itemTreeNode = new TreeNode();
        if (item != null) {
            try {
                // If copy throws CloneNotSupportedException the exception is dropped and the node
                // is still pushed with a null item, so code that later pops back to this node
                // reads null as its container.
                itemTreeNode.item = item.copy(false);
            } catch (CloneNotSupportedException e) {
            }
        }
        // Order matters here: parent must capture the current top before filter is reassigned,
        // otherwise every earlier level of the chain would be lost.
        itemTreeNode.parent = viewModel.filter;
        viewModel.filter = itemTreeNode;
    }

    /**
     * Listens to the first screen. In this class ParserFragment is created only by openEntity,
     * which resets the chain first, so this screen's node is the only one in the chain when it
     * opens.
     */
    private ParserFragment.ParserListener queryListener = new ParserFragment.ParserListener() {
        @Override
        public final void onCancel() {
            // Cancelling drops the listeners, the navigation chain, the statistics list and the
            // pending queue, stops loading and finishes, without consulting isQueueEmpty as the
            // finish-screen and close-without-saving paths do.
            viewModel.completeListener = null;
            viewModel.loadListener = null;
            viewModel.filter = null;
            viewModel.statistics = null;
            viewModel.pending.clear();
            viewModel.stopLoading();
            ParserActivity.this.finish();
        }

        @Override
        public final void onNext(Parser2 parser2) {
            // The parser is enqueued before moving on and then pushed, so the groups screen sits
            // on a new node above the node openEntity created.
            viewModel.enqueue(parser2);
            pushHistory(parser2);
            GroupsFragment groupsFragment = GroupsFragment.newInstance(parser2);
            groupsFragment.editorListener = entityListener;
            groupsFragment.listener = elementListener;
            showFragment(groupsFragment);
        }

        @Override
        public final void onPhoneSourceSelected(Parser2 parser2, ContactSource source) {
            // Sources other than the three listed fall through the switch with proceed still true,
            // so they open the selector without any permission request.
            boolean proceed = true;
            switch (source) {
                case SMS_LOG:
                    // The selector opens only when requestPermission returns true; on false
                    // nothing is pushed and the current screen stays as it is.
                    proceed = PermissionHelper.getInstance().requestPermission("android.permission.READ_SMS", ParserActivity.this);
                    break;
                case CALLS_LOG:
                    proceed = PermissionHelper.getInstance().requestPermission("android.permission.READ_CALL_LOG", ParserActivity.this);
                    break;
                case CONTACTS_LIST:
                    proceed = PermissionHelper.getInstance().requestPermission("android.permission.READ_CONTACTS", ParserActivity.this);
                    break;
            }
            if (proceed) {
                // The top node is refreshed with the parser as edited so far, so the selection
                // callbacks get those edits back after they pop the item-less node pushed next.
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = parser2.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                // A node with a null item stands for the phone selector; PhoneSelectListener pops
                // it first and then reads the parser from the node beneath.
                pushHistory(null);
                PhoneSelectFragment phoneSelectFragment = PhoneSelectFragment.newInstance(source);
                phoneSelectFragment.listener = selectionListener;
                showFragment(phoneSelectFragment);
            }
        }

        @Override
        public final void onImageChangeRequested(Parser2 parser) {
            // Same pattern as phone selection: store the edited parser on the top node, push an
            // item-less node for the crop screen, and let CropFragment.Listener pop back to the
            // parser.
            if (PermissionHelper.getInstance().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", ParserActivity.this)) {
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = parser.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                pushHistory(null);
                // The crop screen receives 4, 1, the screen width and a quarter of that width; a
                // 1080-pixel-wide screen gives 1080 and 270, and integer division rounds down, so
                // 1083 pixels also gives 270.
                int side_length = getResources().getDisplayMetrics().widthPixels;
                CropFragment cropFragment = CropFragment.newInstance(4, 1, side_length, side_length / 4);
                cropFragment.listener = exportListener;
                showFragment(cropFragment);
            }
        }
    };

    /**
     * Both crop callbacks pop the crop node, cast the item below to Parser2 and reopen it through
     * openEntity, which rebuilds the chain from that parser alone.
     */
    private CropFragment.Listener exportListener = new CropFragment.Listener() {
        @Override
        public final void onDone() {
            // Popping the crop node moves filter to its parent; that parent's item is the parser
            // stored by onImageChangeRequested, unless the chain was already empty.
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // The cast relies on the node under the crop node holding a Parser2, which is what
            // onImageChangeRequested wrote there before pushing.
            Parser2 imageOwner = (Parser2) container;
            openEntity(imageOwner);
        }

        @Override
        public final void onImageSelected(String path) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Parser2 imageOwner = (Parser2) container;
            // Only the image path is written; the parser is not enqueued here, just reopened on a
            // fresh one-node chain carrying the new path.
            imageOwner.image = path;
            openEntity(imageOwner);
        }
    };

    /**
     * Returns from the phone selector; both callbacks pop the null-item node pushed by
     * onPhoneSourceSelected and work with the parser stored under it.
     */
    private PhoneSelectFragment.PhoneSelectListener selectionListener = new PhoneSelectFragment.PhoneSelectListener() {
        @Override
        public final void onCancel() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Parser2 parser2 = (Parser2) container;
            // Cancelling reopens the parser as it was stored just before the selector opened, with
            // no phones added.
            openEntity(parser2);
        }

        @Override
        public final void onSelected(ArrayList<Phone2> phones) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Parser2 parser2 = (Parser2) container;
            // Each selected phone is added in list order through addPhone; an empty list reopens
            // the parser unchanged. The result is not enqueued here, only reopened through
            // openEntity.
            for (Phone2 phone : phones) {
                parser2.addPhone(phone);
            }
            openEntity(parser2);
        }
    };

    /**
     * Drives the groups screen, which sits on a parser node. Editing or adding a group pushes the
     * Group2, so GroupEditListener can pop it and find the parser on the node below.
     */
    private GroupsFragment.GroupsListener elementListener = new GroupsFragment.GroupsListener() {
        @Override
        public final void onEditEntry(Group2 group) {
            // The group itself is pushed, not its parser; the group editor's listener later pops
            // this node and reads the parser from the node below, which holds whatever the groups
            // screen last stored there.
            pushHistory(group);
            GroupEditFragment groupEditFragment = GroupEditFragment.newInstance(group);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = conditionListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onBack(Parser2 parser2) {
            // Going back restarts the chain through openEntity rather than popping, so every node
            // stacked by earlier page changes is discarded.
            openEntity(parser2);
        }

        @Override
        public final void onNext(Parser2 parser2) {
            // Moving forward pushes another parser node instead of replacing the top, so the chain
            // grows by one node per page change; getCurrentEntity still finds the nearest Parser2.
            pushHistory(parser2);
            VariablesFragment variablesFragment = VariablesFragment.newInstance(parser2);
            variablesFragment.editorListener = entityListener;
            variablesFragment.listener = groupListener;
            showFragment(variablesFragment);
        }

        @Override
        public final void onAddEntry(Parser2 parser2) {
            // A new group gets its parser link before being pushed, so the editor sees its owner;
            // it is attached to the parser only if GroupEditListener.onSave later calls addGroup.
            Group2 group = new Group2();
            group.parser = parser2;
            pushHistory(group);
            GroupEditFragment groupEditFragment = GroupEditFragment.newInstance(group);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = conditionListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onChanged(Parser2 parser2) {
            // Live edits from the groups screen overwrite the top node and are enqueued, so a
            // later pop to this node returns the edited parser.
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = parser2.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            viewModel.enqueue(parser2);
        }
    };

    /**
     * Handles the group editor, whose node holds the Group2 and sits directly above a parser node;
     * template editors it opens stack one more node on top.
     */
    private GroupEditFragment.GroupEditListener conditionListener = new GroupEditFragment.GroupEditListener() {
        @Override
        public final void onDiscard() {
            // Discard pops the group node and reopens the groups screen with the parser from the
            // node below, without calling addGroup, so the edited group never reaches the parser.
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Parser2 parser2 = (Parser2) container;
            GroupsFragment groupsFragment = GroupsFragment.newInstance(parser2);
            groupsFragment.editorListener = entityListener;
            groupsFragment.listener = elementListener;
            showFragment(groupsFragment);
        }

        @Override
        public final void onSave(Group2 group) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // The parser comes from the node below the popped group node; addGroup attaches the
            // edited group before the parser node is refreshed and the parser enqueued.
            Parser2 parser2 = (Parser2) container;
            parser2.addGroup(group);
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = parser2.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            // Refresh happens before enqueueing and before building the list, so a later pop to
            // this node and the new GroupsFragment both see the added group.
            viewModel.enqueue(parser2);
            GroupsFragment groupsFragment = GroupsFragment.newInstance(parser2);
            groupsFragment.editorListener = entityListener;
            groupsFragment.listener = elementListener;
            showFragment(groupsFragment);
        }

        @Override
        public final void onAddOperand(Group2 group, ExpressionOperand operand) {
            // Before opening a template editor, the group node is refreshed with the group as
            // currently edited, so TemplateListener can pop back to it with those edits intact.
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = group.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            // The operand passed in is pushed as the template screen's node; onAddTemplate does
            // the same with a freshly made TEMPLATE operand.
            pushHistory(operand);
            // null goes in the second argument here; formulaListener.onSmsSelected passes the
            // selected message's address in that position instead.
            TemplateFragment templateFragment = TemplateFragment.newInstance(operand, null);
            templateFragment.editorListener = entityListener;
            templateFragment.listener = operandListener;
            showFragment(templateFragment);
        }

        @Override
        public final void onAddTemplate(Group2 group) {
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = group.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            // A new operand with the TEMPLATE token is created on each call, so adding a template
            // never reuses an operand already in the group's expression.
            ExpressionOperand template = new ExpressionOperand(ScriptToken.TEMPLATE);
            pushHistory(template);
            TemplateFragment templateFragment = TemplateFragment.newInstance(template, null);
            templateFragment.editorListener = entityListener;
            templateFragment.listener = operandListener;
            showFragment(templateFragment);
        }
    };

    /**
     * Listens to the template editor, whose node holds the ExpressionOperand and sits above the
     * group's node, which in turn sits above a parser node.
     */
    private TemplateFragment.TemplateListener operandListener = new TemplateFragment.TemplateListener() {
        @Override
        public final void onCancel() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // Cancel pops the operand node and reopens the group editor with the group from the
            // node below, leaving its expression as it was.
            Group2 group = (Group2) container;
            GroupEditFragment groupEditFragment = GroupEditFragment.newInstance(group);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = conditionListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onSave(ExpressionOperand expressionOperand) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Group2 group = (Group2) container;
            // A group without an expression gets an empty one first, so addOrReplaceItem has a
            // target.
            if (group.expression == null) {
                group.expression = new Expression();
            }
            // addOrReplaceItem puts the operand into the group's expression, then the group node
            // is refreshed so returning to this level shows it. The parser itself is untouched
            // until GroupEditListener.onSave adds the group.
            FormulaEvaluator.addOrReplaceItem(group.expression, expressionOperand);
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = group.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            GroupEditFragment groupEditFragment = GroupEditFragment.newInstance(group);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = conditionListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onComplete() {
            // Picking a message needs READ_SMS; when requestPermission returns false nothing is
            // pushed and the template screen stays.
            if (PermissionHelper.getInstance().requestPermission("android.permission.READ_SMS", ParserActivity.this)) {
                // getCurrentEntity walks up from the top node to the nearest Parser2, here the
                // parser node below the group and operand nodes.
                Parser2 container = ParserActivity.this.getCurrentEntity();
                ArrayList<Phone2> phones = new ArrayList<>();
                if (container.phones != null) {
                    for (Phone2 phone : container.phones) {
                        // Only phones whose query type is SMS are offered; with phones [A as SMS,
                        // B as USSD, C as SMS] the selector gets [A, C]. A null phone list gives
                        // an empty selection list.
                        if (phone.getQueryType() == QueryType.SMS) {
                            phones.add(phone);
                        }
                    }
                }
                // A null-item node stands for the SMS selector; formulaListener pops it and reads
                // the operand stored underneath.
                pushHistory(null);
                SmsSelectFragment smsSelectFragment = SmsSelectFragment.newInstance(phones);
                smsSelectFragment.listener = formulaListener;
                showFragment(smsSelectFragment);
            }
        }

        @Override
        public final ArrayList<Phone2> getPhones() {
            Parser2 container = ParserActivity.this.getCurrentEntity();
            ArrayList<Phone2> phones = new ArrayList<>();
            if (container.phones != null) {
                for (Phone2 phone : container.phones) {
                    // The opposite filter to onComplete: from [A as SMS, B as USSD, C as SMS] only
                    // [B] is returned. Phones of any type other than USSD are skipped, and a null
                    // phone list yields an empty list.
                    if (phone.getQueryType() == QueryType.USSD) {
                        phones.add(phone);
                    }
                }
            }
            return phones;
        }
    };

    /**
     * Both callbacks pop the SMS selector's node and reopen the template editor with the operand
     * stored on the node beneath, which is the node pushed when the template screen first opened.
     */
    private SmsSelectFragment.Listener formulaListener = new SmsSelectFragment.Listener() {
        @Override
        public final void onSearchRequested() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            ExpressionOperand expressionOperand = (ExpressionOperand) container;
            // Choosing search instead of a message reopens the template editor with no address,
            // the same as when it was first opened.
            TemplateFragment templateFragment = TemplateFragment.newInstance(expressionOperand, null);
            templateFragment.editorListener = entityListener;
            templateFragment.listener = operandListener;
            showFragment(templateFragment);
        }

        @Override
        public final void onSmsSelected(DatedEntry datedEntry) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            ExpressionOperand expressionOperand = (ExpressionOperand) container;
            // The chosen entry's address is handed to the template editor as its second argument;
            // no other field of the DatedEntry is used here.
            TemplateFragment templateFragment = TemplateFragment.newInstance(expressionOperand, datedEntry.address);
            templateFragment.editorListener = entityListener;
            templateFragment.listener = operandListener;
            showFragment(templateFragment);
        }
    };

    /**
     * Listens to the variables screen. Editing or adding pushes the Variable2, so
     * VariableEditorListener can pop it and find the parser on the node below.
     */
    private VariablesFragment.Listener groupListener = new VariablesFragment.Listener() {
        @Override
        public final void onBack(Parser2 parser2) {
            // Going back to groups pushes a parser node rather than popping, like the forward
            // moves, so the chain keeps growing while the user pages back and forth.
            pushHistory(parser2);
            GroupsFragment groupsFragment = GroupsFragment.newInstance(parser2);
            groupsFragment.editorListener = entityListener;
            groupsFragment.listener = elementListener;
            showFragment(groupsFragment);
        }

        @Override
        public final void onVariableEdit(Variable2 variable2) {
            // The Variable2 is pushed and the editor receives only rowListener; unlike the list
            // screens, no editorListener is set on VariableEditorFragment.
            pushHistory(variable2);
            VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(variable2);
            variableEditorFragment.listener = rowListener;
            showFragment(variableEditorFragment);
        }

        @Override
        public final void onNext(Parser2 parser2) {
            pushHistory(parser2);
            // The rows list is an EntityListFragment; groupEditListener handles its row callbacks
            // and entityListener its step jumps.
            EntityListFragment groupEditFragment = EntityListFragment.newInstance(parser2);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = groupEditListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onAdd(Parser2 parser2) {
            // A new variable gets its parser link before being pushed and joins the parser only
            // through VariableEditorListener.onSave.
            Variable2 variable = new Variable2();
            variable.parser = parser2;
            pushHistory(variable);
            VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(variable);
            variableEditorFragment.listener = rowListener;
            showFragment(variableEditorFragment);
        }

        @Override
        public final void onChanged(Parser2 parser2) {
            // As on the groups screen, live edits refresh the top node with the parser and are
            // enqueued.
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = parser2.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            viewModel.enqueue(parser2);
        }
    };

    /**
     * Serves the variable editor, whose node holds the Variable2 above a parser node. Operand
     * editors it opens stack one node higher and return here through expressionListener or one of
     * the three date listeners.
     */
    private VariableEditorFragment.VariableEditorListener rowListener = new VariableEditorFragment.VariableEditorListener() {
        @Override
        public final void onBack() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // Back pops the variable node, clears the text cache and rebuilds the list from the
            // parser below; the variable is not added.
            Parser2 parser2 = (Parser2) container;
            TextCache.getInstance().clearAllTexts();
            VariablesFragment variablesFragment = VariablesFragment.newInstance(parser2);
            variablesFragment.editorListener = entityListener;
            variablesFragment.listener = groupListener;
            showFragment(variablesFragment);
        }

        @Override
        public final void onSave(Variable2 variable) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Parser2 parser2 = (Parser2) container;
            // The cache is cleared, then addVariable attaches the edited variable, the parser node
            // is refreshed and the parser enqueued before the list screen is rebuilt.
            TextCache.getInstance().clearAllTexts();
            parser2.addVariable(variable);
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = parser2.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            viewModel.enqueue(parser2);
            VariablesFragment variablesFragment = VariablesFragment.newInstance(parser2);
            variablesFragment.editorListener = entityListener;
            variablesFragment.listener = groupListener;
            showFragment(variablesFragment);
        }

        @Override
        public final void onAddOperand(Variable2 variable, ExpressionOperand operand) {
            // Each operand kind gets its own editor and listener. In every handled case the
            // variable node is refreshed first and the operand pushed, so the child's pop lands on
            // the edited variable. Operand types not listed open nothing and push nothing.
            switch (operand.getType()) {
                case IF:
                case ELSE_IF: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = variable.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    // IF and ELSE_IF share the condition editor, with false passed as its second
                    // argument.
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(operand, false);
                    conditionFragment.setListener(expressionListener);
                    showFragment(conditionFragment);
                    break;
                }
                case FORMULA: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = variable.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    // Formula editing reports to expressionListener, the same listener the
                    // condition editor uses.
                    FormulaFragment formulaFragment = FormulaFragment.newInstance(operand);
                    formulaFragment.setListener(expressionListener);
                    showFragment(formulaFragment);
                    break;
                }
                case DATE_TIME_DIFF: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = variable.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    // Date difference, date add and date-get-number each have their own listener:
                    // dateListener, nodeListener and dialogListener in that order.
                    DateDiffFragment dateDialogFragment = DateDiffFragment.newInstance(operand, false);
                    dateDialogFragment.listener = dateListener;
                    showFragment(dateDialogFragment);
                    break;
                }
                case DATE_TIME_ADD: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = variable.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateAddFragment spinnerDialogFragment = DateAddFragment.newInstance(operand, false);
                    spinnerDialogFragment.listener = nodeListener;
                    showFragment(spinnerDialogFragment);
                    break;
                }
                case DATE_TIME_GET_NUMBER: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = variable.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateGetNumberFragment numberDialogFragment = DateGetNumberFragment.newInstance(operand, false);
                    numberDialogFragment.listener = dialogListener;
                    showFragment(numberDialogFragment);
                    break;
                }
            }
        }

        @Override
        public final ArrayList<Entity> listEntities(EntityType type) {
            // Supplies candidate entities from the nearest Parser2 on the chain: PARSER gives a
            // one-element list holding that parser; GROUP, VARIABLE and ROW copy its lists into a
            // new list, empty when the source list is null; any other type gets an empty list.
            switch (type) {
                case PARSER:
                    ArrayList<Entity> container = new ArrayList<>();
                    container.add(ParserActivity.this.getCurrentEntity());
                    return container;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    Parser2 parser1 = ParserActivity.this.getCurrentEntity();
                    if (parser1.groups != null) {
                        groups.addAll(parser1.groups);
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> variables = new ArrayList<>();
                    Parser2 parser2 = ParserActivity.this.getCurrentEntity();
                    if (parser2.variables != null) {
                        variables.addAll(parser2.variables);
                    }
                    return variables;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    Parser2 parser3 = ParserActivity.this.getCurrentEntity();
                    if (parser3.rows != null) {
                        rows.addAll(parser3.rows);
                    }
                    return rows;
                default:
                    return new ArrayList<>();
            }
        }
    };

    /**
     * Handles the rows list, whose node holds a parser; a row being edited or added is pushed so
     * RowEditorListener can pop it and find the parser below.
     */
    private EntityListFragment.EntityListListener groupEditListener = new EntityListFragment.EntityListListener() {
        @Override
        public final void onBackRequested(Parser2 group) {
            // Back goes to the variables screen by pushing the parser again, the same growth
            // pattern as the other page changes.
            pushHistory(group);
            VariablesFragment variablesFragment = VariablesFragment.newInstance(group);
            variablesFragment.editorListener = entityListener;
            variablesFragment.listener = groupListener;
            showFragment(variablesFragment);
        }

        @Override
        public final void onEdit(Row2 row2) {
            // The row is pushed and only statisticListener is set; RowEditorFragment gets no
            // editorListener here.
            pushHistory(row2);
            RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(row2);
            rowEditorFragment.listener = statisticListener;
            showFragment(rowEditorFragment);
        }

        @Override
        public final void onNextRequested(Parser2 parser2) {
            pushHistory(parser2);
            // Next opens the finish screen, whose filterListener runs parsing and closing.
            FinishFragment filterFragment = FinishFragment.newInstance(parser2);
            filterFragment.editorListener = entityListener;
            filterFragment.listener = filterListener;
            showFragment(filterFragment);
        }

        @Override
        public final void onAdd(Parser2 parser2) {
            // A new row is linked to its parser before being pushed and is attached only by
            // RowEditorListener.onSave.
            Row2 row = new Row2();
            row.parser = parser2;
            pushHistory(row);
            RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(row);
            rowEditorFragment.listener = statisticListener;
            ParserActivity.this.showFragment(rowEditorFragment);
        }

        @Override
        public final void onChanged(Parser2 group) {
            // Same refresh-then-enqueue step as the other list screens.
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = group.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            viewModel.enqueue(group);
        }
    };

    /**
     * Mirrors VariableEditorListener for Row2: back and save pop to the parser node, and operand
     * editors stack above the row's node. Its loadOperands also offers STATISTIC entries.
     */
    private RowEditorFragment.RowEditorListener statisticListener = new RowEditorFragment.RowEditorListener() {
        @Override
        public final void onBack() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // Back pops the row node and rebuilds the rows list from the parser below after
            // clearing the text cache; the row is not added.
            Parser2 parser2 = (Parser2) container;
            TextCache.getInstance().clearAllTexts();
            EntityListFragment groupEditFragment = EntityListFragment.newInstance(parser2);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = groupEditListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onSave(Row2 stat2) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            Parser2 parser2 = (Parser2) container;
            TextCache.getInstance().clearAllTexts();
            // addRow attaches the edited row to the parser taken from the node below, then the
            // parser node is refreshed and the parser enqueued before the list is rebuilt.
            parser2.addRow(stat2);
            if (viewModel.filter != null) {
                try {
                    viewModel.filter.item = parser2.copy(false);
                } catch (CloneNotSupportedException e) {
                }
            }
            viewModel.enqueue(parser2);
            EntityListFragment groupEditFragment = EntityListFragment.newInstance(parser2);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = groupEditListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onAddOperand(Row2 stat2, ExpressionOperand operand) {
            // Same dispatch as the variable editor, except the row is stored on its node, so
            // operand editors pop back to a Row2 and reopen the row editor.
            switch (operand.getType()) {
                case IF:
                case ELSE_IF: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = stat2.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(operand, false);
                    conditionFragment.setListener(expressionListener);
                    showFragment(conditionFragment);
                    break;
                }
                case FORMULA: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = stat2.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    FormulaFragment formulaFragment = FormulaFragment.newInstance(operand);
                    formulaFragment.setListener(expressionListener);
                    showFragment(formulaFragment);
                    break;
                }
                case DATE_TIME_DIFF: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = stat2.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateDiffFragment dateDialogFragment = DateDiffFragment.newInstance(operand, false);
                    dateDialogFragment.listener = dateListener;
                    showFragment(dateDialogFragment);
                    break;
                }
                case DATE_TIME_ADD: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = stat2.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateAddFragment spinnerDialogFragment = DateAddFragment.newInstance(operand, false);
                    spinnerDialogFragment.listener = nodeListener;
                    showFragment(spinnerDialogFragment);
                    break;
                }
                case DATE_TIME_GET_NUMBER: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = stat2.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateGetNumberFragment numberDialogFragment = DateGetNumberFragment.newInstance(operand, false);
                    numberDialogFragment.listener = dialogListener;
                    showFragment(numberDialogFragment);
                    break;
                }
            }
        }

        @Override
        public final ArrayList<Entity> loadOperands(EntityType type) {
            // Same entity lookup as the variable editor's listEntities, with one extra type,
            // STATISTIC.
            switch (type) {
                case PARSER:
                    ArrayList<Entity> container = new ArrayList<>();
                    container.add(ParserActivity.this.getCurrentEntity());
                    return container;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    Parser2 parser1 = ParserActivity.this.getCurrentEntity();
                    if (parser1.groups != null) {
                        groups.addAll(parser1.groups);
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> variables = new ArrayList<>();
                    Parser2 parser2 = ParserActivity.this.getCurrentEntity();
                    if (parser2.variables != null) {
                        variables.addAll(parser2.variables);
                    }
                    return variables;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    Parser2 parser3 = ParserActivity.this.getCurrentEntity();
                    if (parser3.rows != null) {
                        rows.addAll(parser3.rows);
                    }
                    return rows;
                case STATISTIC:
                    ArrayList<Entity> statistics = new ArrayList<>();
                    // STATISTIC entries come from viewModel.statistics, which is filled by the loader
                    // registered in initContent.
                    statistics.addAll(viewModel.statistics);
                    return statistics;
                default:
                    return new ArrayList<>();
            }
        }
    };

    /**
     * Shared by the condition and formula editors. The node below theirs holds a Variable2 or a
     * Row2, and which one it is decides the editor reopened.
     */
    private ExpressionFragment.ExpressionListener expressionListener = new ExpressionFragment.ExpressionListener() {
        @Override
        public final void onHomePressed() {
            // Home pops the editor's node and returns to the owner without touching its
            // expression.
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // Only Variable2 and Row2 containers reopen an editor; for any other item nothing new
            // is shown.
            if (container instanceof Variable2) {
                Variable2 variable = (Variable2) container;
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(variable);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                Row2 stat = (Row2) container;
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }

        @Override
        public final void onExpressionDone(ExpressionOperand expressionOperand) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // The text cache is cleared before the operand is merged into its owner's expression.
            TextCache.getInstance().clearAllTexts();
            if (container instanceof Variable2) {
                Variable2 variable = (Variable2) container;
                if (variable.expression == null) {
                    variable.expression = new Expression();
                }
                // The owner's expression is created if missing and the operand added or replaced
                // in it, then the owner's node is refreshed so later pops see the change; the
                // parser is updated only when the variable is saved.
                FormulaEvaluator.addOrReplaceItem(variable.expression, expressionOperand);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = variable.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(variable);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                // Same merge for a row: create the expression if needed, add or replace the
                // operand, refresh the row node and reopen the row editor; the parser waits for
                // RowEditorListener.onSave.
                Row2 stat = (Row2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, expressionOperand);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }

        @Override
        public final ArrayList<Entity> getEntities(EntityType type) {
            // Same lookup as the other entity lists; unlisted types drop out of the switch to a
            // new empty list.
            switch (type) {
                case PARSER:
                    ArrayList<Entity> container = new ArrayList<>();
                    container.add(ParserActivity.this.getCurrentEntity());
                    return container;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    Parser2 parser1 = ParserActivity.this.getCurrentEntity();
                    if (parser1.groups != null) {
                        groups.addAll(parser1.groups);
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> variables = new ArrayList<>();
                    Parser2 parser2 = ParserActivity.this.getCurrentEntity();
                    if (parser2.variables != null) {
                        variables.addAll(parser2.variables);
                    }
                    return variables;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    Parser2 parser3 = ParserActivity.this.getCurrentEntity();
                    if (parser3.rows != null) {
                        rows.addAll(parser3.rows);
                    }
                    return rows;
            }
            return new ArrayList<>();
        }

        @Override
        public final void onEntityAdded(ExpressionOperand container, ExpressionOperand operand) {
            // Handles date operands nested inside a condition or formula: the condition or formula
            // operand is stored on the top node and the date operand pushed, so the date
            // listener's pop finds an ExpressionOperand and writes into its extension. Other
            // operand types are ignored here.
            switch (operand.getType()) {
                case DATE_TIME_DIFF: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = container.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateDiffFragment dateDialogFragment = DateDiffFragment.newInstance(operand, false);
                    dateDialogFragment.listener = dateListener;
                    showFragment(dateDialogFragment);
                    break;
                }
                case DATE_TIME_ADD: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = container.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateAddFragment spinnerDialogFragment = DateAddFragment.newInstance(operand, false);
                    spinnerDialogFragment.listener = nodeListener;
                    showFragment(spinnerDialogFragment);
                    break;
                }
                case DATE_TIME_GET_NUMBER: {
                    if (viewModel.filter != null) {
                        try {
                            viewModel.filter.item = container.copy(false);
                        } catch (CloneNotSupportedException e) {
                        }
                    }
                    pushHistory(operand);
                    DateGetNumberFragment numberDialogFragment = DateGetNumberFragment.newInstance(operand, false);
                    numberDialogFragment.listener = dialogListener;
                    showFragment(numberDialogFragment);
                    break;
                }
            }
        }
    };

    /**
     * Returns from the date-difference editor to whichever owner sits below its node: a condition
     * or formula operand, a Variable2 or a Row2.
     */
    private DateDiffFragment.Listener dateListener = new DateDiffFragment.Listener() {
        @Override
        public final ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> container = new ArrayList<>();
                    container.add(ParserActivity.this.getCurrentEntity());
                    return container;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    Parser2 parser1 = ParserActivity.this.getCurrentEntity();
                    if (parser1.groups != null) {
                        groups.addAll(parser1.groups);
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> variables = new ArrayList<>();
                    Parser2 parser2 = ParserActivity.this.getCurrentEntity();
                    if (parser2.variables != null) {
                        variables.addAll(parser2.variables);
                    }
                    return variables;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    Parser2 parser3 = ParserActivity.this.getCurrentEntity();
                    if (parser3.rows != null) {
                        rows.addAll(parser3.rows);
                    }
                    return rows;
            }
            return new ArrayList<>();
        }

        @Override
        public final void onBack() {
            // Back pops the date editor's node; the owner found below decides which editor
            // reappears, and nothing is written to it.
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // A condition or formula owner reopens its own editor; an ExpressionOperand of any
            // other type reopens nothing.
            if (container instanceof ExpressionOperand) {
                ExpressionOperand expressionOperand = (ExpressionOperand) container;
                if (expressionOperand.getType() == ScriptToken.IF || expressionOperand.getType() == ScriptToken.ELSE_IF) {
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(expressionOperand, false);
                    conditionFragment.setListener(expressionListener);
                    showFragment(conditionFragment);
                } else if (expressionOperand.getType() == ScriptToken.FORMULA) {
                    FormulaFragment formulaFragment = FormulaFragment.newInstance(expressionOperand);
                    formulaFragment.setListener(expressionListener);
                    showFragment(formulaFragment);
                }
            } else if (container instanceof Variable2) {
                // A variable owner reopens the variable editor as stored on its node before the
                // date editor opened.
                Variable2 stat = (Variable2) container;
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(stat);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                Row2 stat = (Row2) container;
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }

        @Override
        public final void onSubmit(ExpressionOperand datetime) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // Clearing the text cache comes before writing the date operand into its owner.
            TextCache.getInstance().clearAllTexts();
            if (container instanceof ExpressionOperand) {
                ExpressionOperand expressionOperand = (ExpressionOperand) container;
                // Nested operands keep their sub-expression in extension.expression; both levels
                // are created on demand, so a fresh IF operand gets a new Extension and then a new
                // Expression before the date item is added.
                if (expressionOperand.extension == null) {
                    expressionOperand.extension = new Extension();
                }
                if (expressionOperand.extension.expression == null) {
                    expressionOperand.extension.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(expressionOperand.extension.expression, datetime);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = expressionOperand.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                // After the write, the owning operand's editor is reopened by type: IF and ELSE_IF
                // go to ConditionFragment, FORMULA to FormulaFragment, and other types reopen
                // nothing.
                switch (expressionOperand.getType()) {
                    case IF:
                    case ELSE_IF: {
                        ConditionFragment conditionFragment = ConditionFragment.newInstance(expressionOperand, false);
                        conditionFragment.setListener(expressionListener);
                        showFragment(conditionFragment);
                        break;
                    }
                    case FORMULA: {
                        FormulaFragment formulaFragment = FormulaFragment.newInstance(expressionOperand);
                        formulaFragment.setListener(expressionListener);
                        showFragment(formulaFragment);
                        break;
                    }
                }
            } else if (container instanceof Variable2) {
                // A Variable2 or Row2 owner takes the date operand directly in its own expression,
                // its node is refreshed and its editor reopened.
                Variable2 stat = (Variable2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, datetime);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(stat);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                Row2 stat = (Row2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, datetime);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }
    };

    /**
     * Handles the date-add editor in the same way as dateListener: the same entity lookup, the
     * same pop-and-reopen on back, and the same merge into the owner on submit.
     */
    private DateAddFragment.Listener nodeListener = new DateAddFragment.Listener() {
        @Override
        public final ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> container = new ArrayList<>();
                    container.add(ParserActivity.this.getCurrentEntity());
                    return container;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    Parser2 parser1 = ParserActivity.this.getCurrentEntity();
                    if (parser1.groups != null) {
                        groups.addAll(parser1.groups);
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> variables = new ArrayList<>();
                    Parser2 parser2 = ParserActivity.this.getCurrentEntity();
                    if (parser2.variables != null) {
                        variables.addAll(parser2.variables);
                    }
                    return variables;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    Parser2 parser3 = ParserActivity.this.getCurrentEntity();
                    if (parser3.rows != null) {
                        rows.addAll(parser3.rows);
                    }
                    return rows;
            }
            return new ArrayList<>();
        }

        @Override
        public final void onBack() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // Nested owners return to their condition or formula editor by token type, as in
            // dateListener.
            if (container instanceof ExpressionOperand) {
                ExpressionOperand expressionOperand = (ExpressionOperand) container;
                if (expressionOperand.getType() == ScriptToken.IF || expressionOperand.getType() == ScriptToken.ELSE_IF) {
                    ConditionFragment conditionFragment = ConditionFragment.newInstance(expressionOperand, false);
                    conditionFragment.setListener(expressionListener);
                    showFragment(conditionFragment);
                } else if (expressionOperand.getType() == ScriptToken.FORMULA) {
                    FormulaFragment formulaFragment = FormulaFragment.newInstance(expressionOperand);
                    formulaFragment.setListener(expressionListener);
                    showFragment(formulaFragment);
                }
            } else if (container instanceof Variable2) {
                Variable2 stat = (Variable2) container;
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(stat);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                Row2 stat = (Row2) container;
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }

        @Override
        public final void onSubmit(ExpressionOperand datetime) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            TextCache.getInstance().clearAllTexts();
            // Submitting writes into a nested owner's extension.expression, creating the Extension
            // and Expression when missing, before the owner's editor reopens.
            if (container instanceof ExpressionOperand) {
                ExpressionOperand expressionOperand = (ExpressionOperand) container;
                if (expressionOperand.extension == null) {
                    expressionOperand.extension = new Extension();
                }
                if (expressionOperand.extension.expression == null) {
                    expressionOperand.extension.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(expressionOperand.extension.expression, datetime);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = expressionOperand.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                switch (expressionOperand.getType()) {
                    case IF:
                    case ELSE_IF: {
                        ConditionFragment conditionFragment = ConditionFragment.newInstance(expressionOperand, false);
                        conditionFragment.setListener(expressionListener);
                        showFragment(conditionFragment);
                        break;
                    }
                    case FORMULA: {
                        FormulaFragment formulaFragment = FormulaFragment.newInstance(expressionOperand);
                        formulaFragment.setListener(expressionListener);
                        showFragment(formulaFragment);
                        break;
                    }
                }
            } else if (container instanceof Variable2) {
                // Variable and row owners take the operand in their top-level expression instead.
                Variable2 stat = (Variable2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, datetime);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(stat);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                Row2 stat = (Row2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, datetime);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }
    };

    /**
     * Serves the date-get-number editor with the same lookup and submit steps as the other date
     * listeners; only its back path decides differently which editor a nested owner returns to.
     */
    private DateGetNumberFragment.Listener dialogListener = new DateGetNumberFragment.Listener() {
        @Override
        public final ArrayList<Entity> getEntities(EntityType type) {
            switch (type) {
                case PARSER:
                    ArrayList<Entity> container = new ArrayList<>();
                    container.add(ParserActivity.this.getCurrentEntity());
                    return container;
                case GROUP:
                    ArrayList<Entity> groups = new ArrayList<>();
                    Parser2 parser1 = ParserActivity.this.getCurrentEntity();
                    if (parser1.groups != null) {
                        groups.addAll(parser1.groups);
                    }
                    return groups;
                case VARIABLE:
                    ArrayList<Entity> variables = new ArrayList<>();
                    Parser2 parser2 = ParserActivity.this.getCurrentEntity();
                    if (parser2.variables != null) {
                        variables.addAll(parser2.variables);
                    }
                    return variables;
                case ROW:
                    ArrayList<Entity> rows = new ArrayList<>();
                    Parser2 parser3 = ParserActivity.this.getCurrentEntity();
                    if (parser3.rows != null) {
                        rows.addAll(parser3.rows);
                    }
                    return rows;
            }
            return new ArrayList<>();
        }

        @Override
        public final void onBack() {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            // FORMULA owners reopen the formula editor and every other ExpressionOperand, not only
            // IF and ELSE_IF, reopens the condition editor.
            if (container instanceof ExpressionOperand && ((ExpressionOperand) container).getType() == ScriptToken.FORMULA) {
                FormulaFragment formulaFragment = FormulaFragment.newInstance((ExpressionOperand) container);
                formulaFragment.setListener(expressionListener);
                showFragment(formulaFragment);
            } else if (container instanceof ExpressionOperand) {
                ExpressionOperand expressionOperand = (ExpressionOperand) container;
                ConditionFragment conditionFragment = ConditionFragment.newInstance(expressionOperand, false);
                conditionFragment.setListener(expressionListener);
                showFragment(conditionFragment);
            } else if (container instanceof Variable2) {
                Variable2 stat = (Variable2) container;
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(stat);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                Row2 stat = (Row2) container;
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }

        @Override
        public final void onSubmit(ExpressionOperand number) {
            Entity container = null;
            if (viewModel.filter != null) {
                viewModel.filter = viewModel.filter.parent;
                if (viewModel.filter != null) {
                    container = viewModel.filter.item;
                }
            }
            TextCache.getInstance().clearAllTexts();
            // Submitting stores the number operand in the owner's extension.expression, creating
            // both levels on demand, then reopens the owner's editor by type.
            if (container instanceof ExpressionOperand) {
                ExpressionOperand expressionOperand = (ExpressionOperand) container;
                if (expressionOperand.extension == null) {
                    expressionOperand.extension = new Extension();
                }
                if (expressionOperand.extension.expression == null) {
                    expressionOperand.extension.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(expressionOperand.extension.expression, number);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = expressionOperand.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                switch (expressionOperand.getType()) {
                    case IF:
                    case ELSE_IF: {
                        ConditionFragment conditionFragment = ConditionFragment.newInstance(expressionOperand, false);
                        conditionFragment.setListener(expressionListener);
                        showFragment(conditionFragment);
                        break;
                    }
                    case FORMULA: {
                        FormulaFragment formulaFragment = FormulaFragment.newInstance(expressionOperand);
                        formulaFragment.setListener(expressionListener);
                        showFragment(formulaFragment);
                        break;
                    }
                }
            } else if (container instanceof Variable2) {
                // Variable owners take the number operand in their own expression and the variable
                // editor is reopened.
                Variable2 stat = (Variable2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, number);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                VariableEditorFragment variableEditorFragment = VariableEditorFragment.newInstance(stat);
                variableEditorFragment.listener = rowListener;
                showFragment(variableEditorFragment);
            } else if (container instanceof Row2) {
                // Row owners do the same with the row expression and the row editor.
                Row2 stat = (Row2) container;
                if (stat.expression == null) {
                    stat.expression = new Expression();
                }
                FormulaEvaluator.addOrReplaceItem(stat.expression, number);
                if (viewModel.filter != null) {
                    try {
                        viewModel.filter.item = stat.copy(false);
                    } catch (CloneNotSupportedException e) {
                    }
                }
                RowEditorFragment rowEditorFragment = RowEditorFragment.newInstance(stat);
                rowEditorFragment.listener = statisticListener;
                showFragment(rowEditorFragment);
            }
        }
    };

    /**
     * Handles the last step: closing, going back to rows, and parsing messages with the finished
     * parser, either over its period settings or within a date range.
     */
    private FinishFragment.Listener filterListener = new FinishFragment.Listener() {
        @Override
        public final void onDone() {
            // With nothing queued the activity tears down at once; otherwise progress is shown and
            // the same teardown is deferred into a CompleteListener on the view model.
            if (viewModel.isQueueEmpty()) {
                viewModel.completeListener = null;
                viewModel.loadListener = null;
                viewModel.filter = null;
                viewModel.statistics = null;
                viewModel.pending.clear();
                viewModel.stopLoading();
                ParserActivity.this.finish();
            } else {
                ParserActivity.this.showProgress();
                // The deferred teardown first hides the progress display, then clears the same
                // state as the immediate path.
                viewModel.completeListener = new ParserViewModel.CompleteListener() {
                    @Override
                    public final void onComplete() {
                        hideProgress();
                        viewModel.completeListener = null;
                        viewModel.loadListener = null;
                        viewModel.filter = null;
                        viewModel.statistics = null;
                        viewModel.pending.clear();
                        viewModel.stopLoading();
                        ParserActivity.this.finish();
                    }
                };
            }
        }

        @Override
        public final void onBack(Parser2 parser2) {
            // Back to rows pushes the parser again rather than popping.
            pushHistory(parser2);
            EntityListFragment groupEditFragment = EntityListFragment.newInstance(parser2);
            groupEditFragment.editorListener = entityListener;
            groupEditFragment.listener = groupEditListener;
            showFragment(groupEditFragment);
        }

        @Override
        public final void onParse(Parser2 parser, StatisticPeriod periodGrouping, PeriodFilter period, boolean ignoreNonParsed) {
            if (PermissionHelper.getInstance().requestPermission("android.permission.READ_SMS", ParserActivity.this)) {
                showProgress();
                // Parsing starts right away only when the view-model queue is empty; otherwise a
                // listener built from the same options is set as completeListener.
                if (viewModel.isQueueEmpty()) {
                    // applyFilter is static and receives the parser and options directly,
                    // reporting progress and the final count through a ProgressListener.
                    ParserViewModel.applyFilter(parser, periodGrouping, period, ignoreNonParsed, new ParserViewModel.ProgressListener() {
                        @Override
                        public final void onCount(int total) {
                            // When counting ends, the text cache is fully cleared, a widget
                            // refresh and SmsParsedNotifier.INSTANCE are queued on
                            // ServiceConnector, progress is hidden and a toast shows total
                            // formatted into message_sms_parsed_finish.
                            TextCache.getInstance().clearAll();
                            ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
                            ServiceConnector.getInstance().enqueue(SmsParsedNotifier.INSTANCE);
                            hideProgress();
                            ToastNotifier.getInstance().showToast(String.format(getResources().getString(R.string.message_sms_parsed_finish), total));
                        }

                        @Override
                        public final void onProgress(int current, int total) {
                            // Progress text formats current and total into message_sms_parsed in
                            // that order, so the twelfth message of forty passes 12 and 40.
                            setProgressMessage(String.format(getResources().getString(R.string.message_sms_parsed), current, total));
                        }
                    });
                } else {
                    // Inside this anonymous class, this is the filterListener instance, not the
                    // activity; ParserRowListener receives it together with the parse options.
                    viewModel.completeListener = new ParserRowListener(this, parser, periodGrouping, period, ignoreNonParsed);
                }
            }
        }

        @Override
        public final void onParseRange(Parser2 parser, Calendar dateFrom, Calendar dateTo, StatisticPeriod periodGrouping, PeriodFilter period, boolean ignoreNonParsed) {
            if (PermissionHelper.getInstance().requestPermission("android.permission.READ_SMS", ParserActivity.this)) {
                showProgress();
                if (viewModel.isQueueEmpty()) {
                    // Same flow as onParse for the dateFrom to dateTo range through
                    // applyPeriodFilter; its completion queues UssdParsedNotifier.INSTANCE instead
                    // of the SMS notifier.
                    ParserViewModel.applyPeriodFilter(parser, dateFrom, dateTo, periodGrouping, period, ignoreNonParsed, new ParserViewModel.ProgressListener() {
                        @Override
                        public final void onCount(int total) {
                            TextCache.getInstance().clearAll();
                            ServiceConnector.getInstance().enqueue(BackgroundService::refreshWidgets);
                            ServiceConnector.getInstance().enqueue(UssdParsedNotifier.INSTANCE);
                            hideProgress();
                            ToastNotifier.getInstance().showToast(String.format(getResources().getString(R.string.message_sms_parsed_finish), total));
                        }

                        @Override
                        public final void onProgress(int current, int total) {
                            setProgressMessage(String.format(getResources().getString(R.string.message_sms_parsed), current, total));
                        }
                    });
                } else {
                    // With work still queued, a ParserRowStatsListener carrying the range and
                    // options becomes completeListener.
                    viewModel.completeListener = new ParserRowStatsListener(this, parser, dateFrom, dateTo, periodGrouping, period, ignoreNonParsed);
                }
            }
        }
    };

    /**
     * Shared by the first screen and the list screens for jumping straight to a step. Each jump
     * pushes the parser except onStart, which restarts the chain through openEntity.
     */
    private BaseEditorFragment.EditorListener entityListener = new BaseEditorFragment.EditorListener() {
        @Override
        public final void onStart(final Parser2 template) {
            // onStart, onGroups and onVariables enqueue the parser before moving; onRows and
            // onFinish only push it.
            viewModel.enqueue(template);
            ParserActivity.this.openEntity(template);
        }

        @Override
        public final void onGroups(final Parser2 template) {
            viewModel.enqueue(template);
            pushHistory(template);
            GroupsFragment elementsFragment = GroupsFragment.newInstance(template);
            elementsFragment.editorListener = entityListener;
            elementsFragment.listener = elementListener;
            showFragment(elementsFragment);
        }

        @Override
        public final void onVariables(final Parser2 template) {
            viewModel.enqueue(template);
            pushHistory(template);
            VariablesFragment variablesFragment = VariablesFragment.newInstance(template);
            variablesFragment.editorListener = entityListener;
            variablesFragment.listener = groupListener;
            showFragment(variablesFragment);
        }

        @Override
        public final void onRows(final Parser2 template) {
            pushHistory(template);
            EntityListFragment rowsFragment = EntityListFragment.newInstance(template);
            rowsFragment.editorListener = entityListener;
            rowsFragment.listener = groupEditListener;
            showFragment(rowsFragment);
        }

        @Override
        public final void onFinish(final Parser2 template) {
            pushHistory(template);
            FinishFragment filterFragment = FinishFragment.newInstance(template);
            filterFragment.editorListener = entityListener;
            filterFragment.listener = filterListener;
            showFragment(filterFragment);
        }

        @Override
        public final void onSaveAndClose(final Parser2 template) {
            showProgress();
            // The completion listener is set before the parser is enqueued, so the teardown is in
            // place when the parser is handed over. Unlike the other close paths this one does not
            // check isQueueEmpty and waits for onComplete every time.
            viewModel.completeListener = new ParserViewModel.CompleteListener() {
                @Override
                public final void onComplete() {
                    hideProgress();
                    // Saving also clears the whole text cache, which the cancel paths do not.
                    TextCache.getInstance().clearAll();
                    viewModel.completeListener = null;
                    viewModel.loadListener = null;
                    viewModel.filter = null;
                    viewModel.statistics = null;
                    viewModel.pending.clear();
                    viewModel.stopLoading();
                    ParserActivity.this.finish();
                }
            };
            viewModel.enqueue(template);
        }

        @Override
        public final void onCloseWithoutSaving() {
            // Same teardown choice as the finish screen's onDone: immediate when the queue is
            // empty, deferred until onComplete otherwise.
            if (viewModel.isQueueEmpty()) {
                viewModel.completeListener = null;
                viewModel.loadListener = null;
                viewModel.filter = null;
                viewModel.statistics = null;
                viewModel.pending.clear();
                viewModel.stopLoading();
                ParserActivity.this.finish();
            } else {
                ParserActivity.this.showProgress();
                viewModel.completeListener = new ParserViewModel.CompleteListener() {
                    @Override
                    public final void onComplete() {
                        hideProgress();
                        viewModel.completeListener = null;
                        viewModel.loadListener = null;
                        viewModel.filter = null;
                        viewModel.statistics = null;
                        viewModel.pending.clear();
                        viewModel.stopLoading();
                        ParserActivity.this.finish();
                    }
                };
            }
        }
    };
    /*LISTENERS*/

    @Override
    protected final void initContent() {
        // The parser to edit arrives as a Parcelable extra under this key; getParcelableExtra
        // returns null when the extra is absent.
        Parser2 parser = getIntent().getParcelableExtra("com.eldebex.smsparser3.extra.ENTITY");
        // ViewModelProviders hands back the same ParserViewModel across configuration changes, so
        // its loader and chain can outlive this activity instance; the fields below are reset
        // regardless.
        viewModel = ViewModelProviders.of(this).get(ParserViewModel.class);

        // Reset the editor state and start loading the statistics list
        viewModel.statistics = new ArrayList<>();
        viewModel.pending = new LinkedBlockingQueue<>();
        // ReportTask runs on the parser with a ParserNameUpdater bound to the view model,
        // receiving the parser as a one-element array.
        new ParserViewModel.ReportTask(new ParserNameUpdater(viewModel)).execute(new Parser2[]{parser});
        // Any earlier loading is stopped and the flag cleared before the statistics list is
        // emptied and a fresh load begins.
        viewModel.stopLoading();
        viewModel.loading = false;
        viewModel.statistics.clear();
        Bundle bundle = new Bundle();
        // The loader is asked for entities of the STATISTIC type only, given by its code in a
        // one-element int array.
        bundle.putIntArray("com.eldebex.smsparser3.extra.ENTITY_ARRAY", new int[]{EntityType.STATISTIC.code});
        // A loader kept by the view model is reused, so this bundle takes effect only when the
        // loader is first created.
        if (viewModel.loader == null) {
            viewModel.loader = new EntityListLoader(viewModel.getApplication(), bundle);
        }
        // Each call registers the view model as listener under a newly generated id from
        // IdGenerator, then loading starts.
        viewModel.loader.registerListener(IdGenerator.getInstance().nextId(), viewModel);
        viewModel.loader.startLoading();

        // The first screen opens last, once the view model is ready, since openEntity writes to
        // viewModel.filter.
        openEntity(parser);
    }

    private void openEntity(Parser2 entity) {
        // Resetting filter to null first means the new node has no parent: the chain is cut to a
        // single node holding the given parser.
        viewModel.filter = null;
        pushHistory(entity);
        ParserFragment queryFragment = ParserFragment.newInstance(entity);
        queryFragment.editorListener = entityListener;
        queryFragment.listener = queryListener;
        showFragment(queryFragment);
    }

    private Parser2 getCurrentEntity() {
        // Starts at the top of the chain and steps to parent until it reaches a node whose item is
        // a Parser2, returning that stored value rather than any object a fragment is editing.
        // With nodes parser, group, operand and an item-less node from root to top, it steps up
        // three times and returns the parser.
        TreeNode container = (viewModel.filter);
        while (container == null || container.item == null || !(container.item instanceof Parser2)) {
            if (container != null && container.parent != null) {
                container = container.parent;
            }
        }
        return (Parser2) (container.item);
    }
}
