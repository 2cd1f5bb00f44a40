package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.HotlineContact;

import java.util.List;

/**
 * Provider interface for {@link HotlineContact} data.
 *
 */
public interface HotlineContactProvider {
    /**
     * Get the available hotline contact informations. Ensure this call is fast!
     *
     * @return the available hotline contact informations
     */
    public List<HotlineContact> getHotlineContacts();
}
