/*
 * Value object for a coupon whose fields are fixed at construction, with one lookup method. The
 * linked commercial object is held only as an id string and is resolved on each call to
 * getCommercialObject through the CommercialProviderImpl instance obtained from the given Context.
 * Callers therefore need a Context to follow the link, and the result can differ between calls if
 * the provider's data changes.
 */
package de.quavitec.fmg.mucapp.model;

import android.content.Context;
import android.util.Log;

import de.quavitec.fmg.mucapp.provider.CommercialProviderImpl;

import java.net.URL;
import java.util.Date;

public class CouponImpl implements Coupon {

    private static final long serialVersionUID = -6581888065762909642L;
    private final String title;
    private final String id;
    private final String description;
    private final Date validFrom;
    private final Date validUntil;
    /**
     * Only the id is stored; the object itself is fetched on demand.
     */
    private final String cObjectId;
    private final URL link;
    private final URL image;
    private final String barcode;

    /**
     * The barcode is the fourth argument but is assigned last, so callers must follow this
     * parameter order rather than the field order.
     */
    public CouponImpl(String title, String id, String description, String barcode, Date validFrom,
                      Date validUntil, String cObjectId, URL link, URL image) {
        super();
        this.title = title;
        this.id = id;
        this.description = description;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.cObjectId = cObjectId;
        this.link = link;
        this.image = image;
        this.barcode = barcode;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public CommercialObject getCommercialObject(Context context) {
        CommercialObject cObject;
        // A coupon without a reference returns null without touching the provider.
        if (cObjectId == null) {
            cObject = null;
        } else {
            CommercialProviderImpl coProvider = CommercialProviderImpl.getInstance(context);
            cObject = coProvider.getCommcercialObjectById(cObjectId);
            // An id the provider does not know also yields null, but is logged as a warning to
            // tell it apart from a coupon with no reference.
            if (cObject == null) {
                Log.w(CouponImpl.class.getCanonicalName(),
                        "Coupon referenced unknown commercial Object id=" + cObjectId);
            }
        }
        return cObject;
    }

    @Override
    public Date getValidUntil() {
        return validUntil;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getBarCode() {
        return barcode;
    }

    @Override
    public Date getValidFrom() {
        return validFrom;
    }

    @Override
    public URL getLink() {
        return link;
    }

    @Override
    public URL getImage() {
        return image;
    }


}
