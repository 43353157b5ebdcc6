package widget.filter;

/**
 * Abstract representation of an item which needs textual filtering
 */
public interface Labeled {

    /**
     * @return the text on the item, by which filtering will be performed
     */
    String getText();
}
