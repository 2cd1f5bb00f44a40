package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Class holding {@link SafetyInformation} objects and storing which
 * objects are added to MyMuc
 */
public class SafetyInformationHolder implements Serializable {

    private static final long serialVersionUID = 1087602670073072921L;

    private final Map<String, SafetyInformation> data;

    private final List<String> myMucIds = new ArrayList<String>(1);

    /**
     * Default constructor
     *
     * @param data value for {@link #data}
     * @param myMucIds list of IDs to add to {@link #myMucIds}
     */
    public SafetyInformationHolder(Map<String, SafetyInformation> data,
            List<String> myMucIds) {
        // The map is stored as given, not copied, so the caller's later changes show through.
        this.data = data;
        if (myMucIds != null) {
            // only add safety information IDs to set, which have actual
            // data objects available at runtime
            for (String id : myMucIds) {
                // Duplicate IDs in the given list are all kept. If myMucIds has entries, data must
                // not be null.
                if (this.data.containsKey(id)) {
                    this.myMucIds.add(id);
                }
            }
        }
    }

    /**
     * Returns a list of all holded {@link SafetyInformation} objects
     *
     * @return list of {@link SafetyInformation} objects
     */
    public List<SafetyInformation> getAll() {
        List<SafetyInformation> objects;
        // The copy makes the result independent of later map changes; its order follows the map's
        // iteration order.
        objects = new ArrayList<SafetyInformation>(data.values());
        return Collections.unmodifiableList(objects);
    }

    /**
     * Returns a {@link SafetyInformation} object identified by the given ID. If
     * this object cannot be obtained, the result is <code>null</code>.
     *
     * @param id the ID
     * @return the {@link SafetyInformation} object for the ID or <code>null</code>
     */
    public SafetyInformation getById(String id) {
        return data.get(id);
    }

    /**
     * Returns <code>true</code> if the {@link SafetyInformation} object
     * for the given ID is marked to be added to MyMuc.
     *
     * @param id the ID
     * @return <code>true</code> if added to MyMuc, else <code>false</code>
     */
    public boolean isAddedToMyMuc(String id) {
        synchronized (myMucIds) {
            return myMucIds.contains(id);
        }
    }

    /**
     * Mark the {@link SafetyInformation} object for the given ID to be added to
     * MyMuc.
     *
     * @param id the ID
     * @param added <code>true</code> for added to MyMuc
     * @return <code>true</code> if operation successful, <code>false</code> if
     * operation failed, e.g. if the given ID doesn't exist
     */
    public boolean changeAddedToMyMuc(String id, boolean added) {
        synchronized (myMucIds) {
            if (added) {
                // You can only add objects to MyMuc which exist.
                // You can always remove objects from MyMuc.
                if (data.containsKey(id)) {
                    // Keeps each ID at most once when marking it.
                    if (!myMucIds.contains(id)) {
                        myMucIds.add(id);
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                // Returns true even if the ID was never marked.
                myMucIds.remove(id);
                return true;
            }
        }
    }

    /**
     * Reorder the added to MyMuc list to the id list given. Only safety
     * information IDs are considered existing in the holded {@link #data}.
     * @param newIds must not be <code>null</code>
     */
    public void reorderMyMuc(List<String> newIds) {
        List<String> reorderedMyMucSafetyInformation =
                new ArrayList<String>();

        synchronized (myMucIds) {
            // Build reordered list from given list. Only take the
            // safety information objects identifyable by the
            // given ids.
            for (String id : newIds) {
                // Duplicates in newIds are kept here, unlike in changeAddedToMyMuc.
                if (data.containsKey(id)) {
                    reorderedMyMucSafetyInformation.add(id);
                }
            }

            // Clearing and refilling under one lock means other callers never see the list half
            // rebuilt. IDs absent from newIds drop out of MyMuc.
            myMucIds.clear();
            myMucIds.addAll(reorderedMyMucSafetyInformation);
        }
    }

    /**
     * Returns a list of all IDs added to MyMuc. Each ID exists in
     * {@link #data}.
     * @return the list, which must not be modified by clients
     */
    public List<String> getMyMucSet() {
        // The wrapper is backed by myMucIds, so later adds, removes and reorders show through it,
        // and reading it does not take the myMucIds lock.
        return Collections.unmodifiableList(myMucIds);
    }
}
