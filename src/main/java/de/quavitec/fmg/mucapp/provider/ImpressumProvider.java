package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.Impressum;

/**
 * Provider interface for {@link Impressum} data.
 *
 */
public interface ImpressumProvider {
    /**
     * Get the available impressum informations. Ensure this call is fast!
     *
     * @return the available impressum informations
     */
    public Impressum getImpressum();
}
