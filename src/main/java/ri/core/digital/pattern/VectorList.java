package ri.core.digital.pattern;

import java.util.ArrayList;

/**
 * The vectors of a sub-pattern, in order.
 */
public class VectorList extends ArrayList<DigitalVector> {

    public VectorList() {
    }
}
