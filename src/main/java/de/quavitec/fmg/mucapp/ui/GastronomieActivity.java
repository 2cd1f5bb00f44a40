package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;

/**
 * The {@link GastronomieActivity} shows the available gastronomy items. Also the {@link GastronomieDetailActivity} is
 * provided for smartphone versions. For bigger devices, the fragment, which is included in the
 * {@link GastronomieActivity}, will be used for the detail view.
 */
public class GastronomieActivity extends CommercialActivity
{
    /** {@inheritDoc} */
    @Override
    protected CommercialObject.CommercialType getCommercialType()
    {
        return CommercialObject.CommercialType.GASTRONOMIE;
    }


    /** {@inheritDoc} */
    @Override
    protected int getTitleRes()
    {
        return R.string.commercial_type_gastronomy;
    }


    /** {@inheritDoc} */
    @Override
    protected Intent getIntent(String objectId)
    {
        Intent mIntentDetails = new Intent(this, GastronomieDetailActivity.class);
        mIntentDetails.putExtra("bundleArgCommercialId", objectId);
        return mIntentDetails;
    }

}
