package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.DataPrivacy;

/**
 * Provide data privacy object.
 */
public interface DataPrivacyProvider {

  /**
   * Get the currently valid data privacy.
   */
  DataPrivacy getDataPrivacy();

}
