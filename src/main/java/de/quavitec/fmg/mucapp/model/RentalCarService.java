package de.quavitec.fmg.mucapp.model;

/**
 * Interface describing the commercial objects regarding mobility
 *
 */
public interface RentalCarService extends CommercialObject, SimpleListItem {

}
