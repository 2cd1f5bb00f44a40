package de.quavitec.fmg.mucapp.ui;

import de.quavitec.fmg.mucapp.R;

/**
 * The {@link ServicesDetailActivity} encloses a fragment to show service information. It will be started from the
 * {@link ServicesActivity}, if a specific service was clicked and two panes are not available on a device.
 */
public class ServicesDetailActivity extends CommercialDetailActivity
{

    /** {@inheritDoc} */
    @Override
    protected int getTitleRes()
    {
        return R.string.commercial_type_services;
    }

}
