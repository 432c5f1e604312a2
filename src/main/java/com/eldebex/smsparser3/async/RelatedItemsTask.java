/*
 * Finds, off the main thread, the entities whose expressions refer to a given entity's uuid, and
 * gives the list to an optional listener on the main thread. doInBackground picks which searches
 * to run from the entity's runtime type. The results are joined in call order, with no removal of
 * duplicates. Each search scans expression operands and adds a container once, at its first
 * operand whose entityId equals the key. The database-backed searches read through
 * DatabaseManager. Only the two scans of scheduled profiles catch exceptions.
 */
package com.eldebex.smsparser3.async;

import android.os.AsyncTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.Profile;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.Task2;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.Widget;

import java.util.ArrayList;

public final class RelatedItemsTask extends AsyncTask<Entity, Void, Object> {

    private RelatedItemsListener listener;

    public interface RelatedItemsListener {
        void onRelated(ArrayList<Entity> entities);
    }

    public RelatedItemsTask(RelatedItemsListener listener) {
        this.listener = listener;
    }

    /**
     * Scans the given parser's variables; the parser must not be null. A null variable list gives
     * an empty result, and variables without an expression are skipped. Once a variable has an
     * operand that matches, the inner break stops it from being added again.
     */
    private static ArrayList<Entity> findParsersWithKey(Parser2 parser, String key) {
        ArrayList<Entity> result = new ArrayList<>();
        if (parser.variables != null) {
            for (Variable2 variable : parser.variables) {
                if (variable.expression != null) {
                    for (ExpressionOperand ceo : variable.expression.operands) {
                        if (ceo.entityId != null && ceo.entityId.equals(key)) {
                            result.add(variable);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs the row scan over every parser from getAllParsers, so matches from all parsers end up
     * in one list, in parser order.
     */
    private static ArrayList<Entity> findGroupsWithKey(String key) {
        ArrayList<Entity> result = new ArrayList<>();
        for (Parser2 parser : DatabaseManager.getInstance().getAllParsers()) {
            result.addAll(findGroupRowsWithKey(parser, key));
        }
        return result;
    }

    /**
     * A row matches when a top-level operand refers to the key, or when one operand's extension
     * expression does. Only one level of nesting is searched. Example: operands [A, B], where A
     * does not match but B.extension.expression holds an operand with the key, adds the row once
     * and stops.
     */
    private static ArrayList<Entity> findGroupRowsWithKey(Parser2 parser, String key) {
        ArrayList<Entity> result = new ArrayList<>();
        if (parser.rows != null) {
            for (Row2 row : parser.rows) {
                if (row.expression != null) {
                    for (ExpressionOperand eo : row.expression.operands) {
                        if (eo.entityId != null && eo.entityId.equals(key)) {
                            result.add(row);
                            break;
                        } else if (eo.extension != null && eo.extension.expression != null) {
                            // the operand's extension carries a nested expression that may reference the key too
                            boolean breakAll = false;
                            for (ExpressionOperand ceo : eo.extension.expression.operands) {
                                if (ceo.entityId != null && ceo.entityId.equals(key)) {
                                    result.add(row);
                                    // The flag carries the inner match out so the outer loop also
                                    // stops; otherwise a later operand could add the same row
                                    // again.
                                    breakAll = true;
                                    break;
                                }
                            }
                            if (breakAll) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans the widgets returned by findWidgetBindingsForWidgets. A widget is added once, on its
     * first operand that matches.
     */
    private static ArrayList<Entity> findVariablesWithKey(String key) {
        ArrayList<Entity> result = new ArrayList<>();
        for (Widget widget : DatabaseManager.getInstance().findWidgetBindingsForWidgets()) {
            if (widget.expression != null) {
                for (ExpressionOperand ceo : widget.expression.operands) {
                    if (ceo.entityId != null && ceo.entityId.equals(key)) {
                        result.add(widget);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans each scheduled profile's scheduleExpression. Any exception is printed, and the
     * profiles matched before it are still returned.
     */
    private static ArrayList<Entity> findLogsWithKey(String key) {
        ArrayList<Entity> result = new ArrayList<>();
        try {
            for (Profile job : DatabaseManager.getInstance().getAllScheduledJobs()) {
                if (job.scheduleExpression != null) {
                    for (ExpressionOperand eo : job.scheduleExpression.operands) {
                        if (eo.entityId != null && eo.entityId.equals(key)) {
                            result.add(job);
                            break;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            ThrowableExtension.printStackTrace(exc);
        }
        return result;
    }

    /**
     * Does the same as the schedule scan, but over each profile's taskExpression. On an exception,
     * the matches made so far are returned.
     */
    private static ArrayList<Entity> findLogsWithName(String key) {
        ArrayList<Entity> result = new ArrayList<>();
        try {
            for (Profile job : DatabaseManager.getInstance().getAllScheduledJobs()) {
                if (job.taskExpression != null) {
                    for (ExpressionOperand eo : job.taskExpression.operands) {
                        if (eo.entityId != null && eo.entityId.equals(key)) {
                            result.add(job);
                            break;
                        }
                    }
                }
            }
        } catch (Exception exc) {
            ThrowableExtension.printStackTrace(exc);
        }
        return result;
    }

    /**
     * In the instanceof chain, the first matching type wins. Group2 and Variable2 search their own
     * parser's variables and rows, plus profile schedules. Row2 searches widgets. Parser2 searches
     * widgets and schedules. Task2 searches profile task expressions. Statistic2 searches the rows
     * of every parser. Any other type returns an empty list.
     */
    @Override
    protected final Object doInBackground(Entity... entities) {
        ArrayList<Entity> result = new ArrayList<>();
        // Only the first argument is used, and an empty argument array throws here.
        Entity e = entities[0];

        if (e instanceof Group2) {
            result.addAll(findParsersWithKey(((Group2) e).parser, e.getUuid()));
            result.addAll(findGroupRowsWithKey(((Group2) e).parser, e.getUuid()));
            result.addAll(findLogsWithKey(e.getUuid()));
        } else if (e instanceof Variable2) {
            result.addAll(findParsersWithKey(((Variable2) e).parser, e.getUuid()));
            result.addAll(findGroupRowsWithKey(((Variable2) e).parser, e.getUuid()));
            result.addAll(findLogsWithKey(e.getUuid()));
        } else if (e instanceof Row2) {
            result.addAll(findVariablesWithKey(e.getUuid()));
        } else if (e instanceof Parser2) {
            result.addAll(findVariablesWithKey(e.getUuid()));
            result.addAll(findLogsWithKey(e.getUuid()));
        } else if (e instanceof Task2) {
            result.addAll(findLogsWithName(e.getUuid()));
        } else if (e instanceof Statistic2) {
            result.addAll(findGroupsWithKey(e.getUuid()));
        }

        return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground always returns an ArrayList, so this cast holds. If there is no listener,
        // the list is dropped.
        ArrayList<Entity> items = (ArrayList<Entity>) result;
        if (listener != null) {
            listener.onRelated(items);
        }
    }
}
