package de.quavitec.fmg.mucapp.ui;

import de.quavitec.fmg.mucapp.R;

/**
 * The {@link GastronomieDetailActivity} encloses a fragment to show gastronomy information. It will be started from
 * the {@link GastronomieActivity}, if a specific gastronomy item was clicked and two panes are not available on a
 * device.
 */
public class GastronomieDetailActivity extends CommercialDetailActivity
{

    /** {@inheritDoc} */
    @Override
    protected int getTitleRes()
    {
        return R.string.commercial_type_gastronomy;
    }

}
