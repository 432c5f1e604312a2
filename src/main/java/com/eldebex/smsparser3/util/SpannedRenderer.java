/*
 * Turns a stored expression, a list of ordered cells, into coloured text, and separately into a
 * flat list of TASK cells. A render caches the record's group and variable history in TextCache,
 * sorts the cells by order number, then renders them one at a time. Each cell removes itself, or
 * its whole IF…IF_END block, from the head of a working list. Within an IF block only the first
 * branch whose condition holds, or an ELSE reached first, is used. currentRecord, separator,
 * colors and the evaluator's context are instance state and stay set for later calls on the same
 * instance.
 */
package com.eldebex.smsparser3.util;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.eldebex.smsparser.api.types.ValueType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.StringPair;
import com.eldebex.smsparser3.model2.Expression;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Row2;
import com.eldebex.smsparser3.model2.Statistic2;
import com.eldebex.smsparser3.model2.VariableHistory;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.sort.RowOrderComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

public final class SpannedRenderer {

    private StatisticsCalculator settings;
    private FormulaEvaluator rules;
    /**
     * Placed between two non-blank pieces. Any non-null customSeparator given to renderRecord
     * replaces it for all later calls on this instance.
     */
    private String separator;
    private String newline;
    /**
     * Its uuid keys the TextCache lookups in renderNextCell, so it must be set by renderRecord
     * before any cell is rendered.
     */
    private Expression currentRecord;

    /**
     * Maps a cell uuid to a colour. While this is null, or has no entry for a cell, that cell is
     * drawn black.
     */
    private HashMap<String, Integer> colors;

    public SpannedRenderer() {
        separator =  " ";
        newline = "\n";

        rules = new FormulaEvaluator();
        // The evaluator is private to this renderer, while the statistics calculator comes from
        // the application.
        settings = App.getStatisticsCalculator();
    }

    /**
     * Összefűz két spannedet, szükség esetén elhatároló karakterrel
     * Ha üres stringet adunk hozzá, nem adja hozzá az elhatároló karaktert sem
     */
    private Spanned appendSpanned(Spanned a, Spanned b) {
        // A blank piece is dropped unless it is exactly the newline. Examples: "12" + "Ft" gives
        // "12 Ft"; "12" + "\n" gives "12\n"; "12\n" + "x" gives "12\nx" with no separator; "12" +
        // "  " gives "12".
        boolean ba = b.toString().trim().isEmpty() && !b.toString().equals(newline);
        if (ba) {return a;}

        boolean aa = !a.toString().trim().isEmpty() && !b.toString().equals(newline) && !a.toString().endsWith(newline);
        if (aa) {a = (Spanned) TextUtils.concat(a, separator);}

        return (Spanned) TextUtils.concat(a, b);
    }

    /**
     * Bejárja a lista celláit, elágazásokat behelyettesíti, listává laposítja az elágazásokat
     * **/
    private ArrayList<ExpressionOperand> flattenCells(ArrayList<ExpressionOperand> list) {
        // Consumes the given list. Each pass removes one cell, or one IF block, from its head. The
        // counter caps the loop at 1002 passes, because an IF with no matching IF_END is never
        // removed and the list would otherwise never empty.
        ArrayList<ExpressionOperand> using = new ArrayList<>();

        int safety = 0;
        while (list.size() > 0) {
            processNextCell(list, using);

            if (safety > 1000) {break;}
            safety++;
        }

        return using;
    }

    //Elősegíti az egyedi cellákhoz tartozó értékeket tároló cache-en keresztül, hogy nem kell minden cella hozzáadásánál lekérdezni
    private void cacheRecordValues(Expression record, boolean fromSms, int backSteps) {
        try {
            // The record is looked up only once: when both lists are already cached under its
            // uuid, the database is not queried again. Both lists are stored even when empty, so a
            // later call also returns here.
            if (TextCache.getInstance().getItems(record.getUuid()) != null && TextCache.getInstance().getSummaries(record.getUuid()) != null) {return;}

            ArrayList<GroupHistory> gItems = new ArrayList<>();
            ArrayList<VariableHistory> lItems = new ArrayList<>();

            //Keszek előkészítése, hogy mely lekérdezéseket kell elvégezni
            ArrayList<String> groupIds = new ArrayList<>();
            // Group ids are gathered from the GROUP, DATE_TIME_GROUP and PHONE_FROM_GROUP cells,
            // and also by collectGroupIds, into one list. That list serves both the lookup of each
            // group's latest value and the single combined log lookup below.
            rules.collectIdsByType(record, groupIds, ScriptToken.GROUP);
            rules.collectIdsByType(record, groupIds, ScriptToken.DATE_TIME_GROUP);
            rules.collectIdsByType(record, groupIds, ScriptToken.PHONE_FROM_GROUP);
            rules.collectGroupIds(record, groupIds);

            ArrayList<String> variableIds = new ArrayList<>();
            rules.collectIdsByType(record, variableIds, ScriptToken.VARIABLE);
            rules.collectVariableIds(record, variableIds);

            // Without fromSms, each group and each variable is looked up on its own with 0 as the
            // second argument. With fromSms, one log entry is looked up from the group ids and
            // backSteps, and its group and variable histories are taken over whole.
            if (!fromSms) {
                //Kulon-kulon lekeres
                for (String id: groupIds) {
                    GroupHistory found = DatabaseManager.getInstance().findGroupItem(id, 0);
                    if (found != null) {
                        gItems.add(found);
                    }
                }

                for (String id: variableIds) {
                    VariableHistory found = DatabaseManager.getInstance().findLogValue(id, 0);
                    if (found != null) {
                        lItems.add(found);
                    }
                }

            } else {
                //Egyben lekeres
                ParserHistory found = DatabaseManager.getInstance().findLogByVariables(groupIds, backSteps);
                if (found != null && found.groupHistories != null) {
                    gItems.addAll(found.groupHistories);
                }
                if (found != null && found.variableHistories != null) {
                    lItems.addAll(found.variableHistories);
                }
            }

            TextCache.getInstance().putItems(record.getUuid(), gItems);
            TextCache.getInstance().putSummaries(record.getUuid(), lItems);

        } catch (Exception e) {
            // A failure here is only logged. Nothing is cached, and the rendering that follows
            // runs on whatever TextCache holds for this uuid.
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Két részre bontja a listát az első IF_END-ig, a belsőből vett adatokat kivágja az eredeti listából, összeszedi a belőle alkalmazandó elemeket
     */
    private void processNextCell(ArrayList<ExpressionOperand> list, ArrayList<ExpressionOperand> target) {
        // Works like renderIfBlock, but only collects cells instead of rendering them. The scan
        // below starts at the head IF and stops at the IF_END that brings the IF and IF_END counts
        // level. Example: for [IF, TASK a, IF, TASK b, IF_END, ELSE, TASK c, IF_END, TASK d], the
        // counts first match at index 7. So cells 0–7 are cut out and TASK d stays in the list.
        ExpressionOperand cell = list.get(0);

        if (cell.getType() == ScriptToken.IF) {
            int endOffset = 0;

            int ifCount = 0;
            int ifEndCount = 0;

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getType() == ScriptToken.IF) {
                    ifCount++;
                } else if (list.get(i).getType() == ScriptToken.IF_END) {
                    ifEndCount++;
                    if (ifCount == ifEndCount) {
                        endOffset = i;
                        break;
                    }
                }
            }

            //Ha megvan az IF + IF_ENDek sorozata, kivagjuk es betesszuk egy if listaba
            if (ifCount == ifEndCount) {
                ArrayList<ExpressionOperand> ifAndIfEnds = new ArrayList<>();
                for (int i = 0; i <= endOffset; i++) {
                    ifAndIfEnds.add(list.get(i));
                }

                for (int i = 0; i <= endOffset; i++) {
                    list.remove(0);
                }

                //Beveszi a kiolvasott if-ek elemeit og kulon listakat generalja hozza
                ArrayList<Branch> branches = new ArrayList<>();

                // The opening IF becomes the head of the first branch. The block's final IF_END is
                // dropped, so only the cells between them are split into branches.
                Branch current = new Branch(ifAndIfEnds.get(0));
                ifAndIfEnds.remove(0);
                ifAndIfEnds.remove(ifAndIfEnds.size()-1);

                int ifMode = 0;
                int ifEndMod = 0;

                for (ExpressionOperand r: ifAndIfEnds) {
                    if (r.getType() == ScriptToken.IF) {ifMode++;}
                    if (r.getType() == ScriptToken.IF_END) {ifEndMod++;}

                    // An ELSE_IF or ELSE starts a new branch only when it is not inside a nested
                    // IF. In the example, the remaining [TASK a, IF, TASK b, IF_END, ELSE, TASK c]
                    // splits into an IF branch [TASK a, IF, TASK b, IF_END] and an ELSE branch
                    // [TASK c].
                    if (ifMode == ifEndMod && (r.getType() == ScriptToken.ELSE_IF || r.getType() == ScriptToken.ELSE)) {
                        //Ha else-if vagy else, elkezdunk egy uj lancot
                        branches.add(current);

                        current = new Branch(r);
                    } else {
                        current.body.add(r);
                    }
                }
                branches.add(current);

                //Vegigfut az elagazaslancokon, megallapitja, mely lancot kell hasznalni
                Branch best = null;

                // Branches are tried in order, and the first ELSE, or the first IF or ELSE_IF
                // whose condition holds, wins. A failing condition on every branch with no ELSE
                // contributes nothing.
                for (Branch b: branches) {
                    //Ha else, feltetel nelkul ezt valasztja
                    if (b.cell.getType() == ScriptToken.ELSE) {
                        best = b;
                    }

                    //Ha az if vagy else if akkor feltetelt erteleni kell
                    if (b.cell.getType() == ScriptToken.IF || b.cell.getType() == ScriptToken.ELSE_IF) {
                        boolean accepted = evaluateCondition(b.cell);

                        if (accepted) {best = b;}
                    }
                    if (best != null) {break;}
                }

                if (best != null) {
                    // The chosen branch's body is flattened recursively, so nested IF blocks
                    // inside it are resolved by the same rules.
                    target.addAll(flattenCells(best.body));
                }
            }
        } else {
            // Outside an IF, only TASK cells are collected, and a TASK whose entityId is already
            // in the target is skipped. Every other cell type is removed from the list and not
            // collected.
            if (cell.getType() == ScriptToken.TASK) {
                //Csak akkor adja hozza, ha meg nincs benne ugyanilyen azonositoju
                boolean found = false;
                for (ExpressionOperand i: target) {
                    if (i.entityId.equals(cell.entityId)) {found = true;break;}
                }
                if (!found) {target.add(cell);}
            }

            list.remove(0);
        }
    }

    /**
     * Kielegitett-e egy If feltetel belso if-szabalyait
     * */
    private boolean evaluateCondition(ExpressionOperand cell) {
        // The condition rules live in the cell's extension expression. A missing extension or
        // expression gives an empty rule list, which is still handed to buildConditionTree.
        ArrayList<ExpressionOperand> inputRules = new ArrayList<>();
        if (cell.extension != null && cell.extension.expression != null) {
            inputRules.addAll(cell.extension.expression.operands);
        }

        Collections.sort(inputRules, new OrderNumberComparator());

        // This overwrites the evaluator's context that renderRecord set. It stays on this cell's
        // expression for any later FORMULA or date cell in the same render.
        rules.context = cell.expression;

        return rules.evaluateCondition(rules.buildConditionTree(inputRules));
    }

    /**
     * Lefuttatja a kigyujtott laposlistan az egyedi cellak rendereleset
     * */
    private Spanned renderCells(ArrayList<ExpressionOperand> list) {
        // Renders and removes cells from the head of the list until it is empty, joining the
        // pieces with appendSpanned. It has the same 1002-pass cap as flattenCells.
        Spanned full = new SpannableString("");
        int safety = 0;
        while (list.size() > 0) {
            full = appendSpanned(full, renderNextCell(list));

            if (safety > 1000) {break;} safety++;
        }

        return full;
    }

    /**
     * Rendereli a lista elso cellajat, es eltavolitja a listabol
     */
    private Spanned renderNextCell(ArrayList<ExpressionOperand> list) {
        // The cell at the head decides a value type and a raw text. The text is then formatted by
        // type, coloured, and the cell is removed. A null text gives an empty piece, which
        // appendSpanned then drops.
        ExpressionOperand cell = list.get(0);

        ValueType type = ValueType.UNSPECIFIED;
        String text = null;

        if (cell.getType() == ScriptToken.IF) {
            //Elagazasnal az egesz blokkot rendereli
            return renderIfBlock(list);

        } else if (cell.getType() == ScriptToken.TEXT || cell.getType() == ScriptToken.SMS_PARAMETER ||
                cell.getType() == ScriptToken.PHONE_FROM_SMS || cell.getType() == ScriptToken.PHONE_FROM_CALLS || cell.getType() == ScriptToken.PHONE_FROM_CONTACTS) {
            //Mindegyik egyszeru szovegkent viselkedodik
            type = ValueType.TEXT;

            text = cell.value;
        } else if (cell.getType() == ScriptToken.GROUP) {
            // The value type comes from the group's definition. The value is taken from the first
            // cached history entry with the same group id; if there is none, the text stays null.
            type = DatabaseManager.getInstance().findGroup(cell.entityId).getType();

            //Megkeresi a hozza tartozó keszt
            for (int i = 0; i < TextCache.getInstance().getItems(currentRecord.getUuid()).size(); i++) {
                GroupHistory item = TextCache.getInstance().getItems(currentRecord.getUuid()).get(i);
                if (item.groupId.equals(cell.entityId)) {
                    text = item.value;

                    break;
                }
            }

        } else if (cell.getType() == ScriptToken.DATE_TIME_GROUP) {
            type = ValueType.DATETIME;

            //Keszet kiveszi, es a datumat adja vissza
            for (int i = 0; i < TextCache.getInstance().getItems(currentRecord.getUuid()).size(); i++) {
                GroupHistory item = TextCache.getInstance().getItems(currentRecord.getUuid()).get(i);

                if (item.groupId.equals(cell.entityId)) {
                    if (item.parserHistory != null) {
                        // The timestamp of the log entry the group value came from is passed on as
                        // epoch milliseconds. DATETIME formatting below parses it back with
                        // Long.valueOf.
                        long date = item.parserHistory.date.getTime();

                        text = String.valueOf(date);
                    }

                    break;
                }
            }

        } else if (cell.getType() == ScriptToken.DATE_TIME_NOW) {
            //Most ideje, idokent mukodik
            type = ValueType.DATETIME;
            Calendar cal = Calendar.getInstance();

            text = String.valueOf(cal.getTimeInMillis());

        } else if (cell.getType() == ScriptToken.DATE_TODAY) {
            type = ValueType.DATETIME;
            Calendar cal = Calendar.getInstance();

            // Clearing the hour, minute, second and millisecond gives the start of today in the
            // device's time zone.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            text = String.valueOf(cal.getTimeInMillis());

        } else if (cell.getType() == ScriptToken.PHONE_FROM_GROUP) {
            type = ValueType.TEXT;

            for (int i = 0; i < TextCache.getInstance().getItems(currentRecord.getUuid()).size(); i++) {
                GroupHistory item = TextCache.getInstance().getItems(currentRecord.getUuid()).get(i);

                if (item.groupId.equals(cell.entityId)) {
                    if (item.parserHistory != null) {
                        String number = item.parserHistory.phoneNumber;

                        // A null phone number becomes the text "null" here rather than an empty
                        // piece.
                        text = String.valueOf(number);
                    }

                    break;
                }
            }

        } else if (cell.getType() == ScriptToken.VARIABLE) {
            //Megnezi, a variable tablaban melyik tipus tartozik hozza, es ahhoz kepest jeleniti meg
            type = DatabaseManager.getInstance().findVariable(cell.entityId).getType();

            //És utána megkeresi a lista-itemek között a hozzá kötöttek
            String searched = cell.entityId;

            for (VariableHistory v: TextCache.getInstance().getSummaries(currentRecord.getUuid())) {
                if (v.variableId.equals(searched)) {
                    text = v.value;
                    break;
                }
            }

            // A variable with no cached history falls back to its default value, and then to an
            // empty string. So a known variable always produces a piece, though a blank one is
            // dropped when appended.
            if (text == null) {
                text = DatabaseManager.getInstance().findVariable(searched).defaultValue;
            }

            if (text == null) {text = "";}

        } else if (cell.getType() == ScriptToken.FORMULA) {
            //Itt nem archivum, hanem raw kiertekeles + csak szamot ad vissza egyszeruen
            type = ValueType.NUMBER;

            ArrayList<ExpressionOperand> recipe = new ArrayList<>();
            if (cell.extension != null && cell.extension.expression != null && cell.extension.expression.operands != null) {
                recipe.addAll(cell.extension.expression.operands);
            }

            // The formula's operands are evaluated directly with the current evaluator context,
            // not read from stored history.
            double total = rules.evaluate(recipe);
            text = String.valueOf(total);

        } else if (cell.getType() == ScriptToken.STATISTIC) {
            type = ValueType.NUMBER;
            Statistic2 targetItem = DatabaseManager.getInstance().findVariableEntry(cell.entityId);

            //Extensionben megvannak ezek

            Parameter periodPar = null;
            if (cell.extension != null) {
                periodPar = cell.extension.getParameter(ParameterKey.PERIOD);
            }

            // The PERIOD parameter is parsed as an int and defaults to 0 when it is missing. A
            // non-numeric value throws, and the exception ends the whole renderRecord call.
            int period = periodPar != null ? Integer.parseInt(periodPar.value) : 0;

            double total = settings.getPeriodTotal(targetItem, period);
            text = String.valueOf(total);

        } else if (cell.getType() == ScriptToken.NEW_LINE) {
            //Ujsor cella eseten a sima szoköz nem segit, ez az enter karakter kell majd
            type = ValueType.TEXT;

            text = newline;
        } else if (cell.getType() == ScriptToken.ROW) {
            type = ValueType.TEXT;

            // Another stored row is rendered by a fresh renderer, so this renderer's separator,
            // colours and current record are left untouched. The nested text comes through
            // TextCache and is shown as plain text.
            Row2 loaded = DatabaseManager.getInstance().findOutput(cell.entityId);

            SpannedRenderer r = new SpannedRenderer();

            String renderedTemplate = r.renderRowText(loaded);

            text = renderedTemplate;

        } else if (cell.getType() == ScriptToken.DATE_TIME_ADD) {
            type = ValueType.DATETIME;

            ArrayList<ExpressionOperand> recipe = new ArrayList<>();
            recipe.add(cell);

            double total = rules.evaluate(recipe);
            // The result is cut to a long because DATETIME formatting parses it with Long.valueOf.
            // For example, 1.7E12 would print as "1.7E12", which Long.valueOf cannot parse, while
            // the long gives "1700000000000".
            text = String.valueOf(Double.valueOf(total).longValue());
        } else if (cell.getType() == ScriptToken.DATE_TIME_DIFF) {
            type = ValueType.NUMBER;

            ArrayList<ExpressionOperand> recipe = new ArrayList<>();
            recipe.add(cell);

            double total = rules.evaluate(recipe);
            text = String.valueOf(total);
        } else if (cell.getType() == ScriptToken.DATE_TIME_GET_NUMBER) {
            type = ValueType.NUMBER;

            ArrayList<ExpressionOperand> recipe = new ArrayList<>();
            recipe.add(cell);

            double total = rules.evaluate(recipe);
            text = String.valueOf(total);
        }

        Spannable sequence;
        if (text == null) {
            sequence = new SpannableString("");
        } else {
            switch (type) {
                case TEXT:sequence = new SpannableString(text);break;
                case NUMBER: {
                    // Numbers are normalised first, then formatted according to the cell's
                    // extension settings.
                    text = NumberFormatter.formatNumberString(NumberFormatter.normalizeNumber(text), cell.extension);
                    sequence = new SpannableString(text);
                    break;
                }
                case DATETIME: {
                    text = DateUtils.getInstance().formatTimestampWithSetting(Long.valueOf(text), cell.extension);
                    sequence = new SpannableString(text);
                    break;
                }
                default: sequence = new SpannableString(text);
            }
        }

        //Szin a colors tablabol, ha nincs benne, fekete
        int color = Color.BLACK;
        String cacheKey = cell.getUuid();

        // Colours are looked up by the cell's own uuid, not by its entity id.
        if (colors != null && colors.containsKey(cacheKey)) {
            color = colors.get(cacheKey);
        }

        // The span covers the whole piece. An empty piece gets a zero-length span.
        sequence.setSpan(new ForegroundColorSpan(color), 0, sequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        list.remove(0);

        return sequence;
    }

    /**
     *  Kivagja a listabol az IF ... IF_END blokkot, es a teljesulo ag celláit rendereli
     */
    private Spanned renderIfBlock(ArrayList<ExpressionOperand> list) {
        // Cuts out the IF block at the head of the list with the same counting, branch splitting
        // and branch choice as processNextCell. The chosen body is then rendered instead of
        // flattened. Nested IF blocks inside it are handled when renderNextCell reaches them.
        Spanned full = new SpannableString("");

        int ifCount = 0;
        int ifEndCount = 0;
        int endOffset = 0;

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getType() == ScriptToken.IF) {
                ifCount++;
            } else if (list.get(i).getType() == ScriptToken.IF_END) {
                ifEndCount++;
                if (ifCount == ifEndCount) {
                    endOffset = i;
                    break;
                }
            }
        }

        //Ha megvan az IF + IF_ENDek sorozata, kivagjuk es betesszuk egy if listaba
        if (ifCount == ifEndCount) {
            ArrayList<ExpressionOperand> ifAndIfEnds = new ArrayList<>();
            for (int i = 0; i <= endOffset; i++) {
                ifAndIfEnds.add(list.get(i));
            }

            for (int i = 0; i <= endOffset; i++) {
                list.remove(0);
            }

            //Beveszi a kiolvasott if-ek elemeit og kulon listakat generalja hozza
            ArrayList<Branch> branches = new ArrayList<>();

            Branch current = new Branch(ifAndIfEnds.get(0));
            ifAndIfEnds.remove(0);
            ifAndIfEnds.remove(ifAndIfEnds.size()-1);

            int ifMode = 0;
            int ifEndMod = 0;

            for (ExpressionOperand r: ifAndIfEnds) {
                if (r.getType() == ScriptToken.IF) {ifMode++;}
                if (r.getType() == ScriptToken.IF_END) {ifEndMod++;}

                if (ifMode == ifEndMod && (r.getType() == ScriptToken.ELSE_IF || r.getType() == ScriptToken.ELSE)) {
                    //Ha else-if vagy else, elkezdunk egy uj lancot
                    branches.add(current);

                    current = new Branch(r);
                } else {
                    current.body.add(r);
                }
            }
            branches.add(current);

            //Vegigfut az elagazaslancokon, megallapitja, mely lancot kell hasznalni
            Branch best = null;

            for (Branch b: branches) {
                //Ha else, feltetel nelkul ezt valasztja
                if (b.cell.getType() == ScriptToken.ELSE) {
                    best = b;
                }

                //Ha az if vagy else if akkor feltetelt erteleni kell
                if (b.cell.getType() == ScriptToken.IF || b.cell.getType() == ScriptToken.ELSE_IF) {
                    boolean accepted = evaluateCondition(b.cell);

                    if (accepted) {best = b;}
                }
                if (best != null) {break;}
            }

            if (best != null) {
                full = appendSpanned(full, renderCells(best.body));
            }
        }

        return full;
    }

    /**
     * One branch of an IF block: the IF, ELSE_IF or ELSE cell that opens it, and the cells up to
     * the next ELSE_IF or ELSE at the same nesting level.
     */
    public final class Branch {
        public ExpressionOperand cell;
        public ArrayList<ExpressionOperand> body;

        public Branch(ExpressionOperand op) {
            cell = op;
            body = new ArrayList<>();
        }
    }

    /**
     * Always caches the record's history, uses the latest values (not SMS mode, 0 steps) and keeps
     * the current separator.
     */
    public final Spanned render(Expression recipe) {
        return renderRecord(recipe, false, 0, true, null);
    }

    public final Spanned renderWithSeparator(Expression recipe, String customSeparator) {
        return renderRecord(recipe, false, 0, true, customSeparator);
    }

    /**
     * Sets the shared record and evaluator context first, so every cell renders against this
     * record. multi decides whether history is cached here; without it, GROUP and VARIABLE cells
     * rely on lists cached earlier.
     */
    public final Spanned renderRecord(Expression inputRecord, boolean fromSms, int steps, boolean multi, String customSeparator) {
        currentRecord = inputRecord;
        rules.context = inputRecord;

        Spanned full = new SpannableString("");

        if (customSeparator != null) { separator = customSeparator; }

        try {
            if (multi) {cacheRecordValues(inputRecord, fromSms, steps);}

            ArrayList<ExpressionOperand> list = new ArrayList<>();
            if (inputRecord != null && inputRecord.operands != null) {
                list.addAll(inputRecord.operands);
            }

            // The record's operands are copied before sorting and consuming, so the stored list is
            // not changed.
            Collections.sort(list, new OrderNumberComparator());

            // renderCells normally empties the list. The loop below only renders what is still
            // there if renderCells stopped at its pass cap.
            full = renderCells(list);
            int safety = 0;

            while (list.size() > 0) {
                full = appendSpanned(full, renderNextCell(list));

                if (safety > 1000) {break;}
                safety++;
            }
        } catch (Exception e) {
            // An exception from any cell jumps here before full is assigned, so the result is then
            // the empty string, not a partial text.
            ThrowableExtension.printStackTrace(e);
        }

        return full;
    }

    /**
     * A sor kifejezeset rendereli a megadott szinekkel
     * */
    public final Spanned renderRowWithColors(Row2 inputRow, HashMap<String, Integer> colorTable) {
        // The colour table is kept on the instance and used by every later render until another
        // call replaces it.
        colors = colorTable;

        // The row's isOperation flag selects SMS mode, its backStep is passed as the step count,
        // and its splitter replaces the separator when it is not null.
        return renderRecord(inputRow.expression, inputRow.isOperation, inputRow.backStep, true, inputRow.splitter);
    }

    public final String renderRowText(Row2 inputRow) {
        // Texts are cached per parser uuid and row uuid. On a miss, the row is rendered with
        // colours cleared, since only the plain string is kept.
        String found = TextCache.getInstance().getText(inputRow.parser.getUuid(), inputRow.getUuid());
        if (found == null) {
            String fresh = renderRowWithColors(inputRow, null).toString();

            TextCache.getInstance().putText(inputRow.parser.getUuid(), inputRow, fresh);
            found = fresh;
        }

        return found;
    }

    /**
     * Végigmegy a parser összes rowján, a nem üres szövegeket a getFiles() listába teszi
     * */
    public final void refreshRows(Parser2 inputParser) {
        // Rebuilds the parser's file list from scratch, taking the rows in RowOrderComparator
        // order from a sorted copy.
        inputParser.getFiles().clear();

        ArrayList<Row2> searched = new ArrayList<>();
        searched.addAll(inputParser.rows);
        Collections.sort(searched, new RowOrderComparator());

        for (Row2 row : searched) {
            try {
                String found = TextCache.getInstance().getText(inputParser.getUuid(), row.getUuid());
                if (found == null) {
                    found = renderRowText(row);

                    // The trimmed text is stored again, replacing the untrimmed one that
                    // renderRowText cached. So later lookups get the trimmed form, and blank rows
                    // end up empty.
                    found = found.trim();

                    TextCache.getInstance().putText(inputParser.getUuid(), row, found);
                }

                // Rows whose text is empty are left out. A row that throws is logged and skipped,
                // and the rest are still processed.
                if (!found.isEmpty()) {
                    inputParser.getFiles().add(new StringPair(row.getUuid(), found));
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Caches history using the latest values, then returns the TASK cells reachable through the
     * chosen IF branches, without duplicates by entity id. Any failure is logged and yields an
     * empty list.
     */
    public final ArrayList<ExpressionOperand> collectCells(Expression inputRecord) {
        ArrayList<ExpressionOperand> using = new ArrayList<>();

        try {
            cacheRecordValues(inputRecord, false, 0);

            ArrayList<ExpressionOperand> list = new ArrayList<>();
            if (inputRecord != null && inputRecord.operands != null) {
                list.addAll(inputRecord.operands);
            }

            Collections.sort(list, new OrderNumberComparator());
            using = flattenCells(list);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return using;
    }
}
