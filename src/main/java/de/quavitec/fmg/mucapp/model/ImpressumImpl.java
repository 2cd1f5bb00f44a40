/*
 * Imprint that keeps its section list as given; getContents returns that same list.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

public class ImpressumImpl implements Impressum {
    private static final long serialVersionUID = 1893270564418392750L;
    /**
     * Package-private and not final, so classes of this package can replace the list.
     */
    List<ImpressumContent> contents;

    public ImpressumImpl(List<ImpressumContent> contents) {
        this.contents = contents;
    }

    @Override
    public List<ImpressumContent> getContents() {
        return contents;
    }
}
