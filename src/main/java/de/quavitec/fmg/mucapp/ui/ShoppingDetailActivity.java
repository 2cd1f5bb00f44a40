package de.quavitec.fmg.mucapp.ui;

import de.quavitec.fmg.mucapp.R;

/**
 * The {@link ShoppingDetailActivity} encloses a fragment to show shopping information. It will be started from the
 * {@link ShoppingActivity}, if a specific shopping item was clicked and two panes are not available on a device.
 */
public class ShoppingDetailActivity extends CommercialDetailActivity
{

    /** {@inheritDoc} */
    @Override
    protected int getTitleRes()
    {
        return R.string.commercial_type_shopping;
    }

}
