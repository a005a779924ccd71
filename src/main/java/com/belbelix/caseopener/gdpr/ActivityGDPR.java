/*
 * Shows a consent screen whose main text names the app and links one phrase to a privacy policy,
 * then records the user's choice. The accept and the disagree views write the same two preference
 * flags: shown is set true and accept is set to the choice. Each then closes the activity.
 */
package com.belbelix.caseopener.gdpr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;

public class ActivityGDPR extends AppCompatActivity {

    /**
     * Returns the app's label. When labelRes is 0 the label was given as plain text, so
     * nonLocalizedLabel is used; otherwise the string resource is looked up for the current
     * locale.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        TextView textView = findViewById(R.id.tv_text);
        TextView textViewNo = findViewById(R.id.tv_no);

        String text = getString(R.string.gdpr_main_text, getApplicationName(this));
        // The formatted text must contain this exact phrase, and the link span covers only its
        // characters; e.g. a match at index 120 with length 11 spans 120 to 131.
        int urlPos = text.indexOf("Learn more.");
        int urlLen = "Learn more.".length();
        SpannableString span = new SpannableString(text);
        span.setSpan(new URLSpan("https://www.appodeal.com/privacy-policy"), urlPos, urlPos + urlLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the URLSpan would still be drawn, but taps on it would not
        // open the link.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(span);

        findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setGDPRShown(true);
                Preferences.setGDPRAccept(true);
                finish();
            }
        });

        // The text is uppercased before it is wrapped, so the underline span from 0 to length
        // covers every displayed character.
        SpannableString spanText = new SpannableString(getString(R.string.gdpr_disagree).toUpperCase());
        spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewNo.setText(spanText, TextView.BufferType.SPANNABLE);
        textViewNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setGDPRShown(true);
                Preferences.setGDPRAccept(false);
                finish();
            }
        });
    }
}
