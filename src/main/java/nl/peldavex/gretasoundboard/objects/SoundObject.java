/*
 * Pairs a display label with a raw resource id; there are no setters, and neither value is checked
 * for null.
 */
package nl.peldavex.gretasoundboard.objects;

public class SoundObject {

    private String itemName;
    private Integer itemID;

    public SoundObject(String itemName, Integer itemID) {
        this.itemName = itemName;
        this.itemID = itemID;
    }

    public String getItemName() {
        return itemName;
    }

    public Integer getItemID() {
        return itemID;
    }
}
