/*
 * Declares a source of safety information entries, fetched all together or by id, with a My MUC
 * subset that can be checked, changed and reordered.
 */
package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.SafetyInformation;

import java.util.List;

public interface SafetyInformationProvider {

	List<SafetyInformation> getSafetyInformations();
	
	SafetyInformation getSafetyInformationById(String id);
	
	boolean isAddedToMyMuc(String id);
	
	/**
	 * The add flag picks whether the id joins or leaves My MUC.
	 */
	boolean changeMyMuc(String id, boolean add);

	List<SafetyInformation> getMyMucSafetyInformation();
	
	boolean reorderMyMuc(List<String> ids);
	
}
