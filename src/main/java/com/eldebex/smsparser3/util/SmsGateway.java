/*
 * Turns SMS and USSD text into stored parser results, and reads and sends SMS through the Android
 * telephony providers. A parser's groups pull values out of the text with regular expressions,
 * find/replace steps and a type conversion. Its variables are then rendered from formulas over
 * those values, earlier variables of the same message and logged values, and the result is logged
 * and optionally queued. buildRegex goes the other way, deriving a capture pattern from a
 * selection in a sample message. Inbox lookups go by address or by conversation thread and need
 * READ_SMS. parseMessageInto and evaluateTemplate share per-message state in fields.
 */
package com.eldebex.smsparser3.util;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.domain.ErrorReporter;
import com.eldebex.smsparser3.domain.Settings2;
import com.eldebex.smsparser3.model.DatedEntry;
import com.eldebex.smsparser3.sort.OrderNumberComparator;
import com.eldebex.smsparser3.sort.VariableOrderComparator;
import com.eldebex.smsparser3.model.type.MessageType;
import com.eldebex.smsparser3.model.type.ParameterKey;
import com.eldebex.smsparser3.model.type.ScriptToken;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Group2;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.Parameter;
import com.eldebex.smsparser3.model2.Parser2;
import com.eldebex.smsparser3.model2.ParserHistory;
import com.eldebex.smsparser3.model2.Period;
import com.eldebex.smsparser3.model2.Variable2;
import com.eldebex.smsparser3.model2.VariableHistory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing keeps its state in currentResult, extractedValues and variableValues, so one
 * parseMessageInto call should finish before the next starts on the same instance; a parse from
 * another thread would mix its values into these fields.
 */
public final class SmsGateway {
    /**
     * The three tokens stand in for dates and times while the surrounding text is escaped. They
     * contain only '#' and letters, which escapeTemplate does not escape, so they pass through it
     * unchanged until buildRegex swaps them back for their patterns.
     */
    public SmsGateway(Context appContext) {
        dateToken = "#Date#";
        timeShortToken = "#TimeShort#";
        timeFullToken = "#TimeFull#";
        context = appContext;
        scanner = new FormulaEvaluator();
    }


    /**
     * Derives a regex from a sample message and a selected range [matchedStart, matchedEnd). It
     * uses escaped literal context on each side up to the nearest space, one capture group for the
     * selection, and an anchor wherever the context reaches an end of the text. Example: 'Balance:
     * 12.50 USD' with 9..14 selected gives ^Balance: ([-]{0,}[\.]{0,}[\d]{1}[\s,\d,\.,\,]{0,})
     * USD$, because neither side holds a second space.
     */
    public final String buildRegex(String smsText, int matchedStart, int matchedEnd) {
        // The selection indices are applied to this flattened text, so they must be positions
        // counted after line breaks have become spaces.
        smsText = flattenLines(smsText)
                .replace("(?:[\\d]{4}|[\\d]{2})[\\/,\\.,-]{1}[\\d]{2}[\\/,\\.,-]{1}(?:[\\d]{4}|[\\d]{2})", dateToken)
                .replace("[\\d]{2}:[\\d]{2}:[\\d]{2}", timeFullToken)
                .replace("[\\d]{2}:[\\d]{2}", timeShortToken);
        StringBuilder regexBuilder = new StringBuilder();

        // The prefix is escaped before the walk, so the indices below refer to the escaped text,
        // where one source character such as '.' takes two positions.
        String before = escapeTemplate(smsText.substring(0, matchedStart));
        // An empty prefix means the selection starts the text, so the pattern is anchored at the
        // start.
        if (before.length() == 0)
            regexBuilder.insert(0, "^");

        // Prefix: walk back from the selection up to the nearest separator
        boolean firstSpaceReplaced = true;
        // The flag is true only for the character right next to the selection. There, a space or
        // any other ordinary character is copied literally and the walk continues, while ';', '.'
        // or ',' is copied (with \s before it if a space precedes) and ends the walk. Further
        // back, the first space becomes \s and ends the walk, and separators are copied like
        // letters. Reaching index 0 adds ^. Example: the prefix 'Paid 5 USD;' keeps only ';'.
        for (int i = before.length() - 1; i >= 0; i--) {
            if (before.charAt(i) == ' ' && !firstSpaceReplaced) {
                regexBuilder.insert(0, "\\s");
                if (i == 0) {
                    regexBuilder.insert(0, "^");
                }
            } else if ((before.charAt(i) == ';' || before.charAt(i) == '.' || before.charAt(i) == ',') && firstSpaceReplaced) {
                regexBuilder.insert(0, before.charAt(i));
                if (i > 0) {
                    if (before.charAt(i - 1) == ' ') {
                        regexBuilder.insert(0, "\\s");
                    }
                }
                if (i == 0) {
                    regexBuilder.insert(0, "^");
                }
            } else {
                regexBuilder.insert(0, before.charAt(i));
                if (i == 0) {
                    regexBuilder.insert(0, "^");
                }
                // From here on a space ends the walk, and separators no longer do.
                firstSpaceReplaced = false;
                continue;
            }
            // Reached after a space further back, or after a separator directly next to the
            // selection.
            break;
        }
        String matchedText = smsText.substring(matchedStart, matchedEnd);

        // Text that looks like an optionally negative number made of digits, spaces, commas and
        // dots gets a numeric capture group; anything else gets the lazy (.*?) group. '12.50' and
        // ' -1 000,5 ' take the numeric branch, 'USD 12' does not.
        String numberPattern = "^[\\s]{0,}[-]{0,1}([\\.]{0,}[\\d]{1}[\\s,\\d,\\.,\\,]{0,})[\\s]{0,}$";
        if (matches(matchedText, numberPattern)) {
            // The captured group accepts any number of leading minus signs, while the check above
            // allowed at most one, so later messages with such values still match.
            regexBuilder.append("([-]{0,}[\\.]{0,}[\\d]{1}[\\s,\\d,\\.,\\,]{0,})");
        } else {
            regexBuilder.append("(.*?)");
        }

        // Suffix: walk forward from the selection up to the nearest separator
        String afterText = escapeTemplate(smsText.substring(matchedEnd, smsText.length()));
        // Mirrors the prefix walk going forward: the first character after the selection is copied
        // literally unless it is a separator, which is copied with a following space as \s and
        // ends the walk. Further on, the first space becomes \s and ends it, and the last
        // character adds $. After escaping, a dot arrives as backslash plus dot, so the backslash
        // takes the literal branch first. Example: ' USD' gives ' USD$', '; next' gives ';\s'.
        firstSpaceReplaced = true;
        for (int i = 0; i < afterText.length(); i++) {
            if (afterText.charAt(i) == ' ' && !firstSpaceReplaced) {
                regexBuilder.append("\\s");
                if (i == afterText.length() - 1) {
                    regexBuilder.append("$");
                }
            } else if ((afterText.charAt(i) == ';' || afterText.charAt(i) == '.' || afterText.charAt(i) == ',') && firstSpaceReplaced) {
                regexBuilder.append(afterText.charAt(i));
                if (i < afterText.length() - 1) {
                    if (afterText.charAt(i + 1) == ' ') {
                        regexBuilder.append("\\s");
                    }
                }
                if (i == afterText.length() - 1) {
                    regexBuilder.append("$");
                }
            } else {
                regexBuilder.append(afterText.charAt(i));
                if (i == afterText.length() - 1) {
                    regexBuilder.append("$");
                }
                firstSpaceReplaced = false;
                continue;
            }
            break;
        }

        // An empty suffix means the selection runs to the end of the text; the loop above did not
        // run, so the anchor is added here.
        if (afterText.length() == 0) {
            regexBuilder.append("$");
        }

        // The placeholders become the date and time patterns only now, after escaping, so those
        // patterns keep their regex meaning instead of being escaped as literal text.
        String pattern = regexBuilder.toString()
                .replace(dateToken, "(?:[\\d]{4}|[\\d]{2})[\\/,\\.,-]{1}[\\d]{2}[\\/,\\.,-]{1}(?:[\\d]{4}|[\\d]{2})")
                .replace(timeFullToken, "[\\d]{2}:[\\d]{2}:[\\d]{2}")
                .replace(timeShortToken, "[\\d]{2}:[\\d]{2}");

        return pattern;
    }

    /**
     * Parses with the result queued for sending after it is logged; see parseMessageInto.
     */
    public final boolean parseMessage(DatedEntry entry, Parser2 parser, MessageType type) {
        return parseMessageInto(entry, parser, type, false);
    }

    /**
     * Runs one parser over one message. When the parser's identifier matches, it extracts the
     * groups, evaluates the variables, logs the result and, unless saveToDatabase is true, queues
     * it for ServiceMessageSender. Returns true when the identifier matched and the logging step
     * threw nothing, even if nothing was extracted. Returns false when the identifier did not
     * match or logging failed. Exceptions thrown before logging are not caught here.
     */
    public final boolean parseMessageInto(DatedEntry entry, Parser2 parser, MessageType type, boolean saveToDatabase) {
        // These are reset here because evaluateTemplate adds to them; values from an earlier
        // message must not reach this message's formulas.
        extractedValues = new ArrayList<>();
        variableValues = new ArrayList<>();
        // A missing or empty identifier matches every message. With isExpression the identifier is
        // a regex searched for in the flattened entry.address; otherwise it is a plain,
        // case-sensitive substring test.
        boolean identifierMatch = parser.identifier != null && parser.identifier.length() > 0
                ? (parser.isExpression ? matches(entry.address, parser.identifier) : entry.address.contains(parser.identifier))
                : true;

        if (identifierMatch) {
            // currentResult is the record being built; the groups and variables below attach their
            // histories to it.
            currentResult = new ParserHistory();
            try {
                currentResult.groupHistories = new ArrayList<>();
                currentResult.variableHistories = new ArrayList<>();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            currentResult.setType(type);
            currentResult.date = entry.sentAt;
            // The entry's address is stored as the message text and its title as the phone number;
            // parseUssdReply fills the entry in that layout.
            currentResult.message = entry.address;
            currentResult.phoneNumber = entry.title;
            currentResult.parserId = parser.getUuid();

            // This list is reused for each group and cleared at the top of the loop, so operands
            // never carry over from one group to the next.
            ArrayList<ExpressionOperand> temp = new ArrayList<>();

            if (parser.groups != null) {
                for (Group2 group : parser.groups) {
                    String value = null;

                    temp.clear();
                    if (group.expression != null && group.expression.operands != null) {
                        temp.addAll(group.expression.operands);
                        // Operands are tried in order-number order and the first one that yields a
                        // capture wins, so later operands act as fallbacks for other message
                        // layouts.
                        Collections.sort(temp, new OrderNumberComparator());

                        for (ExpressionOperand operand : temp) {
                            // extractFirstGroup returns the last non-empty capture group, or null
                            // when the pattern does not match or does not compile.
                            value = extractFirstGroup(entry.address, operand.value);
                            if (value != null)
                                break;
                        }
                    }
                    // An empty default counts as no default, so the group is left out unless
                    // something was captured.
                    if (value == null) {
                        if (group.defaultValue != null && !group.defaultValue.isEmpty()) {
                            value = group.defaultValue;
                        }
                    }
                    if (value != null) {
                        // Replacements run in list order, each one working on the output of the
                        // previous one.
                        if (group.replaceExpression != null && group.replaceExpression.operands != null) {
                            for (ExpressionOperand operand : group.replaceExpression.operands) {
                                // A missing FIND or REPLACE parameter counts as an empty string.
                                // An empty literal find makes String.replace insert the
                                // replacement between every character and at both ends.
                                String find = "";
                                String replace = "";

                                Parameter findParameter = operand.extension.getParameter(ParameterKey.FIND);
                                if (findParameter != null)
                                    find = findParameter.value;

                                Parameter replaceParameter = operand.extension.getParameter(ParameterKey.REPLACE);
                                if (replaceParameter != null)
                                    replace = replaceParameter.value;

                                // Each flag counts as set only when its value is exactly '1'.
                                boolean ignoreCase = false;
                                Parameter ignoreCaseParameter = operand.extension.getParameter(ParameterKey.IGNORE_CASE);
                                if (ignoreCaseParameter != null)
                                    ignoreCase = ignoreCaseParameter.value.equals("1");

                                boolean isRegex = false;
                                Parameter regexParameter = operand.extension.getParameter(ParameterKey.REGULAR_EXPRESSION);
                                if (regexParameter != null)
                                    isRegex = regexParameter.value.equals("1");

                                try {
                                    // Ignoring case needs a regex, so with IGNORE_CASE set the
                                    // find text is used as a pattern even without
                                    // REGULAR_EXPRESSION, and its special characters keep their
                                    // regex meaning. In replaceAll, '$' and '\' in the replacement
                                    // are special as well. Example: find 'rub' with IGNORE_CASE
                                    // becomes (?i)rub and also replaces 'RUB' in '100 RUB'.
                                    if (isRegex || ignoreCase) {
                                        if (!isRegex && ignoreCase) {
                                            find = "(?i)" + find;
                                            value = value.replaceAll(find, replace);
                                        } else if (isRegex && !ignoreCase) {
                                            value = value.replaceAll(find, replace);
                                        } else if (isRegex && ignoreCase) {
                                            find = "(?i)" + find;
                                            value = value.replaceAll(find, replace);
                                        }
                                    } else {
                                        // With neither flag set, every occurrence is replaced
                                        // literally and case-sensitively.
                                        value = value.replace(find, replace);
                                    }
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }

                            }
                        }

                        // Conversion normalises the text. NUMBER stores the Double's toString
                        // form, so a value parsed as 12.5 is stored as '12.5'. DATETIME stores
                        // epoch milliseconds parsed with the group's format. A value that does not
                        // convert becomes null, which drops the group from the result.
                        switch (group.getType()) {
                            case NUMBER:
                                Double number = NumberFormatter.parseDoubleOrNull(value);
                                value = number == null ? null : number.toString();
                                break;
                            case DATETIME:
                                DateUtils dateUtils = DateUtils.getInstance();
                                Date date = dateUtils.parseDateOr(value, group.dateTimeFormat, null);
                                value = date == null ? null : String.valueOf(date.getTime());
                                break;
                        }
                    }

                    // Only groups with a value get a history entry, so a missing group is absent
                    // rather than stored as empty.
                    if (value != null) {
                        GroupHistory result = new GroupHistory();
                        result.parserHistory = currentResult;
                        result.groupId = group.getUuid();
                        result.value = value;

                        currentResult.groupHistories.add(result);
                    }
                }
            }

            // Variables are evaluated only when at least one group produced a value; for a message
            // with no extracted groups, nothing is stored for them.
            if (parser.variables != null && currentResult.groupHistories.size() > 0) {
                ArrayList<Variable2> childList = new ArrayList<>();
                childList.addAll(parser.variables);

                // Order matters: each variable sees the histories of variables evaluated before it
                // in this message. A variable that others use must sort earlier for its new value
                // to be seen.
                Collections.sort(childList, new VariableOrderComparator());

                for (Variable2 v : childList) {
                    String value = null;

                    Period openPeriod = null;
                    // A cumulative variable's value is tied to its open period from the database,
                    // or to a new period starting now when none is open.
                    if (v.cumulative && v.cumulative) {
                        openPeriod = DatabaseManager.getInstance().findOpenVariableValue(v.getUuid());
                        if (openPeriod == null) {
                            openPeriod = new Period();
                            openPeriod.isOpen = true;
                            openPeriod.startDate = new Date();
                            openPeriod.variableId = v.getUuid();
                        }
                    }

                    // Copies are passed, so evaluateTemplate gets a snapshot that includes the
                    // variables added earlier in this loop.
                    ArrayList<GroupHistory> groupHistories = new ArrayList<>();
                    ArrayList<VariableHistory> variableHistories = new ArrayList<>();

                    if (currentResult != null) {
                        if (currentResult.groupHistories != null) groupHistories.addAll(currentResult.groupHistories);
                        if (currentResult.variableHistories != null) variableHistories.addAll(currentResult.variableHistories);
                    }
                    value = evaluateTemplate(v, groupHistories, variableHistories);

                    if (value != null) {
                        VariableHistory result = new VariableHistory();
                        result.parserHistory = currentResult;
                        result.variableId = v.getUuid();
                        result.value = value;

                        if (openPeriod != null)
                            result.period = openPeriod;
                        currentResult.variableHistories.add(result);
                    }
                }
            }

            try {
                // When neither groups nor variables produced a value, nothing is logged or queued,
                // yet the method still returns true.
                if (currentResult.groupHistories.size() > 0 || currentResult.variableHistories.size() > 0) {
                    DatabaseManager.getInstance().saveLog(currentResult);

                    // The result is logged first; then, unless saveToDatabase is set, it is also
                    // queued on ServiceConnector as a ServiceMessageSender.
                    if (!saveToDatabase) {
                        ActionDispatcher senderService = new ActionDispatcher();
                        ParserHistory result = currentResult;
                        ServiceConnector.getInstance().enqueue(new ServiceMessageSender(result));
                    }
                }

                return true;
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return false;
    }

    /**
     * Treats a USSD reply as a message from address and runs every parser found for that address,
     * marking results as USSD. Returns true if at least one parser accepted the reply. An
     * exception from the lookup or from any parser skips the remaining parsers, and the flag
     * gathered so far is returned.
     */
    public final boolean parseUssdReply(String address, String value, Date date) {
        boolean found = false;
        // title and subtitle both hold the address, so the parser lookup gets the same string
        // twice; address holds the reply text, which parseMessageInto matches against.
        DatedEntry entry = new DatedEntry();
        entry.title = address;
        entry.subtitle = address;
        entry.sentAt = date;
        entry.address = value;

        try {
            ArrayList<String> addresses = new ArrayList<String>() {{ add(entry.title); add(entry.subtitle); } };
            ArrayList<Parser2> parsers = DatabaseManager.getInstance().findParsersByCondition(addresses);
            for (int i = 0; i < parsers.size(); i++) {
                boolean result = parseMessage(entry, parsers.get(i), MessageType.USSD);
                if (result)
                    found = true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return found;
    }

    /**
     * Returns inbox messages from any of the addresses with date in [dateFrom, dateTo], both
     * bounds included. Each address is queried on its own, so entries are grouped by address and
     * newest first within each group. Each entry carries the address as given, not as stored. The
     * result is empty when READ_SMS is not granted.
     */
    public final ArrayList<DatedEntry> queryInboxAddressesBetween(Collection<String> addresses, long dateFrom, long dateTo) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (addresses.size() > 0) {
                Cursor c = null;
                for (String address : addresses) {
                    try {
                        AddressBookReader reader = AddressBookReader.getInstance();
                        // Eight spellings are matched: as given, normalised, lower-cased, trimmed
                        // and their combinations. Repeated spellings are harmless in an IN clause.
                        // Example: ' Bank ' also adds ' bank ', 'Bank' and 'bank'.
                        String normalized = reader.normalizePhone(address);

                        ArrayList<String> addrs = new ArrayList<>();
                        addrs.add(address);
                        addrs.add(normalized);
                        addrs.add(address.toLowerCase());
                        addrs.add(normalized.toLowerCase());
                        addrs.add(address.trim());
                        addrs.add(normalized.trim());
                        addrs.add(address.toLowerCase().trim());
                        addrs.add(normalized.toLowerCase().trim());

                        Uri smsQuery = Uri.parse("content://sms/inbox");
                        // The dates are numbers concatenated into the clause, while the addresses
                        // go in as bound ? arguments from buildPlaceholders.
                        String where = "date >= " + String.valueOf(dateFrom) + " AND date <= " + String.valueOf(dateTo) + " AND address" + " IN " + buildPlaceholders(addrs.size());
                        c = context.getContentResolver().query(smsQuery, null, where, addrs.toArray(new String[0]), "date desc");
                        if (c != null && c.moveToFirst()) {
                            do {
                                DatedEntry entry = new DatedEntry(new Date(c.getLong(c.getColumnIndex("date"))), c.getString(c.getColumnIndexOrThrow("body")), address);
                                result.add(entry);
                            } while (c.moveToNext());
                        }
                    } catch (Exception e) {
                        // A failure for one address is printed and the loop goes on with the next;
                        // the finally block closes that address's cursor each time.
                        ThrowableExtension.printStackTrace(e);
                    } finally {
                        if (c != null) c.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gives the same kind of result as queryInboxAddressesBetween but goes through conversation
     * threads: the address's canonical-address ids select conversations, and their ids select the
     * inbox rows.
     */
    public final ArrayList<DatedEntry> queryInboxBetween(Collection<String> addresses, long dateFrom, long dateTo) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (addresses.size() > 0) {
                Cursor c = null;

                // The try wraps the whole loop, so an exception skips the remaining addresses;
                // entries gathered before it are still returned.
                try {
                    for (String address : addresses) {
                        // findThreadIds returns canonical-address row ids, which
                        // queryThreadsByRecipientIds turns into conversation ids.
                        ArrayList<Long> threadIds = findThreadIds(address);
                        if (threadIds.size() > 0) {
                            ArrayList<Long> threads = queryThreadsByRecipientIds(threadIds);
                            if (threads.size() > 0) {
                                Uri uri = Uri.parse("content://sms/inbox");
                                String where = "date >= " + String.valueOf(dateFrom) + " AND date <= " + String.valueOf(dateTo) + " AND thread_id" + " IN " + ListFormatter.formatInList(ListFormatter.asIds(threads), ",", "\'", "(", ")");
                                c = context.getContentResolver().query(uri, null, where, null, "date desc");
                                if (c != null && c.moveToFirst()) {
                                    do {
                                        DatedEntry entry = new DatedEntry(new Date(c.getLong(c.getColumnIndex("date"))), c.getString(c.getColumnIndexOrThrow("body")), address);
                                        result.add(entry);
                                    } while (c.moveToNext());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                } finally {
                    if (c != null) c.close();
                }
            }
        }

        return result;
    }

    /**
     * Returns up to limit newest inbox messages per address, looked up by threads first. The
     * address lookup runs only if the thread lookup found nothing at all. Example: two addresses
     * with limit 10 can give 20 entries.
     */
    public final ArrayList<DatedEntry> queryInboxLimited(Collection<String> addresses, int limit) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        result.addAll(queryInboxByThreadsLimited(addresses, limit));

        if (result.size() == 0)
            result.addAll(queryInboxByAddressLimited(addresses, limit));

        return result;
    }

    /**
     * Returns inbox messages per address dated at or after dateLimit, by thread first; the address
     * lookup runs only when the thread lookup found nothing.
     */
    public final ArrayList<DatedEntry> queryInboxSince(Collection<String> addresses, long dateLimit) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        result.addAll(queryInboxByThreadsSince(addresses, dateLimit));

        if (result.size() == 0)
            result.addAll(queryInboxByAddressSince(addresses, dateLimit));

        return result;
    }

    /**
     * The limit is appended to the sort-order string, so each address's query reads 'date desc
     * limit N' and keeps its own N newest rows.
     */
    private ArrayList<DatedEntry> queryInboxByAddressLimited(Collection<String> addresses, int limit) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (addresses != null) {
                if (addresses.size() > 0) {
                    Cursor c = null;
                    for (String address : addresses) {
                        try {
                            // Only four spellings are used here (as given, normalised, and both
                            // lower-cased); unlike the Since and Between lookups, there are no
                            // trimmed forms.
                            ArrayList<String> addrs = new ArrayList<>();
                            addrs.add(address);

                            AddressBookReader reader = AddressBookReader.getInstance();
                            addrs.add(reader.normalizePhone(address));
                            addrs.add(address.toLowerCase());

                            reader = AddressBookReader.getInstance();
                            addrs.add(reader.normalizePhone(address).toLowerCase());

                            Uri uri = Uri.parse("content://sms/inbox");
                            String where = " address IN " + buildPlaceholders(addrs.size());
                            String orderBy = "date desc limit " + String.valueOf(limit);
                            c = context.getContentResolver().query(uri, null, where, addrs.toArray(new String[0]), orderBy);

                            if (c != null && c.moveToFirst()) {
                                do {
                                    DatedEntry entry = new DatedEntry(new Date(c.getLong(c.getColumnIndex("date"))), c.getString(c.getColumnIndexOrThrow("body")), address);
                                    result.add(entry);
                                } while (c.moveToNext());
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        } finally {
                            if (c != null) c.close();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Thread-based counterpart of queryInboxByAddressLimited; the limit applies to each address's
     * query separately, and as in queryInboxBetween one exception skips the remaining addresses.
     */
    private ArrayList<DatedEntry> queryInboxByThreadsLimited(Collection<String> addresses, int limit) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (addresses != null) {
                if (addresses.size() > 0) {
                    Cursor c = null;
                    try {
                        for (String address : addresses) {
                            ArrayList<Long> threadIds = findThreadIds(address);
                            if (threadIds.size() > 0) {
                                ArrayList<Long> recipients = queryThreadsByRecipientIds(threadIds);
                                if (recipients.size() > 0) {
                                    Uri uri = Uri.parse("content://sms/inbox");
                                    String where = " thread_id" + " IN " + ListFormatter.formatInList(ListFormatter.asIds(recipients), ",", "\'", "(", ")");
                                    String orderBy = "date desc limit " + String.valueOf(limit);
                                    c = context.getContentResolver().query(uri, null, where, null, orderBy);
                                    if (c != null && c.moveToFirst()) {
                                        do {
                                            DatedEntry entry = new DatedEntry(new Date(c.getLong(c.getColumnIndex("date"))), c.getString(c.getColumnIndexOrThrow("body")), address);
                                            result.add(entry);
                                        } while (c.moveToNext());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    } finally {
                        if (c != null) c.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Thread-based lookup of inbox messages dated at or after dateLimit, run for each address in
     * turn.
     */
    private ArrayList<DatedEntry> queryInboxByThreadsSince(Collection<String> addresses, long dateLimit) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms))
            {
            if (addresses != null)
                {
                if (addresses.size() > 0)
                    {
                    Cursor c = null;
                    try
                        {
                        for (String address : addresses)
                            {
                            ArrayList<Long> threadIds = findThreadIds(address);
                            if (threadIds.size() > 0)
                                {
                                ArrayList<Long> recipients = queryThreadsByRecipientIds(threadIds);
                                if (recipients.size() > 0)
                                    {
                                    Uri uri = Uri.parse("content://sms/inbox");
                                    String where = "date >= " + String.valueOf(dateLimit) + " AND thread_id" + " IN " + ListFormatter.formatInList(ListFormatter.asIds(recipients), ",", "\'", "(", ")");
                                    c = context.getContentResolver().query(uri, null, where, null, "date desc");
                                    if (c != null && c.moveToFirst())
                                        {
                                        do
                                            {
                                            DatedEntry entry = new DatedEntry(new Date(c.getLong(c.getColumnIndex("date"))), c.getString(c.getColumnIndexOrThrow("body")), address);
                                            result.add(entry);
                                            }
                                        while (c.moveToNext());
                                        }
                                    }
                                }
                            }
                        }
                    catch (Exception e)
                        {
                        ThrowableExtension.printStackTrace(e);
                        }
                    finally
                        {
                        if (c != null)
                            c.close();
                        }
                    }
                }
            }

        return result;
    }

    /**
     * Address-based counterpart of queryInboxByThreadsSince, matching the same eight spellings of
     * each address that queryInboxAddressesBetween uses.
     */
    private ArrayList<DatedEntry> queryInboxByAddressSince(Collection<String> addresses, long dateLimit) {
        ArrayList<DatedEntry> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (addresses != null) {
                if (addresses.size() > 0) {
                    Cursor c = null;
                    for (String address : addresses) {
                        try {
                            AddressBookReader reader = AddressBookReader.getInstance();
                            String normalized = reader.normalizePhone(address);

                            ArrayList<String> addrs = new ArrayList<>();
                            addrs.add(address);
                            addrs.add(normalized);
                            addrs.add(address.toLowerCase());
                            addrs.add(normalized.toLowerCase());
                            addrs.add(address.trim());
                            addrs.add(normalized.trim());
                            addrs.add(address.toLowerCase().trim());
                            addrs.add(normalized.toLowerCase().trim());

                            Uri uri = Uri.parse("content://sms/inbox");
                            String where = "date >= " + String.valueOf(dateLimit) + " AND address" + " IN " + buildPlaceholders(addrs.size());
                            c = context.getContentResolver().query(uri, null, where, addrs.toArray(new String[0]), "date desc");
                            if (c != null && c.moveToFirst()) {
                                do {
                                    DatedEntry entry = new DatedEntry(new Date(c.getLong(c.getColumnIndex("date"))), c.getString(c.getColumnIndexOrThrow("body")), address);
                                    result.add(entry);
                                } while (c.moveToNext());
                            }
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        } finally {
                            if (c != null) c.close();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Computes one variable's value. When every group the expression refers to is in values, it
     * renders the expression with those group values and with the referenced variables; each
     * variable comes from groups, else its last logged value, else its default. Otherwise it
     * returns the last logged value or the default. The parameter named groups holds variable
     * histories. A rendered result then goes through the cumulative sum and type conversion, and a
     * null result falls back to the last logged value.
     */
    public final String evaluateTemplate(Variable2 variable, ArrayList<GroupHistory> values, ArrayList<VariableHistory> groups) {
        // The lists are created on demand for callers that reach this method without
        // parseMessageInto, which resets them for each message.
        if (extractedValues == null)
            extractedValues = new ArrayList<>();

        if (variableValues == null)
            variableValues = new ArrayList<>();
        String value = null;

        ArrayList<String> requiredGroups = new ArrayList<>();
        scanner.collectIdsByType(variable.expression, requiredGroups, ScriptToken.GROUP);
        ArrayList<String> available = new ArrayList<>();
        for (GroupHistory gv : values)
            available.add(gv.groupId);
        // Example: if the expression requires {g1, g2} and values hold only g1, available is [g1].
        // Its size of 1 against 2 sends control to the else branch, which keeps the stored value.
        available.retainAll(requiredGroups);

        if (requiredGroups.size() == available.size()) {
            ArrayList<String> requiredVariables = new ArrayList<>();
            scanner.collectIdsByType(variable.expression, requiredVariables, ScriptToken.VARIABLE);

            GroupHistory groupValue;
            // For each required group, the first matching history in values replaces any earlier
            // entry for that group in extractedValues. That list therefore holds one value per
            // group id across all variables of one message.
            for (String group : requiredGroups) {
                groupValue = null;
                for (GroupHistory gv : values) {
                    if (gv.groupId.equals(group)) {
                        groupValue = gv;
                        break;
                    }
                }
                if (groupValue != null) {
                    GroupHistory previousExtractedValue = null;
                    for (GroupHistory extractedValue : extractedValues) {
                        if (extractedValue.groupId.equals(groupValue.groupId)) {
                            previousExtractedValue = extractedValue;
                            break;
                        }
                    }
                    if (previousExtractedValue != null)
                        extractedValues.remove(previousExtractedValue);
                    extractedValues.add(groupValue);
                }
            }

            VariableHistory variableValue;

            // A referenced variable is resolved from this message's histories first, then from its
            // latest logged value, then from the default in its definition.
            for (String name : requiredVariables) {
                variableValue = null;

                for (VariableHistory v : groups) {
                    if (v.variableId.equals(name)) {
                        variableValue = v;
                        break;
                    }
                }
                if (variableValue == null) {
                    VariableHistory exv = DatabaseManager.getInstance().findLogValue(name, 0);
                    if (exv != null) {
                        variableValue = new VariableHistory();
                        variableValue.variableId = name;
                        variableValue.value = exv.value;
                    }
                }
                if (variableValue == null) {
                    // findVariable must return a definition for every referenced id, because its
                    // defaultValue is read without a null check.
                    Variable2 v = DatabaseManager.getInstance().findVariable(name);
                    variableValue = new VariableHistory();
                    variableValue.variableId = name;
                    variableValue.value = v.defaultValue;
                }

                // As with groups, one entry per variable id is kept, and the newly resolved entry
                // replaces the older one.
                VariableHistory previousVariableValue = null;
                for (VariableHistory gv : variableValues) {
                    if (gv.variableId.equals(variableValue.variableId)) {
                        previousVariableValue = gv;
                        break;
                    }
                }
                if (previousVariableValue != null)
                    variableValues.remove(previousVariableValue);

                variableValues.add(variableValue);
            }

            // The renderer reads its inputs from TextCache under the expression's uuid, so both
            // lists must be stored there before renderRecord is called.
            SpannedRenderer formula = new SpannedRenderer();
            TextCache.getInstance();
            TextCache.putItems(variable.expression.getUuid(), extractedValues);
            TextCache.putSummaries(variable.expression.getUuid(), variableValues);
            value = formula.renderRecord(variable.expression, false, 0, false, null).toString().trim();
            // For a cumulative variable the rendered value is an increment added to the previous
            // total. Example: last logged '100.0' and rendered '25' give '125.0'. With no log yet,
            // the default is the starting total.
            if (variable.cumulative) {
                Double newValue = NumberFormatter.parseDoubleOrNull(value);

                VariableHistory lastValue = DatabaseManager.getInstance().findLogValue(variable.getUuid(), 0);
                double sum = 0;
                // A value that is not a number counts as 0; a rendered value that is not a number
                // gives null, so the last logged value is kept below.
                Double currentValue = NumberFormatter.parseDoubleOrNull(lastValue != null ? lastValue.value : variable.defaultValue);
                if (currentValue != null)
                    sum = currentValue.doubleValue();

                value = newValue == null ? null : String.valueOf(sum + newValue.doubleValue());
            }

            // This type conversion works the same way as the group conversion in parseMessageInto.
            if (value != null) {
                switch (variable.getType()) {
                    case NUMBER:
                        Double number = NumberFormatter.parseDoubleOrNull(value);
                        value = number == null ? null : number.toString();
                        break;
                    case DATETIME:
                        DateUtils dateUtils = DateUtils.getInstance();
                        Date date = dateUtils.parseDateOr(value, variable.dateTimeFormat, null);
                        value = date == null ? null : String.valueOf(date.getTime());
                        break;
                }
            }

            // A render, sum or conversion that gave null keeps the last logged value. With no log
            // the result stays null, and parseMessageInto stores nothing for the variable.
            if (value == null) {
                VariableHistory lastValue = DatabaseManager.getInstance().findLogValue(variable.getUuid(), 0);
                if (lastValue != null)
                    value = lastValue.value;
            }
        } else {
            // Not all required groups were extracted: keep the last stored value or the default
            VariableHistory lastValue = DatabaseManager.getInstance().findLogValue(variable.getUuid(), 0);
            value = lastValue != null ? lastValue.value : variable.defaultValue;
        }

        return value;
    }

    /**
     * Sends text to number in parts, choosing a SIM when multi-SIM is enabled, and reports
     * failures through ErrorReporter instead of throwing. simSignal indexes the active
     * subscription list and must lie within it. A receiver registered for each call watches the
     * sent broadcasts and removes itself after the last part.
     */
    public final void sendSms(String number, String text, int simSignal) {
        try {
            ArrayList<PendingIntent> sentIntentArray = new ArrayList<>();
            // The receiver is registered before sending so that no sent broadcast arrives before
            // it.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    // -1 is Activity.RESULT_OK. The success notice depends only on the last part's
                    // result; results of earlier parts are not shown.
                    int toastId = getResultCode() == -1 ? R.string.message_query_send : R.string.error_query_send;

                    // Only the last part's broadcast unregisters the receiver; if that broadcast
                    // never arrives, the receiver stays registered.
                    boolean lastPart = intent.getBooleanExtra("com.eldebex.smsparser3.extra.LAST_PART", false);
                    if (lastPart) {
                        if (Settings2.getInstance().isShowSmsNotification() && toastId == R.string.message_query_send) {
                            ToastNotifier.getInstance().showResourceMessage(R.string.message_query_send);
                        }
                        context.unregisterReceiver(this);
                    }
                }
            }, new IntentFilter("com.eldebex.smsparser3.managers.action.SMS_SENDED"));

            SmsManager smsManager = null;
            boolean multisimSendSuccess = false;
            if (Settings2.getInstance().isMultiSim()) {
                if (Settings2.getInstance().hasSimSignal()) {
                    throw new RuntimeException("Stub!");
                } else if (Settings2.getInstance().hasTwoSims() && Build.VERSION.SDK_INT >= 22) {
                    // With two SIMs on API 22 or later, simSignal picks the subscription. An empty
                    // list, as without READ_PHONE_STATE, makes get throw, and the send is reported
                    // as failed rather than retried on the default SIM.
                    List<SubscriptionInfo> sisl = getActiveSubscriptions(context);
                    SubscriptionInfo si = sisl.get(simSignal);
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(si.getSubscriptionId());
                    ArrayList<String> parts = smsManager.divideMessage(text);
                    for (int i = 0; i < parts.size(); i++) {
                        Intent sentIntent = new Intent("com.eldebex.smsparser3.managers.action.SMS_SENDED");
                        sentIntent.putExtra("com.eldebex.smsparser3.extra.LAST_PART", parts.size() == i + 1);
                        // Each part needs its own request code: PendingIntents that differ only in
                        // extras count as the same, and FLAG_UPDATE_CURRENT would otherwise
                        // overwrite the LAST_PART flag of the earlier parts.
                        int id = IdGenerator.getInstance().nextPersistentId();
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        sentIntentArray.add(pendingIntent);
                    }
                    smsManager.sendMultipartTextMessage(number, null, parts, sentIntentArray, null);
                    multisimSendSuccess = true;
                }
            }

            // The default SmsManager is used when multi-SIM is off or when the subscription branch
            // did not run.
            if (!multisimSendSuccess) {
                smsManager = SmsManager.getDefault();
                ArrayList<String> parts = smsManager.divideMessage(text);
                for (int i = 0; i < parts.size(); i++) {
                    Intent sentIntent = new Intent("com.eldebex.smsparser3.managers.action.SMS_SENDED");
                    sentIntent.putExtra("com.eldebex.smsparser3.extra.LAST_PART", parts.size() == i + 1);
                    int id = IdGenerator.getInstance().nextPersistentId();
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    sentIntentArray.add(pendingIntent);
                }
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntentArray, null);
            }

            // Below API 19 the code itself writes the text into the provider's inbox, marked read
            // and dated now.
            if (Build.VERSION.SDK_INT < 19) {
                DatedEntry entry = new DatedEntry();
                entry.title = number;
                entry.address = text;

                ContentValues values = new ContentValues();
                values.put("address", entry.title);
                values.put("body", entry.address);
                values.put("read", true);
                values.put("date", new Date().getTime());

                context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, R.string.error_query_send);
        }
    }

    /**
     * Returns the canonical-address ids of one address and its spelling variants;
     * queryThreadsByRecipientIds turns them into conversation ids.
     */
    private ArrayList<Long> findThreadIds(String address) {
        final List<String> address2 = new ArrayList<String>() {{ add(address); } };
        return queryAddressIds(address2);
    }

    // Looks up canonical address ids for each address in its raw, normalized, lower-case and trimmed forms
    private ArrayList<Long> queryAddressIds(Collection<String> addresses) {
        ArrayList<Long> result = new ArrayList<>();
        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (!(addresses.size() <= 0)) {
                Cursor cursor = null;
                try {
                    ArrayList<String> localAddresses = new ArrayList<>();
                    for (String address : addresses) {
                        AddressBookReader reader = AddressBookReader.getInstance();
                        String normalized = reader.normalizePhone(address);

                        // An address's variants are added only if its normalised form is not in
                        // the list yet, so addresses that normalise alike are queried once.
                        if (!localAddresses.contains(normalized)) {
                            localAddresses.add(address);
                            localAddresses.add(normalized);
                            localAddresses.add(address.toLowerCase());
                            localAddresses.add(normalized.toLowerCase());
                            localAddresses.add(address.trim());
                            localAddresses.add(normalized.trim());
                            localAddresses.add(address.toLowerCase().trim());
                            localAddresses.add(normalized.toLowerCase().trim());
                        }
                    }

                    // Every canonical-address row whose address equals one of the variants
                    // contributes its _id.
                    Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
                    String where = " address IN " + buildPlaceholders(localAddresses.size());
                    cursor = context.getContentResolver().query(uri, null, where, localAddresses.toArray(new String[0]), null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            result.add(cursor.getLong(cursor.getColumnIndex("_id")));
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the ids of conversations in the simple conversations view whose recipient_ids value
     * is one of the given ids; an empty or null input gives an empty list.
     */
    private ArrayList<Long> queryThreadsByRecipientIds(ArrayList<Long> recipients) {
        ArrayList<Long> result = new ArrayList<>();

        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_SMS, R.string.message_permissions_read_sms)) {
            if (recipients != null) {
                if (recipients.size() > 0) {
                    Cursor cursor = null;
                    try {
                        Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
                        String where = " recipient_ids" + " IN " + ListFormatter.formatInList(ListFormatter.asIds(recipients), ",", "\'", "(", ")");
                        cursor = context.getContentResolver().query(uri, null, where, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                result.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the active SIM subscriptions. The list is empty without READ_PHONE_STATE, below API
     * 22, or on any exception; a null list from the manager makes addAll throw and also ends
     * empty.
     */
    public static List<SubscriptionInfo> getActiveSubscriptions(Context context) {
        List<SubscriptionInfo> result = new ArrayList<>();

        if (PermissionHelper.getInstance().checkPermission(Manifest.permission.READ_PHONE_STATE, R.string.message_permissions_read_phone_state)) {
            if (Build.VERSION.SDK_INT >= 22) {
                try {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                    result.addAll(subscriptionManager.getActiveSubscriptionInfoList());
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

        return result;
    }

    /**
     * Searches for text as a regex anywhere in the flattened smsText, so without anchors a partial
     * match is enough. Example: 'Bank Card' matches 'Bank\nCard'. A pattern that does not compile
     * gives false.
     */
    public static boolean matches(String smsText, String text) {
        boolean result = false;
        Matcher m = compileMatcher(smsText, text);
        if (m != null) {
            if (m.find()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the pattern does not compile or the input is null, so
     * callers need only a null check.
     */
    private static Matcher compileMatcher(String smsText, String text) {
        Matcher result = null;
        try {
            smsText = flattenLines(smsText);

            Pattern p = Pattern.compile(text);
            result = p.matcher(smsText);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            result = null;
        }
        return result;
    }

    /**
     * \r\n is listed first so that a Windows line break becomes one space, not two: 'a\r\nb' gives
     * 'a b'.
     */
    public static String flattenLines(String value) {
        return value.replaceAll("\\r\\n|\\r|\\n", " ");
    }

    /**
     * Builds the bound-parameter list for an IN clause: 3 gives '(?,?,?)' and 0 gives '()'.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(",");
            sb.append("?");
        }
        return sb.append(")").toString();
    }

    /**
     * Turns literal text into regex text for buildRegex; the placeholders it inserts survive the
     * escaping because '#' and letters are left as they are.
     */
    private String escapeTemplate(String value) {
        // Dates are replaced by the token before '.' is escaped. After escaping, a dotted date
        // would read "dd\.mm\.yy" and the date pattern would no longer find it. Backslash and the
        // characters ( ) { } [ ] . * + ? ^ $ | are escaped; every other character goes into the
        // pattern as it is.
        return value.replaceAll("(?:[\\d]{4}|[\\d]{2})[\\/,\\.,-]{1}[\\d]{2}[\\/,\\.,-]{1}(?:[\\d]{4}|[\\d]{2})", dateToken)
                .replaceAll("[\\d]{2}:[\\d]{2}:[\\d]{2}", timeFullToken)
                .replaceAll("[\\d]{2}:[\\d]{2}", timeShortToken)
                .replace("\\", "\\\\")
                .replace("(", "\\(")
                .replace(")", "\\)")
                .replace("{", "\\{")
                .replace("}", "\\}")
                .replace(".", "\\.")
                .replace("*", "\\*")
                .replace("[", "\\[")
                .replace("]", "\\]")
                .replace("+", "\\+")
                .replace("?", "\\?")
                .replace("^", "\\^")
                .replace("$", "\\$")
                .replace("|", "\\|");
    }

    /**
     * Returns, from the first match, the highest-numbered capture group that is not empty after
     * trimming, with line breaks flattened. Group 0 is never returned, so a pattern without groups
     * gives null, as do no match and a pattern that does not compile. Example: '(\d+) (\w+)' on
     * '12 USD' gives 'USD'. With '(\d+) ?(\w*)' on '12', group 2 is empty, so '12' is returned.
     */
    public static String extractFirstGroup(String smsText, String text) {
        String result = null;
        try {
            Matcher m = compileMatcher(smsText, text);
            if (m != null) {
                if (m.find()) {
                    for (int i = m.groupCount(); i > 0; i--) {
                        String value = m.group(i).trim();
                        if (!value.isEmpty()) {
                            result = flattenLines(value);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Used for content resolver queries and for registering the sent-SMS receiver.
     */
    private Context context;
    private final String dateToken;
    /**
     * Collects the group and variable ids that an expression refers to, for evaluateTemplate.
     */
    private FormulaEvaluator scanner;
    private final String timeFullToken;
    private final String timeShortToken;
    /**
     * The record being built by the current parseMessageInto call; it is replaced at the start of
     * each parse whose identifier matches.
     */
    private ParserHistory currentResult;
    /**
     * Group values gathered for the current message's variables, one per group id.
     * parseMessageInto resets the list, and evaluateTemplate hands it to TextCache for rendering.
     */
    private ArrayList<GroupHistory> extractedValues;
    /**
     * Variable values gathered the same way, one per variable id, and handed to TextCache as
     * summaries.
     */
    private ArrayList<VariableHistory> variableValues;
}
