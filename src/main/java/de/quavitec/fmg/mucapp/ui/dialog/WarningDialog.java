/*
 * Shows a Warning passed through the fragment arguments. onCreateDialog builds an HTML message
 * from the escaped header, text and links and sets the warning's title. onStart, after the dialog
 * is shown and its message view exists, makes the links in that message respond to taps.
 */
package de.quavitec.fmg.mucapp.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.model.Warning;

/**
 * Dialog showing a public {@link Warning}: its title, header, text and links.
 */
public class WarningDialog extends DialogFragment {

    private static final String ARG_WARNING = "argWarning";

    /**
     * @param warning the warning to show
     * @return a new dialog showing the given warning
     */
    public static WarningDialog newInstance(Warning warning) {
        WarningDialog dialog = new WarningDialog();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the framework gives it back when it
        // recreates the fragment.
        args.putSerializable(ARG_WARNING, warning);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Warning warning = (Warning) getArguments().getSerializable(ARG_WARNING);

        StringBuilder html = new StringBuilder();
        // Every value is HTML-escaped before it is wrapped in tags, so markup characters in the
        // warning appear as text.
        html.append("<b>").append(TextUtils.htmlEncode(warning.getHeader())).append("</b><br/><br/>");
        // Escaping happens first and newlines then become <br/>, because Html.fromHtml would
        // otherwise fold them into spaces.
        html.append(TextUtils.htmlEncode(warning.getText()).replace("\n", "<br/>"));
        // Each link is a pair: element 0 is the label shown, element 1 is the href target.
        for (String[] link : warning.getLinks()) {
            html.append("<br/><br/><a href=\"").append(TextUtils.htmlEncode(link[1])).append("\">")
                    .append(TextUtils.htmlEncode(link[0])).append("</a>");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(warning.getTitle())
                .setMessage(Html.fromHtml(html.toString()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // make the links clickable
        TextView message = (TextView) getDialog().findViewById(android.R.id.message);
        // Without LinkMovementMethod the anchors are drawn but taps do nothing; the message
        // TextView exists only after super.onStart has shown the dialog, which is why this runs
        // here.
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
