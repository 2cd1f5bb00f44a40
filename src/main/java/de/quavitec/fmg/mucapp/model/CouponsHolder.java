package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The coupon map is stored as passed, not copied. The my-muc id list is guarded by locking on the
 * list itself.
 */
public class CouponsHolder implements Serializable {

    private static final long serialVersionUID = -7085710286542520628L;
    private final Map<String, Coupon> data;
    private final List<String> myMucIds = new ArrayList<String>(1);
    private List<InformationContent> informations;

    public CouponsHolder(Map<String, Coupon> data, List<InformationContent> informations,
                         List<String> addedToMyMuc) {
        this.data = data;
        // A null list means nothing is added. Only ids present in data are kept, in the given
        // order; duplicates are kept too.
        if (addedToMyMuc != null) {
            for (String id : addedToMyMuc) {
                if (this.data.containsKey(id)) {
                    this.myMucIds.add(id);
                }
            }
        }
        // informations must not be null, because Collections.unmodifiableList throws
        // NullPointerException on null.
        setInformations(informations);
    }

    public List<Coupon> getAll() {
        return Collections.unmodifiableList(new ArrayList<Coupon>(data.values()));
    }

    public Coupon getById(String id) {
        return data.get(id);
    }

    public boolean isAddedToMyMuc(String id) {
        synchronized (myMucIds) {
            return myMucIds.contains(id);
        }
    }

    /**
     * Changes the my-muc status of a coupon.
     *
     * @param id  the ID of the coupon to change.
     * @param add new state of the my-muc status.
     * @return {@code true} if persistence should be updated; {@code false} if no change was applied.
     */
    public boolean changeAddedToMyMuc(String id, boolean add) {
        synchronized (myMucIds) {
            // Adding an unknown id, or one already in my-muc, changes nothing and returns false.
            if (add && (!data.containsKey(id) || myMucIds.contains(id))) {
                return false;
            }
            if (add) {
                myMucIds.add(id);
            } else {
                // On removal, the result is whether the id was in my-muc.
                return myMucIds.remove(id);
            }
            return true;
        }
    }

    /**
     * Sets a new order of the my-muc coupons; ids of unknown coupons are dropped.
     *
     * @param ids ordered collection for setting a new order
     */
    public void reorderMyMuc(List<String> ids) {
        // Any id known in data is taken, even one not yet in my-muc. Unknown ids are dropped and
        // duplicates kept. A null ids list throws NullPointerException.
        List<String> newMyMuc = new ArrayList<String>();
        synchronized (myMucIds) {
            for (String id : ids) {
                if (data.containsKey(id)) {
                    newMyMuc.add(id);
                }
            }
            myMucIds.clear();
            myMucIds.addAll(newMyMuc);
        }
    }

    /**
     * @return unmodifiable view of the my muc ids
     */
    public List<String> getMyMucSet() {
        // This is a live view of myMucIds, not a copy, and it is read without the lock.
        return Collections.unmodifiableList(myMucIds);
    }

    public List<InformationContent> getInformations() {
        return informations;
    }

    public void setInformations(List<InformationContent> informations) {
        this.informations = Collections.unmodifiableList(informations);
    }

    /**
     * Returns the backing map itself, so changes through it affect this holder.
     */
    public Map<String, Coupon> getMap() {
        return data;
    }

}
