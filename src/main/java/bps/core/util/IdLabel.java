package bps.core.util;

/**
 * An option for a select: value and shown text.
 */
public class IdLabel {

    private final String id;

    private final String label;

    public IdLabel(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
