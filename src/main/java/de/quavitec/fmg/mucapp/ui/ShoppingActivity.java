package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;

/**
 * The {@link ShoppingActivity} shows the available shopping items. Also the {@link ShoppingDetailActivity} is provided
 * for smartphone versions. For bigger devices, the fragment, which is included in the {@link ShoppingActivity}, will be
 * used for the detail view.
 */
public class ShoppingActivity extends CommercialActivity
{
    /** {@inheritDoc} */
    @Override
    protected CommercialObject.CommercialType getCommercialType()
    {
        return CommercialObject.CommercialType.SHOPPING;
    }


    /** {@inheritDoc} */
    @Override
    protected int getTitleRes()
    {
        return R.string.commercial_type_shopping;
    }


    /** {@inheritDoc} */
    @Override
    protected Intent getIntent(String objectId)
    {
        Intent mIntentDetails = new Intent(this, ShoppingDetailActivity.class);
        mIntentDetails.putExtra("bundleArgCommercialId", objectId);
        return mIntentDetails;
    }

}
