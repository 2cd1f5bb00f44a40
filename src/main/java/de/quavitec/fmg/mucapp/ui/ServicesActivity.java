package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;

/**
 * The {@link ServicesActivity} shows the available services. Also the {@link ServicesDetailActivity} is provided for
 * smartphone versions. For bigger devices, the fragment, which is included in the {@link ServicesActivity}, will be
 * used for the detail view.
 */
public class ServicesActivity extends CommercialActivity
{
    /** {@inheritDoc} */
    @Override
    protected CommercialObject.CommercialType getCommercialType()
    {
        return CommercialObject.CommercialType.SERVICES;
    }


    /** {@inheritDoc} */
    @Override
    protected int getTitleRes()
    {
        return R.string.commercial_type_services;
    }


    /** {@inheritDoc} */
    @Override
    protected Intent getIntent(String objectId)
    {
        Intent mIntentDetails = new Intent(this, ServicesDetailActivity.class);
        mIntentDetails.putExtra("bundleArgCommercialId", objectId);
        return mIntentDetails;
    }

}
