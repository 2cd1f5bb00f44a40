package de.quavitec.fmg.mucapp.model;

import android.util.Pair;

import java.util.List;

/**
 * Interface describing the safety notice data
 *
 */
public interface SafetyNotice {

    public String getTitle();

    public List<Pair<String, String>> getSafetyExplanation();
}
