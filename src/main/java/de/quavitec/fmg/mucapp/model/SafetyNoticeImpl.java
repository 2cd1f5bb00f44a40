/*
 * Pairs a safety notice title with a list of string pairs that explain it, both stored as passed
 * in and returned unchanged.
 */
package de.quavitec.fmg.mucapp.model;

import android.util.Pair;

import java.util.List;

/**
 * Implementation of the SafetyNotice interface
 *
 */
public class SafetyNoticeImpl implements SafetyNotice {

    private String title;
    private List<Pair<String, String>> safetyExplanation;

    public SafetyNoticeImpl(String title,
            List<Pair<String, String>> safetyExplanation) {
        super();
        this.title = title;
        // The list reference is kept as given, not copied.
        this.safetyExplanation = safetyExplanation;
    }

    public String getTitle() {
        return title;
    }

    public List<Pair<String, String>> getSafetyExplanation() {
        return this.safetyExplanation;
    }
}
