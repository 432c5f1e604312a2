/*
 * Builds a regex template that extracts a value from a sample SMS. The message is shown with
 * dates, times and numbers made clickable by buildHighlightedText. Tapping one of these, or
 * selecting text and pressing the create button, writes a regex from the SMS gateway into the
 * template input. Each edit of the template re-runs updateResult, which shows the first group
 * extracted from the message. The other buttons hand control to the TemplateListener or send a
 * USSD request to a picked phone via PhonePickerRunnable, and DONE saves the template value
 * through getEntity.
 */
package com.eldebex.smsparser3.fragments.variable;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldebex.smsparser3.R;
import com.eldebex.smsparser3.dialogs.ConfirmDialog;
import com.eldebex.smsparser3.dialogs.MessageDialog;
import com.eldebex.smsparser3.dialogs.PhonePickerDialog;
import com.eldebex.smsparser3.domain.App;
import com.eldebex.smsparser3.model.type.EditorAction;
import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.ExpressionOperand;
import com.eldebex.smsparser3.model2.Phone2;
import com.eldebex.smsparser3.util.PermissionHelper;
import com.eldebex.smsparser3.util.ToastNotifier;
import com.eldebex.smsparser3.util.UssdSender;
import com.eldebex.smsparser3.views.MenuButtonView;
import com.eldebex.smsparser3.views.BottomToolbar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TemplateFragment extends BaseEditorFragment {
    public TemplateListener listener;
    /**
     * Package-visible message view; it is the text source for both regex building and result
     * extraction.
     */
    TextView messageView;
    private EditText templateInput;
    private TextView resultView;
    /**
     * Operand being edited; only its value is written, and only by getEntity.
     */
    private ExpressionOperand template;
    private String messageText;
    /**
     * Copies the template input into the operand before calling onComplete, so the host sees the
     * current text.
     */
    private MenuButtonView.OnActionListener selectSmsListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            if (listener != null) {
                TemplateListener current = listener;
                getEntity();
                current.onComplete();
            }

        }
    };
    /**
     * Uses the same three gates as a USSD phone entry: support, CALL_PHONE permission, then sender
     * availability. Phones come from the listener, or the list stays empty when there is none.
     */
    private MenuButtonView.OnActionListener sendUssdListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            if (!UssdSender.getInstance().isUssdSupported()) {
                MessageDialog.newInstanceFromRes().showDialog(getActivity());
            } else if (PermissionHelper.getInstance().requestPermission("android.permission.CALL_PHONE", TemplateFragment.this)) {
                if (!UssdSender.getInstance().isAvailable()) {
                    ConfirmDialog dialog2 = ConfirmDialog.newInstance(getResources().getString(R.string.message_accessibility_service_disabled));
                    dialog2.listener = new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                        }

                        @Override
                        public void onCancel() {

                        }
                    };
                    dialog2.showDialog(getActivity());
                } else {
                    ArrayList entities = new ArrayList();
                    if (listener != null) {
                        entities.addAll(listener.getPhones());
                    }

                    PhonePickerDialog phones = PhonePickerDialog.newInstance(entities);
                    // PhonePickerRunnable keeps the fragment for the USSD reply.
                    phones.onDone = new PhonePickerRunnable(TemplateFragment.this, phones);
                    phones.showDialog(getActivity());
                }

            }
        }
    };
    private MenuButtonView.OnActionListener createTemplateListener = new MenuButtonView.OnActionListener() {
        @Override
        public void onAction() {
            // Orders the two selection ends, since a backward selection reports start after end.
            // Selecting from 12 back to 5 gives selStart 5 and selEnd 12.
            int selStart = messageView.getSelectionStart() < messageView.getSelectionEnd() ? messageView.getSelectionStart() : messageView.getSelectionEnd();
            int selEnd = messageView.getSelectionStart() > messageView.getSelectionEnd() ? messageView.getSelectionStart() : messageView.getSelectionEnd();
            // A TextView with no selection reports -1 for both ends, which leads to the toast.
            if (selEnd >= 0 && selStart >= 0) {
                String text = App.getSmsGateway().buildRegex(messageView.getText().toString(), selStart, selEnd);
                templateInput.setText(text);
            } else {
                ToastNotifier.getInstance().showResourceMessage(R.string.error_nothing_selected);
            }

        }
    };

    /**
     * Returns null for null or empty text. The four patterns run in order over one shared map of
     * kept spans: dates first, then times with seconds, then hh:mm times, then numbers. A later
     * match that starts inside an earlier span is skipped. For example, in "10:15:30" the seconds
     * pattern keeps 0 to 8, so the hh:mm match at 0 is dropped.
     */
    SpannableStringBuilder buildHighlightedText(String text) {
        if (text != null && !text.isEmpty()) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            SparseIntArray pairs = new SparseIntArray();
            this.highlightMatches(spannableStringBuilder, text, "(?:[\\d]{4}|[\\d]{2})[\\/,\\.,-]{1}[\\d]{2}[\\/,\\.,-]{1}(?:[\\d]{4}|[\\d]{2})", pairs);
            this.highlightMatches(spannableStringBuilder, text, "[\\d]{2}:[\\d]{2}:[\\d]{2}", pairs);
            this.highlightMatches(spannableStringBuilder, text, "[\\d]{2}:[\\d]{2}", pairs);
            this.highlightMatches(spannableStringBuilder, text, "([-]{0,}[\\.]{0,}[\\d]{1}[\\s,\\d,\\.,\\,]{0,})", pairs);
            return spannableStringBuilder;
        } else {
            return null;
        }
    }

    public static TemplateFragment newInstance(ExpressionOperand template, String message) {
        TemplateFragment fragment = new TemplateFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.eldebex.smsparser3.extra.ENTITY", template);
        arguments.putString("com.eldebex.smsparser3.extra.MESSAGE", message);
        fragment.setArguments(arguments);
        return fragment;
    }

    // Makes each regex match clickable unless it borders another digit or starts inside an earlier span
    private void highlightMatches(SpannableStringBuilder spannable, final String 原文, String regex, SparseIntArray pairs) {
        String match = null;
        int count = 0;
        Pattern p = Pattern.compile(regex);

        Matcher m = p.matcher(原文);
        // group throws when find has failed, so the catch turns a miss into a null match.
        m.find();
        try {
            match = m.group();
        } catch (Exception e) {
            // no match
        }
        int searchFrom = 0;
        while (match != null) {
            // The position comes from searching the text from the previous end, not from the
            // matcher.
            final int start = 原文.indexOf(match, searchFrom);
            final int end = start + match.length();
            boolean skip = false;
            // A match preceded by a digit is dropped. So is one preceded by '-', unless this is
            // the number pattern, which may itself begin with a minus.
            if (start > 0 && (原文.charAt(start - 1) == '-' && !regex.equals("([-]{0,}[\\.]{0,}[\\d]{1}[\\s,\\d,\\.,\\,]{0,})") || Character.isDigit(原文.charAt(start - 1)))) {
                skip = true;
            }

            // It is also dropped when a digit comes right after it.
            if (end < 原文.length() && Character.isDigit(原文.charAt(end))) {
                skip = true;
            }

            if (!skip) {
                boolean overlaps = false;

                for (int i = 0; i < pairs.size(); ++i) {
                    int s = pairs.keyAt(i);
                    int e = pairs.valueAt(i);
                    // Only the start is compared, inclusive at both ends, against spans already
                    // kept by this pattern or an earlier one.
                    if (start >= s && start <= e) {
                        overlaps = true;
                        break;
                    }
                }

                if (!overlaps) {
                    pairs.put(start, end);
                    // The span captures start and end, so a tap builds the regex for exactly this
                    // range of the current message text.
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            templateInput.setText(App.getSmsGateway().buildRegex(messageView.getText().toString(), start, end));
                        }
                    }, start, end, 0);
                }

                // Stops once a match ends within the last two characters. Example: "Sum 1500 RUB"
                // has length 12, and the number pattern matches "1500 " from 4 to 9 with a space
                // before it and a letter after, so the match is kept. The check 10 >= 11 fails, so
                // the scan goes on.
                if (end + 1 >= 原文.length() - 1) {
                    break;
                }

                // Counts matches that pass the digit checks, kept or overlapping, and caps the
                // loop at just over 1000 of them.
                ++count;
                if (count > 1000) {
                    break;
                }
            }

            // find(int) resets the matcher and throws past the text length, hence this guard. The
            // search resumes one character after the match; in the example, find(10) finds nothing
            // and the loop ends.
            if (end + 1 > 原文.length()) {
                break;
            }
            m.find(end + 1);
            match = null;
            try {
                match = m.group();
            } catch (Exception e) {
                // no further match
            }
            searchFrom = end;
        }

    }

    /**
     * Shows the first group the template extracts from the message, or the nothing-found text when
     * the message is empty or the gateway returns null.
     */
    final void updateResult() {
        if (messageView.getText().length() != 0) {
            String result = App.getSmsGateway().extractFirstGroup(messageView.getText().toString(), templateInput.getText().toString());
            if (result != null) {
                resultView.setText(result);
                return;
            }
        }

        resultView.setText(R.string.nothing_found);
    }

    @Override
    public void onAction(EditorAction id, String source) {
        switch (id) {
            case DONE:
                // DONE saves only after the required fields validate and a listener is attached.
                // The fall into default does nothing.
                if (validateRequiredFields() && listener != null) {
                    listener.onSave((ExpressionOperand) getEntity());
                }
            default:
        }
    }

    @Override
    protected void onHomePressed() {
        // A confirmed back press calls onCancel without copying the input into the operand.
        ConfirmDialog dialog = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_back));
        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onCancel() {

            }
        };
        dialog.showDialog(getActivity());
    }

    @Override
    public String getScreenTitle() {
        return getActivity().getResources().getString(R.string.title_new_template);
    }

    @Override
    protected Entity getEntity() {
        // Writes the input into the same operand and returns it.
        template.value = templateInput.getText().toString();
        return template;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        template = getArguments().getParcelable("com.eldebex.smsparser3.extra.ENTITY");
        messageText = getArguments().getString("com.eldebex.smsparser3.extra.MESSAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = createContentView(inflater, container, R.layout.fragment_template,
                new BottomToolbar.State(false, false, true, null), 0, 0);
        messageView = root.findViewById(R.id.editTextMessage);
        templateInput = root.findViewById(R.id.editTextTemplate);
        resultView = root.findViewById(R.id.texViewResult);
        // LinkMovementMethod lets taps reach the ClickableSpans added by buildHighlightedText.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // The watcher is added before any text is set, so every template edit, including the
        // initial setText, recomputes the result.
        templateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateResult();
            }
        });
        ((MenuButtonView) root.findViewById(R.id.buttonSelectSMS)).setActionListener(selectSmsListener);
        ((MenuButtonView) root.findViewById(R.id.buttonSendUSSD)).setActionListener(sendUssdListener);
        ((MenuButtonView) root.findViewById(R.id.buttonCreateTemplate)).setActionListener(createTemplateListener);
        // The message is set before the template, so the recompute triggered by the template text
        // already sees it. A null message leaves the view empty.
        messageView.setText(buildHighlightedText(messageText), android.widget.TextView.BufferType.SPANNABLE);
        templateInput.setText(template.value);
        // An explicit refresh runs only when a message was passed.
        if (messageText != null) {
            updateResult();
        }

        return root;
    }

    @Override
    public void onDetach() {
        // Clears the listener on detach; each use above checks it for null.
        super.onDetach();
        listener = null;
    }

    /**
     * Host callbacks: getPhones fills the USSD picker, onComplete follows the select-SMS button,
     * and onSave receives the operand on DONE.
     */
    public interface TemplateListener {
        void onCancel();

        void onSave(ExpressionOperand template);

        void onComplete();

        ArrayList<Phone2> getPhones();
    }
}
