package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.InformationContent;

import java.util.List;

/**
 * Provider of coupons.
 */
public interface CouponProvider {

  /**
   * Get all coupons and their data.
   *
   * @return coupon data or empty list.
   */
  List<Coupon> getCoupons();

  /**
   * Get coupon with given id.
   *
   * @param id The id of coupon.
   * @return The object or null.
   */
  Coupon getCouponById(String id);

  /**
   * Get information contents.
   *
   * @return information contents or empty list.
   */
  List<InformationContent> getInformation();

  /**
   * Will persist the data.
   *
   * @param id Coupon's id.
   * @param shouldAdd if should add.
   * @return true if successful otherwise false.
   */
  boolean changeMyMuc(String id, boolean shouldAdd);

  /**
   * Is coupon already added to MyMuc?
   *
   * @param id The coupon id.
   * @return true if already added to Mymuc otherwise false.
   */
  boolean isAddedToMyMuc(String id);

  /**
   * Get all coupons that are added to MyMuc.
   *
   * @return The added coupons or empty list.
   */
  List<Coupon> getMyMucCoupons();

  /**
   * Save the new ordering.
   *
   * @param reorderedIds List oder already reordered ids.
   * @return true if reordering was successful.
   */
  boolean reorderMyMuc(List<String> reorderedIds);

}
